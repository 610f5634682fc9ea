/*
 * onCreate reads the list of file paths and a start index from the launching intent and attaches a
 * media controller to the video view. Each of the controller's next and previous taps asks play
 * for one step along the list. play keeps every move inside the list and records the accepted
 * index in pos, so the next step starts from the file now showing.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import garvazo.fastsavevideo.videodownloderfortiktok.R;

import java.util.List;

/**
 * Plays the file at "pos" of the path list "arraylist"; the media controller's previous and next
 * buttons move through the list.
 */
public class VideoActivity extends AppCompatActivity {
    VideoView videoView;
    List<String> paths;
    int pos;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = findViewById(R.id.videoView);
        // The launcher must put a serializable list of path strings under "arraylist"; the cast is
        // unchecked, so a list of other objects fails only when play reads an element as a String.
        paths = (List<String>) getIntent().getSerializableExtra("arraylist");
        // With no "pos" extra the start index is 0; play at the end of onCreate stores it again
        // only if it lies inside the list.
        pos = getIntent().getIntExtra("pos", 0);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        // setPrevNextListeners takes the next button's listener first and the previous button's
        // second, which is why the first one steps forward.
        mediaController.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play(pos + 1);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play(pos - 1);
            }
        });
        videoView.setMediaController(mediaController);
        play(pos);
    }

    void play(int position) {
        // Out-of-range requests are dropped, so the buttons stop at the ends: with three paths and
        // pos 2, next asks for 3, returns here, and the current video keeps playing.
        if (position < 0 || position >= paths.size()) {
            return;
        }
        // pos changes only once the position is known valid, and before loading, so a later tap
        // steps from the file actually shown.
        pos = position;
        videoView.setVideoPath(paths.get(pos));
        videoView.start();
    }
}
