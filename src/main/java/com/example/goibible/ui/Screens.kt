/*
 * Draws the reading panes, the transport bar and the Search, Bookmarks and About pages, all driven
 * by AppState and BibleRepo. Panes read repo data synchronously inside remember blocks keyed on
 * edition, book, chapter and the editions list. A change to any key runs the query again, and an
 * unchanged key reuses the cached list. Only search runs on Dispatchers.IO. User actions go up
 * through callbacks into AppState, and its snapshot state causes recomposition. Search hits and
 * bookmarks share VerseList, which opens a tapped verse in the active pane.
 */
package com.example.goibible.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.*
import com.example.goibible.AppState
import com.example.goibible.BuildConfig
import com.example.goibible.PaneState
import com.example.goibible.R
import com.example.goibible.data.*
import kotlinx.coroutines.*
import kotlin.math.roundToInt

/**
 * A text-only tap target for the arrow glyphs in the pane header.
 */
@Composable
private fun Step(word: String, onClick: () -> Unit) = Text(word, Modifier.clickable(onClick = onClick).padding(8.dp), fontSize = 20.sp)

@Composable
internal fun <T> Picker(label: String, items: List<T>, name: (T) -> String, onPick: (T) -> Unit, modifier: Modifier = Modifier) {
    // Each Picker keeps its own open flag, and a pick closes the menu before calling onPick.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton({ open = true }, contentPadding = PaddingValues(8.dp)) { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        DropdownMenu(open, { open = false }) {
            items.forEach { DropdownMenuItem({ Text(name(it)) }, { open = false; onPick(it) }) }
        }
    }
}

@Composable
fun ReaderPane(
    state: PaneState,
    repo: BibleRepo,
    editions: List<Edition>,
    listState: LazyListState,
    isActive: Boolean,
    split: Boolean,
    onActivate: () -> Unit,
    onEditionChange: (String) -> Unit,
    onBookChange: (Int) -> Unit,
    onChapterChange: (Int) -> Unit,
    onPrevBook: () -> Unit,
    onNextBook: () -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    bookmarkVersion: Int,
    onToggleBookmark: (String, Int, Int, Int) -> Unit,
    fontKey: String,
    fontSize: Float,
    modifier: Modifier = Modifier,
) {
    val id = state.editionId
    // Keying on editions means the books are read again whenever the editions list changes, as
    // after an install or delete.
    val books = remember(id, editions) { repo.books(id) }
    val verses = remember(id, state.conical, state.chapter, editions) { repo.chapter(id, state.conical, state.chapter) }
    val chapters = remember(id, state.conical, editions) { repo.chapterCount(id, state.conical) }
    // marked is keyed on bookmarkVersion, so a toggle reads only this set again and not the
    // verses.
    val marked = remember(id, state.conical, state.chapter, bookmarkVersion) { repo.bookmarked(id, state.conical, state.chapter) }
    // Any font key other than the two named ones uses the default family.
    val family = when (fontKey) {
        "serif" -> FontFamily.Serif
        "literata" -> FontFamily(Font(R.font.literata))
        else -> FontFamily.Default
    }
    // A new chapter opens at its top, or at the verse a jump asked for.
    LaunchedEffect(verses, state.scrollVerse) {
        // scrollVerse 0 matches no verse, so indexOfFirst gives -1 and the clamp scrolls to item
        // 0. A jump to verse 12 scrolls to that verse's index instead. The effect also runs again
        // when the verses are read again.
        listState.scrollToItem(verses.indexOfFirst { it.verse == state.scrollVerse }.coerceAtLeast(0))
    }
    // Any touch in the pane makes it the active one; the touch itself goes on to its target.
    Column(
        modifier.fillMaxWidth()
            .border(2.dp, if (split && isActive) MaterialTheme.colorScheme.primary else Color.Transparent)
            .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(pass = PointerEventPass.Initial); onActivate() } }
            .padding(4.dp)
    ) {
        // With no edition, the header and list are skipped, but the border and touch handling
        // still apply.
        if (editions.isEmpty()) {
            Text("No edition installed. Install one in Settings.")
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label falls back to the raw id when the editions list does not hold it.
            Picker(editions.firstOrNull { it.id == id }?.displayName ?: id, editions, { it.displayName }, { onEditionChange(it.id) }, Modifier.weight(1f))
            Step("«", onPrevBook)
            // The book label is empty when the current book is not in this edition.
            Picker(books.firstOrNull { it.first == state.conical }?.second ?: "", books, { it.second }, { onBookChange(it.first) }, Modifier.weight(1f))
            Step("»", onNextBook)
            Step("‹", onPrevChapter)
            // For a book with 0 chapters the range 1..0 is empty, and the menu has no items.
            Picker("${state.chapter}", (1..chapters).toList(), { "$it" }, onChapterChange)
            Step("›", onNextChapter)
        }
        LazyColumn(state = listState) {
            // Tapping a row toggles the bookmark of that verse in this pane's edition.
            items(verses) { v ->
                Row(Modifier.fillMaxWidth().clickable { onToggleBookmark(id, v.conical, v.chapter, v.verse) }.padding(4.dp)) {
                    Text("${v.verse} ", fontWeight = FontWeight.Bold, fontSize = fontSize.sp, color = MaterialTheme.colorScheme.primary)
                    Text(v.text, Modifier.weight(1f), fontFamily = family, fontSize = fontSize.sp)
                    // marked holds this chapter's verse numbers, so the check is on the verse
                    // number alone.
                    if (v.verse in marked) Image(painterResource(R.drawable.ic_bookmark), "Bookmarked")
                }
            }
        }
    }
}

