/*
 * Launches MainActivity, checks the title and both tab labels, and saves the drawn window as a
 * PNG.
 */
package hr.valrorel.prototype

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes view.draw produce real pixels under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** Also the README's start: the first screen goes to target/flow-hr.png for a person to look at. */
    @Test fun startShowsTheMainScreenWithItsTabs() {
        compose.onNodeWithText("Flow HR").assertExists()
        compose.onNodeWithText("Diktiranje").assertExists()
        compose.onNodeWithText("Postavke").assertExists()
        val view = compose.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        // The path is relative to the working directory, and writing fails if the target directory
        // doesn't exist.
        File("target/flow-hr.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
