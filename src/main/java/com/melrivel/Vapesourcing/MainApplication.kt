/*
 * Serves as the app's ReactApplication: its host hands React Native a single package list, made of
 * the broadcast receiver package plus an Expo modules package given the print and scan module
 * classes, and from that list the host builds the modules JavaScript calls.
 */
package com.melrivel.Vapesourcing

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.velranor.BroadcastReceiverPackage

import expo.modules.ExpoModulesPackage
import expo.modules.ucpda.PrintModule
import expo.modules.ucpda.ScanModule

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    // What autolinking lists: the React Native package and the app's Expo modules.
    override fun getPackages(): List<ReactPackage> = listOf(
      BroadcastReceiverPackage(),
      ExpoModulesPackage(listOf(PrintModule::class.java, ScanModule::class.java))
    )
  }
}