// An icon with its word under it, tinted while on.
@Composable
internal fun IconWord(icon: Int, word: String, onClick: () -> Unit, on: Boolean = false) {
    Column(
        Modifier.clickable(onClick = onClick)
            .background(if (on) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, and the word below it names the action.
        Image(painterResource(icon), null, Modifier.size(24.dp))
        Text(word, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun TransportBar(
    chapter: Int,
    chapterCount: Int,
    split: Boolean,
    syncLocked: Boolean,
    onChapterChange: (Int) -> Unit,
    onFirstChapter: () -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    onLastChapter: () -> Unit,
    onToggleSplit: () -> Unit,
    onToggleSyncLock: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenRandomizer: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$chapter / $chapterCount")
            // steps counts the stops between the ends, so 5 chapters give steps = 3 and stops at 1
            // to 5. roundToInt snaps a drag to a whole chapter. With 1 chapter, both steps and the
            // span are zero.
            Slider(
                chapter.toFloat(), { onChapterChange(it.roundToInt()) }, Modifier.weight(1f).padding(start = 8.dp),
                valueRange = 1f..chapterCount.toFloat(), steps = (chapterCount - 2).coerceAtLeast(0),
            )
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
            IconWord(R.drawable.ic_first, "First", onFirstChapter)
            IconWord(R.drawable.ic_prev, "Prev", onPrevChapter)
            IconWord(R.drawable.ic_next, "Next", onNextChapter)
            IconWord(R.drawable.ic_last, "Last", onLastChapter)
            IconWord(R.drawable.ic_split, "Split", onToggleSplit, split)
            // Both the icon and the word change with syncLocked, and the item is tinted while
            // locked.
            IconWord(if (syncLocked) R.drawable.ic_lock else R.drawable.ic_lock_open, if (syncLocked) "Locked" else "Lock", onToggleSyncLock, syncLocked)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
            IconWord(R.drawable.ic_search, "Search", onOpenSearch)
            IconWord(R.drawable.ic_bookmark, "Bookmarks", onOpenBookmarks)
            IconWord(R.drawable.ic_randomizer, "Random", onOpenRandomizer)
            IconWord(R.drawable.ic_settings, "Settings", onOpenSettings)
            IconWord(R.drawable.ic_info, "About", onOpenAbout)
        }
    }
}

// A titled page with a Close button; a tapped verse of a list opens in the reader.
@Composable
private fun Page(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClose) { Text("Close") }
        }
        // The content runs in the Column's scope, below the title row, with 8 dp spacing.
        content()
    }
}

@Composable
private fun VerseList(state: AppState, verses: List<RandomVerse>, onClose: () -> Unit, onDelete: ((RandomVerse) -> Unit)? = null) {
    LazyColumn {
        // A tap first moves the active pane to the verse and then closes the page.
        items(verses) { v ->
            Row(Modifier.fillMaxWidth().clickable { state.goToRandomVerse(v.editionId, v.conical, v.chapter, v.verse); onClose() }.padding(vertical = 6.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("${v.bookName} ${v.chapter}:${v.verse}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    Text(v.editionName, style = MaterialTheme.typography.bodySmall)
                    Text(v.text)
                }
                // Only the bookmarks page passes onDelete, so only its rows show Delete.
                if (onDelete != null) IconWord(R.drawable.ic_delete, "Delete", { onDelete(v) })
            }
        }
    }
}

@Composable
fun SearchScreen(state: AppState, onClose: () -> Unit) {
    // The edition is read during composition, so a search uses the active pane's edition at that
    // time.
    val editionId = state.panes[state.activePane].editionId
    var query by remember { mutableStateOf("") }
    // null means no search has run yet. It differs from an empty list, which shows "No results".
    var hits by remember { mutableStateOf<List<RandomVerse>?>(null) }
    val scope = rememberCoroutineScope()
    Page("Search", onClose) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("Words") }, singleLine = true)
            // The query runs off the main thread, and its result is written back to hits. The
            // button is enabled only when the query has a non-blank character, which matches
            // search dropping blank words.
            Button({ scope.launch { hits = withContext(Dispatchers.IO) { state.repo.search(editionId, query) } } }, enabled = query.isNotBlank()) {
                Text("Find")
            }
        }
        if (hits?.isEmpty() == true) Text("No results")
        VerseList(state, hits.orEmpty(), onClose)
    }
}

@Composable
fun BookmarksScreen(state: AppState, onClose: () -> Unit) {
    // The list is read again whenever bookmarkVersion changes, so a delete here refreshes it.
    val marks = remember(state.bookmarkVersion) { state.repo.bookmarks() }
    Page("Bookmarks", onClose) {
        if (marks.isEmpty()) Text("No bookmarks")
        // The bookmark is known to exist, so the toggle removes it.
        VerseList(state, marks, onClose) { state.toggleBookmark(it.editionId, it.conical, it.chapter, it.verse) }
    }
}

@Composable
fun AboutScreen(onClose: () -> Unit) {
    Page(stringResource(R.string.app_name), onClose) {
        // The version name comes from the build's BuildConfig.
        Text("Version ${BuildConfig.VERSION_NAME}")
        Text("A Bible reader. Install editions (.db files) in Settings.")
    }
}
