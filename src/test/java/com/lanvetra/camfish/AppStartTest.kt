/*
 * Starts MainActivity under Robolectric and checks the app as the system and JavaScript see it:
 * the launcher entry, the root component name, the two modules the package registers, the
 * recording service that other apps cannot start, the hardware-key forwarding switched on and off
 * by the remote listener, and the app version read from the installed package.
 */
package com.lanvetra.camfish

import android.content.ComponentName
import android.view.KeyEvent
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.NativeModule
import com.lanvetra.camfish.clipprocessor.ClipProcessorModule
import com.lanvetra.camfish.nativeextras.CamFishNativeModule
import com.lanvetra.camfish.nativeextras.RecordingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @Test
  fun appStartsFromItsManifestAndRegistersBothModules() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The React root view is taken as the first child of the activity's content view.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("CamFish", root.jsModuleName)
    // The launch intent is resolved from the merged manifest, so this checks that MainActivity is
    // the launcher entry.
    val launcher = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)

    val js = JsSide()
    assertTrue(js.module<NativeModule>("CamFishNative") is CamFishNativeModule)
    assertTrue(js.module<NativeModule>("ClipProcessor") is ClipProcessorModule)

    val recording = ComponentName(js.app, RecordingService::class.java)
    // Robolectric reads the service declaration from the manifest, so this fails if
    // RecordingService is exported.
    assertFalse(js.app.packageManager.getServiceInfo(recording, 0).exported)
  }

  @Test
  fun remoteButtonsReachJsOnlyWhileListening() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val js = JsSide()
    val native = js.module<CamFishNativeModule>("CamFishNative")
    // Sends a key press to the activity; the returned Boolean tells whether the activity consumed
    // it.
    fun down(key: Int) = activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))

    js.call { native.startRemoteListener(it) }
    assertTrue(down(KeyEvent.KEYCODE_VOLUME_UP))
    assertTrue(down(KeyEvent.KEYCODE_CAMERA))
    assertTrue(down(KeyEvent.KEYCODE_MEDIA_NEXT))
    assertEquals(listOf("remoteButton", "remoteButton", "remoteButton"), js.events)
    // A released volume-down key is consumed as well, but only presses are counted in the three
    // events above.
    assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)))
    // A letter key is not a remote button, so it passes through and adds no event.
    assertFalse(down(KeyEvent.KEYCODE_A))

    js.call { native.stopRemoteListener(it) }
    // Once the listener stops, volume-up is no longer consumed and the event count stays at three.
    assertFalse(down(KeyEvent.KEYCODE_VOLUME_UP))
    assertEquals(3, js.events.size)
  }

  @Test
  fun appVersionIsTheInstalledVersionName() {
    val js = JsSide()
    val native = js.module<CamFishNativeModule>("CamFishNative")
    assertEquals("1.0", js.call { native.getAppVersion(it) }.value)
    // an update of the installed package shows through: the version is not a fixed string
    shadowOf(js.app.packageManager).getInternalMutablePackageInfo(js.app.packageName).versionName = "1.1"
    assertEquals("1.1", js.call { native.getAppVersion(it) }.value)
  }
}
