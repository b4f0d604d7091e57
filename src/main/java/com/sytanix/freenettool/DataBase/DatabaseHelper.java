/*
 * Defines the single SQLite database file shared by the three providers, holding the posts,
 * postViewed and history tables. Each table gets an autoincrement _id and a time column that
 * SQLite fills with the local date and time when an insert leaves it out. The public column arrays
 * are the fixed projections the providers pass to query, so each must name only columns created
 * here.
 */
package com.sytanix.freenettool.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

  public static final String[] POST_COLUMNS = {"_id", "postid", "title", "url", "data", "time"};
  public static final String[] POST_VIEWED_COLUMNS = {"_id", "postid", "title", "url", "time"};
  public static final String[] HISTORY_COLUMNS = {"_id", "historytitle", "hsitoryurl", "time"};

  public DatabaseHelper(Context context) {
    // Version 2: opening a file created at version 1 makes SQLiteOpenHelper call onUpgrade with
    // oldVersion 1 before the database is handed out.
    super(context, "favourite_post.db", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE posts (_id INTEGER PRIMARY KEY AUTOINCREMENT,postid TEXT,title TEXT,url TEXT,data TEXT,time TEXT DATE DEFAULT (datetime('now','localtime')))");
    db.execSQL("CREATE TABLE postViewed (_id INTEGER PRIMARY KEY AUTOINCREMENT,postid TEXT,title TEXT,url TEXT,time TEXT DATE DEFAULT (datetime('now','localtime')))");
    db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY AUTOINCREMENT,historytitle TEXT,hsitoryurl TEXT,time TEXT DATE DEFAULT (datetime('now','localtime')))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only oldVersion 1 does anything, creating the history table; IF NOT EXISTS keeps it harmless
    // if the table is already there, and any other old version changes nothing.
    switch (oldVersion) {
      case 1:
        db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY AUTOINCREMENT,historytitle TEXT,hsitoryurl TEXT,time TEXT DATE DEFAULT (datetime('now','localtime')))");
    }
  }
}
