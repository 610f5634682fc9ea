/*
 * Runs a foreground service that reads the clipboard once a second and, when a new http or https
 * link containing one of two keywords appears, starts a fetchUrl task on the AsyncTask thread
 * pool. The task loads the page with Jsoup and parses the JSON state embedded in a script tag. It
 * then asks a detail API for the video address, records the entry in Utils.pathUtilsList and the
 * database, and broadcasts a UI refresh. If the "SwitchOn" preference is on, it hands the entry to
 * DownloadFileFromService under a progress notification. A private broadcast receiver lets other
 * components start a fetch for a given link, cancel a notification, or stop the service.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.backend;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import garvazo.fastsavevideo.videodownloderfortiktok.R;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.MainActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;
import garvazo.fastsavevideo.videodownloderfortiktok.db.DatabaseHelper;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Pref;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppBackgroundService extends IntentService {
    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the service.
     */
    BroadcastReceiver mReciever;
    /**
     * Timer and task for the clipboard poll; both are cancelled in onDestroy.
     */
    Timer t;
    TimerTask tt;
    /**
     * Written from the Timer thread on each poll with the last handled link stored in preferences.
     */
    String lastPath;
    int fileType;
    String fileName;
    /**
     * Index into Utils.pathUtilsList that doRenewPosition overwrites; the value -1 turns that
     * update off.
     */
    int renewPosition;
    /**
     * Set from the second task argument by each fetch, so concurrent fetches write the same outer
     * field.
     */
    String fromRenew;
    String extension;

    public static boolean IS_SERVICE_RUNNING = false;

    /**
     * One instance per link. The scraped fields hold per-run state, and mBuilder and the two
     * managers are set in onPostExecute for the download callbacks to use.
     */
    public class fetchUrl extends AsyncTask<String, Void, List<VideoPath>> {
        private String PostUrl;
        String postId;
        private int id;
        private NotificationCompat.Builder mBuilder;
        NotificationManagerCompat mNotificationManager;
        private NotificationManager mNotifyManager;

        /**
         * Receives callbacks from DownloadFileFromService and edits the notification built in
         * onPostExecute, so every method here relies on mBuilder and mNotifyManager already being
         * assigned.
         */
        class fetchurl implements DownloadFileFromService.FileDownloadFromServiceListener {
            /**
             * value is a percentage against a maximum of 100. setOnlyAlertOnce keeps the repeated
             * updates under the same id from sounding again.
             */
            public void onProgressUpdate(int notifyId, int value, int downloadedSize, int totalFileSize) {
                mBuilder.setProgress(100, value, false);
                mBuilder.setContentInfo(String.valueOf(downloadedSize));
                mBuilder.setContentText(String.valueOf(totalFileSize) + "/Kbps");
                mBuilder.setOnlyAlertOnce(true);
                mBuilder.setOngoing(true);
                mBuilder.setProgress(100, value, false);
                updateNotification(notifyId);
            }

            public void onConnectionError(int notifyId) {
                cancelNotification(notifyId);
                Toast.makeText(getApplicationContext(), "Invalid url or no working internet", Toast.LENGTH_SHORT).show();
            }

            /**
             * Turns the progress notification into a finished one that opens MainActivity on tap.
             * Clearing ongoing and setting auto-cancel lets the user dismiss it.
             */
            public void onFileDownloadComplete(int notifyId) {
                Toast.makeText(getApplicationContext(), "Video is saved", Toast.LENGTH_SHORT).show();
                mBuilder.setProgress(0, 0, false);
                mBuilder.setContentTitle("Download Completed");
                mBuilder.setSmallIcon(R.drawable.notif_tick);
                mBuilder.setTicker("Download Completed").setContentText("Click to open all downloads");
                mBuilder.setAutoCancel(true);
                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                notificationIntent.setAction(Utils.ACTION.MAIN_ACTION);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));
                mBuilder.setOngoing(false);
                updateNotification(notifyId);
            }

            public void cancelNotification(int notifyId) {
                mNotifyManager.cancel(notifyId);
            }
        }

        String aboutpost;
        String musicname;
        String picurl;
        String userurl;
        String usertitle;
        String vidurl;
        Document document;

        /**
         * Each run starts with no scraped values, so vidurl stays null unless this run finds an
         * address, and that decides whether any entry is produced.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            this.picurl = null;
            this.vidurl = null;
            this.userurl = null;
            this.musicname = null;
            this.aboutpost = null;
            this.usertitle = null;
            this.document = null;
        }

        /**
         * Expects two arguments: the link and the fromRenew flag. Returns null on any exception,
         * an empty list when no address is found or "SwitchOn" is off, and otherwise a list
         * holding the single new entry.
         */
        protected List<VideoPath> doInBackground(String... postUrl1) {
            List<VideoPath> videolist = new ArrayList<>();
            try {
                this.PostUrl = postUrl1[0];
                fromRenew = postUrl1[1];
                this.postId = this.PostUrl.replace("http://", "").split("/")[1];
                try {
                    this.PostUrl = this.PostUrl.substring(this.PostUrl.indexOf("http"));
                    this.document = Jsoup.connect(this.PostUrl).timeout(0).get();
                } catch (Exception e) {
                    // doInBackground runs on a pool thread, so the toast is posted to the main
                    // looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.worning, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                try {
                    boolean listed;
                    // A failed page load leaves document null. The list then stays empty and
                    // onPostExecute shows "Invalid url".
                    if (this.document != null) {
                        Elements scriptElements = this.document.select("script");
                        if (scriptElements != null) {
                            for (Element script : scriptElements) {
                                // Every script that mentions "videoData" is parsed, and a later
                                // match overwrites the fields set by an earlier one.
                                if (script.toString().contains("videoData")) {
                                    // Rebuild the embedded page state as a JSON object starting at "videoData"
                                    String json = script.toString().substring(script.toString().lastIndexOf("videoData") - 1).replace("</script>", "");
                                    // Starting one character before the last "videoData" keeps its
                                    // opening quote. Prefixing "{" and dropping the final
                                    // character closes the object. For example, the tail
                                    // "videoData":{},"shareMeta":{}}; becomes
                                    // {"videoData":{},"shareMeta":{}}.
                                    StringBuilder json1 = new StringBuilder();
                                    json1.append("{");
                                    json1.append(json.substring(0, json.length() - 1));
                                    JSONObject jsonObject = new JSONObject(json1.toString());
                                    JSONObject videoData = jsonObject.optJSONObject("videoData");
                                    if (videoData != null) {
                                        // The result is discarded. getJSONObject and getString
                                        // throw when authorInfos or nickName is absent, which ends
                                        // the task with null.
                                        videoData.getJSONObject("authorInfos").getString("nickName");
                                        // optJSONObject returns null when itemInfos is missing,
                                        // and the call on it then throws, which also ends the task
                                        // with null.
                                        this.postId = videoData.optJSONObject("itemInfos").optString("id");
                                        // The base address can be replaced through the
                                        // "detail.api" system property. The post id is appended
                                        // directly to it.
                                        Response response = new OkHttpClient().newCall(
                                                new Request.Builder().url(System.getProperty("detail.api", "https://api2.musical.ly/aweme/v1/aweme/detail/?aweme_id=") + this.postId).addHeader("Cookie", "1").addHeader("User-Agent", "1").addHeader("Accept", "application/json").addHeader("Host", "api2.musical.ly").addHeader("Connection", "keep-alive").get().build()).execute();
                                        if (response.body() != null) {
                                            // Takes the first entry of url_list under
                                            // aweme_detail, video and download_addr. Any missing
                                            // level throws.
                                            this.vidurl = new JSONObject(response.body().string()).getJSONObject("aweme_detail").getJSONObject("video").getJSONObject("download_addr").getJSONArray("url_list").getString(0);
                                            // Follow redirects to obtain the final video address
                                            response = new OkHttpClient().newCall(new Request.Builder().url(this.vidurl).build()).execute();
                                            if (response.body() != null) {
                                                // After OkHttp follows redirects, response.request()
                                                // is the last request sent, so its URL is the final
                                                // address.
                                                this.vidurl = response.request().url().toString();
                                                response.close();
                                            }
                                        }
                                        // The profile picture is the first element of "covers". A
                                        // missing "covers" array makes the get call throw.
                                        JSONObject authorInfos = videoData.optJSONObject("authorInfos");
                                        if (authorInfos != null) {
                                            this.userurl = authorInfos.optJSONArray("covers").get(0).toString();
                                            this.musicname = videoData.optJSONObject("musicInfos").optString("musicName");
                                        }
                                    }
                                    JSONObject shareMeta = jsonObject.optJSONObject("shareMeta");
                                    if (shareMeta != null) {
                                        // Missing keys in shareMeta give empty strings from
                                        // optString, except a missing "image", which throws.
                                        this.picurl = shareMeta.optJSONObject("image").optString("url");
                                        this.usertitle = shareMeta.optString("title");
                                        this.aboutpost = shareMeta.optString("desc");
                                    }
                                }
                            }
                        }
                        // Only a found video address produces an entry, a database write and a UI
                        // broadcast.
                        if (this.vidurl != null) {
                            VideoPath path1 = new VideoPath();
                            path1.setUsername(this.usertitle);
                            path1.setDisplay_src(this.picurl);
                            path1.setVideo_url(this.vidurl);
                            path1.setProfile_pic(this.userurl);
                            path1.setPostUrl(this.PostUrl);
                            path1.setPostId(this.postId);
                            int length = Utils.pathUtilsList.size();
                            // "listed" means a non-post entry with the same video address
                            // already exists. New entries go to the front of the list, and a
                            // duplicate is not inserted twice.
                            listed = false;
                            if (length != 0) {
                                for (int i = 0; i < length; i++) {
                                    if (!((VideoPath) Utils.pathUtilsList.get(i)).isAPost() && ((VideoPath) Utils.pathUtilsList.get(i)).getVideo_url().equals(this.vidurl)) {
                                        listed = true;
                                        break;
                                    }
                                }
                            }
                            if (!listed) {
                                Utils.pathUtilsList.add(0, path1);
                            }
                            // Single quotes in the id are doubled, so o'b is written as 'o''b' in
                            // the SQL literal. A row that already exists gets its video URL
                            // updated and the list entry at renewPosition renewed; otherwise the
                            // entry is inserted.
                            Cursor cursor = new DatabaseHelper(getApplicationContext()).selectQuery("SELECT * FROM tiktokvideo where post_id='" + this.postId.replace("'", "''") + "'");
                            if (cursor.getCount() > 0) {
                                DatabaseHelper.getInstance(getApplicationContext()).updatePost(this.postId, this.vidurl);
                                doRenewPosition(this.vidurl);
                            } else {
                                DatabaseHelper.getInstance(getApplicationContext()).InsertPost(path1);
                            }
                            cursor.close();
                            // Tells the UI to reload whether or not a download follows.
                            Intent intent = new Intent();
                            intent.setAction(Utils.ACTION.TIKTOKSAVE_UI);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            // "SwitchOn" defaults to true. When it is off, the entry is stored but
                            // an empty list is returned, so onPostExecute shows "Invalid url" and
                            // nothing is downloaded.
                            if (Pref.getBooleanValue(getApplicationContext(), "SwitchOn", true)) {
                                videolist.add(path1);
                            } else {
                                return videolist;
                            }
                        }
                    }
                } catch (Exception e) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            return videolist;
        }

        /**
         * A null result ends silently because doInBackground has already hit an exception; an
         * empty result gets a toast.
         */
        protected void onPostExecute(List<VideoPath> videoPaths) {
            if (videoPaths == null) {
                return;
            }
            if (videoPaths.size() < 1) {
                Toast.makeText(getApplicationContext(), "Invalid url", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each entry gets a fresh builder and its own notification. Only entries whose
            // notification was posted without an exception reach filterList.
            ArrayList<VideoPath> filterList = new ArrayList<>();
            for (VideoPath path : videoPaths) {
                try {
                    this.mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
                    this.mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Creating a channel that already exists leaves it unchanged, so repeating
                        // this on every download is harmless.
                        NotificationChannel mChannel = new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_DEFAULT);
                        this.mNotifyManager.createNotificationChannel(mChannel);
                        this.mBuilder = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    } else {
                        this.mBuilder = new NotificationCompat.Builder(getApplicationContext(), "ID");
                    }
                    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                    notificationIntent.setAction(Utils.ACTION.MAIN_ACTION);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    this.mBuilder.setContentTitle("Downloading Video").setProgress(100, 0, true).setContentText("Connecting").setContentInfo("0.00/0 MB").setOngoing(true).setOnlyAlertOnce(true).setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)).setSmallIcon(R.drawable.download_icon);
                    // The cast keeps the low 32 bits of the millisecond clock. The result may be
                    // negative and is still a usable notification id.
                    this.id = (int) System.currentTimeMillis();
                    updateNotification(this.id);
                    filterList.add(path);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "invalid url", Toast.LENGTH_SHORT).show();
                }
            }
            // Only the last id is passed on. Because doInBackground returns at most one entry, it
            // matches the single notification posted above.
            new DownloadFileFromService(getApplicationContext(), new fetchurl(), this.id).doDownloadFile(filterList);
        }

        /**
         * On API 26 and later the platform manager is used, and the compat manager below that;
         * both were assigned in onPostExecute.
         */
        private void updateNotification(int mId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.mNotifyManager.notify(mId, this.mBuilder.build());
            } else {
                this.mNotificationManager.notify(mId, this.mBuilder.build());
            }
        }
    }

    /**
     * Handles the actions added to the filter in onCreate.
     */
    class BackService extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // This branch runs for the stop action. It stores isEnabled as false and stops the
            // service, and if the app is in the foreground it also sends a "NotificationReceiver"
            // broadcast with action "stop".
            if (!intent.getAction().equals(Utils.ACTION.STARTBACKGROUND_ACTION) && intent.getAction().equals(Utils.ACTION.STOPBACKGROUND_ACTION)) {
                Pref.setBooleanValue(getApplicationContext(), "isEnabled", false);
                doStopSelf();
                if (!isAppIsInBackground(getApplicationContext())) {
                    Intent intent2 = new Intent("NotificationReceiver");
                    intent2.putExtra("action", "stop");
                    getApplicationContext().sendBroadcast(intent2);
                }
            } else if (intent.getAction().equals(Utils.ACTION.INIT_ACTION)) {
                // Starts a fetch with the "postUrl" and "fromRenew" extras, in the same way the
                // clipboard poll does.
                new fetchUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{intent.getStringExtra("postUrl"), intent.getStringExtra("fromRenew")});
            } else if (intent.getAction().equals(Utils.ACTION.DOWNLOAD_STOP_ACTION)) {
                // A missing "NotifyId" extra cancels notification id 0.
                AppBackgroundService.cancelNotification(getApplicationContext(), intent.getIntExtra("NotifyId", 0));
            }
        }
    }

    /**
     * Runs on the Timer's own thread every second. The editor is shared across ticks.
     */
    class servicefetchdata extends TimerTask {
        private final SharedPreferences.Editor edit;
        private final ClipboardManager MyCopyClipboard;
        private final SharedPreferences prefs;

        servicefetchdata(ClipboardManager myCopyClipboard, SharedPreferences prefs, SharedPreferences.Editor edit) {
            this.MyCopyClipboard = myCopyClipboard;
            this.prefs = prefs;
            this.edit = edit;
        }

        /**
         * An empty clipboard is skipped. A clip item with no text throws on toString, and the
         * empty catch swallows it.
         */
        public void run() {
            ClipData clip = this.MyCopyClipboard.getPrimaryClip();
            if (clip != null) {
                try {
                    String longurl = clip.getItemAt(0).getText().toString();
                    lastPath = this.prefs.getString("lastPath", "");
                    // A link equal to the stored one is ignored, so a copied link is fetched once
                    // until a different link is handled. Text that is not http or https is ignored
                    // as well.
                    if (lastPath.equals(longurl) || !(longurl.startsWith("http://") || longurl.startsWith("https://"))) {
                        return;
                    }
                    if (longurl.contains("musical") || longurl.contains("tiktok")) {
                        this.edit.putString("lastPath", longurl);
                        this.edit.commit();
                        new fetchUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{longurl, "false"});
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static void cancelNotification(Context ctx, int notifyId) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public AppBackgroundService() {
        super(Utils.ACTION.STARTBACKGROUND_ACTION);
        this.lastPath = "";
        this.fileType = 0;
    }

    /**
     * The foreground notification is posted first, then the receiver is registered, and the timer
     * starts last; its first run comes after one second.
     */
    public void onCreate() {
        super.onCreate();
        ClipboardManager MyCopyClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = mPreferences.edit();
        showNotification();
        this.mReciever = new BackService();
        IntentFilter i = new IntentFilter(Utils.ACTION.STARTBACKGROUND_ACTION);
        i.addAction(Utils.ACTION.INIT_ACTION);
        i.addAction(Utils.ACTION.STOPBACKGROUND_ACTION);
        i.addAction(Utils.ACTION.DOWNLOADCOMPLETE_ACTION);
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(this, this.mReciever, i, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Poll the clipboard every second for copied share links
        this.tt = new servicefetchdata(MyCopyClipboard, mPreferences, edit);
        this.t = new Timer();
        this.t.schedule(this.tt, 1000, 1000);
    }

    /**
     * When the app's task is removed, a new start command is sent for this service.
     */
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), AppBackgroundService.class).setAction(Utils.ACTION.STARTBACKGROUND_ACTION);
        startService(restartServiceIntent);
    }

    /**
     * Posts the persistent notification with id 101. Its STOP action broadcasts the stop action to
     * BackService.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Utils.ACTION.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // Below API 26 the builder gets an empty channel id, because channels do not exist there.
        String NOTIFICATION_CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel("my_service", "My Background Service");
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setOngoing(true).setContentTitle("TikTok Saver is on").setTicker("TikTok Saver service on").setContentText("Copy Share Url to instant download");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        }
        Intent stopIntent = new Intent(Utils.ACTION.STOPBACKGROUND_ACTION);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent each time the
        // notification is rebuilt.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 12345, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(pendingIntent).setOngoing(true).addAction(R.mipmap.stop, "STOP", stopPendingIntent);
        startForeground(101, notificationBuilder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance is shared with the download channel. Creating an existing channel again
            // leaves it unchanged.
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setDescription(channelName);
            getSystemService(NotificationManager.class).createNotificationChannel(chan);
        }
        return channelId;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancelling the timer and the task stops any further clipboard polls after the service ends.
     */
    public void onDestroy() {
        super.onDestroy();
        // The receiver goes with the service, however it was stopped.
        unregisterReceiver(this.mReciever);
        try {
            this.t.cancel();
            this.tt.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, "TikTok Saver service stopped", Toast.LENGTH_SHORT).show();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed. Returning it
        // also bypasses IntentService queueing, so onHandleIntent is not reached through this
        // path.
        return START_STICKY;
    }

    /**
     * Only logs the intent's data.
     */
    protected void onHandleIntent(Intent intent) {
        Log.e("date intent", intent.getData() + "");
    }

    /**
     * stopForeground(true) removes the persistent notification before the service stops.
     */
    private void doStopSelf() {
        stopForeground(true);
        stopSelf();
    }

    public String getFileName(String fullPath) throws Exception {
        String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.indexOf("?"));
        return fileName;
    }

    public String getFileExt(String fullPath) throws Exception {
        // Returns the text from the last dot onward, including the dot: "a.mp4" gives ".mp4". With
        // no dot, substring throws.
        String ext = fullPath.substring(fullPath.lastIndexOf("."));
        return ext;
    }

    /**
     * Returns true unless this package is found in the foreground. On API 21 and later that means
     * a foreground process listing it; below that it means the top activity of the most recent
     * task.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        // The app counts as foreground when any foreground process lists this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (ActivityManager.RunningAppProcessInfo appProcess : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : appProcess.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else if (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName().equals(context.getPackageName())) {
            isInBackground = false;
        }
        return isInBackground;
    }

    /**
     * An empty or null list, or a position of -1, leaves the list unchanged. An index past the end
     * throws, and doInBackground's catch then returns null.
     */
    private void doRenewPosition(String newPath) {
        if (Utils.pathUtilsList != null && !Utils.pathUtilsList.isEmpty() && this.renewPosition != -1) {
            ((VideoPath) Utils.pathUtilsList.get(this.renewPosition)).setVideo_url(newPath);
        }
    }
}
