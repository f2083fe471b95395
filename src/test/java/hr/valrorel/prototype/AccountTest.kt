package hr.valrorel.prototype

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val email = "ana.${System.nanoTime()}@example.hr"

    /**
     * The fields are replaced rather than typed into, so a second submit doesn't append to the
     * first values. Each submit waits up to 30 s for the answer text.
     */
    private fun submit(button: String, password: String, answer: String) {
        compose.onNodeWithText("Email").performScrollTo().performTextReplacement(email)
        compose.onNodeWithText("Lozinka").performScrollTo().performTextReplacement(password)
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.waitForText(answer)
    }

    @Test fun registerLogInRefreshKeepTheSignInAndLogOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Postavke").performClick()
            submit("Registracija", "dvanaest-znakova", "Registracija je zaprimljena. Račun čeka odobrenje administratora.")
            submit("Prijava", "dvanaest-znakova", "Račun čeka odobrenje administratora.")
            val admin = ProcessBuilder("python3", "stubs/backend.py", "approve", email, "7").inheritIO().start()
            assertEquals(0, admin.waitFor())
            compose.onNodeWithText("Osvježi status").performScrollTo().performClick()
            compose.waitForText("Račun je aktivan. Dnevni limit: 7 diktata.")
        }
        // A new activity still shows the account as active, so the stored token has outlived the
        // first one.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Postavke").performClick()
            compose.waitForText("Račun je aktivan. Dnevni limit: 7 diktata.")
            compose.onNodeWithText(email).assertExists()
            compose.onNodeWithText("Odjava").performScrollTo().performClick()
            compose.waitForText("Odjavljen si.")
            compose.onNodeWithText("Prijava").assertExists()
        }
    }

    @Test fun refusalsShowTheServersTextAndEmptyFieldsKeepTheButtonsOff() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Postavke").performClick()
            // With only the email filled in, both buttons must stay disabled.
            compose.onNodeWithText("Email").performScrollTo().performTextInput(email)
            compose.onNodeWithText("Prijava").assertIsNotEnabled()
            compose.onNodeWithText("Registracija").assertIsNotEnabled()
            submit("Prijava", "nije-registriran", "Pogrešan email ili lozinka.")
        }
    }

    @Test fun aTokenTheServerNoLongerKnowsShowsWhyTheStatusFails() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Relies on the activity having already called FlowAccount.init.
            FlowAccount.save("istekao")
            // Recreating the activity makes the screen start from the stored token.
            it.recreate()
            compose.onNodeWithText("Postavke").performClick()
            compose.waitForText("Prijava se nije mogla provjeriti. Pokušaj osvježiti status.")
            compose.onNodeWithText("Osvježi status").performScrollTo().performClick()
            compose.waitForText("Prijava je istekla. Prijavi se ponovno.")
        }
    }
}
