package hr.valrorel.prototype

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences the floating mic reads its mode and auto-stop from.
     */
    private val prefs = app.getSharedPreferences("flow_history", Context.MODE_PRIVATE)

    /**
     * Fails with a null pointer error when the "recent" key is absent.
     */
    private fun recent(): List<String> = Json.decodeFromString(prefs.getString("recent", null)!!)

    /**
     * Expects the chooser to be the next activity started after the share tap, wrapping an intent
     * whose EXTRA_TEXT is the result.
     */
    private fun assertCopiedAndShared(copy: String, share: String) {
        compose.onNodeWithText(copy).performScrollTo().performClick()
        assertEquals("hello world", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        compose.onNodeWithText(share).performScrollTo().performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("hello world", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun manualDictationShowsCleanAndRawTextToCopyAndShare() {
        val speech = Speech.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Započni diktiranje").performScrollTo().performClick()
            // "Ručno": five seconds of silence and the recording still runs.
            compose.waitUntil(30_000) { speech.silence > 5 * 16000 }
            compose.onNodeWithText("■  Zaustavi diktiranje").performScrollTo().performClick()
            compose.waitForText("Tvoj tekst")
            compose.onNodeWithText("Tekst je spreman.").assertExists()
            // Before the raw transcript is opened the result appears in two nodes, and opening it
            // adds a third.
            compose.onAllNodesWithText("hello world").assertCountEquals(2)
            compose.onNodeWithText("Prikaži izvorni transkript").performScrollTo().performClick()
            compose.onAllNodesWithText("hello world").assertCountEquals(3)
            assertCopiedAndShared("Kopiraj", "Podijeli")
        }
    }

    /**
     * The first launch saves a mode and a 1.5 s auto-stop, and the second launch must use them
     * without any tap. The upper bound 27200 is the 24000 quiet samples of 1.5 s at 16 kHz plus
     * two 1600-sample blocks.
     */
    @Test fun savedModeAndAutoStopOutliveARestartAndReachTheBackend() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Postavke").performClick()
            // Picks the third radio button in screen order.
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[2].performScrollTo().performClick()
            compose.onNodeWithText("1,5 s").performScrollTo().performClick()
        }
        val speech = Speech.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Započni diktiranje").performScrollTo().performClick()
            // "Uredi" reaches the backend, which then sets the capital and the final stop.
            compose.waitForText("Hello world.")
            // Stopped 1.5 s after the last loud block: the clip ends with some quiet of its own.
            assertTrue(speech.silence in 8000..27200)
        }
    }

    /**
     * Starts from ten stored entries, the first one in Cyrillic.
     */
    @Test fun recentDictationsKeepTenNewestFirstShowFiveInLatinAndClear() {
        val stored = listOf("Љиљана и Џон", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9", "e10")
        prefs.edit().putString("recent", Json.encodeToString(stored)).commit()
        Speech.start()
        // The 1.5 s auto-stop ends the recording, so no stop tap is needed.
        prefs.edit().putInt("auto_stop_ms", 1500).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Započni diktiranje").performScrollTo().performClick()
            compose.waitForText("Tvoj tekst")
            // The new result goes first, the old Cyrillic entry is stored in Latin, and e10 drops
            // out, which keeps the list at ten.
            assertEquals(listOf("hello world", "Ljiljana i Džon") + stored.subList(1, 9), recent())
            listOf("Ljiljana i Džon", "e2", "e3", "e4").forEach { compose.onNodeWithText(it).assertExists() }
            // Only the newest five are shown: the new result plus four older ones.
            compose.onNodeWithText("e5").assertDoesNotExist()
            compose.onNodeWithText("Počisti").performScrollTo().performClick()
            compose.onNodeWithText("Nedavni diktati").assertDoesNotExist()
            assertFalse(prefs.contains("recent"))
        }
    }

    @Test fun theServersErrorTextIsTheMessage() {
        // Robolectric's own microphone gives silence, which the backend can't read as speech.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The auto-stop lets the silent recording end by itself. The start button must come back
        // after the error.
        prefs.edit().putInt("auto_stop_ms", 1500).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Započni diktiranje").performScrollTo().performClick()
            compose.waitForText("Govor nije prepoznat. Pokušaj ponovno.")
            compose.onNodeWithText("Započni diktiranje").assertExists()
        }
    }

    /**
     * "hello world" already sits second. After this dictation it moves to the front without a
     * second copy, and the list stays at ten.
     */
    @Test fun legacyScreenSendsItsProviderAndKeepsItsHistory() {
        val stored = listOf("e1", "hello world") + (3..10).map { "e$it" }
        prefs.edit().putString("recent", Json.encodeToString(stored)).commit()
        val speech = Speech.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { LegacyFlowScreen() } }
            compose.onNodeWithText("Scribe").performScrollTo().performClick()
            compose.onNodeWithText("Započni snimanje").performScrollTo().performClick()
            // 16000 samples is one second of silence after the clip.
            compose.waitUntil(30_000) { speech.silence > 16000 }
            compose.onNodeWithText("Zaustavi i pretvori").performScrollTo().performClick()
            compose.waitForText("Tekst je spreman.")
            val served = backendState().getValue("anonymous").jsonArray.last().jsonObject
            assertEquals("elevenlabs", served.getValue("provider").jsonPrimitive.content)
            assertEquals(listOf("hello world", "e1") + stored.subList(2, 10), recent())
            assertCopiedAndShared("Kopiraj očišćeni tekst", "Pošalji očišćeni tekst")
        }
    }
}
