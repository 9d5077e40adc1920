// Stand-in for Expo's wrapper of the activity delegate: hands everything to the wrapped delegate.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

/**
 * Only forwards here; Expo's wrapper also notifies packages' activity lifecycle listeners.
 */
@Suppress("UNUSED_PARAMETER")
class ReactActivityDelegateWrapper(activity: Activity, isNewArchitectureEnabled: Boolean, private val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onBackPressed() = delegate.onBackPressed()
}
