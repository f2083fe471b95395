/*
 * Holds three RowScope text labels and one ColumnScope block as composable lambdas. Each is
 * created once with a constant key and tracked set to false. Callers that pass them as slot
 * content therefore get one stable instance per entry, not a fresh lambda on each composition.
 */
package hr.valrorel.prototype

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsFlowScreenKt {
  internal val copyLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      key = -548525248,
      tracked = false,
  ) @Composable { it: RowScope ->
    Text(text = "Kopiraj")
  } as @Composable (RowScope.() -> Unit)

  internal val shareLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      key = 829690487,
      tracked = false,
  ) @Composable { it: RowScope ->
    Text(text = "Podijeli")
  } as @Composable (RowScope.() -> Unit)

  internal val clearHistoryLabel: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      key = -954982243,
      tracked = false,
  ) @Composable { it: RowScope ->
    Text(text = "Obriši povijest")
  } as @Composable (RowScope.() -> Unit)

  /**
   * Uses AccountCard as the whole column content. The ColumnScope receiver is never used, so this
   * block passes the card no column-specific modifiers.
   */
  internal val accountCardContent: @Composable (ColumnScope.() -> Unit) = composableLambdaInstance(
      key = 1132727254,
      tracked = false,
  ) @Composable { it: ColumnScope ->
    AccountCard()
  } as @Composable (ColumnScope.() -> Unit)
}
