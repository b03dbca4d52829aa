package com.lanvetra.camfish

import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.lanvetra.camfish.nativeextras.CamFishNativeModule

class MainActivity : ReactActivity() {

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    // true means the module sent remoteButton to js and used up the press, so the activity never
    // applies its normal action, such as changing the volume.
    if (CamFishNativeModule.handleKeyDown(keyCode)) return true
    return super.onKeyDown(keyCode, event)
  }

  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
    // only volume keys are swallowed on key-up while listening. The other keys that handleKeyDown
    // uses up still pass their key-up to super.
    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
        keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
      CamFishNativeModule.isListeningRemote()
    ) return true
    return super.onKeyUp(keyCode, event)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "CamFish"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
