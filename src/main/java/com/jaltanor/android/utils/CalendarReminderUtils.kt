package com.jaltanor.android.utils

import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract

import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * Reminders in the device calendar, found by their title. Adding and deleting need the calendar
 * permissions, which the caller asks for first.
 */
object CalendarReminderUtils {

    /**
     * Rows are checked while the list binds, before any permission was asked, so a refused query
     * counts as no event.
     */
    fun checkEvent(context: Context, title: String): Boolean {
        return try {
            context.contentResolver.query(
                CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID),
                "${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.DELETED} = 0", arrayOf(title), null
            )?.use { it.count > 0 } ?: false
        } catch (e: SecurityException) {
            false
        }
    }

    /** True when at least one event with this title was deleted. */
    fun deleteEvent(context: Context, title: String): Boolean {
        return context.contentResolver.delete(
            CalendarContract.Events.CONTENT_URI, "${CalendarContract.Events.TITLE} = ?", arrayOf(title)
        ) > 0
    }

    /**
     * Adds an event at dateStr ("yyyy-MM-dd HH:mm:ss", local time) with an alert at that time.
     */
    fun addEvent(context: Context, dateStr: String?, title: String) {
        val start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr ?: return)?.time ?: return
        val calendarId = calendarId(context) ?: return
        val event = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, start)
            put(CalendarContract.Events.HAS_ALARM, 1)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
        val eventUri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, event) ?: return
        val reminder = ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventUri.lastPathSegment?.toLong())
            put(CalendarContract.Reminders.MINUTES, 0)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder)
    }

    /** The first calendar of the device, or a local one made for the app when there is none. */
    private fun calendarId(context: Context): Long? {
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID), null, null, null
        )?.use { if (it.moveToFirst()) return it.getLong(0) }

        val name = context.packageName
        val calendar = ContentValues().apply {
            put(CalendarContract.Calendars.NAME, name)
            put(CalendarContract.Calendars.ACCOUNT_NAME, name)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, name)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        }
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, name)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        return context.contentResolver.insert(uri, calendar)?.lastPathSegment?.toLong()
    }
}
