/*
 * Checks the database layer under Robolectric: a version-1 database file is upgraded by the
 * providers, queries with selection arguments find their rows, and the list adapters turn a row's
 * time or url into display text. The adapter tests use no provider: they build a one-row
 * MatrixCursor, inflate a row with newView, fill it with bindView and read the resulting TextView.
 * One test shifts the JVM's default time zone and restores it in a finally block, because the
 * timestamps built here are formatted in that zone.
 */
package com.sytanix.freenettool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sytanix.freenettool.DataBase.HistoryAdapter;
import com.sytanix.freenettool.DataBase.HistoryProvider;
import com.sytanix.freenettool.DataBase.LovedPostAdapter;
import com.sytanix.freenettool.DataBase.PostProvider;
import com.sytanix.freenettool.DataBase.ViewedPostAdapter;
import com.sytanix.freenettool.DataBase.ViewedPostProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aVersionOneFileGainsTheHistoryTableAndKeepsItsPosts() {
        // Removing any earlier file first makes openOrCreateDatabase build exactly the old
        // two-table schema below, with no history table.
        context.deleteDatabase("favourite_post.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("favourite_post.db"), null);
        old.execSQL("CREATE TABLE posts (_id INTEGER PRIMARY KEY AUTOINCREMENT,postid TEXT,title TEXT,url TEXT,data TEXT,time TEXT DATE DEFAULT (datetime('now','localtime')))");
        old.execSQL("CREATE TABLE postViewed (_id INTEGER PRIMARY KEY AUTOINCREMENT,postid TEXT,title TEXT,url TEXT,time TEXT DATE DEFAULT (datetime('now','localtime')))");
        old.execSQL("INSERT INTO posts (postid, title) VALUES ('1203', 'Kept')");
        // Stamping version 1 marks the file as old, and closing it before the providers open it
        // lets them see that version and bring the schema up, which the assertions below check.
        old.setVersion(1);
        old.close();

        ContentProvider history = Robolectric.setupContentProvider(HistoryProvider.class);
        // An empty but queryable history table shows that the table was added during the upgrade.
        try (Cursor cursor = history.query(HistoryProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // The posts row written before the upgrade must still be there, so the upgrade has to keep
        // existing posts.
        try (Cursor cursor = Robolectric.setupContentProvider(PostProvider.class).query(PostProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Kept", cursor.getString(cursor.getColumnIndex("title")));
        }
    }

    @Test
    public void viewedAndHistoryQueriesBindTheirSelectionArguments() {
        ContentValues values = new ContentValues();
        values.put("postid", "1203");
        ContentProvider viewed = Robolectric.setupContentProvider(ViewedPostProvider.class);
        viewed.insert(ViewedPostProvider.CONTENT_URI, values);
        // A count of 1 for postid=? with the argument 1203 shows that the provider passes the
        // selection arguments through to its query; the history query below checks the same.
        try (Cursor cursor = viewed.query(ViewedPostProvider.CONTENT_URI, null, "postid=?", new String[]{"1203"}, null)) {
            assertEquals(1, cursor.getCount());
        }
        values = new ContentValues();
        values.put("historytitle", "Night plans");
        ContentProvider history = Robolectric.setupContentProvider(HistoryProvider.class);
        history.insert(HistoryProvider.CONTENT_URI, values);
        try (Cursor cursor = history.query(HistoryProvider.CONTENT_URI, null, "historytitle=?", new String[]{"Night plans"}, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    private String timeText(CursorAdapter adapter, long millisAgo) {
        // The timestamp is formatted in the default time zone, in the same text form as SQLite's
        // datetime; for millisAgo 300000 it is the wall-clock time five minutes ago.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime() - millisAgo));
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "url", "time"});
        cursor.addRow(new Object[]{1, "A post", "https://blog.example/a.png", time});
        // A new MatrixCursor sits before its first row and bindView reads the current row, so the
        // cursor must be moved first.
        cursor.moveToFirst();
        View row = adapter.newView(context, cursor, new FrameLayout(context));
        adapter.bindView(row, context, cursor);
        return ((TextView) row.findViewById(R.id.date)).getText().toString();
    }

    @Test
    public void theAgeOfARowIsTruncatedToItsLargestUnit() {
        LovedPostAdapter adapter = new LovedPostAdapter(context, null, 0);
        assertEquals("Loved: 30 seconds ago", timeText(adapter, 30000));
        assertEquals("Loved: 5 minutes ago", timeText(adapter, 300000));
        // Ages are cut down, not rounded: 5400000 ms is 90 minutes and reads as 1 hours, and two
        // days plus one hour reads as 2 days.
        assertEquals("Loved: 1 hours ago", timeText(adapter, 5400000));
        assertEquals("Loved: 2 days ago", timeText(adapter, 2 * 86400000L + 3600000));
    }

    @Test
    public void aRowSavedInTheTwelveOClockHourReadsItsTrueAge() {
        TimeZone zone = TimeZone.getDefault();
        try {
            long saved = new Date().getTime() - 40 * 60000;
            // Hour of the day in UTC of the saved moment: epoch milliseconds divided by 3600000,
            // taken modulo 24.
            int utcHour = (int) (saved / 3600000 % 24);
            // The offset ((12 - utcHour) + 36) % 24 - 12 lies in -12..11 and moves that moment
            // into the 12 o'clock hour of local time; utcHour 9 gives GMT+03:00 and utcHour 20
            // gives GMT-08:00, and both land at 12. %+03d writes the sign and two digits.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", ((12 - utcHour) + 36) % 24 - 12)));
            assertEquals("Loved: 40 minutes ago", timeText(new LovedPostAdapter(context, null, 0), 40 * 60000));
            assertEquals("Viewed: 40 minutes ago", timeText(new ViewedPostAdapter(context, null, 0), 40 * 60000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void historyRowsCutLongTextsAtOneHundredCharacters() {
        // 130 NUL characters turned into 'a' make a url of 151 characters, well past the
        // 100-character cut.
        String longUrl = "https://blog.example/" + new String(new char[130]).replace('\0', 'a');
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "historytitle", "hsitoryurl"});
        cursor.addRow(new Object[]{1, "Short title", longUrl});
        cursor.moveToFirst();
        HistoryAdapter adapter = new HistoryAdapter(context, cursor, 0);
        View row = adapter.newView(context, cursor, new FrameLayout(context));
        adapter.bindView(row, context, cursor);
        assertEquals("Short title", ((TextView) row.findViewById(R.id.Posttitle)).getText().toString());
        // The short title is shown whole, while the url keeps its first 100 characters followed by
        // four dots.
        assertEquals(longUrl.substring(0, 100) + "....", ((TextView) row.findViewById(R.id.Posturl)).getText().toString());
    }
}
