// Stand-in for Expo's splash screen: the activity's theme (Theme.App.SplashScreen) shows the
// splash as its window; this only records the activity it is registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  /**
   * Installs no splash screen here, unlike Expo's, which does.
   */
  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
