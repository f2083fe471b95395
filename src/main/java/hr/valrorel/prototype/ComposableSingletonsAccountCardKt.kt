/*
 * Keeps four fixed text labels as composable lambdas, each built once through
 * composableLambdaInstance with its own constant key and tracked set to false, so every read hands
 * back the same stored instance for use as slot content. Two take a RowScope receiver and two take
 * no receiver.
 */
package hr.valrorel.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsAccountCardKt {
  internal val refreshStatusLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      key = -155461603,
      tracked = false,
  ) @Composable { it: RowScope ->
    Text(text = "Osvježi status")
  } as @Composable (RowScope.() -> Unit)

  internal val logoutLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      key = 1921834068,
      tracked = false,
  ) @Composable { it: RowScope ->
    Text(text = "Odjava")
  } as @Composable (RowScope.() -> Unit)

  internal val emailLabel: @Composable () -> Unit = composableLambdaInstance(
      key = 381312474,
      tracked = false,
  ) @Composable {
    Text(text = "Email")
  } as @Composable () -> Unit

  internal val passwordLabel: @Composable () -> Unit = composableLambdaInstance(
      key = 890077777,
      tracked = false,
  ) @Composable {
    // The length rule appears only in this label's text; nothing in this object checks a password.
    Text(text = "Lozinka · najmanje 12 znakova")
  } as @Composable () -> Unit
}
