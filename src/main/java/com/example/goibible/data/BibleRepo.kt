/*
 * Reads Bible editions that are kept as separate SQLite files opened read-only, and keeps
 * bookmarks in a private writable database. Each public query opens the edition file, runs one
 * statement through rows and closes the file again, so no connection outlives a call. An id with
 * no matching file gives empty results. All verse queries share one SELECT joined to books and
 * build RandomVerse values, which the reader, search, random pick and bookmark list all use.
 * Bookmarks store only coordinates and are joined back to their verse text when listed.
 */
package com.example.goibible.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabase.OPEN_READONLY
import java.io.File
import java.io.InputStream

data class Edition(val id: String, val displayName: String)

// A verse with its place: a random verse, a search hit or a bookmark.
data class RandomVerse(
    val editionId: String, val editionName: String, val conical: Int, val bookName: String,
    val chapter: Int, val verse: Int, val text: String,
)

// Editions are SQLite files <id>.db in the files dir; the bookmarks are in the app's own database.
class BibleRepo(context: Context) {
    private val dir = context.filesDir
    /**
     * The database is opened on first use, and the table is created at that point.
     */
    private val marks by lazy {
        context.openOrCreateDatabase("bookmarks.db", Context.MODE_PRIVATE, null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS bookmarks(edition TEXT, conical INTEGER, chapter INTEGER, verse INTEGER)")
        }
    }

    /**
     * All arguments are bound as strings. SQLite's INTEGER affinity still compares them as
     * numbers, so "3" matches chapter 3. The use block closes the cursor even if row throws.
     */
    private fun <T> rows(db: SQLiteDatabase, sql: String, args: List<Any>, row: (Cursor) -> T) =
        db.rawQuery(sql, args.map { "$it" }.toTypedArray()).use { c -> buildList { while (c.moveToNext()) add(row(c)) } }

    // An unknown edition has no rows.
    private fun <T> rows(id: String, sql: String, vararg args: Any, row: (Cursor) -> T) = File(dir, "$id.db").let { f ->
        if (f.isFile) SQLiteDatabase.openDatabase(f.path, null, OPEN_READONLY).use { rows(it, sql, args.asList(), row) } else emptyList()
    }

    // The title comes in the same query: one open per call.
    private fun verses(id: String, where: String, vararg args: Any) = rows(id,
        "SELECT v.conical, b.name, chapter, verse, text, (SELECT value FROM info WHERE info.name = ?) FROM verses v JOIN books b ON b.conical = v.conical $where", "title", *args) {
        // The "title" argument comes first because the subquery's placeholder comes before those
        // in where. Column 5 is that subquery, and when an edition has no title row its id is used
        // as the name.
        RandomVerse(id, it.getString(5) ?: id, it.getInt(0), it.getString(1), it.getInt(2), it.getInt(3), it.getString(4))
    }

    private fun editionName(id: String) = rows(id, "SELECT value FROM info WHERE name = ?", "title") { it.getString(0) }.firstOrNull() ?: id

    /**
     * Every .db file in the files dir counts as an edition, in file-name order. Each listing opens
     * every file once to read its title.
     */
    fun editions() = dir.list().orEmpty().filter { it.endsWith(".db") }.sorted().map { it.removeSuffix(".db") }.map { Edition(it, editionName(it)) }

    // Copied in beside the editions, kept only if it holds the edition tables; gives its name.
    fun install(name: String, input: InputStream): String {
        // The id is the last path segment without ".db", so "x/alpha.db" installs as alpha.
        val id = name.substringAfterLast('/').removeSuffix(".db")
        val part = File(dir, "$id.part")
        try {
            part.outputStream().use { input.copyTo(it) }
            // Counting the rows of each table throws if the file is not SQLite or lacks one of the
            // tables. The throw skips the rename and reaches the caller.
            SQLiteDatabase.openDatabase(part.path, null, OPEN_READONLY).use { db ->
                for (t in listOf("info", "books", "verses")) rows(db, "SELECT count(*) FROM $t", listOf()) {}
            }
            part.renameTo(File(dir, "$id.db"))
        } finally {
            // This also runs after a successful rename, when the .part name is already gone. After
            // a failure it removes the partial copy.
            part.delete()
        }
        // The name is read from the installed file, with the id as the fallback.
        return editionName(id)
    }

    fun delete(id: String) = File(dir, "$id.db").delete()

    fun books(id: String) = rows(id, "SELECT conical, name FROM books ORDER BY conical") { it.getInt(0) to it.getString(1) }

    /**
     * A missing edition gives no row and so 0, which move then clamps to chapter 1.
     */
    fun chapterCount(editionId: String, conical: Int) =
        rows(editionId, "SELECT max(chapter) FROM verses WHERE conical = ?", conical) { it.getInt(0) }.firstOrNull() ?: 0

    fun chapter(id: String, conical: Int, chapter: Int) = verses(id, "WHERE v.conical = ? AND chapter = ? ORDER BY verse", conical, chapter)

    /**
     * random() shuffles every verse in the edition and one row is kept. The result is null when
     * there are no verses or no file.
     */
    fun randomVerse(editionId: String) = verses(editionId, "ORDER BY random() LIMIT 1").firstOrNull()

    // Verses whose text holds every word of the query.
    fun search(id: String, query: String) = query.split(' ').filter { it.isNotBlank() }.let { words ->
        verses(id, words.joinToString(" AND ", "WHERE ") { "text LIKE ?" } + " ORDER BY v.conical, chapter, verse", *words.map { "%$it%" }.toTypedArray())
    }

    /**
     * The bookmark toggle and the per-chapter lookup share this condition, and the toggle adds the
     * verse to it.
     */
    private val mark = "edition = ? AND conical = ? AND chapter = ?"

    fun toggleBookmark(id: String, conical: Int, chapter: Int, verse: Int) {
        val args = arrayOf<Any>(id, conical, chapter, verse)
        // The delete-then-insert makes a toggle: if a row was removed the verse was marked, and
        // otherwise a row is added. An insert happens only when no row matched, so duplicates
        // don't build up.
        if (marks.delete("bookmarks", "$mark AND verse = ?", args.map { "$it" }.toTypedArray()) == 0) marks.execSQL("INSERT INTO bookmarks VALUES (?, ?, ?, ?)", args)
    }

    /**
     * Verse numbers come back as a set, so drawing a chapter can check each verse cheaply.
     */
    fun bookmarked(id: String, conical: Int, chapter: Int) = rows(marks, "SELECT verse FROM bookmarks WHERE $mark", listOf(id, conical, chapter)) { it.getInt(0) }.toSet()

    // Newest first; a bookmark whose edition is gone is not listed.
    fun bookmarks() = rows(marks, "SELECT * FROM bookmarks ORDER BY rowid DESC", listOf()) {
        // There is one query per bookmark, and each one opens its edition file. A bookmark whose
        // verse can no longer be found gives null and is dropped.
        verses(it.getString(0), "WHERE v.conical = ? AND chapter = ? AND verse = ?", it.getInt(1), it.getInt(2), it.getInt(3)).firstOrNull()
    }.filterNotNull()
}
