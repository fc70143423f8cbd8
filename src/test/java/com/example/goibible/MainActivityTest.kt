/*
 * Runs MainActivity end to end under Robolectric, with real SQLite edition files written into the
 * app's files dir before launch. Each test calls start to create its editions and launch the
 * activity. It then clicks nodes by their visible text and checks the texts on screen. Every verse
 * text reads "<title> book.chapter.verse", so a shown text tells where a pane is. Work done in the
 * background is waited for by polling the semantics tree with waitFor.
 */
package com.example.goibible

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // A queueing dispatcher, so that off-main work resumes on the main thread as in the app.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Editions written here are present at launch. A file put in files.parentFile is only
     * reachable by installing it.
     */
    private val files = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val none = "No edition installed. Install one in Settings."

    // Edition <title>: Book1 with 3 chapters, Book2 with 2; 25 verses each, "<title> book.chapter.verse".
    private fun edition(title: String, dir: File = files) = File(dir, "${title.lowercase()}.db").also { f ->
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            for (t in listOf("info(name, value)", "books(conical INTEGER, name)", "verses(conical INTEGER, chapter INTEGER, verse INTEGER, text)")) db.execSQL("CREATE TABLE $t")
            // The title row supplies the edition name shown in the pickers, such as Alpha.
            db.execSQL("INSERT INTO info VALUES ('title', ?)", arrayOf(title))
            // Book 1 has 3 chapters and book 2 has 2, so moves can be checked at the chapter and
            // book ends.
            for ((b, n) in listOf(1 to 3, 2 to 2)) {
                db.execSQL("INSERT INTO books VALUES (?, ?)", arrayOf(b, "Book$b"))
                for (c in 1..n) for (v in 1..25) db.execSQL("INSERT INTO verses VALUES (?, ?, ?, ?)", arrayOf(b, c, v, "$title $b.$c.$v"))
            }
        }
    }

    /**
     * start must run in every test, because scenario is lateinit.
     */
    @After fun close() = scenario.close()

    private fun start(vararg titles: String) {
        titles.forEach { edition(it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The first match is taken, since a text can appear in both panes or in both a label and a
     * button.
     */
    private fun click(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it)[0].performClick() }
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }
    /**
     * Matching is by substring with a 5 second limit, so waitFor(":") matches any reference.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startsWithReaderAndTransportBar() {
        start()
        shows(none, "1 / 1", "Next")
    }

    @Test
    fun pickedFileIsInstalled() {
        // The file lies outside the files dir, so it counts only once it is installed through the
        // picker.
        val file = edition("Alpha", files.parentFile!!)
        start()
        click("Settings", "Pick .db file from storage")
        scenario.onActivity {
            // Robolectric shows no picker, so the file's Uri is handed back as the result of the
            // intent the activity started.
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitFor("Installed Alpha")
        click("Done")
        shows("Alpha 1.1.1")
    }

    @Test
    fun downloadRefusesNonEditionAndInstallsEdition() {
        val dir = edition("Alpha", files.parentFile!!).parentFile
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            val body = File(dir, x.requestURI.path).takeIf { it.isFile }?.readBytes() ?: "not a database".toByteArray()
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
        start()
        click("Settings", "Download .db")
        // Get stays disabled until a URL has been entered.
        rule.onNodeWithText("Get").assertIsNotEnabled()
        for ((name, said) in listOf("bad.db" to "Not installed", "alpha.db" to "Installed Alpha")) {
            click("Download .db")
            // The server was bound to port 0, so the port the system chose is read back here.
            rule.onNode(hasSetTextAction()).performTextReplacement("http://127.0.0.1:${server.address.port}/$name")
            click("Get")
            waitFor(said)
        }
        server.stop(0)
        // The refused download left neither a .part nor a .db file.
        assertEquals(listOf("alpha.db"), files.list()!!.toList())
    }

    @Test
    fun deletedEditionIsGone() {
        start("Alpha")
        click("Settings", "Delete", "Done")
        shows(none)
    }

    @Test
    fun settingsAndPositionComeBackAfterRecreate() {
        start("Alpha", "Beta")
        // Last, while split and locked, moves both panes to chapter 3. The toggleable node is the
        // only one in Settings.
        click("Split", "Lock", "Last", "Settings")
        rule.onNode(isToggleable()).performClick()
        click("Font: default", "literata")
        scenario.recreate()
        shows("3 / 3", "Locked")
        // Both panes come back at chapter 3, each from its own pane keys.
        rule.onAllNodesWithText("Alpha 1.3.1").assertCountEquals(2)
        click("Settings")
        shows("Font: literata")
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun movesStayInsideBookAndEdition() {
        start("Alpha")
        // Prev at chapter 1 is clamped and stays there.
        click("Prev")
        shows("Alpha 1.1.2", "1 / 3")
        click("›")
        shows("Alpha 1.2.1", "2 / 3")
        // Next at the last chapter is clamped and does not carry into book 2.
        click("Last", "Next")
        shows("Alpha 1.3.1", "3 / 3")
        click("»")
        shows("Alpha 2.1.1", "1 / 2")
        // The second » at the last book is refused by stepBook, so Last lands on chapter 2 of book
        // 2.
        click("»", "Last")
        shows("Alpha 2.2.1")
        click("«", "First")
        shows("Alpha 1.1.1")
    }

    @Test
    fun splitPanesFollowLockAndSplitOffActivatesFirstPane() {
        start("Alpha", "Beta")
        click("Split")
        // The second "Alpha" node is the second pane's edition picker, and touching it makes that
        // pane active.
        rule.onAllNodesWithText("Alpha")[1].performClick()
        click("Beta", "Lock", "Next")
        shows("Alpha 1.2.1", "Beta 1.2.1")
        // After unlocking, Next moves only the active second pane, so Beta reaches chapter 3 while
        // Alpha stays at 2.
        click("Locked", "Next")
        shows("Alpha 1.2.1", "Beta 1.3.1", "3 / 3")
        click("Split")
        // Turning split off makes pane 0 active, so the bar shows Alpha's chapter 2.
        shows("2 / 3")
        rule.onNodeWithText("Beta 1.3.1").assertDoesNotExist()
    }

    @Test
    fun bookmarkIsToggledListedOpenedAndDeleted() {
        start("Alpha")
        // Tapping the verse row toggles its bookmark.
        click("Alpha 1.1.2")
        rule.onNodeWithContentDescription("Bookmarked").assertExists()
        click("Next", "Bookmarks", "Book1 1:2")
        shows("Alpha 1.1.2", "1 / 3")
        click("Bookmarks", "Delete")
        shows("No bookmarks")
    }

    @Test
    fun searchFindsWordsAndOpensHit() {
        start("Alpha")
        click("Search")
        rule.onNodeWithText("Find").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("nothing")
        click("Find")
        waitFor("No results")
        // The words "Alpha" and "2.2.25" are each matched with LIKE, and only one verse holds
        // both.
        rule.onNode(hasSetTextAction()).performTextReplacement("Alpha 2.2.25")
        click("Find")
        waitFor("Book2 2:25")
        click("Book2 2:25")
        shows("Alpha 2.2.25", "2 / 2")
    }

    @Test
    fun randomVerseOpensInReader() {
        start("Alpha")
        click("Random")
        waitFor(":")
        // Reads the picked reference, such as "Book2 1:17", to know which verse to expect.
        val ref = rule.onNode(hasText(":", true)).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        click("Go To Verse")
        // "Book2 1:17" splits into 2, 1 and 17.
        val (b, c, v) = ref.removePrefix("Book").split(' ', ':')
        shows("Alpha $b.$c.$v")
    }

    @Test
    fun aboutShowsVersion() {
        start()
        click("About")
        // The app name comes from resources, and the version comes from BuildConfig.
        shows("GOIBible", "Version 1.3")
        click("Close")
        shows(none)
    }
}
