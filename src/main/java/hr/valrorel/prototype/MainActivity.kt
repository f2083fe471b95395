/*
 * Provides a Compose dictation screen that records audio through FlowViewModel and shows its
 * cleaned and raw transcripts. Taps on the main button start a recording into the cache directory,
 * after a microphone permission request if needed. The next tap stops it and transcribes. The
 * auto-stop choice and a list of recent cleaned results are kept in the "flow_history"
 * SharedPreferences. The model's state fields drive what every control shows and whether it is
 * enabled. MainActivity calls FlowAccount.init before setting the content, so that call has
 * already run by the time the screen composes.
 */
package hr.valrorel.prototype

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The app's start: the main screen inside the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FlowAccount.init(this)
        // The content is the themedMainScreen value held by that object, not a lambda written
        // here.
        setContent(content = ComposableSingletonsMainActivityKt.themedMainScreen)
    }
}

@Composable
fun LegacyFlowScreen(model: FlowViewModel = viewModel()) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("flow_history", Context.MODE_PRIVATE) }
    // Decoded only when the composable first enters composition. A missing key falls back to "[]",
    // giving an empty list. The list holds the newest entry first.
    val recent = remember { mutableStateOf(Json.decodeFromString<List<String>>(prefs.getString("recent", null) ?: "[]")) }
    // The default of 0 means manual stopping, which matches the "Ručno" option below.
    val autoStopMs = remember { mutableIntStateOf(prefs.getInt("auto_stop_ms", 0)) }
    // Keyed on cleanText, so this runs on first composition and again whenever the cleaned text
    // changes.
    LaunchedEffect(model.state.cleanText) {
        val value = model.state.cleanText.trim()
        // Blank results are skipped, as is a result equal to the current newest entry, so
        // re-composition with the same text adds nothing.
        if (value.isNotEmpty() && value != recent.value.firstOrNull()) {
            // Moves a repeated value to the front instead of adding it twice, then caps the list
            // at 10. Example: recent [b, a, c] plus new a gives [a, b, c].
            recent.value = (listOf(value) + recent.value.filterNot { it == value }).take(10)
            // Written as a JSON list, which keeps the order; a string set would not.
            prefs.edit().putString("recent", Json.encodeToString(recent.value)).apply()
        }
    }
    // Recording starts only if the user grants the permission, using the auto-stop value current
    // at that moment. A denial leaves the state unchanged.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { if (it) model.startRecording(context.cacheDir, autoStopMs.intValue) }
    Surface(Modifier.fillMaxSize(), color = Color(0xFFF6F4EF)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("Flow HR", style = MaterialTheme.typography.headlineLarge)
            Text("Diktiraj hrvatski s English tehničkim izrazima. Sirovi STT i sigurni cleanup prikazuju se odvojeno.")
            Text("Plutajući mikrofon", style = MaterialTheme.typography.titleMedium)
            Text("Za diktiranje unutar drugih aplikacija uključi obje dozvole. Flow HR nikad ne pritišće Send.")
            OutlinedButton({
                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")))
            }, Modifier.fillMaxWidth()) { Text("Dozvoli preko drugih aplikacija") }
            OutlinedButton({ context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }, Modifier.fillMaxWidth()) { Text("Omogući Flow HR Accessibility") }
            Text("Automatski završi nakon tišine", style = MaterialTheme.typography.titleMedium)
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Each pair is milliseconds of silence and its label. The index and the count of 4
                // pick the segment's shape. A choice updates the state and the preference at once.
                listOf(0 to "Ručno", 1500 to "1,5 s", 2500 to "2,5 s", 4000 to "4 s").forEachIndexed { i, (v, l) ->
                    SegmentedButton(autoStopMs.intValue == v, { autoStopMs.intValue = v; prefs.edit().putInt("auto_stop_ms", v).apply() }, SegmentedButtonDefaults.itemShape(i, 4)) { Text(l) }
                }
            }
            Text("STT backend", style = MaterialTheme.typography.titleMedium)
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Provider keys go to chooseProvider. The row is disabled while recording or
                // loading, so the backend cannot change mid-capture or mid-request.
                listOf("openai" to "GPT", "elevenlabs" to "Scribe", "speechmatics" to "Speechm.").forEachIndexed { i, (v, l) ->
                    SegmentedButton(model.state.provider == v, { model.chooseProvider(v) }, SegmentedButtonDefaults.itemShape(i, 3), enabled = !model.state.recording && !model.state.loading) {
                        Text(l)
                    }
                }
            }
            Text("Način obrade", style = MaterialTheme.typography.titleMedium)
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Mode keys go to chooseMode and are locked under the same recording and loading
                // rule as the provider row.
                listOf("literal" to "Doslovno", "clean" to "Čisto", "edit" to "Uredi").forEachIndexed { i, (v, l) ->
                    SegmentedButton(
                        model.state.mode == v,
                        { model.chooseMode(v) },
                        SegmentedButtonDefaults.itemShape(i, 3),
                        enabled = !model.state.recording && !model.state.loading,
                    ) { Text(l) }
                }
            }
            Button({
                // Three cases. When idle without the permission, the tap only requests it and the
                // launcher callback starts recording. When recording, the tap stops and
                // transcribes, with no permission check. Otherwise it starts recording directly.
                if (!model.state.recording &&
                    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) launcher.launch(Manifest.permission.RECORD_AUDIO)
                else if (model.state.recording) model.stopAndTranscribe()
                else model.startRecording(context.cacheDir, autoStopMs.intValue)
            }, Modifier.fillMaxWidth().height(64.dp), enabled = !model.state.loading) {
                Text(if (model.state.recording) "Zaustavi i pretvori" else "Započni snimanje")
            }
            if (model.state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(model.state.message, style = MaterialTheme.typography.bodyMedium)
            TranscriptCard("Očišćeni tekst", model.state.cleanText)
            Button(
                {
                    // Copies the cleaned text as it is at tap time. The button is enabled only
                    // when that text is not blank.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Flow HR", model.state.cleanText))
                },
                Modifier.fillMaxWidth(),
                enabled = model.state.cleanText.isNotBlank(),
            ) { Text("Kopiraj očišćeni tekst") }
            Button(
                {
                    // Shares the cleaned text as plain text through a system chooser, so the user
                    // picks the target app.
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, model.state.cleanText)
                    }
                    context.startActivity(Intent.createChooser(intent, "Pošalji tekst u…"))
                },
                Modifier.fillMaxWidth(),
                enabled = model.state.cleanText.isNotBlank(),
            ) { Text("Pošalji očišćeni tekst") }
            // The raw transcript stays visible beside the cleaned one so both can be compared.
            TranscriptCard("Sirovi STT", model.state.rawText)
            if (recent.value.isNotEmpty()) {
                Text("Nedavni diktati", style = MaterialTheme.typography.titleMedium)
                // Shows only the five newest of the up to ten stored entries.
                recent.value.take(5).forEach { TranscriptCard("", it) }
            }
        }
    }
}

@Composable
private fun TranscriptCard(title: String, text: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A blank text shows the placeholder instead of an empty card.
            Text(text.ifBlank { "Rezultat će se pojaviti ovdje." })
        }
    }
}
