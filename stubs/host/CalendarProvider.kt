// A stand-in for the device's calendar provider (authority com.android.calendar), a host piece that
// Robolectric lacks: the tests register it (Robolectric.buildContentProvider(CalendarProvider::class.java)
// .create("com.android.calendar"), shutdown() when done). It keeps the calendars, events and reminders
// tables with the columns CalendarReminderUtils uses in an in-memory SQLite database, answers queries,
// inserts and deletes with their selection args, and asks for the calendar permissions as the device's
// provider does.
package stub.host

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class CalendarProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, account_name TEXT, account_type TEXT, " +
                        "calendar_displayName TEXT, visible INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, sync_events INTEGER, " +
                        "calendar_timezone TEXT)")
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, " +
                        "dtstart INTEGER, dtend INTEGER, hasAlarm INTEGER, eventTimezone TEXT, deleted INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, minutes INTEGER, method INTEGER)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /** The table a content URI names (content://com.android.calendar/<table>[/id]). */
    private fun table(uri: Uri): String = uri.pathSegments.firstOrNull()?.takeIf { it in listOf("calendars", "events", "reminders") }
        ?: throw IllegalArgumentException("Unknown URI $uri")

    private fun enforce(permission: String) {
        if (context!!.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: requires $permission")
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        enforce(Manifest.permission.READ_CALENDAR)
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        enforce(Manifest.permission.WRITE_CALENDAR)
        val table = table(uri)
        val id = db.insertOrThrow(table, null, values)
        return ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/$table"), id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        enforce(Manifest.permission.WRITE_CALENDAR)
        return db.delete(table(uri), selection, selectionArgs)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        enforce(Manifest.permission.WRITE_CALENDAR)
        return db.update(table(uri), values, selection, selectionArgs)
    }

    override fun getType(uri: Uri): String? = null

    override fun shutdown() {
        db.close()
    }
}
