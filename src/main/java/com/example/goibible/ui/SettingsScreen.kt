/*
 * Builds the settings screen, where the user manages installed editions, installs new ones from a
 * picked file or a typed URL, and adjusts dark mode, font and font size held in AppState. Both
 * install routes end in the local install function, which runs the stream on the IO dispatcher,
 * writes the outcome into message and then reloads the edition list. Deleting an edition also
 * reloads the list right away. The URL dialog appears only while askUrl is true.
 */
package com.example.goibible.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.goibible.AppState
import com.example.goibible.R
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.*
import kotlin.math.roundToInt

/**
 * Fixed composable lambdas, passed below as button, dialog title and text-field label content.
 */
internal val emptyContent: @Composable () -> Unit = {}

internal val cancelTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val downloadDbText: @Composable () -> Unit = { Text("Download .db") }

internal val doneTextButton: @Composable RowScope.() -> Unit = { Text("Done") }

internal val pickDbFileButtonText: @Composable RowScope.() -> Unit = { Text("Pick .db file from storage") }

internal val downloadDbOutlinedButtonText: @Composable RowScope.() -> Unit = { Text("Download .db") }

internal val downloadUrlLabel: @Composable () -> Unit = { Text("Download URL (.db)") }

internal val getButtonText: @Composable RowScope.() -> Unit = { Text("Get") }

@Composable
fun SettingsScreen(state: AppState, onClose: () -> Unit) {
    // message holds the text from the last install; url is remembered, so it is still there when
    // the dialog opens again.
    var message by remember { mutableStateOf("") }
    var askUrl by remember { mutableStateOf(false) }
    var url by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val resolver = LocalContext.current.contentResolver

    // Reads and installs off the main thread, then reloads the edition list and says how it went.
    fun install(name: String, open: () -> InputStream) = scope.launch {
        // An exception from open() or from repo.install becomes the message, and the editions are
        // reloaded whether the install worked or not.
        message = try {
            "Installed " + withContext(Dispatchers.IO) { open().use { state.repo.install(name, it) } }
        } catch (e: Exception) {
            "Not installed: ${e.message}"
        }
        state.reloadEditions()
    }

    // OpenDocument gives null when the user cancels, so nothing is installed. If openInputStream
    // returns null, the !! throws inside install and the user sees "Not installed".
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) install(uri.lastPathSegment ?: "") { resolver.openInputStream(uri)!! }
    }

    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Settings", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            Button(onClose, content = doneTextButton)
        }
        for (e in state.editions) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(e.displayName, Modifier.weight(1f))
                IconWord(R.drawable.ic_delete, "Delete", {
                    // Runs on the main thread, and the list is reloaded straight after it.
                    state.repo.delete(e.id)
                    state.reloadEditions()
                })
            }
        }
        Button({ picker.launch(arrayOf("*/*")) }, content = pickDbFileButtonText)
        OutlinedButton({ askUrl = true }, content = downloadDbOutlinedButtonText)
        Text(message)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Dark mode", Modifier.weight(1f))
            Switch(state.darkMode, { state.darkMode = it })
        }
        Picker("Font: ${state.fontKey}", listOf("default", "serif", "literata"), { it }, { state.fontKey = it })
        Text("Font size ${state.fontSize.roundToInt()}")
        // The label rounds the value, so 17.6 shows as 18. The range keeps the size between 12 and
        // 32.
        Slider(state.fontSize, { state.fontSize = it }, valueRange = 12f..32f)
    }

    if (askUrl) {
        AlertDialog(
            onDismissRequest = { askUrl = false },
            title = downloadDbText,
            text = { OutlinedTextField(url, { url = it }, label = downloadUrlLabel, singleLine = true) },
            confirmButton = {
                TextButton({ askUrl = false; install(url) { URL(url).openStream() } }, enabled = url.isNotBlank(), content = getButtonText)
            },
            dismissButton = { TextButton({ askUrl = false }, content = cancelTextButton) },
        )
    }
}
