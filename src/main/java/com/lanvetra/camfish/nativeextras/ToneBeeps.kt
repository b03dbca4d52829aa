package com.lanvetra.camfish.nativeextras

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.util.Log
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.sin

/**
 * Beeps de feedback sonoro do CamFish, gerados por software via PCM bruto.
 *
 * Monta a forma de onda na memória e reproduz com `AudioTrack.MODE_STATIC`;
 * se a `AudioTrack` falhar, cai para o `ToneGenerator`.
 *
 *  - Os tons tocam fora da thread do chamador, numa fila de uma thread só,
 *    com teto de 3 itens, descartando o mais antigo.
 *  - AudioAttributes `USAGE_MEDIA`, canal MONO, 44.1kHz.
 *  - Volume nunca baixado, só elevado (`low` = não mexe; `medium`/`high`
 *    elevam o STREAM_MUSIC) e restaurado depois do beep.
 */
object ToneBeeps {
  /** Taxa de amostragem única para toda síntese. */
  private const val SAMPLE_RATE = 44100

  /** Amplitude da senoide compartilhada ([Tone] só define freq/duração/gap). */
  private const val AMPLITUDE = 0.95

  /** Fade in/out de 4ms nos tons, pra não estalar no início/fim. */
  private const val FADE_MS = 4L

  /** Silêncio após o último tom terminar. */
  private const val TAIL_MS = 60L

  /**
   * Teto da fila de áudio (uma thread única): um evento raro não pode
   * enfileirar vários tons atrasados um em cima do outro.
   */
  private const val MAX_PENDING = 3

  /** Padrões de tons por comando. */
  private val START: List<Tone> = listOf(
    Tone(freqHz = 880, durationMs = 180, gapBeforeMs = 0),
    Tone(freqHz = 880, durationMs = 180, gapBeforeMs = 120),
  )

  /**
   * Length examples including the 60 ms tail: START is 180+120+180+60 = 540 ms (23,814 samples),
   * and STOP is 5*120+4*90+60 = 1020 ms.
   */
  private val PHOTO: List<Tone> = listOf(
    Tone(freqHz = 1200, durationMs = 160, gapBeforeMs = 0),
  )

  private val STOP: List<Tone> = listOf(
    Tone(freqHz = 620, durationMs = 120, gapBeforeMs = 0),
    Tone(freqHz = 620, durationMs = 120, gapBeforeMs = 90),
    Tone(freqHz = 620, durationMs = 120, gapBeforeMs = 90),
    Tone(freqHz = 620, durationMs = 120, gapBeforeMs = 90),
    Tone(freqHz = 620, durationMs = 120, gapBeforeMs = 90),
  )

  private val ERROR: List<Tone> = listOf(
    Tone(freqHz = 440, durationMs = 280, gapBeforeMs = 0),
    Tone(freqHz = 300, durationMs = 420, gapBeforeMs = 60),
  )

  private val SESSION: List<Tone> = listOf(
    Tone(freqHz = 740, durationMs = 700, gapBeforeMs = 0),
  )

  private fun patternFor(command: String): List<Tone>? = when (command) {
    "start" -> START
    "photo" -> PHOTO
    "stop" -> STOP
    "error" -> ERROR
    "session" -> SESSION
    else -> null // none ou desconhecido — não toca nada
  }

  /**
   * Fila de uma thread só: tons não tocam ao mesmo tempo. Descarta o mais
   * antigo quando estoura [MAX_PENDING], para não acumular lag em cima de
   * lag se os eventos rajarem.
   */
  private val queue: ThreadPoolExecutor = ThreadPoolExecutor(
    1,
    1,
    0L,
    TimeUnit.MILLISECONDS,
    ArrayBlockingQueue(MAX_PENDING),
    ThreadFactory { Thread(it, "camfish-tone").apply { isDaemon = true } },
    ThreadPoolExecutor.DiscardOldestPolicy(),
  )

