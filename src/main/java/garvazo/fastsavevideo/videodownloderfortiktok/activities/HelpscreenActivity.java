/*
 * Shows the static help layout, which tells how to save a video; the activity keeps no state and
 * reacts to nothing beyond the inflated layout.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import garvazo.fastsavevideo.videodownloderfortiktok.R;

/**
 * Shows the steps to save a video.
 */
public class HelpscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
