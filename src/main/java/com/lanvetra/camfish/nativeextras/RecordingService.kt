package com.lanvetra.camfish.nativeextras

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Foreground Service de gravação.
 *
 * Mantém o processo vivo e a CPU acordada enquanto a câmera grava, mesmo
 * com o app em background.
 *
 * Duas proteções:
 *
 *  1. Foreground service (`camera`/`microphone` typed): exige uma
 *     notificação permanente (visível, não-dispensável).
 *
 *  2. WakeLock `PARTIAL_WAKE_LOCK`: mantém a CPU ligada mesmo com a
 *     tela apagada. `PARTIAL` (e não `FULL`) permite que a tela apague
 *     normalmente — só a CPU fica acordada.
 *
 * Intent extras:
 *   - `title`  (opt): título da notificação
 *   - `body`   (opt): corpo da notificação
 */
class RecordingService : Service() {

  companion object {
    const val CHANNEL_ID = "camfish_recording"
    const val NOTIFICATION_ID = 4201
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"

    /**
     * Volatile because it is written on the service's main thread but isRunning may be read from
     * any thread. It turns true only after startForeground and the wake lock succeed, and false in
     * onDestroy.
     */
    @Volatile private var running = false
    fun isRunning(): Boolean = running

    fun start(context: Context, title: String, body: String) {
      val intent = Intent(context, RecordingService::class.java).apply {
        putExtra(EXTRA_TITLE, title)
        putExtra(EXTRA_BODY, body)
      }
      // From O on, a start from the background must use startForegroundService, and the service
      // must then call startForeground promptly or the system stops it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, RecordingService::class.java))
    }
  }

  private var wakeLock: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The defaults also cover a null intent, which START_STICKY can deliver when the system
    // recreates the service.
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "CamFish gravando"
    val body = intent?.getStringExtra(EXTRA_BODY) ?: "Buffer ativo."

    // On O and later the channel must exist before the notification is posted. Repeated start
    // commands skip creation once it exists.
    createChannel()
    val notification = buildNotification(title, body)

    // The typed overload exists from Q. Camera and microphone types keep capture allowed while in
    // the background.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      )
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }

    acquireWakeLock()
    running = true
    return START_STICKY
  }

  override fun onDestroy() {
    releaseWakeLock()
    running = false
    super.onDestroy()
  }

  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val ch = NotificationChannel(
      CHANNEL_ID,
      "Gravação em andamento",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "Mostra que o CamFish está com o buffer ativo."
      setShowBadge(false)
    }
    nm.createNotificationChannel(ch)
  }

  private fun buildNotification(title: String, body: String): Notification {
    // The launch intent may be null, in which case the notification has no tap action.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pi = launchIntent?.let {
      // Android S and later require an explicit mutability flag. The launch intent needs no
      // mutation, so the PendingIntent is immutable.
      PendingIntent.getActivity(
        this,
        0,
        it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }

    return builder
      .setContentTitle(title)
      .setContentText(body)
      .setSmallIcon(applicationInfo.icon)
      .setOngoing(true)
      .setContentIntent(pi)
      .build()
  }

  private fun acquireWakeLock() {
    // Every start() triggers onStartCommand again, and this guard keeps those repeats from
    // creating a second lock.
    if (wakeLock != null) return
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    @Suppress("DEPRECATION")
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CamFish::RecordingService").apply {
      // Not reference-counted, so one release() frees it. The timeout is 6*60*60*1000 = 21,600,000
      // ms.
      setReferenceCounted(false)
      // Timeout de 6h como garantia: se stop() não for chamado,
      // o wakelock libera sozinho após esse tempo.
      acquire(6 * 60 * 60 * 1000L)
    }
  }

  private fun releaseWakeLock() {
    try {
      // After the timeout expires the lock is no longer held, and releasing it would throw. The
      // reference is cleared in every case so the next start acquires a fresh lock.
      wakeLock?.let { if (it.isHeld) it.release() }
    } catch (_: Exception) {} finally {
      wakeLock = null
    }
  }
}
