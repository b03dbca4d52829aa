package com.lanvetra.camfish.clipprocessor

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * ponte js <-> ClipProcessor.
 *
 * métodos:
 *   - `extractClip(segments, outputPath, promise)`: só vídeo
 *   - `extractClipWithAudio(segments, wavPath, outputPath, promise)`: vídeo + wav
 *
 * `segments` = `ReadableArray` de `{ path: String, startMs: Double, endMs: Double }`.
 */
class ClipProcessorModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ClipProcessor"

  // thread de fundo propria — o trabalho do `ClipProcessor` bloqueia o chamador,
  // entao roda fora da thread da ponte.
  private val jobCounter = AtomicInteger(0)
  /**
   * a cached pool starts a new thread for each job that overlaps another. The threads are daemon
   * and run one step below normal priority.
   */
  private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "ClipProcessor-${jobCounter.incrementAndGet()}").apply {
      isDaemon = true
      priority = Thread.NORM_PRIORITY - 1
    }
  }

  @ReactMethod
  fun extractClip(segments: ReadableArray, outputPath: String, promise: Promise) {
    // plainPath gives null only for an empty string, so the raw outputPath is used only in that
    // case.
    run("extractClip", segments, promise) { parsed ->
      ClipProcessor.process(parsed, outputPath.plainPath() ?: outputPath)
    }
  }

  @ReactMethod
  fun extractClipWithAudio(
      segments: ReadableArray,
      wavPath: String,
      outputPath: String,
      promise: Promise
  ) {
    run("extractClipWithAudio", segments, promise) { parsed ->
      ClipProcessor.processWithAudio(
          parsed,
          wavPath.plainPath().orEmpty(),
          outputPath.plainPath() ?: outputPath
      )
    }
  }

  /**
   * faz o parse dos segmentos na thread da ponte, agenda o trabalho pesado numa thread
   * propria e resolve o `promise` uma unica vez — com o valor devolvido pelo trabalho, ou
   * `false` se nenhum segmento valia. erros de parse, de agendamento ou do proprio trabalho
   * viram `reject`.
   */
  private fun run(
      name: String,
      segments: ReadableArray,
      promise: Promise,
      work: (List<ClipProcessor.Segment>) -> Boolean
  ) {
    // this flag is shared by the bridge thread, the worker and the scheduling-failure path, so the
    // promise settles exactly once whichever path finishes first.
    val settled = AtomicBoolean(false)
    val parsed =
        try {
          parseSegments(segments)
        } catch (t: Throwable) {
          Log.e(TAG, "$name: segmentos inválidos", t)
          rejectOnce(settled, promise, name, t)
          return
        }

    // this is empty when js sent nothing or every item was skipped. It resolves false and no job
    // is scheduled.
    if (parsed.isEmpty()) {
      Log.w(TAG, "$name: nenhum segmento")
      resolveOnce(settled, promise, false)
      return
    }

    try {
      executor.execute {
        val startedAt = System.currentTimeMillis()
        Log.i(TAG, "$name: começando (${parsed.size} pedaço(s))")
        try {
          // runs on an executor thread. Anything it throws becomes a reject with the code
          // "<name>_error".
          val produced = work(parsed)
          Log.i(TAG, "$name: terminou ok=$produced em ${System.currentTimeMillis() - startedAt} ms")
          resolveOnce(settled, promise, produced)
        } catch (t: Throwable) {
          Log.e(TAG, "$name: falhou", t)
          rejectOnce(settled, promise, name, t)
        }
      }
    } catch (t: Throwable) {
      // nao deu pra agendar (ex.: executor encerrado) — rejeita pra promessa do js
      // nao ficar pendurada.
      Log.e(TAG, "$name: não consegui agendar", t)
      rejectOnce(settled, promise, name, t)
    }
  }

  private fun resolveOnce(settled: AtomicBoolean, promise: Promise, produced: Boolean) {
    if (settled.compareAndSet(false, true)) {
      promise.resolve(produced)
    }
  }

  private fun rejectOnce(
      settled: AtomicBoolean,
      promise: Promise,
      name: String,
      throwable: Throwable
  ) {
    if (settled.compareAndSet(false, true)) {
      promise.reject("${name}_error", throwable.message ?: throwable.javaClass.simpleName, throwable)
    }
  }

  // mapeia o `ReadableArray` (objetos `{ path, startMs, endMs }` vindos do js) pro modelo
  // interno `ClipProcessor.Segment`, tirando o prefixo `file://` e pulando itens sem caminho
  // ou com fim antes do inicio.
  private fun parseSegments(
      segments: ReadableArray
  ): List<ClipProcessor.Segment> =
      buildList {
        for (i in 0 until segments.size()) {
          // null entries are skipped instead of failing the whole list.
          val map = segments.getMap(i) ?: continue
          val path = map.getString("path")?.plainPath() ?: continue
          // doubles are cut down to whole ms before the check. For example, 10.2..10.7 becomes
          // 10..10 and is kept, because only end < start is dropped.
          val startMs = map.getDouble("startMs").toLong()
          val endMs = map.getDouble("endMs").toLong()
          if (endMs < startMs) continue
          add(ClipProcessor.Segment(path, startMs, endMs))
        }
      }

  private fun String?.plainPath(): String? {
    if (isNullOrEmpty()) return null
    return if (startsWith("file://")) removePrefix("file://") else this
  }

  override fun invalidate() {
    // this interrupts running jobs. Any later run() fails to schedule and rejects instead of
    // leaving the promise pending.
    executor.shutdownNow()
    super.invalidate()
  }

  companion object {
    private const val TAG = "ClipProcessor"
  }
}
