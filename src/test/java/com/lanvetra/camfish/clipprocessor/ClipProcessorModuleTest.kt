/*
 * Tests ClipProcessor's clip extraction through the promise bridge. Shadow extractor tracks give
 * each recorded piece one video sample and an optional audio sample, with byte patterns chosen so
 * the output file shows which samples were written and in what order. For timing, shadows replace
 * MediaExtractor and MediaMuxer entirely: each sample carries its own source time, and the muxer
 * records it next to the output time. The other tests cover missing pieces, backward ranges,
 * audio-only input, a WAV soundtrack encoded through a shadow AAC encoder, unusable WAV files and
 * a malformed segment map.
 */
package com.lanvetra.camfish.clipprocessor

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.lanvetra.camfish.JsSide
import java.io.File
import java.io.FileDescriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ClipProcessorModuleTest {
  @get:Rule val folder = TemporaryFolder()
  private val js = JsSide()
  private val clips = js.module<ClipProcessorModule>("ClipProcessor")
  /**
   * Lazy because the TemporaryFolder root exists only once the rule has run, and this property is
   * initialised before that.
   */
  private val output by lazy { File(folder.root, "clip.mp4") }

  /** A recorded piece: a real file whose tracks the extractor serves, one sample each. */
  private class Piece(val path: String, val video: ByteArray, val audio: ByteArray?)

  /**
   * Video bytes repeat the name's first letter in lower case and audio bytes repeat it in upper
   * case, so for "a" with (100, 10) the file holds 100 bytes of 'a' followed by 10 of 'A'. A null
   * audio size leaves the piece with a video track only.
   */
  private fun piece(name: String, videoBytes: Int, audioBytes: Int?): Piece {
    val path = folder.newFile("$name.mp4").path
    val source = DataSource.toDataSource(path)
    val piece = Piece(path, ByteArray(videoBytes) { name[0].code.toByte() },
        audioBytes?.let { ByteArray(it) { name[0].uppercaseChar().code.toByte() } })
    /**
     * The shadow extractor serves these tracks to anything that opens this path, in the order they
     * are added.
     */
    ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 480), piece.video)
    piece.audio?.let {
      ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1), it)
    }
    return piece
  }

  /**
   * Every segment starts at 0 ms; only the path and end time vary.
   */
  private fun segments(vararg pieces: Pair<String, Double>) =
      JavaOnlyArray.from(pieces.map { (path, endMs) -> JavaOnlyMap.of("path", path, "startMs", 0.0, "endMs", endMs) })

  /**
   * Writes a 44-byte PCM WAV header for two channels followed by pcmBytes bytes counting up from
   * 0. For example, rate 44100 and 16 bits give a byte rate of 44100·2·16/8 = 176400 and a block
   * align of 4.
   */
  private fun wav(rate: Int, bits: Int, pcmBytes: Int): String {
    val file = folder.newFile()
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcmBytes).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(2).putInt(rate).putInt(rate * 2 * bits / 8)
        .putShort((2 * bits / 8).toShort()).putShort(bits.toShort())
        .put("data".toByteArray()).putInt(pcmBytes)
    file.writeBytes(header.array() + ByteArray(pcmBytes) { it.toByte() })
    return file.path
  }

  @Test
  fun extractClipJoinsThePiecesVideoAndCameraAudioInOrder() {
    val a = piece("a", 100, 10)
    val b = piece("b", 200, 20)
    val answer = js.call { clips.extractClip(segments("file://${a.path}" to 1000.0, b.path to 1000.0), output.path, it) }
    assertEquals(true, answer.value)
    // The expected file is each piece's video then its audio, in segment order: 100 + 10 + 200 +
    // 20 = 330 bytes.
    assertArrayEquals(a.video + a.audio!! + b.video + b.audio!!, output.readBytes())
  }

  /** A recorded piece with times: video every 100 ms with a keyframe each second, audio every 20 ms. */
  @Implements(MediaExtractor::class)
  class TimedPiece {
    private var track = -1
    private var next = 0
    /**
     * Track 0 has 20 video samples from 0 to 1900 ms, and track 1 has 101 audio samples from 0 to
     * 2000 ms.
     */
    private fun times() = if (track == 0) (0..19).map { it * 100_000L } else (0..100).map { it * 20_000L }
    /**
     * Every audio sample counts as sync; a video sample counts only on a whole second, so only
     * indices 0 and 10 qualify.
     */
    private fun sync(index: Int) = track == 1 || times()[index] % 1_000_000L == 0L
    @Implementation fun getTrackCount() = 2
    @Implementation fun getTrackFormat(index: Int): MediaFormat =
        if (index == 0) MediaFormat.createVideoFormat("video/avc", 640, 480)
        else MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1)
    @Implementation fun selectTrack(index: Int) { track = index }
    @Implementation fun unselectTrack(index: Int) { track = -1 }
    /**
     * Moves to the last sync sample at or before timeUs: 1 200 000 µs lands on video index 10
     * (1000 ms) and on audio index 60 (1200 ms).
     */
    @Implementation fun seekTo(timeUs: Long, mode: Int) { next = times().indices.last { times()[it] <= timeUs && sync(it) } }
    @Implementation fun getSampleTrackIndex() = if (next < times().size) track else -1
    @Implementation fun getSampleTime() = times()[next]
    @Implementation fun getSampleFlags() = if (sync(next)) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    /**
     * Each sample's payload is its own source time as an 8-byte long, which the muxer shadow reads
     * back.
     */
    @Implementation fun readSampleData(buffer: ByteBuffer, offset: Int): Int { buffer.putLong(offset, times()[next]); return 8 }
    @Implementation fun advance() = ++next < times().size
  }

  /** Keeps, for each written sample, its track, the source time the sample carries and its output time. */
  @Implements(MediaMuxer::class)
  class TimesMuxer {
    companion object {
      /**
       * Shared across instances and cleared when a muxer is set up, so it holds only the latest
       * clip's samples.
       */
      val written = mutableListOf<Triple<Int, Long, Long>>()
      private var tracks = 0
      @JvmStatic @Implementation fun nativeSetup(fd: FileDescriptor, format: Int): Long { written.clear(); tracks = 0; return 1 }
      /**
       * Track indices are handed out in the order tracks are added, starting at 0.
       */
      @JvmStatic @Implementation fun nativeAddTrack(muxer: Long, keys: Array<String>, values: Array<Any>) = tracks++
      @JvmStatic @Implementation
      fun nativeWriteSampleData(muxer: Long, track: Int, buffer: ByteBuffer, offset: Int, size: Int, ptsUs: Long, flags: Int) {
        // Records the track, the source time read from the sample's payload and the presentation
        // time the muxer was given.
        written.add(Triple(track, buffer.getLong(offset), ptsUs))
      }
    }
  }

  @Test
  @Config(shadows = [TimedPiece::class, TimesMuxer::class])
  fun extractClipKeepsAudioWithTheVideoWhenAPieceStartsBetweenKeyframes() {
    val path = folder.newFile("timed.mp4").path
    val range = JavaOnlyArray.of(JavaOnlyMap.of("path", path, "startMs", 1200.0, "endMs", 1500.0))
    assertEquals(true, js.call { clips.extractClip(range, output.path, it) }.value)
    // video from the keyframe at 1000 ms, and every sample moved by the same amount
    assertEquals(1_000_000L, TimesMuxer.written.first { it.first == 0 }.second)
    // A single distinct offset means audio and video were both shifted by the same 1 s, so they
    // stay in step.
    assertEquals(listOf(-1_000_000L), TimesMuxer.written.map { it.third - it.second }.distinct())
  }

  @Test
  fun extractClipSkipsMissingPiecesAndDropsBackwardRanges() {
    val a = piece("a", 100, 10)
    val missing = File(folder.root, "gone.mp4").path
    assertEquals(true, js.call { clips.extractClip(segments(a.path to 1000.0, missing to 1000.0), output.path, it) }.value)
    // Only piece a is written, 100 video bytes plus 10 audio bytes; the missing path is skipped
    // without failing.
    assertEquals(110L, output.length())

    output.delete()
    // An end of −1 ms comes before the start of 0 ms, so no range is kept and the promise resolves
    // false.
    assertEquals(false, js.call { clips.extractClip(segments(a.path to -1.0), output.path, it) }.value)
    assertFalse(output.exists())
  }

  @Test
  fun extractClipWithoutVideoResolvesFalseAndLeavesNoFile() {
    val path = folder.newFile("sound.mp4").path
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
        MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1), ByteArray(10))
    // The file has an audio track but no video track, so extraction resolves false.
    assertEquals(false, js.call { clips.extractClip(segments(path to 1000.0), output.path, it) }.value)
    assertFalse(output.exists())
  }

  @Test
  fun extractClipWithAudioReplacesTheCameraAudioWithTheEncodedWav() {
    // stands in for the device's AAC encoder: a quarter of each PCM buffer comes out
    val encoder = ShadowMediaCodec.CodecConfig(4096, 4096) { input, out ->
      out.put(ByteArray(input.remaining() / 4) { 0x55 })
      input.position(input.limit())
    }
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, encoder)
    val a = piece("a", 100, 10)
    val b = piece("b", 200, 20)
    val wav = wav(44100, 16, 8000)
    val answer = js.call { clips.extractClipWithAudio(segments(a.path to 1000.0, b.path to 1000.0), wav, output.path, it) }
    assertEquals(true, answer.value)
    // The camera audio from both pieces is gone. The 8000 PCM bytes come out as 2000 encoded bytes
    // after all the video.
    assertArrayEquals(a.video + b.video + ByteArray(2000) { 0x55 }, output.readBytes())
  }

  @Test
  fun extractClipWithAudioFallsBackToTheCameraAudioForAnUnusableWav() {
    val a = piece("a", 100, 10)
    val missing = File(folder.root, "none.wav").path
    // A missing file, an 8-bit WAV and a 44000 Hz WAV each leave the piece's own camera audio in
    // the clip.
    for (wav in listOf(missing, wav(44100, 8, 800), wav(44000, 16, 800))) {
      output.delete()
      assertEquals(true, js.call { clips.extractClipWithAudio(segments(a.path to 1000.0), wav, output.path, it) }.value)
      assertArrayEquals(a.video + a.audio!!, output.readBytes())
    }
  }

  @Test
  fun aSegmentTheBridgeCannotReadRejects() {
    // startMs is a string where a number is expected, so the module rejects with its error code
    // instead of resolving.
    val bad = JavaOnlyArray.of(JavaOnlyMap.of("path", "/x.mp4", "startMs", "soon", "endMs", 1.0))
    assertEquals("extractClip_error", js.call { clips.extractClip(bad, output.path, it) }.code)
  }
}
