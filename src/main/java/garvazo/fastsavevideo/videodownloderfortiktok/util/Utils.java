/*
 * Static helpers for a video-saving app: they load saved posts from the tiktokvideo table, count
 * its rows, check post URLs against loaded posts, grab a thumbnail frame from a video, delete
 * files recursively and register saved files with the media store. getAllAPost refills the shared
 * pathUtilsList, and isNotExist reads only that list, so it reflects whatever the latest
 * getAllAPost call loaded.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;
import garvazo.fastsavevideo.videodownloderfortiktok.db.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Utils {

    public static ArrayList<String> selectedimg = new ArrayList<String>();
    /**
     * Shared state that getAllAPost clears and refills and isNotExist reads, casting each element
     * to VideoPath, so anything else added here must also be a VideoPath.
     */
    public static ArrayList<Object> pathUtilsList = new ArrayList<Object>();

    /**
     * Intent action strings; DOWNLOADCOMPLETE_ACTION equals the platform's download-complete
     * broadcast action.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "garvazo.fastsavevideo.videodownloderfortiktok.backgroundservice.action.main";
        public static String STARTBACKGROUND_ACTION = "garvazo.fastsavevideo.videodownloderfortiktok.backgroundservice.action.startbackground";
        public static String STOPBACKGROUND_ACTION = "garvazo.fastsavevideo.videodownloderfortiktok.backgroundservice.action.stopbackground";
        public static String INIT_ACTION = "garvazo.fastsavevideo.videodownloderfortiktok.backgroundservice.action.init";
        public static String DOWNLOAD_STOP_ACTION = "garvazo.fastsavevideo.videodownloderfortiktok.backgroundservice.action.downloadstop";
        public static String DOWNLOADCOMPLETE_ACTION = "android.intent.action.DOWNLOAD_COMPLETE";
        public static String TIKTOKSAVE_UI = "garvazo.fastsavevideo.videodownloderfortiktok.downloaderfortiktok";
    }

    /**
     * CreateThumbnail from video path
     */
    public static Bitmap CreateThumbnail(String s)
            throws Throwable
    {
        // Declared outside the try so the finally in the catch can release it.
        MediaMetadataRetriever mediametadataretriever = null;
        Bitmap bmp=null;
        try{
            mediametadataretriever = new MediaMetadataRetriever();

            // From API 14 the overload taking a header map is used, here with an empty map; older
            // versions use the path-only overload.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                mediametadataretriever.setDataSource(s, new HashMap<String, String>());
            }else{
                mediametadataretriever.setDataSource(s);
            }
            bmp = mediametadataretriever.getFrameAtTime();
        }
        catch(Exception exception1){
            // Any failure is rethrown as a Throwable carrying the original message, after the
            // finally releases the retriever, so the release below runs only on success.
            try{
                exception1.printStackTrace();
                throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + exception1.getMessage());
            }finally{
                if(mediametadataretriever !=null)
                    mediametadataretriever.release();
            }
        }
        mediametadataretriever.release();

        return bmp;
    }

    /**
     * Rows come newest first by Id; each row becomes one VideoPath built from six named columns,
     * and that same object goes into both the returned list and pathUtilsList.
     */
    public static ArrayList<VideoPath> getAllAPost(Context context) {

        ArrayList<VideoPath> userarrayList = new ArrayList<VideoPath>();
        // Cleared before the query, so if an SQLiteException is caught, the shared list holds only
        // the rows read before it, or none.
        pathUtilsList.clear();
        try {
            DatabaseHelper db = new DatabaseHelper(context);

            Cursor mcursor = db.selectQuery("SELECT * FROM tiktokvideo order by Id desc");
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            mcursor.moveToFirst();
            while (!mcursor.isAfterLast()) {
                VideoPath videoPath = new VideoPath();

                videoPath.setUsername(mcursor.getString(mcursor.getColumnIndex("username")));
                videoPath.setProfile_pic(mcursor.getString(mcursor.getColumnIndex("profile_pic")));
                videoPath.setVideo_url(mcursor.getString(mcursor.getColumnIndex("video_url")));
                videoPath.setDisplay_src(mcursor.getString(mcursor.getColumnIndex("display_src")));
                videoPath.setPostUrl(mcursor.getString(mcursor.getColumnIndex("post_url")));
                videoPath.setPostId(mcursor.getString(mcursor.getColumnIndex("post_id")));

                pathUtilsList.add(videoPath);

                userarrayList.add(videoPath);

                mcursor.moveToNext();
            }
            mcursor.close();
            db.close();

        } catch (SQLiteException se) {

        }
        return userarrayList;
    }


    /**
     * Returns the row count of tiktokvideo; moveToFirst fails only when there are no rows, giving
     * 0.
     */
    public static int getUsers(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        Cursor cursor = db.selectQuery("SELECT  * FROM tiktokvideo ORDER BY id DESC");
        try {
            if (cursor.moveToFirst()) {
                return cursor.getCount();
            }
            else {
                return 0;
            }
        } finally {
            // Runs on both return paths, so the cursor and helper are closed either way.
            cursor.close();
            db.close();
        }
    }

    /**
     * Returns false at the first loaded entry whose isAPost() is false and whose post URL equals
     * the argument, otherwise true, including for an empty list; e.g. one such entry with URL "a"
     * gives false for "a" and true for "b".
     */
    public static Boolean isNotExist(String postUrl) {
        Boolean checkStatus = true;
        for(int i=0;i<pathUtilsList.size();i++) {
            VideoPath  Path= (VideoPath) pathUtilsList.get(i);
            if(Path.isAPost()==false){
                String posturl = Path.getPostUrl();
                // equals is called on the stored URL, so a null stored URL throws
                // NullPointerException.
                if(posturl.equals(postUrl)) {
                    checkStatus = false;
                    break;
                }
            }
        }

        return checkStatus;
    }

    /**
     * Depth first: children are deleted before their directory, because File.delete removes only
     * empty directories; a missing path is left alone.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }
    }

    private static String MyFilename(String url) {
        // Takes the text between the last '/' and the last '?', e.g. "a/b/clip.mp4?t=1" gives
        // "clip.mp4"; with no '?' the end index is -1 and substring throws.
        return url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("?"));
    }

    public static void scanMedia(Context context, File file, String type) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            if(type.equals("video/*")){
                ContentValues values = new ContentValues();

                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.MIME_TYPE, type);
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }else if(type.equals("image/*")){
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA,file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.MIME_TYPE, type);
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            scanFileIntent.setData(contentUri);
            context.sendBroadcast(scanFileIntent);
        } else {
            try {
                final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(file));
                context.sendBroadcast(intent);
            } catch (NullPointerException npe) {
            }

        }
    }

}
