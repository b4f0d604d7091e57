/*
 * Shows rows of the postViewed table in list items from R.layout.list_view_layout. Each item gets
 * the title, a "Viewed:" label giving the time since the row's time column, and an image from the
 * url column loaded with Volley, while the views text is hidden. bindView runs updateTimeAgo
 * before setting the label because the text is passed through the timeText field rather than
 * returned.
 */
package com.sytanix.freenettool.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sytanix.freenettool.R;
import com.sytanix.freenettool.VolleyHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ViewedPostAdapter extends CursorAdapter {
  public ViewedPostAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);
  }

  /**
   * Set only by updateTimeAgo; a row whose time fails to parse shows the text left by the row
   * bound before it, or null if none was.
   */
  String timeText = null;

  private void updateTimeAgo(Cursor cursor) {
    try {
      // Matches the 'yyyy-MM-dd HH:mm:ss' text stored by the table's datetime('now','localtime')
      // default; parsing uses the device's default zone, so it lines up with new Date().
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date date = formatter.parse(cursor.getString(cursor.getColumnIndex("time")));
      Date d = new Date();
      long diff = d.getTime() - date.getTime();

      // Chooses the largest whole unit and drops the remainder: a diff of 200,000,000 ms is 55
      // hours (>= 24), so the label reads "2 days ago".
      if (TimeUnit.MILLISECONDS.toSeconds(diff) >= 60) {
        if (TimeUnit.MILLISECONDS.toMinutes(diff) >= 60) {
          if (TimeUnit.MILLISECONDS.toHours(diff) >= 24)
            timeText = TimeUnit.MILLISECONDS.toDays(diff) + " days ago";
          else
            timeText = TimeUnit.MILLISECONDS.toHours(diff) + " hours ago";
        } else
          timeText = TimeUnit.MILLISECONDS.toMinutes(diff) + " minutes ago";
      } else {
        // Covers anything below 60 seconds, including a negative diff when the stored time lies in
        // the device's future.
        timeText = TimeUnit.MILLISECONDS.toSeconds(diff) + " seconds ago";
      }
    } catch (Exception e) {

      // A missing or malformed time is only logged, and bindView carries on with the old timeText.
      e.printStackTrace();
    }
  }

  private void loadImage(Cursor cursor, View view, Context context) {
    NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.imgNetwork);
    ImageLoader loader = VolleyHelper.getInstance(context).getImageLoader();
    // The row's url column doubles as the image address; the ImageLoader comes from the
    // VolleyHelper instance for this context.
    imageView.setImageUrl(cursor.getString(cursor.getColumnIndex("url")), loader);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    String mTitleText = cursor.getString(cursor.getColumnIndex("title")); // Extract properties from cursor
    updateTimeAgo(cursor);
    TextView title = (TextView) view.findViewById(R.id.title);           // Find fields to populate in inflated template
    TextView timestamp = (TextView) view.findViewById(R.id.date);
    TextView views = (TextView) view.findViewById(R.id.viewsl);
    title.setText(mTitleText);                                           // Populate fields with extracted properties
    timestamp.setText("Viewed: " + timeText);
    // The shared layout has a views field that this list leaves hidden.
    views.setVisibility(View.GONE);
    loadImage(cursor, view, context);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(R.layout.list_view_layout, parent, false);
  }
}
