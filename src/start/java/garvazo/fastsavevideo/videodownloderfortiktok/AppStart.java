package garvazo.fastsavevideo.videodownloderfortiktok;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import garvazo.fastsavevideo.videodownloderfortiktok.activities.SplashActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.backend.AppBackgroundService;
import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import videoservice.VideoService;

/**
 * Starts the app under Robolectric, its host here, as Android would: the Application, the
 * launcher SplashActivity (or, with -Dlink, SplashActivity as the target of a shared link), the
 * activities it opens, and the service when the app starts it, with the main looper kept turning.
 * The storage permission the app asks for is granted as a person would grant it. At the end it
 * prints what the top screen shows, the toasts, notifications, saved posts and files, and saves a
 * screenshot of the screen.
 *
 * mvn -B test -Dtest=AppStart [-Dlink=URL] [-Dvideos=FOLDER [-Dport=8089]] [-Dseconds=15] [-Dscreenshot=FILE]
 *
 * With -Dvideos, the video-service stand-in (stubs/videoservice) serves that folder on 127.0.0.1
 * and the app's detail.api setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Storage is marked mounted before launch, because the app checks storage state when its
        // screens start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String videos = System.getProperty("videos", "");
        VideoService videoService = null;
        if (!videos.isEmpty()) {
            videoService = VideoService.start(Integer.getInteger("port", 8089), new File(videos).getAbsoluteFile());
            System.setProperty("detail.api", videoService.detailApi());
            System.out.println("video service stand-in at " + videoService.url());
        }

        String link = System.getProperty("link", "");
        Intent launch = new Intent(app, SplashActivity.class);
        if (link.isEmpty()) {
            launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            // as the share sheet hands text to the app: in EXTRA_TEXT and in the ClipData
            launch.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
            launch.setClipData(ClipData.newPlainText(null, link));
        }
        // setup runs create, start, post-create, resume and visible, so the splash screen is live;
        // the looper is then run for 3 s so its posted work, such as a delayed move on, can fire.
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Activity top = null;
        ActivityController<?> controller = null;
        ServiceController<AppBackgroundService> service = null;
        int toasts = 0;
        // The run time comes from -Dseconds, 15 by default, e.g. 15 gives end = now + 15000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 15);
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedActivity();
            // An intent with no component, such as a view or share intent for another app, cannot
            // be built here, so it is only printed.
            if (started != null && started.getComponent() == null) {
                System.out.println("started: " + started);
            } else if (started != null) {
                // The class named in the intent is loaded and built through its full lifecycle
                // with the same intent, so its extras reach onCreate; it becomes the screen
                // reported at the end.
                controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                top = (Activity) controller.get();
                // A pending permission request means the screen asked for storage; granting it and
                // then pausing and resuming copies what the system prompt does to the activity.
                if (shadowOf(top).getLastRequestedPermission() != null) {
                    // the person grants the storage permission; the app resumes after the prompt
                    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
                    controller.pause().resume();
                }
            }
            Intent startedService = shadowOf(app).getNextStartedService();
            // Only one service controller is kept; a start request taken while one is running is
            // read and dropped.
            if (startedService != null && service == null) {
                // startCommand passes flags 0 and start id 1, as for a first ordinary start.
                service = Robolectric.buildService(AppBackgroundService.class, startedService).create().startCommand(0, 1);
            }
            // Once the service calls stopSelf it is destroyed and forgotten, so the next start
            // request builds a new one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // The real sleep lets the app's background threads progress, while the looper idle
            // runs main-thread work due in the next 100 ms of looper time.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Only the latest toast text can be read, so a turn that shows two toasts prints just
            // the last.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        // A service that is still running at the end may have changed stored data; resuming the
        // screen lets it reload that data before the report.
        if (controller != null && service != null) {
            // the person comes back to the app's screen
            controller.pause().resume();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        System.out.println("\n=== screen: " + (top == null ? "none" : top.getClass().getSimpleName()));
        if (top != null) {
            // The decor view covers the whole window, so this walks every visible text on screen.
            printTexts(top.getWindow().getDecorView(), "  ");
        }
        System.out.println("=== notifications");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  " + notification.extras.get(Notification.EXTRA_TITLE) + ": " + notification.extras.get(Notification.EXTRA_TEXT));
        }
        System.out.println("=== saved posts");
        // Saved posts are read through the app's own helper, so this is what the home screen would
        // list.
        for (VideoPath post : Utils.getAllAPost(app)) {
            System.out.println("  " + post.getUsername() + " " + post.getPostId() + " " + post.getVideo_url());
        }
        System.out.println("=== files");
        File[] files = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)).listFiles();
        // A missing folder yields null from listFiles, printed as no files.
        for (File file : files == null ? new File[0] : files) {
            System.out.println("  " + file.getName() + " (" + file.length() + " bytes)");
        }
        if (top != null) {
            View root = top.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, e.g. 720 px wide for the 360 dp
            // width at xhdpi's 2 px per dp when the window fills the screen.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path defaults to target/screen.png, relative to the working directory.
            File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== screenshot: " + png);
        }
        if (service != null) {
            service.destroy();
        }
        if (videoService != null) {
            videoService.stop();
        }
    }

    /**
     * Walks the view tree depth first and prints the text of each visible TextView, including
     * subclasses such as Button. A view that is not VISIBLE is skipped with all its children,
     * since none of them can show.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
