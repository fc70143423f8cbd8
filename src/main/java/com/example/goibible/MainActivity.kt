/*
 * Sets up the app's one Compose window. It creates a BibleRepo and a private SharedPreferences
 * store, then wraps both in a single AppState. That state's darkMode picks the theme, and its show
 * flags pick which screen is drawn. Each secondary screen gets the state plus a callback that
 * clears its own flag.
 */
package com.example.goibible

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.goibible.data.BibleRepo
import com.example.goibible.ui.AboutScreen
import com.example.goibible.ui.BookmarksScreen
import com.example.goibible.ui.SearchScreen
import com.example.goibible.ui.SettingsScreen
import com.example.goibible.ui.theme.GOIBibleTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Passing applicationContext rather than the activity keeps the repository from holding
        // this activity instance.
        val repo = BibleRepo(applicationContext)
        val prefs = getSharedPreferences("goibible", Context.MODE_PRIVATE)
        setContent {
            // remember keeps one AppState across recompositions, but a recreated activity builds a
            // new one.
            val state = remember { AppState(repo, prefs) }
            GOIBibleTheme(darkTheme = state.darkMode, dynamicColor = false) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Branch order sets priority: if several flags are true, settings wins, then
                    // about, search, bookmarks; with none set, the reader shows.
                    when {
                        // Secondary screens sit in a Scaffold whose insets pad the Column, since
                        // edge-to-edge drawing is on. Clearing the flag falls through to the next
                        // set flag or the reader.
                        state.showSettings -> Scaffold { padding -> Column(Modifier.padding(padding)) { SettingsScreen(state) { state.showSettings = false } } }
                        state.showAbout -> Scaffold { padding -> Column(Modifier.padding(padding)) { AboutScreen { state.showAbout = false } } }
                        state.showSearch -> Scaffold { padding -> Column(Modifier.padding(padding)) { SearchScreen(state) { state.showSearch = false } } }
                        state.showBookmarks -> Scaffold { padding -> Column(Modifier.padding(padding)) { BookmarksScreen(state) { state.showBookmarks = false } } }
                        else -> ReaderScreen(state)
                    }
                }
            }
        }
    }
}
