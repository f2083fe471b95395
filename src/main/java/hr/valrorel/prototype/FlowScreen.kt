/*
 * Builds the app's single screen with two tabs: dictation and settings. A setup card sits above
 * both tabs and leads the user through microphone, overlay and accessibility-service access. All
 * persistent UI state lives in one SharedPreferences file. The `refresh` counter is bumped on
 * every resume and after each microphone permission result, and that bump forces the three access
 * checks to be recomputed. Dictation runs through `FlowViewModel`: the screen forwards the chosen
 * format mode to it and starts or stops recording. It also records each new non-blank `cleanText`
 * into the recent-dictation history.
 */
package hr.valrorel.prototype

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The default `viewModel()` ties the model to the nearest ViewModelStoreOwner, so recording state
 * survives recomposition and configuration changes.
 */
@Composable fun FlowScreen(model: FlowViewModel = viewModel()) {
    val ctx = LocalContext.current
    // The "recent", "auto_stop_ms" and "mode" keys all live in this file.
    val prefs = remember { ctx.getSharedPreferences("flow_history", Context.MODE_PRIVATE) }
    // Index into the two chips in the tab row: 0 shows dictation, any other value shows settings.
    var tab by remember { mutableIntStateOf(0) }
    // 0 means manual stop. The settings chips only ever write 0, 1500, 2500 or 4000.
    var stopMs by remember { mutableIntStateOf(prefs.getInt("auto_stop_ms", 0)) }
    // The elvis fallback covers the nullable return type of `getString`, so the mode falls back to
    // "clean" when nothing is stored.
    var formatMode by remember { mutableStateOf(prefs.getString("mode", "clean") ?: "clean") }
    // A missing "recent" key decodes as the JSON text "[]", giving an empty list. Every stored
    // entry passes through `toCroatianLatin` on load, before it is displayed or written back.
    var history by remember { mutableStateOf(Json.decodeFromString<List<String>>(prefs.getString("recent", null) ?: "[]").map(::toCroatianLatin)) }
    // This value is never displayed. It serves only as the key for the three permission `remember`
    // blocks below, so incrementing it re-runs those checks.
    var refresh by remember { mutableIntStateOf(0) }
    var showRaw by remember { mutableStateOf(false) }
    var showAccessibilityGuide by remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current
    // Users grant overlay and accessibility access in system settings and then come back, so
    // re-checking on `ON_RESUME` picks up the change. The observer is removed on dispose and
    // re-added if the lifecycle owner changes.
    DisposableEffect(owner) { val o = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) refresh++ }; owner.lifecycle.addObserver(o); onDispose { owner.lifecycle.removeObserver(o) } }
    val hasMic = remember(refresh) { ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED }
    val hasOverlay = remember(refresh) { Settings.canDrawOverlays(ctx) }
    // The secure setting is a colon-separated list of flattened component names. Comparing parsed
    // `ComponentName`s lets short forms like "pkg/.Svc" match the full class name. A null setting
    // becomes empty text, so no entry matches.
    val hasAccessibility = remember(refresh) {
        val expected = ComponentName(ctx, FlowAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
    }
    // The callback ignores the granted flag and just bumps `refresh`, which re-reads the real
    // permission state either way.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { refresh++ }
    // This runs on first composition too, so the model receives the mode loaded from preferences
    // before any recording starts.
    LaunchedEffect(formatMode) { model.chooseMode(formatMode) }
    // Keyed on the text, so it fires once per distinct result. The text is trimmed, blank text is
    // skipped, and an existing copy is moved to the front rather than duplicated. Taking 9 after
    // prepending caps the list at 10. For example, [a, b, c] plus "b" becomes [b, a, c]. The list
    // is saved immediately as a JSON array.
    LaunchedEffect(model.state.cleanText) { with(model.state.cleanText.trim()) { if (isNotEmpty()) { history = listOf(this) + history.filterNot { it == this }.take(9); prefs.edit().putString("recent", Json.encodeToString(history)).apply() } } }
    Surface(Modifier.fillMaxSize(), color = Color(0xFFF6F4EF)) { Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.flow_mark), null, Modifier.size(48.dp).background(Color(0xFF191717), RoundedCornerShape(14.dp)))
            Spacer(Modifier.width(12.dp))
            Column { Text("Flow HR", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall); Text("Tvoje riječi. Tvoj ritam.", style = MaterialTheme.typography.bodySmall) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf("Diktiranje", "Postavke").forEachIndexed { i, t -> FilterChip(selected = tab == i, onClick = { tab = i }, label = { Text(t) }) } }
        // `weight(1f)` gives the scrollable area all height left under the header and tab row, so
        // only this part scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            // The card appears while any of the three checks fails, whichever tab is open. The
            // settings-tab guide toggle can also force it to show after everything is granted.
            if (!hasMic || !hasOverlay || !hasAccessibility || showAccessibilityGuide) FlowCard("Spremni u tri koraka") {
                Text("Za diktiranje u drugim aplikacijama dopusti mikrofon i uključi plutajući gumb.")
                SetupStep("1. Mikrofon", hasMic) { micLauncher.launch(Manifest.permission.RECORD_AUDIO) }
                // The package URI opens the overlay screen for this app directly instead of the
                // full app list.
                SetupStep("2. Prikaz preko aplikacija", hasOverlay) { ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))) }
                Text("3. U Pristupačnosti pronađi Preuzete/Instalirane aplikacije → Flow HR plutajući mikrofon → Uključi.", style = MaterialTheme.typography.bodyMedium)
                Text("Pristupačnost služi za umetanje diktata u odabrano tekstualno polje. Poruku šalješ ti.", style = MaterialTheme.typography.bodySmall)
                SetupStep("3. Flow HR pristupačnost", hasAccessibility) { ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                Text("Ako je uključivanje blokirano nakon instalacije sa stranice: Informacije o aplikaciji → izbornik ⋮ → Dopusti ograničene postavke, ako je ta mogućnost ponuđena. Nazivi se razlikuju po telefonu.", style = MaterialTheme.typography.bodySmall)
            }
            if (tab == 0) {
                Text("Reci što ti je na umu.", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                Text("Hrvatski, English izrazi i tvoje prirodne pauze.")
                // One button covers three cases. While recording, it stops and transcribes. With
                // the mic granted, it starts recording into the cache directory using the current
                // auto-stop value. Otherwise it asks for the permission. It is disabled while a
                // transcription is loading, so it cannot be pressed twice.
                Button(onClick = { if (model.state.recording) model.stopAndTranscribe() else if (hasMic) model.startRecording(ctx.cacheDir, stopMs) else micLauncher.launch(Manifest.permission.RECORD_AUDIO) }, Modifier.fillMaxWidth().height(68.dp), enabled = !model.state.loading, shape = RoundedCornerShape(20.dp)) { Text(if (model.state.recording) "■  Zaustavi diktiranje" else "Započni diktiranje", style = MaterialTheme.typography.titleMedium) }
                if (model.state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(model.state.message, style = MaterialTheme.typography.bodySmall)
                // The result card only exists once `cleanText` has non-blank content. Copy, share
                // and raw-transcript actions all read the model's current state at click time.
                if (model.state.cleanText.isNotBlank()) FlowCard("Tvoj tekst") {
                    Text(model.state.cleanText, style = MaterialTheme.typography.bodyLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        TextButton({ ctx.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Flow HR", model.state.cleanText)) }) { Text("Kopiraj") }
                        // Wrapping the send intent in a chooser makes the system show the share
                        // sheet every time instead of reusing a default app.
                        TextButton({ ctx.startActivity(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, model.state.cleanText) }.let { Intent.createChooser(it, "Podijeli tekst") }) }) { Text("Podijeli") }
                    }
                    // `showRaw` is screen-local and is not reset when a new result arrives.
                    TextButton({ showRaw = !showRaw }) { Text(if (showRaw) "Sakrij izvorni transkript" else "Prikaži izvorni transkript") }
                    if (showRaw) Text(model.state.rawText)
                }
                // Only the 5 newest are shown, though up to 10 are kept. Clearing removes the key,
                // so an empty list is never written.
                if (history.isNotEmpty()) FlowCard("Nedavni diktati") { history.take(5).forEach { Text(it); HorizontalDivider() }; TextButton({ history = emptyList(); prefs.edit().remove("recent").apply() }) { Text("Počisti") } }
            } else {
                // Settings branch. Every choice here is written to preferences the moment it is
                // made, so there is no save step.
                Text("Po tvojoj mjeri.", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                FlowCard("Prijava i pristup") { AccountCard() }
                FlowCard("Kada završiti diktat") {
                    Text("Odaberi koliko tišine znači da si završio. Uvijek možeš pritisnuti Stop.")
                    // Chips are disabled during recording because `stopMs` is read only when
                    // recording starts. A change mid-recording would not affect the current take.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { listOf(0 to "Ručno", 1500 to "1,5 s", 2500 to "2,5 s", 4000 to "4 s").forEach { (value, label) -> FilterChip(selected = stopMs == value, onClick = { stopMs = value; prefs.edit().putInt("auto_stop_ms", value).apply() }, label = { Text(label) }, enabled = !model.state.recording) } }
                }
                FlowCard("Kako oblikovati tekst") {
                    // Selecting a mode both persists it and, through the `LaunchedEffect` keyed on
                    // `formatMode`, pushes it to the model. It is locked while recording or
                    // loading so a transcription in progress keeps the mode it began with.
                    listOf("literal" to "Doslovno", "clean" to "Čisto", "edit" to "Uredi").forEach { (value, label) -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = formatMode == value, onClick = { formatMode = value; prefs.edit().putString("mode", value).apply() }, enabled = !model.state.recording && !model.state.loading); Column { Text(label, fontWeight = FontWeight.SemiBold); Text(when (value) { "literal" -> "Sačuvaj izgovorene riječi."; "clean" -> "Ukloni poštapalice i primijeni samoispravke."; else -> "Slobodnije uredi rečenice. Eksperimentalno." }, style = MaterialTheme.typography.bodySmall) } } }
                    Text("Pismo: latinica", color = MaterialTheme.colorScheme.primary)
                }
                FlowCard("Pomoć i privatnost") {
                    Text("Dodirni polje za poruku, pokreni plutajući mikrofon i govori. Flow HR umeće tekst; poruku šalješ sam.")
                    Text("Zvuk se šalje na obradu putem poslužitelja. Nedavni diktati čuvaju se na ovom telefonu.", style = MaterialTheme.typography.bodySmall)
                    // This toggles the setup card above, letting users reopen the instructions
                    // after all access is granted.
                    TextButton({ showAccessibilityGuide = !showAccessibilityGuide }) { Text(if (showAccessibilityGuide) "Sakrij vodič" else "Vodič za uključivanje") }
                    Text("Flow HR 0.11-beta · Testna verzija", style = MaterialTheme.typography.bodySmall)
                    Text("Razvija Primjer Studio", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    } }
}
/**
 * A completed step becomes a non-clickable check line, so the user cannot launch the same request
 * again.
 */
@Composable private fun SetupStep(text: String, done: Boolean, onClick: () -> Unit) {
    if (done) Text("✓  $text", color = Color(0xFF267044)) else OutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(text) }
}
/**
 * Shared card wrapper. It places the bold title and the caller's content in one padded column with
 * 12 dp spacing, so callers only supply the body.
 */
@Composable private fun FlowCard(title: String, content: @Composable ColumnScope.() -> Unit) = Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium); content() }
}
