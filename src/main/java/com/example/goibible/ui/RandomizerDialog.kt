/*
 * Shows a dialog that loads a random verse for a chosen edition and can jump to it. The chosen
 * edition id, the menu flag, the loaded verse and the loading flag live in remembered state. Both
 * the LaunchedEffect and the New Verse button call pickVerse, which reads the repository on the IO
 * dispatcher and writes the result back into that state. The layout is redrawn from these values:
 * the edition button labels the choice, the body shows a placeholder or the verse, and Go To Verse
 * passes the verse's ids to AppState before closing.
 */
package com.example.goibible.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.example.goibible.AppState
import com.example.goibible.data.RandomVerse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RandomizerDialog(state: AppState, onClose: () -> Unit) {
    // Read on each recomposition, but it only counts when the remember block below is built, on
    // first composition or when state.editions changes.
    val paneEditionId = state.panes[state.activePane].editionId
    // Prefer the active pane's edition when it is installed, otherwise the first installed one
    val selectedEdition = remember(state.editions) {
        // Keyed on state.editions, so a new editions list throws away the user's choice and picks
        // again. With no editions installed the value is blank, and both pickVerse and the New
        // Verse button treat that as nothing to load.
        mutableStateOf(
            paneEditionId.takeIf { paneId -> state.editions.any { it.id == paneId } }
                ?: state.editions.firstOrNull()?.id
                ?: ""
        )
    }
    val expanded = remember { mutableStateOf(false) }
    val randomVerse = remember { mutableStateOf<RandomVerse?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The early return leaves loading and randomVerse as they are. Otherwise loading is true while
    // the repository runs off the main thread, and the result replaces the shown verse even when
    // it is null.
    suspend fun pickVerse() {
        if (selectedEdition.value.isBlank()) {
            return
        }
        loading.value = true
        // A null result from the repository clears any earlier verse, so the body shows "No verse
        // available." instead of a stale verse.
        randomVerse.value = withContext(Dispatchers.IO) {
            state.repo.randomVerse(selectedEdition.value)
        }
        loading.value = false
    }

    // Runs once when the dialog opens and again on every selection change; a change cancels the
    // picks still running for the old edition, the button's too.
    LaunchedEffect(selectedEdition.value) { scope.coroutineContext.cancelChildren(); pickVerse() }

    Dialog(onDismissRequest = onClose) {
        Card(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Random Verse", style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = onClose) { Text("✕") }
                }
                Column(verticalArrangement = Arrangement.Top) {
                    OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
                        // The label falls back to the raw id when the selection is not in the
                        // editions list. It shows "No editions installed" only when the id is
                        // blank.
                        val selected = state.editions.firstOrNull { it.id == selectedEdition.value }
                        Text(
                            text = selected?.displayName ?: selectedEdition.value.ifBlank { "No editions installed" },
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                        state.editions.forEach { edition ->
                            DropdownMenuItem(text = { Text(edition.displayName) }, onClick = {
                                selectedEdition.value = edition.id
                                expanded.value = false
                            })
                        }
                    }
                }
                // Taken once per recomposition, so the verse block and both button lambdas below
                // see the same verse.
                val verse = randomVerse.value
                if (verse == null) {
                    // "Loading..." appears only while no verse is shown yet. When a verse is
                    // already on screen, a new pick keeps showing it until the result arrives.
                    Text(if (loading.value) "Loading..." else "No verse available.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${verse.bookName} ${verse.chapter}:${verse.verse}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text(verse.editionName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Text(verse.text, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    // Uses the verse shown above, so "Go To Verse" opens that exact
                    // verse and stays disabled until one is loaded.
                    TextButton(onClick = {
                        if (verse != null) {
                            state.goToRandomVerse(verse.editionId, verse.conical, verse.chapter, verse.verse)
                            onClose()
                        }
                    }, enabled = verse != null) { Text("Go To Verse") }
                    // The button is disabled while a pick is running, so it cannot start a second
                    // pick at the same time. Its coroutine runs in the composition's scope, which
                    // the LaunchedEffect clears with cancelChildren.
                    Button(onClick = { scope.launch { pickVerse() } }, enabled = selectedEdition.value.isNotBlank() && !loading.value) {
                        Text("New Verse")
                    }
                }
            }
        }
    }
}
