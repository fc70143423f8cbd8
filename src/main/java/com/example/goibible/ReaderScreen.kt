package com.example.goibible

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier

import com.example.goibible.ui.RandomizerDialog
import com.example.goibible.ui.ReaderPane
import com.example.goibible.ui.TransportBar

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

// Main reader screen: the chapter reader (one pane, or two stacked),
// above the transport bar (chapter position, navigation and split toggle).
@Composable
fun ReaderScreen(state: AppState) {
    // Both states are always created, so the second pane keeps its scroll position while split
    // view is off.
    val s1 = rememberLazyListState()
    val s2 = rememberLazyListState()
    // activePane must be a valid index into panes; the transport bar always follows this pane.
    val ap = state.panes[state.activePane]
    // At least 1, so the transport bar never gets a zero chapter count. Keyed on editions so the
    // count is recomputed when the edition list changes.
    val chapterCount = remember(ap.editionId, ap.conical, state.editions) {
        state.repo.chapterCount(ap.editionId, ap.conical).coerceAtLeast(1)
    }

    // Synchronized scrolling (split view): mirror the scroll position verbatim —
    // same item index, same offset — by copying it straight from the active pane.
    // Watch the active pane (at its current index, so it tracks when the pane is
    // switched) and mirror its moves onto the other pane while it is being scrolled.
    // Re-key on syncLocked/split too so the two starting points re-align when the
    // link re-engages. The initial delay lets a freshly opened chapter lay out first.
    if (state.split && state.syncLocked) {
        val activeState = if (state.activePane == 0) s1 else s2
        val otherState = if (state.activePane == 0) s2 else s1
        LaunchedEffect(state.activePane, state.syncLocked, state.split) {
            delay(150)
            // Align the other pane once before mirroring starts, so both panes begin from the same
            // spot even if the active pane does not move afterwards.
            otherState.scrollToItem(activeState.firstVisibleItemIndex, activeState.firstVisibleItemScrollOffset)
            // Copy only while the active pane is scrolling, so a relayout that does not come from
            // a scroll leaves the other pane alone. collectLatest drops an unfinished scrollToItem
            // when a newer position arrives.
            snapshotFlow { activeState.firstVisibleItemIndex to activeState.firstVisibleItemScrollOffset }
                .collectLatest { (i, off) ->
                    if (activeState.isScrollInProgress) otherState.scrollToItem(i, off)
                }
        }
    }

    Scaffold { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // panes[1] is only read when split, so panes needs two entries only then.
            val paneCount = if (state.split) 2 else 1
            for (i in 0 until paneCount) {
                ReaderPane(
                    state = state.panes[i],
                    repo = state.repo,
                    editions = state.editions,
                    listState = if (i == 0) s1 else s2,
                    isActive = state.activePane == i,
                    split = state.split,
                    onActivate = { state.activePane = i },
                    onEditionChange = { name -> state.setEdition(name) },
                    onBookChange = { book -> state.setBook(book) },
                    onChapterChange = { ch -> state.seekChapter(ch) },
                    onPrevBook = { state.stepBook(-1) },
                    onNextBook = { state.stepBook(1) },
                    onPrevChapter = { state.prevChapter() },
                    onNextChapter = { state.nextChapter() },
                    bookmarkVersion = state.bookmarkVersion,
                    onToggleBookmark = { eid, b, ch, v -> state.toggleBookmark(eid, b, ch, v) },
                    fontKey = state.fontKey,
                    fontSize = state.fontSize,
                    modifier = Modifier.weight(1f),
                )
            }

            TransportBar(
                chapter = ap.chapter,
                chapterCount = chapterCount,
                split = state.split,
                syncLocked = state.syncLocked,
                onChapterChange = { ch -> state.seekChapter(ch) },
                onFirstChapter = { state.firstChapter() },
                onPrevChapter = { state.prevChapter() },
                onNextChapter = { state.nextChapter() },
                onLastChapter = { state.lastChapter() },
                onToggleSplit = { state.toggleSplit() },
                onToggleSyncLock = { state.toggleSyncLock() },
                onOpenSearch = { state.showSearch = true },
                onOpenBookmarks = { state.showBookmarks = true },
                onOpenRandomizer = { state.showRandomizer = true },
                onOpenSettings = { state.showSettings = true },
                onOpenAbout = { state.showAbout = true },
            )
        }
    }

    if (state.showRandomizer) {
        RandomizerDialog(state) { state.showRandomizer = false }
    }
}
