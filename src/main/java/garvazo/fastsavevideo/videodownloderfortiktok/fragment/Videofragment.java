/*
 * A fragment showing the app's download folder as a grid of video files. onResume rebuilds the
 * shared paths list from the folder and gives the grid a new CustomAdapter over it. A tap hands
 * that same list and the tapped index to VideoActivity. A long press sets the static selection
 * flag and opens ShowDownload, so both screens rely on that flag.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import garvazo.fastsavevideo.videodownloderfortiktok.R;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.ShowDownload;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.VideoActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.adapter.CustomAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * The downloads tab: the saved videos of the app's folder in a grid. A tap plays a file; a long
 * press opens ShowDownload in its selection mode.
 */
public class Videofragment extends Fragment {
    GridView gridView;
    /**
     * The adapter and the play intent share this one list, so a grid position is also an index
     * into it.
     */
    ArrayList<String> paths = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        gridView = (GridView) inflater.inflate(R.layout.showdownload, container, false);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole path list is sent with the tapped index, letting the player page
                // through neighbours; e.g. tapping the second cell sends pos 1.
                startActivity(new Intent(getActivity(), VideoActivity.class)
                        .putExtra("arraylist", paths).putExtra("pos", position));
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is set before ShowDownload starts so its adapter shows check boxes from
                // the first draw.
                ShowDownload.clickenble = true;
                startActivity(new Intent(getActivity(), ShowDownload.class));
                // Returning true consumes the long press, so no ordinary tap and player launch
                // follow it.
                return true;
            }
        });
        return gridView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing on every resume keeps the grid in step with files added or deleted while
        // another screen was in front.
        paths.clear();
        File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        // listFiles gives null when the folder is missing or unreadable, which leaves the grid
        // empty rather than failing.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                String path = file.getAbsolutePath();
                // The same names as ShowDownload.loadfile lists.
                if (path.contains(".mp4") || path.contains(".MP3") || path.contains(".MP4")) {
                    paths.add(path);
                }
            }
        }
        // A new adapter on each resume makes the grid rebuild every cell, so check box visibility
        // follows the current selection flag.
        gridView.setAdapter(new CustomAdapter(getActivity(), paths));
    }
}
