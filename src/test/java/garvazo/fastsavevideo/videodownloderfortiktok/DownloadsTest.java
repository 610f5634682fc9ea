/*
 * Robolectric tests of the downloads features: the downloads tab, the ShowDownload list and its
 * selection mode, the storage checks, and VideoActivity paging. Files are created empty in the
 * app's folder by saveFiles. Grid contents are compared as sorted path lists through listed. State
 * left in static fields is reset by AppHarness after each test.
 */
package garvazo.fastsavevideo.videodownloderfortiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import garvazo.fastsavevideo.videodownloderfortiktok.activities.MainActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.ShowDownload;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.VideoActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadsTest extends AppHarness {

    /**
     * The files are empty, because the listing code matches on names only. Paths come back in
     * argument order so tests can pick expected entries by index.
     */
    private static List<String> saveFiles(String... names) throws Exception {
        folder().mkdirs();
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            File file = new File(folder(), name);
            file.createNewFile();
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /**
     * Reads every item through the adapter and sorts the paths, since listFiles gives no fixed
     * order.
     */
    private static List<String> listed(GridView grid) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            paths.add((String) grid.getAdapter().getItem(i));
        }
        paths.sort(null);
        return paths;
    }

    @Test
    public void downloadsTabListsSavedVideosPlaysOnTapAndSelectsOnLongPress() throws Exception {
        grantStorage();
        MainActivity main = startMain();
        BottomNavigationView navigation = main.findViewById(R.id.bottomview);
        // Selecting the upload item shows the downloads grid; with no files saved yet it has 0
        // cells.
        navigation.setSelectedItemId(R.id.upload);
        idle(0);
        assertEquals(0, ((GridView) main.findViewById(R.id.myrecycler)).getCount());

        // c.txt is made but left out of the expected list by subList(0, 2), because only the two
        // video names pass the filter.
        List<String> videos = saveFiles("a.mp4", "b.MP4", "c.txt").subList(0, 2);
        navigation.setSelectedItemId(R.id.upload);
        idle(0);
        GridView grid = main.findViewById(R.id.myrecycler);
        assertEquals(videos, listed(grid));
        // Earlier starts are cleared so the next started activity is the one the tap opens.
        shadowOf(app()).clearNextStartedActivities();
        grid.performItemClick(null, 1, 1);
        Intent play = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // The play intent's list at its pos must be the tapped cell's path, whatever order the
        // folder listing gave.
        assertEquals(grid.getAdapter().getItem(1), ((List<?>) play.getSerializableExtra("arraylist")).get(play.getIntExtra("pos", -1)));

        // The long-press listener is called directly, with no view, just as a long press on the
        // first cell would.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(ShowDownload.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShowDownload.clickenble);
    }

    private static ShowDownload showDownload() {
        ShowDownload screen = Robolectric.buildActivity(ShowDownload.class).setup().get();
        idle(0);
        return screen;
    }

    @Test
    public void showDownloadListsVideoNamesAndOpensThePlayer() throws Exception {
        grantStorage();
        // The first three names pass the filter; d.txt fails and e.Mp4 has no case-exact match.
        // Sorted by name, a, b and c come first, so subList(0, 3) is the expected listing.
        List<String> files = saveFiles("a.mp4", "b.MP4", "c.MP3", "d.txt", "e.Mp4");
        ShowDownload screen = showDownload();
        assertEquals("Download", screen.getSupportActionBar().getTitle());
        GridView grid = screen.findViewById(R.id.myrecycler);
        assertEquals(files.subList(0, 3), listed(grid));

        grid.performItemClick(null, 2, 2);
        Intent play = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the screen's static showImg list, so its indexes match the grid.
        assertEquals(ShowDownload.showImg, play.getSerializableExtra("arraylist"));
        assertEquals(2, play.getIntExtra("pos", -1));
    }

    @Test
    public void selectAllTogglesAndDeleteRemovesExactlyTheSelectedFiles() throws Exception {
        grantStorage();
        List<String> files = saveFiles("a.mp4", "b.mp4", "c.mp4");
        ShowDownload screen = showDownload();
        GridView grid = screen.findViewById(R.id.myrecycler);
        // The long press enters selection mode, which makes the delete item visible in the options
        // menu.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        idle(0);
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.delete).isVisible());

        // Select all puts every listed path into the shared selection and changes the title to
        // "None"; choosing it again empties the selection and sets "All".
        screen.onOptionsItemSelected(menu.findItem(R.id.selectAll));
        assertEquals(files, sorted(Utils.selectedimg));
        assertEquals("None", menu.findItem(R.id.selectAll).getTitle());
        screen.onOptionsItemSelected(menu.findItem(R.id.selectAll));
        assertTrue(Utils.selectedimg.isEmpty());
        assertEquals("All", menu.findItem(R.id.selectAll).getTitle());

        // The cell index comes from showImg, because the listing order is not the order of files.
        int first = ShowDownload.showImg.indexOf(files.get(0));
        // Building a fresh cell with no convertView gives a check box wired to the shared
        // selection list.
        CheckBox check = grid.getAdapter().getView(first, null, grid).findViewById(R.id.check);
        check.performClick();
        assertEquals(Arrays.asList(files.get(0)), Utils.selectedimg);

        // Delete first asks for confirmation in a dialog, and the file is removed only after the
        // yes button.
        screen.onOptionsItemSelected(menu.findItem(R.id.delete));
        assertEquals("Are you sure?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Deleting finishes on a later turn, so the test waits until the list has gone from 3 to 2
        // paths.
        waitFor(() -> ShowDownload.showImg.size() == 2);
        assertFalse(new File(files.get(0)).exists());
        assertEquals(files.subList(1, 3), listed(grid));
        // After a delete the screen leaves selection mode and hides the delete item again.
        assertFalse(ShowDownload.clickenble);
        assertFalse(menu.findItem(R.id.delete).isVisible());
    }

    private static List<String> sorted(List<String> paths) {
        List<String> copy = new ArrayList<>(paths);
        copy.sort(null);
        return copy;
    }

    @Test
    public void deleteWithNothingSelectedToastsAndBackCancelUpLeaveSelection() throws Exception {
        grantStorage();
        List<String> files = saveFiles("a.mp4");
        ShowDownload screen = showDownload();
        GridView grid = screen.findViewById(R.id.myrecycler);
        Menu menu = shadowOf(screen).getOptionsMenu();
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Delete with nothing selected still shows the dialog; yes then only toasts and keeps the
        // file.
        screen.onOptionsItemSelected(menu.findItem(R.id.delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals("No items selected to delete", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(files.get(0)).exists());

        // In selection mode, back, cancel and up each just leave the mode without closing the
        // screen; only a back outside the mode finishes it.
        screen.onBackPressed();
        assertFalse(ShowDownload.clickenble);
        assertFalse(screen.isFinishing());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        screen.onOptionsItemSelected(menu.findItem(R.id.cancel));
        assertFalse(ShowDownload.clickenble);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        screen.onSupportNavigateUp();
        assertFalse(ShowDownload.clickenble);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showDownloadAsksForStorageOnceAndToastsWithoutSdCard() {
        // Storage is mounted but no permission is granted, so the screen asks for read access when
        // it starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<ShowDownload> screen = Robolectric.buildActivity(ShowDownload.class).setup();
        PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.READ_EXTERNAL_STORAGE));
        // the prompt pauses and resumes the screen; the person refused
        screen.pause().resume();
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());

        // With storage removed, a newly started screen shows the no-SD-card toast instead of
        // listing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        showDownload();
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerPlaysTheFileAtPosAndPagesThroughTheList() throws Exception {
        // The paths need not exist, because Robolectric's VideoView only records the path it is
        // given.
        ArrayList<String> files = new ArrayList<>(Arrays.asList("/v/a.mp4", "/v/b.mp4", "/v/c.mp4"));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app(), VideoActivity.class).putExtra("arraylist", files).putExtra("pos", 1)).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals("/v/b.mp4", shadowOf(video).getVideoPath());

        // VideoView keeps its controller in a private field, read by reflection to reach the
        // buttons.
        Field field = VideoView.class.getDeclaredField("mMediaController");
        field.setAccessible(true);
        MediaController controller = (MediaController) field.get(video);
        // The controller's buttons use framework ids, looked up by name in the android package.
        int next = app().getResources().getIdentifier("next", "id", "android");
        int prev = app().getResources().getIdentifier("prev", "id", "android");
        // Trace: start at pos 1 (b), next goes to 2 (c), then prev twice goes through 1 to 0 (a).
        controller.findViewById(next).performClick();
        assertEquals("/v/c.mp4", shadowOf(video).getVideoPath());
        controller.findViewById(prev).performClick();
        controller.findViewById(prev).performClick();
        assertEquals("/v/a.mp4", shadowOf(video).getVideoPath());
    }
}
