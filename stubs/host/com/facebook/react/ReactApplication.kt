// Stand-in for React Native (not runnable on the JVM): the application contract, the host that
// hands the app's packages on, and the packages' types.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(private val application: Application) {
  val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(application, getPackages()) }

  protected abstract fun getPackages(): List<ReactPackage>
}

/**
 * Declares no methods here; React Native's ReactPackage declares createNativeModules and
 * createViewManagers.
 */
interface ReactPackage

abstract class TurboReactPackage : ReactPackage {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider
}
