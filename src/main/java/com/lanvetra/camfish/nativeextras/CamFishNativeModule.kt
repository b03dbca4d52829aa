/*
 * Exposes device features to the JS bridge as promise-based methods and registers the live module
 * in a volatile companion field, so MainActivity's static key hooks can reach it. The companion
 * field is set when the module is constructed and cleared on invalidate. startRemoteListener and
 * stopRemoteListener only toggle a flag. While that flag is set, handleKeyDown consumes the listed
 * remote keys and emits a "remoteButton" event with no payload, and isListeningRemote lets the
 * activity also consume volume key-ups. Window changes are posted to the UI thread, and the audio
 * methods query AudioManager directly.
 */
package com.lanvetra.camfish.nativeextras

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Only playCommandSound logs with this tag.
 */
private const val TAG = "CamFishNative"

/**
 * ponte de recursos nativos: botoes da chave remota, versao do app, copia para a area de
 * transferencia, sessao em segundo plano, microfone Bluetooth, tela/brilho, tom de comando
 * e abertura da galeria.
 */
class CamFishNativeModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "CamFishNative"

  /**
   * Written by start/stopRemoteListener and read through the companion by handleKeyDown and
   * isListeningRemote. It starts false, so no keys are intercepted until JS turns listening on.
   */
  private var listeningRemote = false
  /**
   * Records that this module started SCO, so disabling only tears down a session it began.
   * Disabling while this is false does nothing and still resolves true.
   */
  private var scoRequested = false

  init {
    // Because registration happens on construction, the most recently created module is the one
    // the activity's key hooks talk to.
    instance = this
  }

  @ReactMethod
  fun getAppVersion(promise: Promise) {
    try {
      // If the package lookup throws, the promise is rejected with the error message, or with
      // fallback text when the message is null.
      promise.resolve(reactContext.packageManager.getPackageInfo(reactContext.packageName, 0).versionName)
    } catch (error: Exception) {
      promise.reject("CAMFISH_VERSION", error.message ?: "indisponível", error)
    }
  }

  @ReactMethod
  fun copyToClipboard(text: String, promise: Promise) {
    try {
      val manager = reactContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      manager.setPrimaryClip(ClipData.newPlainText("CamFish", text))
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("CAMFISH_CLIPBOARD", error.message ?: "indisponível", error)
    }
  }

  // -- sessao em segundo plano (RecordingService) ------------------------------

  @ReactMethod
  fun startBackgroundSession(title: String, body: String, promise: Promise) {
    try {
      // Resolves true as soon as the call returns without throwing, which does not confirm the
      // service is running; isBackgroundSessionRunning asks RecordingService for that.
      RecordingService.start(reactContext, title, body)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("background_session_error", error.message, error)
    }
  }

  @ReactMethod
  fun stopBackgroundSession(promise: Promise) {
    try {
      RecordingService.stop(reactContext)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("background_session_error", error.message, error)
    }
  }

  @ReactMethod
  fun isBackgroundSessionRunning(promise: Promise) {
    // There is no try here; the promise resolves with whatever RecordingService.isRunning returns.
    promise.resolve(RecordingService.isRunning())
  }

  // -- chave remota -------------------------------------------------------------

  /** liga a escuta; os botoes da chave (volume/midia/camera) chegam ao js como o evento
   *  remoteButton. */
  @ReactMethod
  fun startRemoteListener(promise: Promise) {
    // Only flips the flag; events are emitted later, when MainActivity forwards key presses to
    // handleKeyDown.
    listeningRemote = true
    promise.resolve(true)
  }

  /** desliga a escuta */
  @ReactMethod
  fun stopRemoteListener(promise: Promise) {
    listeningRemote = false
    promise.resolve(true)
  }

  // -- microfone Bluetooth ------------------------------------------------------

  /**
   * liga/desliga o microfone do fone Bluetooth via SCO. fora de chamadas ligar precisa de
   * dispositivo que suporte SCO off-call.
   */
  @ReactMethod
  fun setBluetoothMic(enabled: Boolean, promise: Promise) {
    try {
      val audio = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (enabled) {
        // Rejects before touching SCO, so scoRequested keeps its previous value.
        if (!audio.isBluetoothScoAvailableOffCall) {
          promise.reject("sco_unavailable", "Este aparelho não permite usar o microfone Bluetooth fora de chamadas.")
          return
        }
        // The flag is set only after both calls return; if either throws, the catch rejects and
        // scoRequested stays unchanged.
        audio.startBluetoothSco()
        audio.setBluetoothScoOn(true)
        scoRequested = true
      } else {
        if (scoRequested) {
          audio.setBluetoothScoOn(false)
          audio.stopBluetoothSco()
          scoRequested = false
        }
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("bluetooth_mic_error", error.message, error)
    }
  }

  /**
   * rota de audio em termos que o usuario entende.
   * "microfone bluetooth" so quando o sco esta mesmo ligado; "fone bluetooth" quando ha
   * um conectado mas parado (avisa que o microfone esta desligado).
   */
  @ReactMethod
  fun getAudioRoute(promise: Promise) {
    try {
      val audio = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // The first matching branch wins. For example, a Bluetooth headset input with SCO off yields
      // the "microfone desligado" label even if a wired headset is also present.
      val inputs = audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
      val hasBtInput =
        inputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
      val hasWired =
        inputs.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
      val route = when {
        hasBtInput && audio.isBluetoothScoOn -> "Microfone Bluetooth"
        hasBtInput -> "Fone Bluetooth conectado (microfone desligado)"
        hasWired -> "Microfone com fio"
        else -> "Microfone do celular"
      }
      promise.resolve(route)
    } catch (_: Exception) {
      // Any failure resolves the built-in microphone label instead of rejecting.
      promise.resolve("Microfone do celular")
    }
  }

  // -- tela sempre ligada + brilho da tela -------------------------------------

  /** mantém a tela acesa (ou cancela). */
  @ReactMethod
  fun setKeepScreenOn(on: Boolean, promise: Promise) {
    // With no foreground activity the promise resolves false rather than rejecting.
    val activity = currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }
    activity.runOnUiThread {
      if (on) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
    // Resolves true right after posting, so true means the flag change was queued on the UI
    // thread, not that it was applied.
    promise.resolve(true)
  }

  /** brilho da janela 0..1; passe <0 pra voltar ao do sistema. */
  @ReactMethod
  fun setScreenBrightness(brightness: Double, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }
    activity.runOnUiThread {
      try {
        val attrs = activity.window.attributes
        // A negative value restores system brightness; other values are clamped, e.g. 0 becomes
        // 0.01 and 1.5 becomes 1. Errors inside this UI-thread block are swallowed after the
        // promise has already resolved true.
        attrs.screenBrightness = if (brightness < 0) {
          WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
          brightness.toFloat().coerceIn(0.01f, 1f)
        }
        activity.window.attributes = attrs
      } catch (_: Exception) {}
    }
    promise.resolve(true)
  }

  // -- tom de comando -----------------------------------------------------------

  /**
   * toca o sinal de comando pelo ToneBeeps.
   * devolve se conseguiu tocar.
   */
  @ReactMethod
  fun playCommandSound(command: String, volume: String, promise: Promise) {
    try {
      // Passes the application context rather than the activity, so this works without a
      // foreground activity.
      val played = ToneBeeps.play(command, volume, reactApplicationContext.applicationContext)
      Log.i(TAG, "playCommandSound('$command') -> $played")
      promise.resolve(played)
    } catch (throwable: Exception) {
      Log.w(TAG, "playCommandSound falhou", throwable)
      promise.reject("tone_error", throwable.message, throwable)
    }
  }

  @ReactMethod
  fun openGallery(promise: Promise) {
    try {
      val packageManager = reactContext.packageManager
      // Prefers an app that handles the gallery category. Otherwise it falls back to viewing the
      // MediaStore external video collection; that fallback is not checked, so a start failure
      // lands in the catch as gallery_error.
      val intent =
        Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_GALLERY) }
          .takeIf { it.resolveActivity(packageManager) != null }
          ?: Intent(Intent.ACTION_VIEW).setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

      val activity = currentActivity
      if (activity == null) {
        promise.reject("gallery_no_foreground", "O app não está em primeiro plano.")
        return
      }
      activity.startActivity(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("gallery_error", error.message, error)
    }
  }

  /**
   * Both listener methods are empty stubs that let the JS NativeEventEmitter subscribe; no native
   * bookkeeping is done.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  override fun invalidate() {
    // The identity check keeps an older module's invalidate from clearing a newer module's
    // registration.
    if (instance === this) {
      instance = null
    }
    super.invalidate()
  }

  private fun emitRemoteButton() {
    try {
      // Emit failures are swallowed, and handleKeyDown still reports the key as handled.
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("remoteButton", null)
    } catch (_: Exception) {}
  }

  companion object {
    /**
     * Volatile so the bridge thread, which creates and invalidates the module, and the UI thread,
     * which reads it in the key hooks, see the same reference.
     */
    @Volatile private var instance: CamFishNativeModule? = null

    @JvmStatic
    fun isListeningRemote(): Boolean = instance?.listeningRemote == true

    /** chamado pela MainActivity: intercepta os botoes da chave quando a escuta do js estiver ligada */
    @JvmStatic
    fun handleKeyDown(keyCode: Int): Boolean {
      // Returning false lets MainActivity fall through to the default key handling.
      val module = instance ?: return false
      if (!module.listeningRemote) return false
      // Eight key codes count as remote buttons. For example, KEYCODE_VOLUME_UP while listening
      // emits the event and returns true, so the activity skips super and the system volume does
      // not change.
      val isRemote =
        keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
          keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
          keyCode == KeyEvent.KEYCODE_CAMERA ||
          keyCode == KeyEvent.KEYCODE_ENTER ||
          keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
          keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
          keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
          keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
      if (!isRemote) return false
      module.emitRemoteButton()
      return true
    }
  }
}
