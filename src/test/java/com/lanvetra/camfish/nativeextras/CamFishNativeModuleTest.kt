/*
 * Tests CamFishNativeModule's promise methods against Robolectric's shadows of system services.
 * The covered areas are the clipboard, the foreground recording service and its wake lock, the
 * Bluetooth SCO microphone, the input route name, window flags and brightness on the resumed
 * activity, and command sounds that raise the music volume and then restore it. The last test
 * covers opening a gallery. Methods that need an activity see one only after resumeActivity hands
 * it to the React context.
 */
package com.lanvetra.camfish.nativeextras

import android.app.Notification
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.MediaStore
import android.view.WindowManager
import com.lanvetra.camfish.JsSide
import com.lanvetra.camfish.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class CamFishNativeModuleTest {
  private val js = JsSide()
  private val native = js.module<CamFishNativeModule>("CamFishNative")
  /**
   * Tests arrange the audio state through this manager's shadow, and the module observes that same
   * state.
   */
  private val audio = js.app.getSystemService(AudioManager::class.java)!!

  /** Does what React Native does when the app's activity resumes. */
  private fun resumeActivity(): MainActivity =
      Robolectric.buildActivity(MainActivity::class.java).setup().get().also { js.context.onHostResume(it) }

  @Test
  fun copyToClipboardPutsTheTextInThePrimaryClip() {
    assertEquals(true, js.call { native.copyToClipboard("clip 42", it) }.value)
    val clip = js.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
    assertEquals("CamFish", clip.description.label)
    assertEquals("clip 42", clip.getItemAt(0).text)
  }

  @Test
  fun backgroundSessionRunsInTheForegroundHoldingAWakeLockUntilStopped() {
    assertEquals(true, js.call { native.startBackgroundSession("Gravando", "Buffer de 30 s", it) }.value)
    // The intent that startBackgroundSession sent carries the title and text, and the service is
    // built from that same intent.
    val started = shadowOf(js.app).nextStartedService
    val service = Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1)

    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Gravando", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Buffer de 30 s", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("camfish_recording", notification.channelId)
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    // A nonzero icon makes the following check meaningful, because a zero icon would trivially
    // match an unset resource.
    assertNotEquals(0, js.app.applicationInfo.icon)
    assertEquals(js.app.applicationInfo.icon, notification.smallIcon.resId)
    // The wake lock the service acquired when it started.
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)
    assertEquals(true, js.call { native.isBackgroundSessionRunning(it) }.value)

    assertEquals(true, js.call { native.stopBackgroundSession(it) }.value)
    // Stopping sends a stop request for the same service component that was started.
    assertEquals(started.component, shadowOf(js.app).nextStoppedService.component)
    // The wake lock is released only when the service is destroyed, not by the stop call alone.
    service.destroy()
    assertFalse(wakeLock.isHeld)
    assertEquals(false, js.call { native.isBackgroundSessionRunning(it) }.value)
  }

  @Test
  fun backgroundSessionRestartedWithoutExtrasShowsTheDefaultText() {
    // Started with no intent extras, the service falls back to its built-in title and text.
    val service = Robolectric.buildService(RecordingService::class.java).create().startCommand(0, 1)
    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals("CamFish gravando", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Buffer ativo.", notification.extras.getString(Notification.EXTRA_TEXT))
    service.destroy()
  }

  @Test
  fun bluetoothMicTurnsScoOnAndOffWhereTheDeviceAllowsIt() {
    shadowOf(audio).setIsBluetoothScoAvailableOffCall(true)
    assertEquals(true, js.call { native.setBluetoothMic(true, it) }.value)
    assertTrue(audio.isBluetoothScoOn)
    assertEquals(true, js.call { native.setBluetoothMic(false, it) }.value)
    assertFalse(audio.isBluetoothScoOn)
  }

  @Test
  fun bluetoothMicRejectsWithoutOffCallScoAndThenLeavesScoAlone() {
    shadowOf(audio).setIsBluetoothScoAvailableOffCall(false)
    assertEquals("sco_unavailable", js.call { native.setBluetoothMic(true, it) }.code)
    // SCO is switched on directly, so the next step can show that disabling the mic leaves it
    // untouched when SCO is unavailable off-call.
    audio.isBluetoothScoOn = true
    assertEquals(true, js.call { native.setBluetoothMic(false, it) }.value)
    assertTrue(audio.isBluetoothScoOn)
  }

  @Test
  fun audioRouteNamesTheMicrophoneInUse() {
    // The expected names are: no input devices gives the phone microphone; a USB headset gives the
    // wired microphone; a Bluetooth SCO input with SCO off names the headset as connected with its
    // mic off; switching SCO on names the Bluetooth microphone.
    fun route() = js.call { native.getAudioRoute(it) }.value
    fun input(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    assertEquals("Microfone do celular", route())
    shadowOf(audio).setInputDevices(listOf(input(AudioDeviceInfo.TYPE_USB_HEADSET)))
    assertEquals("Microfone com fio", route())
    shadowOf(audio).setInputDevices(
        listOf(input(AudioDeviceInfo.TYPE_USB_HEADSET), input(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)))
    assertEquals("Fone Bluetooth conectado (microfone desligado)", route())
    audio.isBluetoothScoOn = true
    assertEquals("Microfone Bluetooth", route())
  }

  @Test
  fun keepScreenOnAndBrightnessActOnTheCurrentActivityOnly() {
    // Before any activity resumes, both window methods resolve false.
    assertEquals(false, js.call { native.setKeepScreenOn(true, it) }.value)
    assertEquals(false, js.call { native.setScreenBrightness(0.5, it) }.value)

    val window = resumeActivity().window
    fun keptOn() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    assertEquals(true, js.call { native.setKeepScreenOn(true, it) }.value)
    assertTrue(keptOn())
    js.call { native.setKeepScreenOn(false, it) }
    assertFalse(keptOn())

    fun brightness(value: Double): Float {
      assertEquals(true, js.call { native.setScreenBrightness(value, it) }.value)
      return window.attributes.screenBrightness
    }
    // The value is clamped: 1.7 becomes 1, 0.0 is raised to 0.01, and a negative value hands
    // brightness back to the system.
    assertEquals(1f, brightness(1.7))
    assertEquals(0.01f, brightness(0.0))
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(-1.0))
  }

  @Test
  fun commandSoundPlaysItsPatternWithTheMusicVolumeRaisedThenRestored() {
    val music = AudioManager.STREAM_MUSIC
    val max = audio.getStreamMaxVolume(music)
    // The music volume starts at 3, so the raise to the maximum and the return afterwards can both
    // be seen.
    audio.setStreamVolume(music, 3, 0)
    assertEquals(true, js.call { native.playCommandSound("start", "high", it) }.value)
    // The raise and the restore happen after the promise resolves, so the test polls for each
    // value in turn.
    awaitVolume(max)
    awaitVolume(3)
    // The "start" pattern plays two tones.
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
  }

  @Test
  fun commandSoundVolumeLevelsAndPatterns() {
    // "medium" on a 15-step stream targets step 9, and "low" gives no target at all.
    assertEquals(9, ToneBeeps.targetVolume("medium", 15))
    assertNull(ToneBeeps.targetVolume("low", 15))
    assertEquals(23_814, ToneBeeps.renderPattern("start")!!.size)
    // An unknown pattern name resolves false.
    assertEquals(false, js.call { native.playCommandSound("dance", "high", it) }.value)
  }

  /**
   * Polls every 5 ms and fails after 10 seconds if the music stream never reaches the given
   * volume.
   */
  private fun awaitVolume(volume: Int) {
    val deadline = System.currentTimeMillis() + 10_000
    while (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
      assertTrue("music volume reaches $volume", System.currentTimeMillis() < deadline)
      Thread.sleep(5)
    }
  }

  @Test
  fun openGalleryStartsAGalleryAppOrTheVideoStoreFromTheForegroundOnly() {
    // With no resumed activity, the call rejects instead of starting anything.
    assertEquals("gallery_no_foreground", js.call { native.openGallery(it) }.code)

    val activity = resumeActivity()
    assertEquals(true, js.call { native.openGallery(it) }.value)
    // Without a gallery app registered, the module views the MediaStore external video collection
    // instead.
    val store = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, store.action)
    assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, store.data)

    val gallery = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY)
    val app = ActivityInfo().apply { packageName = "org.example.gallery"; name = "Gallery" }
    // Once an activity resolves the gallery category intent, that intent is the one started.
    shadowOf(js.app.packageManager).addResolveInfoForIntent(gallery, ResolveInfo().apply { activityInfo = app })
    assertEquals(true, js.call { native.openGallery(it) }.value)
    assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_APP_GALLERY))
  }
}
