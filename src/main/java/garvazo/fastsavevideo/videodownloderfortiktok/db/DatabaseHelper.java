/*
 * Keeps two SQLite tables. One holds post fields keyed by post_id. The other, PATH, holds
 * Base64-encoded paths of downloaded files, each at most once. getInstance builds a helper from
 * the application context and also stores the caller's context in the static context1. getPost and
 * updatePost use context1 to broadcast "dismiss" and "refresh" after changing a post's video_url,
 * so getInstance must have been called first.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;

import java.io.UnsupportedEncodingException;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static   final  String PATH = "PATH";
    private static final String DATABASE_NAME = "TikTokURL.Db";
    public static final String DATABASE_TABLE = "tiktokvideo";
    public static final String username = "username";
    public static final String display_src = "display_src";
    public static final String profile_pic = "profile_pic";
    public static final  String id = "id";
    public static final String video_url = "video_url";
    public static final String post_id = "post_id";
    public static final String post_url = "post_url";
    /**
     * username is declared not null, so InsertPost with a null username makes the insert fail.
     */
    private static final String SCRIPT_CREATE_DATABASE = "create table if not exists " + DATABASE_TABLE
            + " ("+ id  +" integer primary key autoincrement, "
            + username +" text not null,"
            + display_src + " text,"
            + video_url + " text,"
            + profile_pic + " text,"
            + post_id + " text,"
            + post_url + " text);";
    /**
     * Because path is unique, inserting a path that is already stored is rejected, and
     * SQLiteDatabase.insert returns -1 instead of throwing.
     */
    private static final String PATH_CREATE_TABLE = "create table if not exists " + PATH + " ("
            + id + " integer primary key autoincrement, "
            + "path text not null unique);";
    /**
     * A database still at version 1 triggers onUpgrade when it is first opened.
     */
    private static final int DATABASE_VERSION = 2;

    static Context context1 ;
    public static final String PATH_TABLE = "PATH";
    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SCRIPT_CREATE_DATABASE);
        db.execSQL(PATH_CREATE_TABLE);
    }


    /**
     * Each call builds a fresh helper rather than reusing one. Each call also replaces context1
     * with the latest caller's context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        DatabaseHelper helper = new DatabaseHelper(context.getApplicationContext());
        context1 = context;
        return helper;
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Re-runs the create statements, which add only the tables an older version lacks, so the
        // stored posts and paths stay.
        onCreate(db);
    }


    /**
     * The caller owns the returned Cursor and must close it.
     */
    public Cursor selectQuery(String query)
    {
        return this.getReadableDatabase().rawQuery(query, null);
    }

    public void InsertPath(String path)
    {
        try {
            // Base64.DEFAULT adds line breaks, including a trailing newline. DeletePath encodes
            // the same way, so a raw path passed there matches the stored row. Anyone reading the
            // table must decode. UTF-8 is always available, so the catch does not run.
            path = Base64.encodeToString(path.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
        }
        ContentValues cValues = new ContentValues();
        cValues.put(PATH, path);
        this.getWritableDatabase().insert(PATH_TABLE, null, cValues);
    }

    public void DeletePath(String s)
    {
        try {
            s = Base64.encodeToString(s.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
        }
        this.getWritableDatabase().delete(PATH_TABLE, "path=?", new String[]{s});
    }

    public void InsertPost(VideoPath videoPath)
    {
        try
        {
            ContentValues cValues = new ContentValues();
            cValues.put(username, videoPath.getUsername());
            cValues.put(display_src, videoPath.getDisplay_src());
            cValues.put(profile_pic, videoPath.getProfile_pic());
            cValues.put(post_id, videoPath.getPostId());
            cValues.put(video_url, videoPath.getVideo_url());
            cValues.put(post_url, videoPath.getPostUrl());

            this.getWritableDatabase().insert(DATABASE_TABLE, null, cValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The table name is used as given, for example DATABASE_TABLE or PATH_TABLE. Closing the
     * database here is safe for later calls, because the next getWritableDatabase reopens it.
     */
    public void deleteAll(String table)
    {
        // If whereClause is null, it will delete all rows.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table, null, null);
        db.close(); // Closing database connection
    }

/**
 * This method writes and returns nothing. It sets video_url on every row whose post_id equals id,
 * then broadcasts the same two intents as updatePost.
 */
public void getPost(String id, String video_url )
{
    try {

        ContentValues newValues = new ContentValues();
        newValues.put(post_id, id);
        newValues.put(DatabaseHelper.video_url, video_url);
        SQLiteDatabase db = this.getWritableDatabase();
        String[] whereArgs = new String[]{id};
        db.update(DATABASE_TABLE, newValues, post_id + "=?", whereArgs);
        // The "dismiss" intent carries the new URL as "v_url", so a receiver can tell which post
        // finished. If getInstance was never called, context1 is null; the NullPointerException is
        // caught and only logged, after the update has already happened.
        context1.sendBroadcast(new Intent("dismiss").putExtra("v_url", video_url));
        Intent intent = new Intent("refresh");
        context1.sendBroadcast(intent);
    }
        catch (Exception e)
        {
        Log.e("123456", "updatePost: " + e);
    }
    }



    public void updatePost(String id, String video_url )
    {
        try {
            ContentValues newValues = new ContentValues();
            newValues.put(post_id, id);
            newValues.put(DatabaseHelper.video_url, video_url);
            SQLiteDatabase db = this.getWritableDatabase();
            String[] whereArgs = new String[]{id};
            db.update(DATABASE_TABLE, newValues, post_id + "=?", whereArgs);
            context1.sendBroadcast(new Intent("dismiss").putExtra("v_url", video_url));
            Intent intent = new Intent("refresh");
            context1.sendBroadcast(intent);
        }
        catch (Exception e)
        {
            Log.e("123456", "updatePost: " + e);
        }
    }
    /**
     * Deletes every post row with this display_src. Rows in the PATH table are left untouched.
     */
    public void removePost(String display_src)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] whereArgs = new String[]{display_src};
        db.delete(DATABASE_TABLE, DatabaseHelper.display_src + "=?", whereArgs);
    }

}
