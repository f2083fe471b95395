/*
 * Records the microphone as 16-bit mono PCM into one reused WAV file, uploads it for transcription
 * and keeps the single UiState that the screens and the floating mic read. startRecording starts
 * an IO coroutine that writes 100 ms blocks after a reserved 44-byte header, tracks trailing quiet
 * for auto-stop, and fills in the header when its loop ends. stopAndTranscribe clears the capture
 * flag, waits for that coroutine, then posts the file and stores the answer in Latin script.
 * stopAndTranscribe does nothing unless startRecording has begun a recording.
 */
package hr.valrorel.prototype

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Samples per second. It also sets the minimum AudioRecord buffer (16000 bytes, half a second of
 * 16-bit mono) and the read block (rate / 10 = 1600 samples, 100 ms).
 */
private const val rate = 16000
/**
 * The size of a plain PCM WAV header. The file reserves this many bytes first and writes the
 * header into them last.
 */
private const val headerBytes = 44
// A block whose loudest sample stays at or below this counts as silence.
private const val loud = 1000

/**
 * Records the microphone as a 16 kHz mono WAV file, sends it with the provider and the format mode
 * to the backend, and holds what the screens show. State is written on the main thread only.
 */
class FlowViewModel : ViewModel() {
    private val current = mutableStateOf(UiState())
    var state: UiState
        get() = current.value
        /**
         * Each assignment also calls onChange, so any listener runs on the thread that set the
         * state.
         */
        private set(value) {
            current.value = value
            onChange(value)
        }

    /** Told of each new state; the floating mic follows the model through it. */
    var onChange: (UiState) -> Unit = {}

    /**
     * Written on the main thread and read by the IO loop. Clearing it ends the loop after the read
     * in progress.
     */
    @Volatile private var capturing = false
    /**
     * stopAndTranscribe joins this job so the header is written before the file is uploaded.
     */
    private var capture: Job? = null
    private var audio: File? = null

    fun chooseProvider(provider: String) {
        state = state.copy(provider = provider)
    }

    fun chooseMode(mode: String) {
        state = state.copy(mode = mode)
    }

    /** Starts recording into dir. With stopMs above 0, that long a silence stops and transcribes. */
    fun startRecording(dir: File, stopMs: Int) {
        val format = AudioFormat.ENCODING_PCM_16BIT
        // The buffer is the platform minimum or 16000 bytes, whichever is larger.
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, format, maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, format), rate))
        // On failure only a message is set and recording stays false, so a later tap tries again.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            state = state.copy(message = "Mikrofon nije dostupan.")
            return
        }
        // The name is fixed, so each recording overwrites the previous one in dir.
        val file = File(dir, "flow-dictation.wav").also { audio = it }
        capturing = true
        state = state.copy(recording = true, message = "Slušam… Govori slobodno.")
        capture = viewModelScope.launch(Dispatchers.IO) {
            record.startRecording()
            val block = ShortArray(rate / 10)
            var quiet = 0L
            RandomAccessFile(file, "rw").use { out ->
                out.setLength(headerBytes.toLong())
                out.seek(headerBytes.toLong())
                while (capturing && isActive) {
                    val n = record.read(block, 0, block.size)
                    // Zero or a negative error code ends the loop, but the header is still written
                    // below.
                    if (n <= 0) break
                    val bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
                    for (i in 0 until n) bytes.putShort(block[i])
                    out.write(bytes.array())
                    // A block with any sample above 1000 in magnitude resets the count; a quiet
                    // block adds its n samples.
                    quiet = if ((0 until n).any { abs(block[it].toInt()) > loud }) 0 else quiet + n
                    // Compares without division. With stopMs 1500 this needs quiet ≥ 1500 × 16000
                    // / 1000 = 24000 samples, which is 15 quiet blocks of 1600.
                    if (stopMs > 0 && quiet * 1000 >= stopMs.toLong() * rate) {
                        capturing = false
                        // stopAndTranscribe only launches the upload and returns, so this loop can
                        // finish while the launched coroutine waits on this job.
                        withContext(Dispatchers.Main) { stopAndTranscribe() }
                    }
                }
                out.seek(0)
                // For 3 s of audio the data part is 96000 bytes, and the header records that
                // length.
                out.write(wavHeader(out.length() - headerBytes))
            }
            record.stop()
            record.release()
        }
    }

    /** Ends the recording and replaces the text with the backend's answer, or shows why it failed. */
    fun stopAndTranscribe() {
        // A second call, such as a tap racing the auto-stop, is ignored because the state change
        // below clears recording first.
        if (!state.recording) return
        capturing = false
        val file = audio ?: return
        // The file is read when the request is sent, after the join below, not when the body is
        // built.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("provider", state.provider)
            .addFormDataPart("mode", state.mode)
            .addFormDataPart("audio", file.name, file.asRequestBody("audio/wav".toMediaType()))
            .build()
        // Clearing cleanText makes it go from blank to text when the result arrives, which is what
        // the floating mic watches for.
        state = state.copy(recording = false, loading = true, rawText = "", cleanText = "", message = "Pretvaram govor u tekst…")
        viewModelScope.launch {
            state = try {
                capture?.join()
                val value = withContext(Dispatchers.IO) {
                    // The base URL is joined directly, so it must end with a slash.
                    val request = Request.Builder().url("${BuildConfig.BACKEND_URL}v1/transcribe").post(body).build()
                    FlowAccount.client.newCall(request).execute().use { response ->
                        val value = Json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
                        check(response.isSuccessful) { value["error"]?.jsonPrimitive?.content ?: "Obrada nije uspjela." }
                        value
                    }
                }
                state.copy(
                    loading = false,
                    rawText = toCroatianLatin(value.getValue("raw").jsonPrimitive.content),
                    cleanText = toCroatianLatin(value.getValue("clean").jsonPrimitive.content),
                    message = "Tekst je spreman.",
                )
            } catch (error: IllegalStateException) {
                // Only check above throws this type here, so the message is the server's text or
                // its default.
                state.copy(loading = false, message = error.message.orEmpty())
            } catch (error: Exception) {
                // Network errors, a body that isn't JSON, and a missing "raw" or "clean" field all
                // end here.
                state.copy(loading = false, message = "Povezivanje nije uspjelo. Provjeri vezu i pokušaj ponovno.")
            }
        }
    }
}

private fun wavHeader(dataBytes: Long): ByteArray = ByteBuffer.allocate(headerBytes).order(ByteOrder.LITTLE_ENDIAN).apply {
    // The RIFF size counts everything after its first 8 bytes: the 36 remaining header bytes plus
    // the data.
    put("RIFF".toByteArray()).putInt(36 + dataBytes.toInt()).put("WAVEfmt ".toByteArray()).putInt(16)
    // Values in order: PCM format 1, one channel, 16000 Hz, 32000 bytes per second, 2 bytes per
    // sample frame, 16 bits per sample.
    putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    put("data".toByteArray()).putInt(dataBytes.toInt())
}.array()
