/*
 * Serves the postViewed table through the ContentProvider interface. onCreate opens a writable
 * database via DatabaseHelper, and delete, insert, query and update each act on postViewed with
 * the caller's selection and arguments, ignoring the uri. query returns POST_VIEWED_COLUMNS, which
 * has no data column, sorted newest first, regardless of any projection or sort order passed in.
 */
package com.sytanix.freenettool.DataBase;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ViewedPostProvider extends ContentProvider {
  public static final Uri CONTENT_URI = Uri.parse("content://com.sytanix.freenettool.DataBase.viewedpostprovider/posts");

  private static final UriMatcher URI_MATCHER;

  /**
   * Opened in onCreate; the other methods use it and expect onCreate to have run.
   */
  SQLiteDatabase database;

  static {
    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    URI_MATCHER.addURI("com.sytanix.freenettool.DataBase.viewedpostprovider", "posts", 1);
    URI_MATCHER.addURI("com.sytanix.freenettool.DataBase.viewedpostprovider", "posts/#", 2);
    URI_MATCHER.addURI("com.sytanix.freenettool.DataBase.viewedpostprovider", "posts", 3);
    URI_MATCHER.addURI("com.sytanix.freenettool.DataBase.viewedpostprovider", "posts", 4);
  }

  @Override
  public int delete(Uri uri, String s, String[] strings) {
    // Returns the count of rows removed; a null selection clears the whole table.
    return database.delete("postViewed", s, strings);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    long id = database.insert("postViewed", null, contentValues);
    // The id is the new _id, or -1 if the insert failed; the returned uri is the relative
    // "posts/<id>".
    return Uri.parse("posts/" + id);
  }

  @Override
  public boolean onCreate() {
    database = new DatabaseHelper(getContext()).getWritableDatabase();

    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // DESC on the text time column puts the latest first, since its fixed date-time form orders
    // the same as the times.
    return database.query("postViewed", DatabaseHelper.POST_VIEWED_COLUMNS, selection, selectionArgs, null, null, "time DESC");
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
    // Returns the number of rows updated.
    return database.update("postViewed", contentValues, s, strings);
  }
}
