/*
 * Sets up the process-wide application object. It keeps itself in a static field that
 * getAppInstance returns, registers the view tag id Glide uses, and initializes the Audience
 * Network ads SDK. MultiDex is installed when the base context is attached, which happens before
 * onCreate.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.activities;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.ads.AudienceNetworkAds;

import garvazo.fastsavevideo.videodownloderfortiktok.R;

public class Application extends android.app.Application{
        private static Application mInstance;

    public static Application getAppInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        mInstance = this;
        ViewTarget.setTagId(R.id.glide_tag);
        super.onCreate();
        AudienceNetworkAds.initialize(this);
        if (AudienceNetworkAds.isInAdsProcess(this)) {
            return;
        }
    }
    public void show()
    {

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, right after the base context exists, lets classes from secondary dex
        // files load before onCreate runs.
        MultiDex.install(base);
    }


}
