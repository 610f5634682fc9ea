/*
 * Robolectric tests of app start-up and the main screen's controls: the splash screen's timed
 * hand-off to MainActivity, text shared into the app landing on the clipboard, bottom navigation
 * and the exit dialog on back. Timing is driven with idle, and started activities are read back
 * from the application shadow with getNextStartedActivity. share starts SplashActivity with an
 * ACTION_SEND intent; the clipboard is read after each share.
 */
package garvazo.fastsavevideo.videodownloderfortiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ClipData;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import garvazo.fastsavevideo.videodownloderfortiktok.activities.MainActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.SplashActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.fragment.HomeFragment;
import garvazo.fastsavevideo.videodownloderfortiktok.fragment.Videofragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHarness {

    @Test
    public void launcherShowsSplashForThreeSecondsThenHome() {
        // The application object is the app's own Application subclass.
        assertTrue(app() instanceof garvazo.fastsavevideo.videodownloderfortiktok.activities.Application);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing has started at 2900 ms; by 3000 ms MainActivity is started and the splash is
        // finishing, so the delay falls between the two.
        idle(2900);
        assertNull(shadowOf(app()).getNextStartedActivity());
        idle(100);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity built from the splash's own intent opens on the home item with HomeFragment
        // in the container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(0);
        assertEquals(R.id.home, ((BottomNavigationView) main.findViewById(R.id.bottomview)).getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof HomeFragment);
    }

    @Test
    public void sharedTextGoesToClipboardCutAtItsLastQuestionMark() {
        share("see http://vm.tiktok.com/v/1?a=1?b=2");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("see http://vm.tiktok.com/v/1?a=1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Text without a '?' is copied whole.
        share("http://vm.tiktok.com/v/2");
        assertEquals("http://vm.tiktok.com/v/2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A share of a file stream with no EXTRA_TEXT leaves the clipboard as it was.
        Uri notes = Uri.parse("content://files/notes.txt");
        Intent file = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, notes);
        file.setClipData(ClipData.newRawUri(null, notes));
        Robolectric.buildActivity(SplashActivity.class, file).setup();
        assertEquals("http://vm.tiktok.com/v/2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The splash still moves on to MainActivity after such a share.
        idle(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    private static void share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Carries the text both as EXTRA_TEXT and as ClipData, the way a text share usually
        // arrives.
        send.setClipData(ClipData.newPlainText(null, text));
        Robolectric.buildActivity(SplashActivity.class, send).setup();
    }

    @Test
    public void bottomNavigationShowsDownloadsAndTiktokLaunchesTheAppOrToastsAndNeverStaysSelected() {
        MainActivity main = startMain();
        BottomNavigationView navigation = main.findViewById(R.id.bottomview);
        // The upload item shows Videofragment.
        navigation.setSelectedItemId(R.id.upload);
        idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof Videofragment);
        // From home, the tiktok item finds no launchable app here, so it shows a toast and
        // selection returns to home.
        navigation.setSelectedItemId(R.id.home);
        navigation.setSelectedItemId(R.id.tiktok);
        idle(0);
        assertEquals("Please install TikTok application", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.home, navigation.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof HomeFragment);

        // Registers an activity with a MAIN/LAUNCHER filter under that package so the package
        // manager can resolve a launch intent for it.
        ComponentName launcher = new ComponentName("com.zhiliaoapp.musically", "com.zhiliaoapp.musically.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Cleared so the next started activity is the launch, not an earlier one.
        shadowOf(app()).clearNextStartedActivities();
        // Starting from upload checks that selection returns to the item chosen before, not always
        // to home.
        navigation.setSelectedItemId(R.id.upload);
        navigation.setSelectedItemId(R.id.tiktok);
        idle(0);
        assertEquals(launcher, shadowOf(app()).getNextStartedActivity().getComponent());
        // Once the app is launched, selection goes back to upload.
        assertEquals(R.id.upload, navigation.getSelectedItemId());
    }

    @Test
    public void backAsksToExitYesFinishesNoStays() {
        MainActivity main = startMain();
        // Back shows an "Exit?" dialog instead of closing at once.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit?", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // No dismisses the dialog and the activity keeps running.
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // A second back shows the dialog again; Yes finishes the activity.
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(main.isFinishing());
    }
}
