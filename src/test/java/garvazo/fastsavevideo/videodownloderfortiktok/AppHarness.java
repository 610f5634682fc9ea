/*
 * A base class that the Robolectric tests extend. It gives static helpers for the application,
 * mounted storage with its permissions, the app's download folder and turning the main looper.
 * waitFor polls a condition while background threads and the looper both advance. savePost writes
 * a post to the database with loopback URLs. After each test it resets the static state the app
 * keeps, so tests do not see each other's selection or mode.
 */
package garvazo.fastsavevideo.videodownloderfortiktok;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.bumptech.glide.request.target.ViewTarget;

import garvazo.fastsavevideo.videodownloderfortiktok.activities.MainActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.ShowDownload;
import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;
import garvazo.fastsavevideo.videodownloderfortiktok.db.DatabaseHelper;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests share: the app, storage, the main looper, saved posts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A process starts with a fresh app; Robolectric keeps static fields between tests. */
    @After
    public void resetStatics() throws Exception {
        // Glide keeps in this private static flag whether any view target has used view tags;
        // clearing it by reflection makes each test's Glide behave as in a new process.
        Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
        used.setAccessible(true);
        used.setBoolean(null, false);
        // The shared selection and the selection-mode flag are static, so a test that leaves files
        // selected or the mode on would change the next test's screens.
        Utils.selectedimg.clear();
        ShowDownload.clickenble = false;
    }

    static void grantStorage() {
        // Storage needs both a mounted state and granted read and write permissions before the
        // download screens list files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static File folder() {
        // The same folder the downloads tab lists: the external storage root plus the app name.
        return new File(Environment.getExternalStorageDirectory(), app().getString(R.string.app_name));
    }

    /**
     * Runs main-thread tasks due within the given span of looper time; 0 runs only what is due
     * now.
     */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Turns the main looper, with background threads running, until done or 15 s have passed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 turns of 50 ms sleep plus 50 ms looper time, about 15 s; the loop stops
        // early once the condition holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // The condition is checked once more after the loop, so success on the last turn still
        // passes.
        if (!done.getAsBoolean()) {
            fail("not done in time");
        }
    }

    static MainActivity startMain() {
        // setup brings the activity to resumed and visible; idle(0) then runs work it posted
        // during startup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    static VideoPath savePost(String name, String id) {
        VideoPath post = new VideoPath();
        post.setUsername(name);
        post.setPostId(id);
        // The picture, video and post URLs point at port 1 on loopback, so tests never fetch from
        // the internet.
        post.setDisplay_src("http://127.0.0.1:1/" + id + ".jpg");
        post.setVideo_url("http://127.0.0.1:1/" + id + ".mp4");
        post.setPostUrl("http://127.0.0.1:1/tiktok/@" + name + "/video/" + id);
        // The post goes straight into the app's database, so screens started afterwards list it.
        new DatabaseHelper(app()).InsertPost(post);
        return post;
    }
}
