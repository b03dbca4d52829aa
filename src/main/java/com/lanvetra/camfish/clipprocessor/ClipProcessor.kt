/*
 * Concatenates recorded video segments into one MP4 by copying compressed samples from
 * MediaExtractor to MediaMuxer, without re-encoding. Each segment is trimmed to its window, and
 * timestamps are shifted so each piece follows the previous one on every track. process keeps the
 * camera audio, while processWithAudio copies only video and adds an AAC track that AacEncoder
 * encodes from the PCM WavReader pulls out of a WAV. If the WAV or encoder is unusable, or
 * assembly throws, processWithAudio falls back to process at the same output path. Both paths add
 * all muxer tracks before start, share copyTrack for sample copying, and delete the output
 * whenever they do not finish.
 */
package com.lanvetra.camfish.clipprocessor

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Junta os pedaços de vídeo em um clipe final.
 *
 * Não recodifica o vídeo: copia as amostras comprimidas uma a uma, na ordem
 * dos pedaços, que são concatenados.
 *
 * [processWithAudio] troca o áudio da câmera pelo de um WAV, codificado para
 * AAC e gravado em uma trilha nova.
 */
object ClipProcessor {

    private const val TAG = "ClipProcessor"

    /**
     * Reused for every sample read within one call, across all segments and tracks, so it is
     * allocated once per call rather than per sample.
     */
    private const val SAMPLE_BUFFER_BYTES = 4 * 1024 * 1024

    /**
     * One recorded piece: the file and the window to keep, in milliseconds of that file's own
     * timeline. Both ends are multiplied by 1000 into microseconds before copying, and samples up
     * to and including endMs are kept.
     */
    data class Segment(val path: String, val startMs: Long, val endMs: Long)

