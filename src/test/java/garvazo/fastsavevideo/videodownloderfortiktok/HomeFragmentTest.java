/*
 * Robolectric tests of the saved-post list on the home screen inside MainActivity: ordering, the
 * empty-state logo, ad rows between posts, swipe-to-delete with undo, tapping a post, clearing
 * history and the header buttons. Each test seeds posts with savePost, opens a fresh MainActivity
 * with startMain, then reads the RecyclerView's VideoAdapter data through shown. names flattens
 * that data into one space-separated string, so a whole list order is checked by one assertion.
 * The tests call idle after scrolls, clicks and ad loads so that work posted to the main thread
 * has run before views are read.
 */
package garvazo.fastsavevideo.videodownloderfortiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import garvazo.fastsavevideo.videodownloderfortiktok.activities.HelpscreenActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.MainActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.adapter.VideoAdapter;
import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;
import garvazo.fastsavevideo.videodownloderfortiktok.fragment.Videofragment;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

public class HomeFragmentTest extends AppHarness {

    /**
     * The adapter's backing list mixes VideoPath posts and NativeAd rows, so it is typed as
     * Object; the casts throw if the recycler holds any other adapter.
     */
    private static List<Object> shown(MainActivity main) {
        return ((VideoAdapter) ((RecyclerView) main.findViewById(R.id.recycler)).getAdapter()).getdata();
    }

    private static String names(List<Object> items) {
        StringBuilder names = new StringBuilder();
        for (Object item : items) {
            // A post shows as its username, an ad as "ad" and anything else as "?", so an
            // unexpected item type fails the string match instead of vanishing; for example [post
            // v1, ad, post v0] gives "v1 ad v0".
            names.append(item instanceof VideoPath ? ((VideoPath) item).getUsername() : item instanceof NativeAd ? "ad" : "?").append(' ');
        }
        // trim drops the space appended after the last item; an empty list gives "".
        return names.toString().trim();
    }

