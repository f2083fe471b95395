package hr.valrorel.prototype

import android.Manifest
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The microphone for tests: "hello world" spoken (src/test/audio/hello.wav), then silence, at four
 * times real time, through Robolectric's AudioRecord shadow.
 */
class Speech : ShadowAudioRecord.AudioRecordSource {
    private val clip = File("src/test/audio/hello.wav").readBytes()
    private val samples = ByteBuffer.wrap(clip, 44, clip.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()

    /** Samples of silence handed out after the clip. */
    @Volatile var silence = 0

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(size / 64L)
        val n = minOf(size, samples.remaining())
        samples.get(data, offset, n)
        data.fill(0, offset + n, offset + size)
        if (n < size) silence += size - n
        return size
    }

    companion object {
        /** Grants the microphone and starts speaking into it. */
        fun start(): Speech {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            return Speech().also { ShadowAudioRecord.setSource(it) }
        }
    }
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** What the backend stand-in keeps: accounts, tokens and the dictations it served. */
fun backendState(): JsonObject = Json.parseToJsonElement(File("stubs/.run/state.json").readText()).jsonObject
