/*
 * Builds the app's top-level content and a set of step and action labels, each stored as a single
 * composable lambda. mainScreen composes FlowScreen, and themedMainScreen wraps that same stored
 * instance in MaterialTheme with a light color scheme. The RowScope labels at the end are
 * converted with asSlot rather than a plain `as`, for the reason given on that function.
 */
package hr.valrorel.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

/**
 * Hands a composable lambda on as the slot type its entry declares. A plain `as` to a function type
 * with a receiver first checks the arity, and a ComposableLambda reports 2, so that cast throws.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> ComposableLambda.asSlot(): T = this as T

object ComposableSingletonsMainActivityKt {
  internal val mainScreen: @Composable () -> Unit = composableLambdaInstance(
      key = 538701374,
      tracked = false,
  ) @Composable {
    FlowScreen()
  } as @Composable () -> Unit

  // App theme wrapping the main screen
  internal val themedMainScreen: @Composable () -> Unit = composableLambdaInstance(
      key = 1801376914,
      tracked = false,
  ) @Composable {
    // lightColorScheme fills every role not named here with its default, so only primary,
    // onPrimary, secondaryContainer, background and surface differ from the stock light scheme.
    // The colors are fully opaque ARGB literals. Passing the stored mainScreen as content gives
    // MaterialTheme the same lambda reference on every recomposition.
    MaterialTheme(
      colorScheme = lightColorScheme(
        primary = Color(0xFFE82436),
        onPrimary = Color.White,
        secondaryContainer = Color(0xFFFFE7E9),
        background = Color(0xFFF6F4EF),
        surface = Color.White,
      ),
      content = mainScreen
    )
  } as @Composable () -> Unit

  /**
   * The type parameter T of asSlot is inferred from the declared property type, so no type
   * argument is written at the call.
   */
  internal val overlayStepLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      key = 2009246518,
      tracked = false,
  ) @Composable { it: RowScope ->
    Text(text = "1. Dopusti prikaz preko aplikacija")
  }.asSlot()

  internal val accessibilityStepLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      key = -593568723,
      tracked = false,
  ) @Composable { it: RowScope ->
    Text(text = "2. Uključi Flow HR pristupačnost")
  }.asSlot()

  internal val copyResultLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      key = -825834837,
      tracked = false,
  ) @Composable { it: RowScope ->
    Text(text = "Kopiraj rezultat")
  }.asSlot()

  internal val sendToAppLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      key = -26260308,
      tracked = false,
  ) @Composable { it: RowScope ->
    Text(text = "Pošalji u drugu aplikaciju")
  }.asSlot()
}