    /**
     * Monta o clipe com o áudio do WAV em [wavPath].
     *
     * Se o WAV não existir, estiver vazio, o codificador AAC não estiver
     * disponível ou a montagem falhar, cai para [process], que mantém o áudio
     * da câmera.
     */
    fun processWithAudio(
        segments: List<Segment>,
        wavPath: String,
        outputPath: String,
    ): Boolean {
        val audio = WavReader.read(wavPath)
        /**
         * Rejects a missing, unreadable or unsupported WAV, and also one whose PCM holds less than
         * one whole frame (channels × 2 bytes, so fewer than 4 bytes in stereo). In each case the
         * camera audio is used instead.
         */
        if (audio == null || audio.pcm.size < audio.channels * 2) {
            Log.w(TAG, "WAV inválido ou vazio, clipe sai com o áudio da câmera")
            return process(segments, outputPath)
        }
        /**
         * Returns null when the sample rate is not in the AAC table or the codec cannot be opened,
         * and the fallback then keeps the camera audio.
         */
        val encoder = AacEncoder.create(audio.sampleRate, audio.channels)
        if (encoder == null) {
            Log.w(TAG, "codificador AAC indisponível, clipe sai com o áudio da câmera")
            return process(segments, outputPath)
        }

        val t0 = SystemClock.elapsedRealtime()
        /**
         * These live outside the try so the finally block can stop and release the muxer, release
         * the encoder and delete a partial file.
         */
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        var videoTrack = -1
        var audioTrack = -1
        var videoPtsOffsetUs = 0L
        var frameCount = 0
        var success = false
        try {
            val mux = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            val buffer = ByteBuffer.allocate(SAMPLE_BUFFER_BYTES)
            val info = MediaCodec.BufferInfo()
            // Missing files are dropped once here so both passes below see the same list; segments
            // without a video track are simply skipped later.
            val present = segments.filter { File(it.path).exists() }

            // Descobre o formato de vídeo no primeiro pedaço que tenha vídeo.
            for (seg in present) {
                // Only the first segment with video defines the track format; the video samples of
                // every later segment are written into this same track.
                if (videoTrack != -1) break
                val ex = MediaExtractor()
                try {
                    ex.setDataSource(seg.path)
                    val v = findTrack(ex, "video/")
                    if (v != -1) videoTrack = mux.addTrack(ex.getTrackFormat(v))
                } finally {
                    try { ex.release() } catch (_: Throwable) {}
                }
            }
            if (videoTrack == -1) {
                Log.w(TAG, "nenhuma trilha de vídeo nos pedaços")
                // Returning from inside try still runs the finally block, which closes the
                // unstarted muxer, releases the encoder and deletes the file. This path returns
                // false without falling back to process.
                return false
            }
            // A trilha de áudio usa o formato do codificador, com o CSD montado
            // na mão.
            audioTrack = mux.addTrack(encoder.muxerFormat())
            mux.start()
            muxerStarted = true

            for (seg in present) {
                val ex = MediaExtractor()
                try {
                    ex.setDataSource(seg.path)
                    // This second pass copies only each segment's video; the camera's audio tracks
                    // are never read here.
                    val v = findTrack(ex, "video/")
                    if (v != -1) {
                        val res = copyTrack(
                            ex, v, mux, videoTrack,
                            seg.startMs * 1000L, seg.endMs * 1000L,
                            videoPtsOffsetUs, buffer, info,
                        )
                        // The next segment starts 1 µs after the last written timestamp, so a last
                        // PTS of 2,000,000 gives an offset of 2,000,001 and the video track keeps
                        // increasing.
                        videoPtsOffsetUs = res.lastPtsUs + 1
                        frameCount += res.count
                    }
                } finally {
                    try { ex.release() } catch (_: Throwable) {}
                }
            }

            if (frameCount == 0) {
                Log.w(TAG, "nenhum quadro de vídeo para o clipe")
                return false
            }

            // Prazo do codificador: 20 s mais a duração do som.
            val durationMs = audio.pcm.size * 1000L /
                (audio.sampleRate.toLong() * 2 * audio.channels)
            // Duration is bytes over bytes per second. For example, 3,528,000 bytes of 44.1 kHz
            // stereo gives 3,528,000 × 1000 / 176,400 = 20,000 ms, so the encoder gets 40 s from
            // now before encodeAndMux throws.
            val budgetMs = SystemClock.elapsedRealtime() + 20_000L + durationMs
            // The whole WAV is encoded from its first byte, starting at PTS 0, independently of
            // the segment windows. A timeout or stall throws and sends control to the fallback
            // below.
            encoder.encodeAndMux(audio.pcm, mux, audioTrack, budgetMs)

            // Clearing muxerStarted after stop makes closeMuxer only release. success is set after
            // stop, so a failing stop still leads to the file being deleted.
            mux.stop()
            muxerStarted = false
            success = true
            Log.i(
                TAG,
                "clipe com áudio montado: $frameCount quadros, ${durationMs} ms de som, " +
                    "em ${SystemClock.elapsedRealtime() - t0} ms",
            )
            return true
        } catch (t: Throwable) {
            Log.e(TAG, "falha ao montar o clipe com áudio", t)
        } finally {
            closeMuxer(muxer, muxerStarted)
            encoder.release()
            if (!success) deleteQuietly(outputPath)
        }
        /**
         * Reached only after an exception. The finally block has already deleted the partial
         * output, so process can create it again at the same path.
         */
        Log.w(TAG, "tentando de novo sem o áudio do microfone")
        return process(segments, outputPath)
    }

    /**
     * Returns the index of the first track whose MIME starts with the prefix, or -1 when none does
     * or no track declares a MIME.
     */
    private fun findTrack(extractor: MediaExtractor, mimePrefix: String): Int {
        for (i in 0 until extractor.trackCount) {
            val m = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            if (m != null && m.startsWith(mimePrefix)) return i
        }
        return -1
    }

    /**
     * MediaMuxer.stop throws on a muxer that never started, so stop is attempted only when
     * started. Every error is swallowed so cleanup never replaces the outcome already decided.
     */
    private fun closeMuxer(muxer: MediaMuxer?, started: Boolean) {
        if (muxer == null) return
        if (started) {
            try { muxer.stop() } catch (_: Throwable) {}
        }
        try { muxer.release() } catch (_: Throwable) {}
    }

