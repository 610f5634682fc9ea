/*
 * Shows a splash layout for SPLASH_TIME_OUT milliseconds, then opens MainActivity and finishes
 * itself. If it was started by a text share (ACTION_SEND with a "text/" type), it first puts the
 * shared text on the clipboard. Everything from the last "?" onward is removed from that text.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import garvazo.fastsavevideo.videodownloderfortiktok.R;

public class SplashActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before moving on: 3000 ms, which is 3 seconds.
     */
    private static int SPLASH_TIME_OUT = 3000;
    TextView tv_clip;
    String action;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        action = getIntent().getAction();
        type = getIntent().getType();
        tv_clip=findViewById(R.id.tv_clip);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("text/")) {

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    CharSequence sharedItem = getIntent().getClipData().getItemAt(0).getText();
                    // A text file shared as a stream has no text, and leaves the clipboard as it is.
                    if (sharedItem != null) {
                        String sharedText = sharedItem.toString();
                        // strip the query part of the shared link, if there is one
                        int queryStart = sharedText.lastIndexOf("?");
                        ClipData clip = ClipData.newPlainText("copy", queryStart >= 0 ? sharedText.substring(0, queryStart) : sharedText);
                        clipboard.setPrimaryClip(clip);
                    }

                }
            }
        }
        // The Handler is bound to the main thread's looper. finish removes the splash from the
        // back stack, so back from MainActivity does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