  /**
   * Enfileira o beep correspondente a [command] com o volume pedido.
   * Retorna `false` — sem enfileirar nada — quando o comando é `none` ou
   * desconhecido.
   */
  fun play(command: String, volume: String, context: Context): Boolean {
    // An unknown command returns false before the executor is touched.
    val pattern = patternFor(command) ?: return false
    // execute returns immediately. With 3 tasks waiting and the worker busy, the oldest waiting
    // task is dropped silently, but play still returns true.
    queue.execute {
      playNow(command, pattern, volume, context)
    }
    return true
  }

  /**
   * Volume ALVO do `STREAM_MUSIC` dado o nível escolhido e a capacidade
   * máxima do dispositivo. `null` = não ajustar o volume. O chamador só
   * altera o volume se o alvo for MAIOR que o atual (nunca baixa).
   */
  internal fun targetVolume(volume: String, maxVolume: Int): Int? = when (volume) {
    "low" -> null
    "medium" -> maxOf(1, (maxVolume * 0.65f).toInt())
    else -> maxVolume
  }

  private fun playNow(command: String, pattern: List<Tone>, volume: String, context: Context) {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val streamType = AudioManager.STREAM_MUSIC

    var track: AudioTrack? = null
    var samples = ShortArray(0)
    // Volume do stream de música antes de qualquer elevação, para restaurar
    // depois (só se o beep o tiver subido). -1 = não ajustou.
    var prevVolume = -1
    var adjusted = false
    try {
      // Eleva o volume do stream de música ANTES de tocar. Só eleva (nunca
      // baixa) e só o STREAM_MUSIC.
      prevVolume = audio.getStreamVolume(streamType)
      val target = targetVolume(volume, audio.getStreamMaxVolume(streamType))
      if (target != null && prevVolume < target) {
        audio.setStreamVolume(streamType, target, 0)
        adjusted = true
      }

      samples = render(pattern)
      val encoding = AudioFormat.ENCODING_PCM_16BIT
      val channelMask = AudioFormat.CHANNEL_OUT_MONO

      // O buffer nunca fica menor que o mínimo informado pelo dispositivo.
      val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, channelMask, encoding)
      // Converts bytes to samples, rounding up; for example, 3528 bytes gives 1764 samples. An
      // error code such as -1 or -2 yields 0 here, so the clip keeps its own size.
      val neededSamples = (minBuf + 1) / 2 // bytes de PCM16 / 2 = mínimo em amostras
      if (neededSamples != samples.size) {
        // copyOf pads with zeros, so a clip shorter than the device minimum ends in silence.
        samples = samples.copyOf(maxOf(samples.size, neededSamples))
      }

      // Clipe inteiro numa AudioTrack em MODE_STATIC (USAGE_MEDIA +
      // CONTENT_TYPE_SONIFICATION, mono, PCM16).
      val audioTrack = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(encoding)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(channelMask)
            .build(),
        )
        .setBufferSizeInBytes(samples.size * 2)
        .setTransferMode(AudioTrack.MODE_STATIC)
        .build()
      track = audioTrack