    private fun deleteQuietly(path: String) {
        try { File(path).delete() } catch (_: Throwable) {}
    }

    /**
     * Copies the video and camera audio of every existing segment in order. Tracks are added from
     * segments seen before the muxer starts, which happens as soon as a video track exists. Each
     * track keeps its own timestamp offset, and the output is deleted unless at least one video
     * frame was written and stop succeeded.
     */
    fun process(segments: List<Segment>, outputPath: String): Boolean {
        val t0 = SystemClock.elapsedRealtime()
        var muxer: MediaMuxer? = null
        var started = false
        var success = false
        try {
            val mux = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux

            val buffer = ByteBuffer.allocate(SAMPLE_BUFFER_BYTES)
            val info = MediaCodec.BufferInfo()

            var videoTrack = -1
            var audioTrack = -1
            var videoPtsOffsetUs = 0L
            var audioPtsOffsetUs = 0L
            var frameCount = 0

            for (seg in segments) {
                val path = seg.path
                if (!File(path).exists()) {
                    Log.w(TAG, "pedaço não existe, pulando: $path")
                    continue
                }
                var startUs = seg.startMs * 1000L
                val endUs = seg.endMs * 1000L

                val ex = MediaExtractor()
                try {
                    ex.setDataSource(path)
                    var segVideo = -1
                    var segAudio = -1
                    for (i in 0 until ex.trackCount) {
                        val fmt = ex.getTrackFormat(i)
                        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                        when {
                            mime.startsWith("video/") -> {
                                if (segVideo == -1) {
                                    // A track may be added only while the muxer has not started;
                                    // after that, later segments write into the existing muxer
                                    // track.
                                    if (videoTrack == -1 && !started) {
                                        videoTrack = mux.addTrack(fmt)
                                    }
                                    segVideo = i
                                }
                            }
                            mime.startsWith("audio/") -> {
                                if (segAudio == -1) {
                                    // An audio track from a segment without video is added here
                                    // even though the muxer does not start yet, so later segments
                                    // can still fill it.
                                    if (audioTrack == -1 && !started) {
                                        audioTrack = mux.addTrack(fmt)
                                    }
                                    segAudio = i
                                }
                            }
                        }
                    }
                    if (!started && videoTrack != -1) {
                        mux.start()
                        started = true
                    }
                    // Until a video track exists nothing is copied, so segments read before the
                    // first one with video contribute no samples.
                    if (!started) continue

                    if (segVideo != -1 && videoTrack != -1) {
                        val r = copyTrack(
                            ex, segVideo, mux, videoTrack, startUs, endUs,
                            videoPtsOffsetUs, buffer, info,
                        )
                        // Offsets chain per track: this segment's last video PTS plus 1 becomes
                        // the next segment's base.
                        videoPtsOffsetUs = r.lastPtsUs + 1
                        frameCount += r.count
                        // Audio starts where the video copy did, so both tracks share one base.
                        if (r.count > 0) startUs = r.firstUs
                    }
                    // Because startUs may now be the video's first sync-frame time, for example
                    // 1,800,000 µs for a window starting at 2,000,000 µs, audio is copied from
                    // there and not from the requested start.
                    if (segAudio != -1 && audioTrack != -1) {
                        val r = copyTrack(
                            ex, segAudio, mux, audioTrack, startUs, endUs,
                            audioPtsOffsetUs, buffer, info,
                        )
                        audioPtsOffsetUs = r.lastPtsUs + 1
                    }
                } finally {
                    try { ex.release() } catch (_: Throwable) {}
                }
            }

            // A started muxer with no frames is not stopped here; closeMuxer handles it in finally
            // and the file is deleted.
            if (started && frameCount > 0) {
                mux.stop()
                started = false
                success = true
                Log.i(
                    TAG,
                    "clipe montado: $frameCount quadros em ${SystemClock.elapsedRealtime() - t0} ms",
                )
            } else {
                Log.w(TAG, "nenhum quadro de vídeo para o clipe")
            }
            return success
        } catch (t: Throwable) {
            Log.e(TAG, "falha ao montar o clipe", t)
            return false
        } finally {
            closeMuxer(muxer, started)
            if (!success) deleteQuietly(outputPath)
        }
    }

