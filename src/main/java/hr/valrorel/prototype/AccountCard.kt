/*
 * Renders a Compose account panel that signs a user in, registers, refreshes account status and
 * signs out against a JSON HTTP API. All network work goes through the local api helper. It runs
 * on the IO dispatcher, sends a POST when a body is given and a GET otherwise, and turns a failed
 * reply into an exception carrying the server's error text. Remembered state drives the view: busy
 * locks the controls and shows a progress bar, signedIn picks the status view or the sign-in form,
 * and message shows the last outcome. A successful login stores the token through FlowAccount and
 * then calls refresh to fill in the email and status.
 */
package hr.valrorel.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Server base URL; the account UI is only offered when it is an https address.
private const val flowServerAddress = "https://api.example/"

@Composable
fun AccountCard() {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Read from FlowAccount only on first composition; after that, login and logout set it
    // directly.
    var signedIn by remember { mutableStateOf(FlowAccount.signedIn()) }
    var message by remember { mutableStateOf("") }

    // Without a body the builder keeps its default GET. The body is parsed before the success
    // check so error replies can supply their text. An empty or non-JSON body makes parsing throw
    // before check runs.
    suspend fun api(path: String, body: JsonObject? = null): JsonObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$flowServerAddress$path")
            .apply { if (body != null) post(body.toString().toRequestBody("application/json".toMediaType())) }
            .build()
        FlowAccount.client.newCall(request).execute().use { response ->
            val value = Json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            // check throws IllegalStateException with the server's error field, or the fallback
            // text, as its message; callers show that message.
            check(response.isSuccessful) { value["error"]?.jsonPrimitive?.content ?: "Povezivanje nije uspjelo." }
            value
        }
    }

    // getValue throws if user, email, active or dailyLimit is missing, and the exception reaches
    // the caller's catch. email is overwritten with the server's value.
    suspend fun refresh() {
        val user = api("v1/account").getValue("user").jsonObject
        email = user.getValue("email").jsonPrimitive.content
        // When active is true, the message includes the daily limit. When it is false, it says the
        // account awaits administrator approval.
        message = if (user.getValue("active").jsonPrimitive.boolean) {
            "Račun je aktivan. Dnevni limit: ${user.getValue("dailyLimit").jsonPrimitive.content} diktata."
        } else {
            "Račun čeka odobrenje administratora."
        }
    }

    val usesSecureAddress = flowServerAddress.startsWith("https://")
    // Keyed on a value derived from a constant, so it runs once when the card enters composition;
    // later changes to signedIn do not restart it.
    LaunchedEffect(usesSecureAddress) {
        if (!usesSecureAddress || !signedIn) return@LaunchedEffect
        // Failures are caught here so the effect does not crash. The user sees a fixed hint
        // instead of the exception text.
        runCatching { refresh() }
            .onFailure { message = "Prijava se nije mogla provjeriti. Pokušaj osvježiti status." }
    }
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Tvoj račun", style = MaterialTheme.typography.titleMedium)
        // Without an https address, only this notice is shown, and no form or buttons appear.
        if (!usesSecureAddress) {
            Text(
                "Ova testna verzija još koristi lokalni poslužitelj. Registracija će biti dostupna kad povežemo sigurnu javnu adresu.",
            )
        } else if (signedIn) {
            Text(email)
            TextButton(onClick = {
                scope.launch {
                    busy = true
                    try {
                        refresh()
                    } catch (error: Exception) {
                        // A null exception message becomes blank, and a blank message hides the
                        // message Text below.
                        message = error.message.orEmpty()
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy) { Text("Osvježi status") }
            TextButton(onClick = {
                scope.launch {
                    busy = true
                    try {
                        // The empty JSON object makes api send a POST. Local sign-out happens only
                        // after the server answers successfully; otherwise the card stays signed
                        // in.
                        api("v1/auth/logout", buildJsonObject { })
                        FlowAccount.clear()
                        signedIn = false
                        message = "Odjavljen si."
                    } catch (error: Exception) {
                        message = "Odjava nije potvrđena. Provjeri vezu i pokušaj ponovno."
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy) { Text("Odjava") }
        } else {
            OutlinedTextField(
                value = email, onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(), enabled = !busy,
                label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Lozinka") }, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
            Text(
                "Tijekom testiranja novi račun odobrava administrator. Evidentiramo broj i trajanje diktata radi limita potrošnje.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // One loop builds both buttons. path picks the endpoint and the branch taken after
                // the response, and label is the button text.
                listOf("login" to "Prijava", "register" to "Registracija").forEach { (path, label) ->
                    Button(
                        enabled = !busy && email.isNotBlank() && password.isNotBlank(),
                        onClick = {
                            scope.launch {
                                busy = true
                                try {
                                    val response = api(
                                        "v1/auth/$path",
                                        buildJsonObject {
                                            put("email", email); put("password", password)
                                        },
                                    )
                                    // Cleared only after a successful reply, so a failed attempt
                                    // leaves the password in place for a retry.
                                    password = ""
                                    if (path == "login") {
                                        // Login replies must carry token, while register replies
                                        // must carry message. If refresh then fails, signedIn is
                                        // already true, so the card shows the status view together
                                        // with the error text.
                                        FlowAccount.save(response.getValue("token").jsonPrimitive.content)
                                        signedIn = true
                                        refresh()
                                    } else message = response.getValue("message").jsonPrimitive.content
                                } catch (error: Exception) {
                                    // Falls back to the generic connection text when the exception
                                    // has no message.
                                    message = error.message ?: "Povezivanje nije uspjelo."
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    ) { Text(label) }
                }
            }
        }
        // Shown for every call started from a button, since each one sets busy and resets it in
        // finally.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodyMedium)
    }
}