      if (audioTrack.state == AudioTrack.STATE_UNINITIALIZED) {
        Log.w("CamFishNative", "AudioTrack não inicializou; usando ToneGenerator")
        fallbackBeep(pattern)
        return
      }
      // In MODE_STATIC the data must be written before play().
      val written = audioTrack.write(samples, 0, samples.size)
      if (written < samples.size) {
        Log.w("CamFishNative", "AudioTrack aceitou só $written de ${samples.size} amostras; usando ToneGenerator")
        fallbackBeep(pattern)
        return
      }
      audioTrack.setVolume(1.0f)
      audioTrack.play()
      Log.i(
        "CamFishNative",
        "tocando '$command' (${pattern.size} tons, volume=$volume, antes=$prevVolume)",
      )
      // Example: 23,814 samples * 1000 / 44100 = 540 ms. The extra 80 ms is a margin before
      // stop().
      val playbackMs = samples.size * 1000L / SAMPLE_RATE
      // Espera o tocar antes de liberar o track — esta thread é a worker
      // da fila, não a do chamador.
      Thread.sleep(playbackMs + 80)
      audioTrack.stop()
      Log.i("CamFishNative", "som '$command' terminou")
    } catch (failure: Exception) {
      Log.w("CamFishNative", "AudioTrack falhou (${failure.message}); usando ToneGenerator", failure)
      try {
        fallbackBeep(pattern)
      } catch (fallback: Exception) {
        Log.w("CamFishNative", "fallback ToneGenerator também falhou", fallback)
      }
    } finally {
      try { track?.release() } catch (_: Exception) {}
      // Restores the volume only if this beep raised it. Beeps run one at a time, so restores
      // never interleave.
      if (adjusted && prevVolume >= 0) {
        try { audio.setStreamVolume(streamType, prevVolume, 0) } catch (_: Exception) {}
      }
    }
  }

  private fun render(pattern: List<Tone>): ShortArray {
    val totalMs = pattern.fold(0L) { acc, tone -> acc + tone.gapBeforeMs + tone.durationMs }
    val totalSamples = msToSamples(totalMs + TAIL_MS)
    val samples = ShortArray(totalSamples)

    var offset = 0
    for (tone in pattern) {
      offset += msToSamples(tone.gapBeforeMs)
      val toneSamples = msToSamples(tone.durationMs)
      // The fade is capped at half the tone so the in and out ramps never overlap. 4 ms is 176
      // samples.
      val fadeSamples = min(msToSamples(FADE_MS), toneSamples / 2)

      for (i in 0 until toneSamples) {
        val idx = offset + i
        if (idx >= totalSamples) break
        val envelope = when {
          fadeSamples == 0 -> 1.0
          i < fadeSamples -> i.toDouble() / fadeSamples
          i >= toneSamples - fadeSamples -> (toneSamples - i).toDouble() / fadeSamples
          else -> 1.0
        }
        // Time restarts at 0 for each tone, so every tone starts at phase zero, in step with the
        // fade from zero.
        val t = i.toDouble() / SAMPLE_RATE
        val sinVal = sin(2.0 * Math.PI * tone.freqHz * t) * AMPLITUDE * envelope
        // The peak is 0.95*32767 ≈ 31128, which stays inside Short range.
        samples[idx] = (sinVal * Short.MAX_VALUE).toInt().toShort()
      }
      offset += toneSamples
    }
    return samples
  }

  /**
   * Truncates toward zero; the Long product avoids Int overflow before dividing.
   */
  private fun msToSamples(ms: Long): Int = ((SAMPLE_RATE * ms) / 1000L).toInt()

  /** Plano B quando a `AudioTrack` não inicializa ou falha —
   *  tocar imperfeito é melhor que não tocar nada. */
  private fun fallbackBeep(pattern: List<Tone>) {
    val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
    try {
      for (tone in pattern) {
        if (tone.gapBeforeMs > 0) Thread.sleep(tone.gapBeforeMs)
        // ToneGenerator não aceita frequência arbitrária, só tons fixos;
        // TONE_PROP_BEEP é um beep curto.
        toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, tone.durationMs.toInt())
        // startTone returns at once, so this waits out the tone plus a 40 ms margin.
        Thread.sleep(tone.durationMs + 40)
      }
    } finally {
      toneGen.release()
    }
  }

  /** Um tom: senoide de [freqHz] por [durationMs], após [gapBeforeMs] em
   *  silêncio desde o tom anterior (ou desde o início do padrão). */
  private data class Tone(val freqHz: Int, val durationMs: Long, val gapBeforeMs: Long)

  /** Forma de onda que seria tocada para [command]; `null` para comando
   *  desconhecido. */
  internal fun renderPattern(command: String): ShortArray? {
    // Returns the same waveform as play, but without the minimum-buffer padding.
    val pattern = patternFor(command) ?: return null
    return render(pattern)
  }
}
