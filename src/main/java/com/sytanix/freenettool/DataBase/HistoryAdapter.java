/*
 * Fills list rows inflated from R.layout.history with the title and url of each history row. The
 * cursor comes from HistoryProvider and must carry the historytitle and hsitoryurl columns; both
 * texts are cut to keep rows short.
 */
package com.sytanix.freenettool.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.sytanix.freenettool.R;

public class HistoryAdapter extends CursorAdapter {
  public HistoryAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);
  }

  String text = null;

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // getColumnIndex gives -1 if the cursor lacks the column, so the names here must match
    // HISTORY_COLUMNS; the title and url must be non-null because length() is called on them.
    String historyTitle = cursor.getString(cursor.getColumnIndex("historytitle"));
    // Long titles and urls are cut to 100 characters
    String titleText = historyTitle.length() >= 100 ? historyTitle.substring(0, 100) + "...." : historyTitle;
    String historyUrl = cursor.getString(cursor.getColumnIndex("hsitoryurl"));
    // Example: a 150-character url shows its first 100 characters plus "...." (104 in all); one of
    // exactly 100 also gets the suffix, since the test is >= 100.
    String urlText = historyUrl.length() >= 100 ? historyUrl.substring(0, 100) + "...." : historyUrl;

    TextView title = (TextView) view.findViewById(R.id.Posttitle); // Find fields to populate in inflated template
    TextView url = (TextView) view.findViewById(R.id.Posturl);
    title.setText(titleText);                                      // Populate fields with extracted properties
    url.setText(urlText);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // The row is not attached here (false); the list attaches it, and bindView fills it in later,
    // possibly many times for recycled rows.
    return LayoutInflater.from(context).inflate(R.layout.history, parent, false);
  }
}
