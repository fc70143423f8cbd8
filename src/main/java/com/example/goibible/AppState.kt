/*
 * Keeps the reader's UI state in Compose snapshot state, and the reading position and settings are
 * stored through Pref delegates so they return after a restart. Two PaneState objects, one per
 * pane, each keep an edition, a book and a chapter. Every book or chapter change goes through
 * move, which picks the panes to change and clamps the chapter against the repo. reloadEditions
 * has to run after an install or delete so that no pane points at an edition that is gone.
 * bookmarkVersion is raised after each toggle so that composables keyed on it query again.
 */
package com.example.goibible

import android.content.SharedPreferences
import androidx.compose.runtime.*
import com.example.goibible.data.BibleRepo
import com.example.goibible.data.Edition
import kotlin.reflect.KProperty

// Compose state that is written to the prefs on every change and read back from them at start.
class Pref<T>(private val prefs: SharedPreferences, private val key: String, default: T) {
    /**
     * The stored value is cast to T without a check, and a key that was never written falls back
     * to default.
     */
    @Suppress("UNCHECKED_CAST")
    private var value by mutableStateOf(prefs.all[key] as T? ?: default)

    operator fun getValue(owner: Any?, property: KProperty<*>) = value

    operator fun setValue(owner: Any?, property: KProperty<*>, v: T) {
        value = v
        // The Compose value is set first, so the UI sees the change at once, while
        // SharedPreferences.apply writes in the background. Any type other than Boolean, Int or
        // Float is stored as its string form, such as an edition id.
        prefs.edit().apply { if (v is Boolean) putBoolean(key, v) else if (v is Int) putInt(key, v) else if (v is Float) putFloat(key, v) else putString(key, "$v") }.apply()
    }
}

/**
 * The index i keeps the two panes' keys apart: pane 0 uses edition0, book0 and chapter0, and pane
 * 1 uses edition1, book1 and chapter1.
 */
class PaneState(prefs: SharedPreferences, i: Int) {
    var editionId by Pref(prefs, "edition$i", "")
    var conical by Pref(prefs, "book$i", 1)
    var chapter by Pref(prefs, "chapter$i", 1)

    // The verse to scroll to after a jump; a chapter move sets 0, the top.
    var scrollVerse by mutableIntStateOf(0)
}

class AppState(val repo: BibleRepo, prefs: SharedPreferences) {
    val panes = List(2) { PaneState(prefs, it) }
    var activePane by mutableIntStateOf(0)
    var editions by mutableStateOf(listOf<Edition>())
    var split by Pref(prefs, "split", false)
    var syncLocked by Pref(prefs, "syncLocked", false)
    var darkMode by Pref(prefs, "darkMode", false)
    var fontKey by Pref(prefs, "fontKey", "default")
    var fontSize by Pref(prefs, "fontSize", 18f)
    var bookmarkVersion by mutableIntStateOf(0)
    var showSettings by mutableStateOf(false)
    var showAbout by mutableStateOf(false)
    var showSearch by mutableStateOf(false)
    var showBookmarks by mutableStateOf(false)
    var showRandomizer by mutableStateOf(false)

    init { reloadEditions() }

    // A pane whose edition is gone takes the first installed one.
    fun reloadEditions() {
        editions = repo.editions()
        // When nothing is installed, the id becomes an empty string.
        for (p in panes) if (editions.none { it.id == p.editionId }) p.editionId = editions.firstOrNull()?.id ?: ""
    }

    // While split and locked, book and chapter moves are made in both panes.
    private fun move(to: PaneState.() -> Pair<Int, Int>?) {
        for (p in if (split && syncLocked) panes else listOf(panes[activePane])) {
            // A null from the lambda skips that pane, and this is how stepBook refuses a move past
            // the ends.
            val (book, ch) = p.to() ?: continue
            p.conical = book
            p.scrollVerse = 0
            // Clamping turns any request into a real chapter. lastChapter asks for Int.MAX_VALUE
            // and lands on 3 of 3, and prevChapter from 1 asks for 0 and stays at 1.
            // coerceAtLeast(1) keeps the range valid when chapterCount returns 0.
            p.chapter = ch.coerceIn(1, repo.chapterCount(p.editionId, book).coerceAtLeast(1))
        }
    }

    fun setEdition(id: String) { panes[activePane].editionId = id }
    fun setBook(conical: Int) = move { conical to 1 }
    fun seekChapter(ch: Int) = move { conical to ch }
    fun prevChapter() = move { conical to chapter - 1 }
    fun nextChapter() = move { conical to chapter + 1 }
    fun firstChapter() = move { conical to 1 }
    fun lastChapter() = move { conical to Int.MAX_VALUE }

    // No move past the edition's first or last book.
    fun stepBook(delta: Int) = move {
        val books = repo.books(editionId).map { it.first }
        // indexOf gives -1 for a book that is not in this edition. A delta of +1 then picks index
        // 0, the first book, and a delta of -1 gives null.
        books.getOrNull(books.indexOf(conical) + delta)?.let { it to 1 }
    }

    fun toggleSplit() {
        split = !split
        // After split is turned off, moves go to pane 0 again.
        if (!split) activePane = 0
    }

    fun toggleSyncLock() { syncLocked = !syncLocked }

    fun toggleBookmark(editionId: String, conical: Int, chapter: Int, verse: Int) {
        repo.toggleBookmark(editionId, conical, chapter, verse)
        // Composables key on bookmarkVersion, so raising it makes them read the bookmarks again.
        bookmarkVersion++
    }

    fun goToRandomVerse(editionId: String, conical: Int, chapter: Int, verse: Int) {
        // The fields are set directly rather than through move, so only the active pane changes
        // and the lock is ignored. scrollVerse brings the chosen verse into view.
        panes[activePane].let { it.editionId = editionId; it.conical = conical; it.chapter = chapter; it.scrollVerse = verse }
    }
}