    @Test
    public void savedPostsShowNewestFirstAndTheLogoOnlyWithoutPosts() {
        // With nothing saved, the logo is shown in place of the list.
        MainActivity empty = startMain();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.Logo).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.recycler).getVisibility());

        // Post ids "1" and "2"; a second activity is started so its list is built with both posts
        // already stored.
        savePost("old", "1");
        savePost("new", "2");
        MainActivity main = startMain();
        // The post saved last is listed first.
        assertEquals("new old", names(shown(main)));
        assertEquals(View.GONE, main.findViewById(R.id.Logo).getVisibility());
        RecyclerView list = main.findViewById(R.id.recycler);
        // Checks the bound row view as well as the adapter data.
        assertEquals("new", shownName(list, 0));
    }

    @Test
    public void adGoesAfterEveryThirdPostOnlyWithMoreThanThree() throws Exception {
        // Exactly three posts get no ad row.
        for (int i = 0; i < 3; i++) {
            savePost("v" + i, "" + i);
        }
        assertEquals("v2 v1 v0", names(shown(startMain())));
        for (int i = 3; i < 7; i++) {
            savePost("v" + i, "" + i);
        }
        MainActivity main = startMain();
        idle(100);
        // Seven posts split as v6 v5 v4 | ad | v3 v2 v1 | ad | v0, so ads sit at positions 3 and
        // 7, after each full group of three.
        assertEquals("v6 v5 v4 ad v3 v2 v1 ad v0", names(shown(main)));
        RecyclerView list = main.findViewById(R.id.recycler);
        list.scrollToPosition(3);
        idle(100);
        // The ad row's name view reads "Ad".
        assertEquals("Ad", shownName(list, 3));

        // an ad that loads once the list is on screen
        Object home = main.getSupportFragmentManager().findFragmentById(R.id.MainContainer);
        Field ad = home.getClass().getDeclaredField("nativeAd");
        ad.setAccessible(true);
        // nativeAd is a private field of the hosted fragment, reached by reflection to fire a
        // second load after the list is on screen; renaming the field breaks this test.
        list.scrollToPosition(0);
        idle(100);
        ((NativeAd) ad.get(home)).loadAd();
        // loadAd posts onAdLoaded to the main looper, so this idle is what delivers the late load
        // to the fragment.
        idle(100);
        list.scrollToPosition(5);
        idle(100);
        // After the late load, positions 4 and 5 still bind v3 and v2: the ad stays at 3 and no
        // post is shifted or duplicated.
        assertEquals("v3 v2", shownName(list, 4) + " " + shownName(list, 5));
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
     * scroll to the position and idle first.
     */
    private static String shownName(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void postsSavedByTheFirstVersionStayAfterTheUpgrade() {
        // Builds the database file by hand with a tiktokvideo table and one row, as a version-1
        // install would leave it, before the app opens it.
        SQLiteDatabase first = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("TikTokURL.Db"), null);
        first.execSQL("create table tiktokvideo (id integer primary key autoincrement, username text not null,"
                + " display_src text, video_url text, profile_pic text, post_id text, post_url text)");
        first.execSQL("insert into tiktokvideo (username, post_id) values ('old', '1')");
        // A nonzero version keeps SQLiteOpenHelper from calling onCreate; the app's helper goes
        // through its version check and the row must survive.
        first.setVersion(1);
        first.close();
        assertEquals("old", names(shown(startMain())));
    }

    /**
     * Drives a swipe without touch events by calling the ItemTouchHelper callback directly on a
     * bound row.
     */
    private static void swipe(MainActivity main, int position) throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        idle(100);
        // ItemTouchHelper has no getter for its callback, so the private mCallback field is read
        // by reflection.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // An attached ItemTouchHelper registers itself as an item decoration; this assumes it is
        // decoration 0.
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
        swipe.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.UP);
        idle(100);
    }

    @Test
    public void swipedPostLeavesListAndDatabaseAndUndoPutsItBack() throws Exception {
        for (int i = 0; i < 4; i++) {
            savePost("v" + i, "" + i);
        }
        MainActivity main = startMain();
        idle(100);
        // Four posts show "v3 v2 v1 ad v0"; swiping position 1 removes v2.
        swipe(main, 1);
        // The ad row stays even though three posts alone would get none, so removal edits the
        // shown list rather than rebuilding it.
        assertEquals("v3 v1 ad v0", names(shown(main)));
        // The post is removed from the database as well as from the list.
        assertEquals(3, Utils.getUsers(app()));

        // The snackbar action undoes the swipe, putting v2 back at its old position and back in
        // the database.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(100);
        assertEquals("v3 v2 v1 ad v0", names(shown(main)));
        // The restored row keeps its post id and video url, not just its username.
        VideoPath restored = Utils.getAllAPost(app()).get(0);
        assertEquals("v2 2 http://127.0.0.1:1/2.mp4", restored.getUsername() + " " + restored.getPostId() + " " + restored.getVideo_url());
        assertEquals(4, Utils.getUsers(app()));

        // Position 3 is the ad row; swiping it removes only the ad and leaves all four posts
        // stored.
        swipe(main, 3);
        assertEquals("v3 v2 v1 v0", names(shown(main)));
        assertEquals(4, Utils.getUsers(app()));
    }

    @Test
    public void tappingAPostAsksTheServiceToFetchIt() {
        // Tapping a row sends a broadcast; the last one sent must be INIT_ACTION carrying the
        // post's url as "postUrl".
        VideoPath post = savePost("alice", "7");
        RecyclerView list = startMain().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent init = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(Utils.ACTION.INIT_ACTION, init.getAction());
        assertEquals(post.getPostUrl(), init.getStringExtra("postUrl"));
    }

    @Test
    public void clearHistoryToastsWithoutPostsAndDeletesAllOnOk() {
        MainActivity main = startMain();
        // With no posts, clear history only shows a toast and no dialog.
        main.findViewById(R.id.clearhistory).performClick();
        assertEquals("No recent video...", ShadowToast.getTextOfLatestToast());

        savePost("a", "1");
        savePost("b", "2");
        // A new activity is started so the saved posts are listed before clearing.
        main = startMain();
        main.findViewById(R.id.clearhistory).performClick();
        assertEquals("Are you sure?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        // Yes empties the table and the adapter, brings the logo back and confirms with a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle(0);
        assertEquals(0, Utils.getUsers(app()));
        assertEquals(0, shown(main).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.Logo).getVisibility());
        assertEquals("All video deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLogoHowToUseAndRecent() {
        MainActivity main = startMain();
        // Cleared first so the next started activity is the one the share button starts.
        shadowOf(app()).clearNextStartedActivities();
        main.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share button wraps an ACTION_SEND intent in a chooser; its text must contain the
        // app's store link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=garvazo.fastsavevideo.videodownloderfortiktok"));

        // The logo tries to open the video app, which is not installed here, so only a toast is
        // shown.
        main.findViewById(R.id.Logo).performClick();
        assertEquals("Please install TikTok application", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.howtouse).performClick();
        Intent help = shadowOf(app()).getNextStartedActivity();
        assertEquals(HelpscreenActivity.class.getName(), help.getComponent().getClassName());
        // The help screen is built from the intent the button started, and its visible text is
        // searched.
        HelpscreenActivity helpScreen = Robolectric.buildActivity(HelpscreenActivity.class, help).setup().get();
        assertTrue(texts(helpScreen.findViewById(android.R.id.content)).contains("copy its link"));

        // Recent swaps the container to Videofragment and selects the upload item in the bottom
        // navigation.
        main.findViewById(R.id.recentTVIEW).performClick();
        idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof Videofragment);
        assertEquals(R.id.upload, ((BottomNavigationView) main.findViewById(R.id.bottomview)).getSelectedItemId());
    }

    /**
     * Depth-first walk that joins the text of every TextView under view, each child followed by a
     * newline; any other leaf view adds "". A Button is a TextView, so its label counts too.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((android.view.ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return texts.toString();
    }
}