    /**
     * firstUs is the source time of the first copied sample, or -1 when nothing was copied, so
     * callers check count before using it.
     */
    private class CopyResult(val lastPtsUs: Long, val count: Int, val firstUs: Long)

    /**
     * Copia as amostras de uma trilha na janela [startUs]..[endUs] para uma
     * trilha do mux, deslocando o PTS para [ptsOffsetUs]. Devolve o último PTS
     * escrito, quantas amostras foram copiadas e o tempo da primeira.
     */
    private fun copyTrack(
        extractor: MediaExtractor,
        trackIndexInExtractor: Int,
        muxer: MediaMuxer,
        muxerTrackIndex: Int,
        startUs: Long,
        endUs: Long,
        ptsOffsetUs: Long,
        buffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo,
    ): CopyResult {
        /**
         * Selecting only this track makes the extractor return its samples alone. The finally
         * block unselects it so a later call on the same extractor reads only the other track.
         */
        extractor.selectTrack(trackIndexInExtractor)
        try {
            // Seeking to the previous sync sample makes the copy begin on a decodable frame, so
            // the first sample may lie before startUs.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // Starting from the offset means an empty copy returns the offset itself, and the
            // caller's +1 still moves the next offset forward.
            var lastWritten = ptsOffsetUs
            var baseUs = -1L
            var count = 0
            while (true) {
                val got = extractor.sampleTrackIndex
                if (got == -1) break
                if (got != trackIndexInExtractor) {
                    if (!extractor.advance()) break
                    continue
                }
                val sampleUs = extractor.sampleTime
                // Stops at end of stream or at the first sample past endUs; a sample exactly at
                // endUs is still copied.
                if (sampleUs == -1L || sampleUs > endUs) break

                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break

                if (baseUs < 0L) baseUs = sampleUs
                // Timestamps are rebased so the first copied sample lands exactly at the offset.
                // With offset 500,000 and samples at 1,000,000 and 1,033,333 µs, the output is
                // 500,000 and 533,333.
                var outPts = ptsOffsetUs + (sampleUs - baseUs)
                // A sample earlier than the first one read would give a negative PTS, which is
                // clamped to zero.
                if (outPts < 0L) outPts = 0L

                bufferInfo.offset = 0
                bufferInfo.size = size
                bufferInfo.presentationTimeUs = outPts
                // Sync and other flags are passed through so the muxer keeps the keyframe markers.
                bufferInfo.flags = extractor.sampleFlags

                muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo)
                // Keeps the largest PTS written, since samples are read in file order, which may
                // differ from presentation order.
                if (outPts > lastWritten) lastWritten = outPts
                count++

                if (!extractor.advance()) break

            }
            return CopyResult(lastWritten, count, baseUs)
        } finally {
            try { extractor.unselectTrack(trackIndexInExtractor) } catch (_: Throwable) {}
        }
    }

    /** PCM de 16 bits lido de um WAV. */
    private class WavPayload(val sampleRate: Int, val channels: Int, val pcm: ByteArray)

    /** Lê um WAV PCM de 16 bits, 1 ou 2 canais. */
    private object WavReader {
        fun read(path: String): WavPayload? {
            try {
                // Any exception below, from file reading or parsing, ends in the catch and yields
                // null.
                if (path.isEmpty() || !File(path).exists()) return null
                val bytes = Files.readAllBytes(Paths.get(path))
                // 44 bytes covers the smallest canonical header: the RIFF header plus the fmt and
                // data chunk headers.
                if (bytes.size < 44) return null
                val riff = "RIFF".toByteArray()
                val wave = "WAVE".toByteArray()
                if (bytes[0] != riff[0] || bytes[1] != riff[1] ||
                    bytes[2] != riff[2] || bytes[3] != riff[3]
                ) return null
                if (bytes[8] != wave[0] || bytes[9] != wave[1] ||
                    bytes[10] != wave[2] || bytes[11] != wave[3]
                ) return null

                var pos = 12
                // These defaults stand when no fmt chunk is seen before the data chunk: 16 kHz,
                // PCM, mono, 16 bits.
                var sampleRate = 16000
                var audioFormat = 1
                var channels = 1
                var bitsPerSample = 16
                var dataOffset = -1
                var dataSize = 0
                while (pos + 8 <= bytes.size) {
                    // Chunk sizes are little-endian 32-bit values; a size of 2^31 or more comes
                    // out negative here.
                    val chunkSize = (bytes[pos + 4].toInt() and 0xFF) or
                        ((bytes[pos + 5].toInt() and 0xFF) shl 8) or
                        ((bytes[pos + 6].toInt() and 0xFF) shl 16) or
                        ((bytes[pos + 7].toInt() and 0xFF) shl 24)
                    val isFmt = bytes[pos] == 'f'.code.toByte() &&
                        bytes[pos + 1] == 'm'.code.toByte() &&
                        bytes[pos + 2] == 't'.code.toByte() &&
                        bytes[pos + 3] == ' '.code.toByte()
                    val isData = bytes[pos] == 'd'.code.toByte() &&
                        bytes[pos + 1] == 'a'.code.toByte() &&
                        bytes[pos + 2] == 't'.code.toByte() &&
                        bytes[pos + 3] == 'a'.code.toByte()
                    // The fmt fields are read only if the 16 bytes they span lie inside the file;
                    // bitsPerSample sits at offset 14 of the chunk body.
                    if (isFmt && chunkSize >= 16 && pos + 8 + 16 <= bytes.size) {
                        audioFormat = (bytes[pos + 8].toInt() and 0xFF) or
                            ((bytes[pos + 9].toInt() and 0xFF) shl 8)
                        channels = (bytes[pos + 10].toInt() and 0xFF) or
                            ((bytes[pos + 11].toInt() and 0xFF) shl 8)
                        sampleRate = (bytes[pos + 12].toInt() and 0xFF) or
                            ((bytes[pos + 13].toInt() and 0xFF) shl 8) or
                            ((bytes[pos + 14].toInt() and 0xFF) shl 16) or
                            ((bytes[pos + 15].toInt() and 0xFF) shl 24)
                        bitsPerSample = (bytes[pos + 22].toInt() and 0xFF) or
                            ((bytes[pos + 23].toInt() and 0xFF) shl 8)
                    } else if (isData) {
                        dataOffset = pos + 8
                        // A data size of 0 is taken to mean the data runs to the end of the file.
                        dataSize = if (chunkSize > 0) chunkSize else bytes.size - dataOffset
                        break
                    }
                    // Chunks are padded to an even length, so an odd size of 11 advances 8 + 11 +
                    // 1 = 20 bytes. A negative size ends parsing with null.
                    pos += 8 + chunkSize + (chunkSize % 2)
                    if (chunkSize < 0) return null
                }
                if (dataOffset < 0) return null
                // Only uncompressed PCM (format 1) with 16 bits per sample, in mono or stereo, is
                // accepted.
                if (audioFormat != 1 || bitsPerSample != 16 || channels !in 1..2) return null
                // The declared size is clipped to the bytes actually present, so a truncated file
                // yields the PCM it holds.
                val end = (dataOffset.toLong() + dataSize).coerceAtMost(bytes.size.toLong())
                var pcm = bytes.copyOfRange(dataOffset, end.toInt())
                // Sobra que não fecha um quadro (canais × 2 bytes) é jogada fora.
                val frame = channels * 2
                // For stereo a frame is 4 bytes, so 10 bytes of PCM are cut to 8.
                if (pcm.size % frame != 0) pcm = pcm.copyOf(pcm.size - pcm.size % frame)
                return WavPayload(sampleRate, channels, pcm)
            } catch (t: Throwable) {
                Log.w(TAG, "não consegui ler o WAV: $path", t)
                return null
            }
        }
    }

    /**
     * Codifica PCM de 16 bits para AAC e grava a trilha na saída.
     * Síncrono, mas com prazo.
     */
    private class AacEncoder private constructor(
        private val codec: MediaCodec,
        val sampleRate: Int,
        val channels: Int,
    ) {
        /**
         * Format given to addTrack: AAC at the WAV's rate and channels, 48 kb/s per channel, with
         * a 2-byte csd-0 from audioSpecificConfig.
         */
        fun muxerFormat(): MediaFormat {
            val fmt = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels,
            )
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, 48_000 * channels)
            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(audioSpecificConfig(sampleRate, channels)))
            return fmt
        }

        /** Alimenta + drena num laço só. */
        fun encodeAndMux(pcm: ByteArray, muxer: MediaMuxer, track: Int, deadlineMs: Long) {
            // Runs one non-blocking loop on the calling thread. Each pass queues at most one input
            // buffer and then drains every ready output buffer, so input and output interleave.
            // deadlineMs is an absolute elapsedRealtime value; passing it, or five seconds without
            // progress, throws.
            val info = MediaCodec.BufferInfo()
            val bytesPerFrame = channels * 2
            var inputOffset = 0
            var inputDone = false
            var outputDone = false
            var samplePos = 0L
            var lastProgress = SystemClock.elapsedRealtime()
            var lastPtsUs = -1L
            var frames = 0
            while (!outputDone) {
                val now = SystemClock.elapsedRealtime()
                if (now > deadlineMs) {
                    throw IllegalStateException("codificador AAC passou do prazo ($frames quadros escritos)")
                }
                // Sem progresso por 5 s, o codificador travou.
                if (now - lastProgress > 5_000L) {
                    throw IllegalStateException("codificador AAC parou de responder ($frames quadros escritos)")
                }
                var progressed = false

                // Alimenta até a entrada acabar.
                if (!inputDone) {
                    val inIdx = codec.dequeueInputBuffer(0)
                    if (inIdx >= 0) {
                        val inBuf = codec.getInputBuffer(inIdx)
                            ?: throw IllegalStateException("buffer de entrada nulo")
                        inBuf.clear()
                        // Input PTS comes from the frames queued so far: after 4096 frames at
                        // 44,100 Hz it is 4096 × 1,000,000 / 44,100 = 92,879 µs.
                        val ptsUs = samplePos * 1_000_000L / sampleRate
                        val remaining = pcm.size - inputOffset
                        if (remaining > 0) {
                            var chunk = remaining.coerceAtMost(inBuf.remaining())
                            // Only whole frames are queued, so a frame is never split across
                            // buffers. A buffer smaller than one frame leaves 0 bytes and throws.
                            chunk -= chunk % bytesPerFrame
                            if (chunk <= 0) throw IllegalStateException("buffer de entrada pequeno demais")
                            inBuf.put(pcm, inputOffset, chunk)
                            inputOffset += chunk
                            codec.queueInputBuffer(inIdx, 0, chunk, ptsUs, 0)
                            samplePos += chunk / bytesPerFrame
                        } else {
                            // Once all PCM has been queued, end of stream is sent in an empty
                            // buffer; the encoder then flushes and flags its last output.
                            codec.queueInputBuffer(
                                inIdx, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        }
                        progressed = true
                    }
                }

                // Drena o que já saiu.
                loop@ while (!outputDone) {
                    // A timeout of 0 makes this return at once. INFO_TRY_AGAIN_LATER and any other
                    // negative code except a format change end the drain for this pass.
                    val outIdx = codec.dequeueOutputBuffer(info, 0)
                    when {
                        // The new output format is ignored because the muxer track was already
                        // added with muxerFormat.
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> progressed = true
                        outIdx >= 0 -> {
                            progressed = true
                            val outBuf = codec.getOutputBuffer(outIdx)
                            val isCodecConfig =
                                info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                            // Codec-config buffers are skipped because csd-0 already carries that
                            // data, and empty buffers are not written.
                            if (outBuf != null && info.size > 0 && !isCodecConfig) {
                                // Garante PTS estritamente crescente.
                                if (info.presentationTimeUs <= lastPtsUs) {
                                    // For example, if two outputs both carry 23,219 µs, the second
                                    // is written at 23,220.
                                    info.presentationTimeUs = lastPtsUs + 1
                                }
                                outBuf.position(info.offset)
                                outBuf.limit(info.offset + info.size)
                                muxer.writeSampleData(track, outBuf, info)
                                lastPtsUs = info.presentationTimeUs
                                frames++
                            }
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                outputDone = true
                            }
                            // Each dequeued buffer is given back to the codec, whether it was
                            // written or not.
                            codec.releaseOutputBuffer(outIdx, false)
                        }
                        else -> break@loop
                    }
                }

                // Any queued input or dequeued output resets the stall clock.
                if (progressed) {
                    lastProgress = SystemClock.elapsedRealtime()
                } else if (!outputDone) {
                    // Nada andou: espera um pouco antes de tentar de novo.
                    Thread.sleep(2)
                }
            }
        }

        /**
         * Stops and then releases the codec, swallowing errors so it can run in a finally block
         * after a failure.
         */
        fun release() {
            try { codec.stop() } catch (_: Throwable) {}
            try { codec.release() } catch (_: Throwable) {}
        }

        /**
         * create and audioSpecificConfig both look up the rate in this table; a rate outside it
         * has no AAC index.
         */
        companion object {
            // Tabela de frequências do AAC; o índice entra no AudioSpecificConfig.
            val SAMPLE_RATES = intArrayOf(
                96_000, 88_200, 64_000, 48_000, 44_100, 32_000,
                24_000, 22_050, 16_000, 12_000, 11_025, 8_000,
            )

            fun create(sampleRate: Int, channels: Int): AacEncoder? {
                // For example, 44,100 is index 4 and 16,000 is index 8. Any other rate yields null
                // and the caller falls back.
                val idx = SAMPLE_RATES.indexOf(sampleRate)
                if (idx < 0) {
                    Log.w(TAG, "taxa de amostragem sem suporte no AAC: $sampleRate")
                    return null
                }
                var codec: MediaCodec? = null
                return try {
                    codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                    val fmt = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels,
                    )
                    // Same bit rate as muxerFormat: 48,000 for mono and 96,000 for stereo.
                    fmt.setInteger(MediaFormat.KEY_BIT_RATE, 48_000 * channels)
                    fmt.setInteger(
                        MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                    )
                    fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
                    // configure and start may throw when no suitable encoder is available, and the
                    // catch releases the partly built codec.
                    codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    codec.start()
                    AacEncoder(codec, sampleRate, channels)
                } catch (t: Throwable) {
                    Log.w(TAG, "codificador AAC não abriu", t)
                    try { codec?.release() } catch (_: Throwable) {}
                    null
                }
            }

            /** AudioSpecificConfig de 2 bytes para AAC LC. */
            fun audioSpecificConfig(sampleRate: Int, channels: Int): ByteArray {
                // Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel count,
                // with three zero bits at the bottom. For LC (2), 44,100 Hz (index 4) and stereo
                // this gives 4096 + 512 + 16 = 0x1210, so the bytes are 0x12 and 0x10.
                val idx = SAMPLE_RATES.indexOf(sampleRate)
                val cfg = (MediaCodecInfo.CodecProfileLevel.AACObjectLC shl 11) or (idx shl 7) or
                    (channels shl 3)
                return byteArrayOf(((cfg shr 8) and 0xFF).toByte(), (cfg and 0xFF).toByte())
            }
        }
    }
}
