/*
 * Covers the floating mic and the setup card. The first test connects the accessibility service by
 * hand, gives it a focused editable node and captures the text the service sets. It then taps the
 * overlay button to record Speech and taps again to stop. The second test checks the settings
 * intents each setup step opens, and the check marks and hidden card that appear after grants once
 * the activity resumes.
 */
package hr.valrorel.prototype

import android.Manifest
import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingMicTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper until done holds, for 30 s at most. */
    private fun until(done: () -> Boolean) {
        // The deadline is real time because recording runs on a real IO thread. Idling the main
        // looper lets the model's main-thread work run. On timeout it just returns, and the next
        // assertion fails.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun tapsRecordAndPutTheTextAfterWhatTheFocusedFieldHolds() {
        val speech = Speech.start()
        val service = Robolectric.setupService(FlowAccessibilityService::class.java)
        // onServiceConnected is protected, so it is called through reflection.
        FlowAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // The overlay button is the only view the service adds.
        val mic = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.single() as Button
        var written: CharSequence? = null
        // The field already holds "Poruka:". The listener records the text passed to
        // ACTION_SET_TEXT and reports success.
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; text = "Poruka:" }
        shadowOf(field).setOnPerformActionListener { action, arguments ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) written = arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            true
        }
        // The focus event makes the service remember this field as the target.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED).also { shadowOf(it).setSourceNode(field) })
        assertEquals("Diktiraj", mic.text)
        mic.performClick()
        assertEquals("Stop", mic.text)
        // Waits for the clip to end and one second of silence, then the second tap stops and
        // transcribes.
        until { speech.silence > 16000 }
        mic.performClick()
        until { written != null }
        // The old text and the result are joined by one space.
        assertEquals("Poruka: hello world", written)
        assertEquals("Diktiraj", mic.text)
    }

    @Test fun setupStepsShowDoneWhenGrantedAndTheCardHidesOnResume() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("2. Prikaz preko aplikacija").performScrollTo().performClick()
            val overlay = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
            assertEquals("package:hr.valrorel.prototype.beta", overlay.dataString)
            compose.onNodeWithText("3. Flow HR pristupačnost").performScrollTo().performClick()
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
            compose.onNodeWithText("1. Mikrofon").performScrollTo().performClick()
            scenario.onActivity { assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            ShadowSettings.setCanDrawOverlays(true)
            // Moving back through STARTED to RESUMED makes the screen check the grants again.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("✓  1. Mikrofon").assertExists()
            compose.onNodeWithText("✓  2. Prikaz preko aplikacija").assertExists()
            val service = ComponentName(app, FlowAccessibilityService::class.java).flattenToString()
            // Another service comes first in the colon-separated list, so a match against the
            // whole string would not pass.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Service:$service")
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            // The card disappears once all three steps are done, but the guide in settings still
            // shows step 3 as done.
            compose.onNodeWithText("Spremni u tri koraka").assertDoesNotExist()
            compose.onNodeWithText("Postavke").performClick()
            compose.onNodeWithText("Vodič za uključivanje").performScrollTo().performClick()
            compose.onNodeWithText("✓  3. Flow HR pristupačnost").assertExists()
        }
    }
}
