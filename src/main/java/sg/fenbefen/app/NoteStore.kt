/*
 * Keeps notes and per-user uploaded photo records in a local SQLite database at schema version 3.
 * Notes are read newest-first and written whole, replacing any row with the same id, and photo
 * paths are stored as JSON array text. A separate cloud_photos table links each photo path to one
 * user and a title.
 */
package sg.fenbefen.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray

class NoteStore(context: Context, databaseName: String = "fenbefen.db") :
    SQLiteOpenHelper(context, databaseName, null, 3) {
    override fun onCreate(db: SQLiteDatabase) {
        // Column order here must match the index reads in all(): reminder, completed and kind sit
        // last, which is also where the upgrade ALTER statements append them.
        db.execSQL("CREATE TABLE notes (id TEXT PRIMARY KEY, title TEXT NOT NULL, place TEXT NOT NULL, body TEXT NOT NULL, photos TEXT NOT NULL, updated INTEGER NOT NULL, reminder TEXT NOT NULL DEFAULT '{}', completed INTEGER NOT NULL DEFAULT 0, kind TEXT NOT NULL DEFAULT 'Note')")
        createUploadTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // These steps build on each other, so a version 1 database gets the reminder column and
        // the upload table, then the version 3 columns.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE notes ADD COLUMN reminder TEXT NOT NULL DEFAULT '{}'")
            createUploadTable(db)
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE notes ADD COLUMN completed INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE notes ADD COLUMN kind TEXT NOT NULL DEFAULT 'Note'")
        }
    }

    private fun createUploadTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_photos (path TEXT PRIMARY KEY, user_id TEXT NOT NULL, title TEXT NOT NULL)")
    }

    /**
     * Returns (path, title) pairs for the given user in no set order, or an empty list if there
     * are none.
     */
    fun uploaded(userId: String): List<Pair<String, String>> = readableDatabase.rawQuery("SELECT path,title FROM cloud_photos WHERE user_id = ?", arrayOf(userId)).use { c ->
        buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) }
    }

    fun recordUpload(path: String, userId: String, title: String) {
        // Path is the primary key, so recording a path again, even for another user, overwrites
        // the earlier row.
        writableDatabase.insertWithOnConflict("cloud_photos", null, ContentValues().apply { put("path", path); put("user_id", userId); put("title", title) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeUpload(path: String, userId: String) {
        writableDatabase.delete("cloud_photos", "path = ? AND user_id = ?", arrayOf(path, userId))
    }

    fun all(): List<Note> = readableDatabase.rawQuery("SELECT * FROM notes ORDER BY updated DESC", null).use { c ->
        buildList { while (c.moveToNext()) { val photos = JSONArray(c.getString(4)); add(Note(c.getString(0), c.getString(1), c.getString(2), c.getString(3), List(photos.length()) { i -> photos.getString(i) }, c.getLong(5), ReminderSettings.fromJson(c.getString(6)), c.getInt(7) != 0, c.getString(8))) } }
    }

    /**
     * Throws IllegalStateException when the insert reports -1, instead of failing silently.
     */
    fun save(note: Note) = check(writableDatabase.insertWithOnConflict(
        "notes",
        null,
        ContentValues().apply {
            put("id", note.id)
            put("title", note.title)
            put("place", note.place)
            put("body", note.body)
            put("photos", JSONArray(note.photos).toString())
            put("updated", note.updated)
            put("reminder", note.reminder.toJson())
            put("completed", if (note.completed) 1 else 0)
            put("kind", note.kind)
        },
        SQLiteDatabase.CONFLICT_REPLACE,
    ) != -1L)

    fun delete(id: String) {
        writableDatabase.delete("notes", "id = ?", arrayOf(id))
    }
}
