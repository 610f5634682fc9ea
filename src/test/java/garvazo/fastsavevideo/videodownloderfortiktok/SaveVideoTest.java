/*
 * Tests the background download path against a local HTTP server: the storage-permission gate on
 * the main screen's switch, AppBackgroundService's foreground notification, links taken from the
 * clipboard, INIT_ACTION and STOP broadcasts, and DownloadFileFromService batches run directly.
 * Before each test a temp folder holding two 5000-byte videos and an HTML page without page state
 * is served by VideoService, and the detail.api system property is set to its detail address.
 * After each test the service, if one was started, is destroyed and the server stopped. Work runs
 * off the main thread, so results are polled with waitFor; a finished download shows up as a
 * notification titled "Download Completed", which completed counts.
 */
package garvazo.fastsavevideo.videodownloderfortiktok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import garvazo.fastsavevideo.videodownloderfortiktok.activities.MainActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.backend.AppBackgroundService;
import garvazo.fastsavevideo.videodownloderfortiktok.backend.DownloadFileFromService;
import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;
import garvazo.fastsavevideo.videodownloderfortiktok.db.DatabaseHelper;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Pref;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import videoservice.VideoService;

public class SaveVideoTest extends AppHarness {
    /**
     * Shared expected content; refilled with 7s in every setup, and downloaded files are compared
     * to it byte for byte.
     */
    private static final byte[] VIDEO = new byte[5000];
    private VideoService videoService;
    /**
     * Stays null unless a test calls startService; the teardown checks for that.
     */
    private ServiceController<AppBackgroundService> service;

    @Before
    public void startStandIn() throws Exception {
        // Marks external storage as mounted so the downloader has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File videos = Files.createTempDirectory("videos").toFile();
        Arrays.fill(VIDEO, (byte) 7);
        // Served as /video/7001.mp4 and /video/7002.mp4, matching the post ids used in the links
        // below.
        Files.write(new File(videos, "7001.mp4").toPath(), VIDEO);
        Files.write(new File(videos, "7002.mp4").toPath(), VIDEO);
        // A page with a script but no videoData, used for the invalid-link case.
        Files.write(new File(videos, "tiktok.html").toPath(), "<html><script>var page = {};</script></html>".getBytes());
        // Port 0 takes any free port; url() reports the one chosen.
        videoService = VideoService.start(0, videos);
        // Set before any service starts, so every fetch in the test goes to this server.
        System.setProperty("detail.api", videoService.detailApi());
    }

    @After
    public void stopServices() {
        if (service != null) {
            // as Android does once a service is stopped, or its process ends
            service.destroy();
        }
        videoService.stop();
    }

    private void startService() {
        // create then startCommand(flags 0, startId 1), as for the first start request.
        service = Robolectric.buildService(AppBackgroundService.class).create().startCommand(0, 1);
    }

