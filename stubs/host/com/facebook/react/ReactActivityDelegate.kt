// Stand-in for React Native's ReactActivityDelegate: loads the app into the activity and brings
// the activity's lifecycle to the host.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  private val reactInstanceManager: ReactInstanceManager
    get() = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager

  /**
   * Only creates the context; the real delegate also loads a root view.
   */
  open fun onCreate(savedInstanceState: Bundle?) = reactInstanceManager.createReactContext(mainComponentName!!)

  open fun onResume() = reactInstanceManager.onHostResume(activity)

  open fun onPause() = reactInstanceManager.onHostPause()

  open fun onDestroy() = reactInstanceManager.onHostDestroy()

  open fun onBackPressed() = reactInstanceManager.onBackPressed()
}