    /**
     * Changing the primary clip is what a running service reacts to in these tests.
     */
    private static void copy(String text) {
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("copy", text));
    }

    /**
     * Title of every notification posted; String.valueOf turns a missing title into "null" rather
     * than throwing.
     */
    private static List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /**
     * Each finished download adds one notification with this title, so the count tracks completed
     * downloads.
     */
    private static int completed() {
        return java.util.Collections.frequency(notificationTitles(), "Download Completed");
    }

    /**
     * Returns "<row count> <video_url>", so a duplicated row would show as "2 ...".
     */
    private static String storedVideoUrl(String postId) {
        Cursor row = new DatabaseHelper(app()).getReadableDatabase()
                .rawQuery("SELECT video_url FROM tiktokvideo WHERE post_id = ?", new String[]{postId});
        row.moveToFirst();
        return row.getCount() + " " + row.getString(row.getColumnIndex("video_url"));
    }

    @Test
    public void switchWithoutStoragePermissionAsksForItOnceAndStaysInert() {
        // Without a grant, setup requests WRITE_EXTERNAL_STORAGE.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // the prompt pauses and resumes the screen; the person refused
        controller.pause().resume();
        // The same request object after resume means the prompt was not asked again.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        Switch toggle = main.findViewById(R.id.simpleSwitch);
        // While permission is missing the switch neither starts the service nor broadcasts a stop.
        toggle.performClick();
        assertEquals(null, shadowOf(app()).getNextStartedService());
        assertFalse(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> Utils.ACTION.STOPBACKGROUND_ACTION.equals(i.getAction())));
    }

    @Test
    public void switchStartsTheServiceStopsItAndIsRestoredOnResume() {
        // With the grant, setup checks the switch and starts the service with
        // STARTBACKGROUND_ACTION.
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        Switch toggle = controller.get().findViewById(R.id.simpleSwitch);
        // Checked by default, since isEnabled is read with a default of true.
        assertTrue(toggle.isChecked());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(AppBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(Utils.ACTION.STARTBACKGROUND_ACTION, started.getAction());

        // Turning the switch off broadcasts STOPBACKGROUND_ACTION and stores false.
        toggle.performClick();
        Intent last = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(Utils.ACTION.STOPBACKGROUND_ACTION, last.getAction());
        // The default here is true, so false proves the value was written.
        assertFalse(Pref.getBooleanValue(app(), "isEnabled", true));

        // After pause and resume the switch takes its state from the stored preference.
        controller.pause().resume();
        idle(0);
        assertFalse(((Switch) controller.get().findViewById(R.id.simpleSwitch)).isChecked());
    }

    @Test
    public void copiedLinkIsFetchedStoredAndDownloadedOnce() throws Exception {
        grantStorage();
        startService();
        // The foreground notification is titled "TikTok Saver is on" and has a STOP action first.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("TikTok Saver is on", running.extras.get(Notification.EXTRA_TITLE));
        assertEquals("STOP", running.actions[0].title);

        // The server answers this path with a post page for author alice and id 7001.
        String link = videoService.url() + "/tiktok/@alice/video/7001";
        copy(link);
        // The file is expected as <author>_<id>.mp4, and the stored video_url is /video/7001.mp4,
        // the target of the play redirect, not the play address.
        waitFor(() -> completed() == 1);
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(folder(), "alice_7001.mp4").toPath()));
        assertEquals("1 " + videoService.url() + "/video/7001.mp4", storedVideoUrl("7001"));
        VideoPath post = Utils.getAllAPost(app()).get(0);
        assertEquals("alice " + link, post.getUsername() + " " + post.getPostUrl());
        // One PATH row for the one saved file.
        Cursor paths = new DatabaseHelper(app()).selectQuery("SELECT * FROM PATH");
        assertEquals(1, paths.getCount());
        assertTrue(ShadowToast.showedToast("Video is saved"));

        // Copying other text first makes the second copy of the link a real clipboard change.
        copy("something else");
        copy(link);
        // Real sleep plus idle gives a second download time to run; the count staying at 1 shows
        // the link is not fetched again.
        Thread.sleep(2500);
        idle(1000);
        assertEquals(1, completed());
    }

    @Test
    public void unreadableHttpsLinkWarnsAndPageWithoutVideoDataSavesNothing() throws Exception {
        grantStorage();
        startService();
        // an https link is fetched too; nothing answers it here
        copy("https://127.0.0.1:1/tiktok/nothing-here");
        // Waits for the warning toast from the https link nobody answers.
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.worning)));
        // Served as text/html by name, but the page holds no video data.
        copy(videoService.url() + "/video/tiktok.html");
        // The toast count reaching 3 marks that this second link has been handled.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Invalid url", ShadowToast.getTextOfLatestToast());
        // Neither link stores a post or leaves a file.
        assertEquals(0, Utils.getUsers(app()));
        assertFalse(folder().exists() && folder().list().length > 0);
    }

    @Test
    public void initActionFetchesThePostAndAStoredPostOnlyGetsItsAddressUpdated() throws Exception {
        grantStorage();
        startService();
        String link = videoService.url() + "/tiktok/@bob/video/7002";
        // The same action and "postUrl" extra the home list sends when a post is tapped, plus
        // fromRenew.
        Intent init = new Intent(Utils.ACTION.INIT_ACTION).putExtra("postUrl", link).putExtra("fromRenew", "true");
        app().sendBroadcast(init);
        waitFor(() -> completed() == 1);
        assertTrue(new File(folder(), "bob_7002.mp4").exists());

        // Replaces the stored address so the second broadcast has a stale one to refresh.
        new DatabaseHelper(app()).updatePost("7002", "http://old.address/7002.mp4");
        app().sendBroadcast(init);
        // The second broadcast for a stored post still produces a completed download.
        waitFor(() -> completed() == 2);
        // Still one row for 7002, now holding the current address.
        assertEquals("1 " + videoService.url() + "/video/7002.mp4", storedVideoUrl("7002"));
    }

    @Test
    public void stopActionStopsTheServiceAndUnchecksTheSwitch() {
        grantStorage();
        MainActivity main = startMain();
        startService();
        // Broadcast while MainActivity is open, so its switch must follow the service state.
        app().sendBroadcast(new Intent(Utils.ACTION.STOPBACKGROUND_ACTION));
        idle(0);
        // The service stops itself, stores isEnabled false and unchecks the switch.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(Pref.getBooleanValue(app(), "isEnabled", true));
        assertFalse(((Switch) main.findViewById(R.id.simpleSwitch)).isChecked());
    }

    /** Runs one batch as the service does, and tells how it ended. */
    private static String download(VideoPath... posts) throws InterruptedException {
        // One-element array so the anonymous listener can record the outcome; notification id 1 is
        // passed to the downloader.
        final String[] result = new String[1];
        new DownloadFileFromService(app(), new DownloadFileFromService.FileDownloadFromServiceListener() {
            public void onFileDownloadComplete(int notif) {
                result[0] = "complete";
            }

            public void onProgressUpdate(int notif, int progress, int fileSize, int speed) {
            }

            public void onConnectionError(int notif) {
                result[0] = "error";
            }
        }, 1).doDownloadFile(new ArrayList<>(Arrays.asList(posts)));
        // Waits for either callback; progress updates do not end the wait.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Every post gets id 7001, so file names differ only by username, as <name>_7001.mp4.
     */
    private static VideoPath post(String name, String videoUrl) {
        VideoPath post = new VideoPath();
        post.setUsername(name);
        post.setPostId("7001");
        post.setVideo_url(videoUrl);
        return post;
    }

    @Test
    public void downloadKeepsFilesInsideTheFolderSkipsExistingOnesAndFetchesImagesFromTheirPicture() throws Exception {
        grantStorage();
        folder().mkdirs();
        File existing = new File(folder(), "carol_7001.mp4");
        Files.write(existing.toPath(), new byte[]{1, 2, 3});
        String video = videoService.url() + "/video/7001.mp4";
        // With video_url "Not Video" the downloader fetches display_src instead, yet names the
        // file from the post id: dave_7001.mp4 holds 7002.mp4's bytes.
        VideoPath image = post("dave", "Not Video");
        image.setDisplay_src(videoService.url() + "/video/7002.mp4");
        // One batch of three posts must report complete.
        assertEquals("complete", download(post("../escaped", video), post("carol", video), image));
        // The "../" in the username must not place a file above the folder.
        assertFalse(new File(folder().getParentFile(), "escaped_7001.mp4").exists());
        // carol's file already exists, so it is skipped and left byte for byte.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(existing.toPath()));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(folder(), "dave_7001.mp4").toPath()));
        // Only dave's download adds a PATH row.
        assertEquals(1, new DatabaseHelper(app()).selectQuery("SELECT * FROM PATH").getCount());
    }

    @Test
    public void downloadBrokenOffFailsAndLeavesNoFileSoTheNextRunFetchesItWhole() throws Exception {
        grantStorage();
        // Separate server on a free loopback port that drops the connection partway through.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // Length 0 selects chunked encoding, so the client cannot know the body is short from
            // a header.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(VIDEO, 0, 1000);
            exchange.getResponseBody().flush();
            // Throwing after 1000 of the 5000 bytes ends the exchange without a proper close of
            // the chunked body.
            throw new IOException("connection lost");
        });
        broken.start();
        try {
            // A broken transfer reports onConnectionError.
            assertEquals("error", download(post("erin", "http://127.0.0.1:" + broken.getAddress().getPort() + "/7001.mp4")));
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            broken.stop(0);
        }
        // The partial file is removed, so a later run does not skip it as existing.
        assertFalse(new File(folder(), "erin_7001.mp4").exists());
        // A later run fetches the whole file.
        assertEquals("complete", download(post("erin", videoService.url() + "/video/7001.mp4")));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(folder(), "erin_7001.mp4").toPath()));
    }
}
