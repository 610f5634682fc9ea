/*
 * Runs the home screen: saved videos from Utils.getAllAPost appear in a horizontal RecyclerView,
 * with a native ad mixed in once there are more than three, and the user can swipe items away with
 * undo or clear them all through a confirmation dialog. A switch starts or stops
 * AppBackgroundService, and its state is stored in Pref under "isEnabled". onResume puts that
 * state back on the switch. The switch only becomes clickable once both storage permissions are
 * granted, or right away on platforms older than runtime permissions. A receiver that is
 * registered between onResume and onPause unchecks the switch when the service side sends a "stop"
 * action. layoutVisibility runs after each list change to show or hide the logo and move the
 * buttons.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.fragment;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import garvazo.fastsavevideo.videodownloderfortiktok.R;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.HelpscreenActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.MainActivity;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.MyOwnInterface;
import garvazo.fastsavevideo.videodownloderfortiktok.adapter.SwipeToDeleteCallback;
import garvazo.fastsavevideo.videodownloderfortiktok.adapter.VideoAdapter;
import garvazo.fastsavevideo.videodownloderfortiktok.backend.AppBackgroundService;
import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;
import garvazo.fastsavevideo.videodownloderfortiktok.db.DatabaseHelper;
import garvazo.fastsavevideo.videodownloderfortiktok.ucclass.WrapContentLinearLayoutManager;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Pref;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, MyOwnInterface {
    BottomNavigationView bottomNavigationView;
    RelativeLayout MyMainLayout;
    RecyclerView horizontalRecyclerView;
    LinearLayout buttons;
    /**
     * Plain saved videos, as read from storage. loadData replaces this reference with the list
     * that Utils.getAllAPost returns.
     */
    List<VideoPath> videoList = new ArrayList<>();
    /**
     * Backing list handed to VideoAdapter. It mixes VideoPath entries with NativeAd entries, so
     * each reader must check the type of an item.
     */
    List<Object> videoListwithads = new ArrayList<>();
    ImageView clearhistory;
    VideoAdapter videoAdapter;
    ImageView logo;
    ImageView share;
    LinearLayout howtouse;
    Switch simpleswitch;
    NativeAd nativeAd;
    boolean checkservice;
    DatabaseHelper databaseHelper;
    TextView recent;
    /**
     * Request code passed with the storage permission prompt. The prompt is raised on the
     * activity, so the result arrives there and not in this fragment.
     */
    int REQUEST_STORAGE_PERMISSION = 22;

    /**
     * Rebuilds the list from storage with a fresh adapter and layout manager. Items show at once
     * without ads. Ads are inserted later only if the ad load succeeds, so a failed load leaves
     * the plain list in place.
     */
    public void loadData() {
        videoListwithads.clear();
        videoList.clear();
        videoList = Utils.getAllAPost(getActivity());

        horizontalRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        videoListwithads.addAll(videoList);
        videoAdapter = new VideoAdapter(getActivity(), videoListwithads);
        horizontalRecyclerView.setAdapter(videoAdapter);
        // An ad is requested only when there are at least four videos. With three or fewer, the
        // list stays ad free.
        if (videoList.size() > 3) {
            nativeAd = new NativeAd(getActivity(), getResources().getString(R.string.ad_native));
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                    // Native ad finished downloading all assets
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Native ad failed to load
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Native ad is loaded: insert it after every third video
                    videoListwithads.clear();
                    // Example with 7 videos: indexes 3 and 6 are each preceded by the ad, giving
                    // v0 v1 v2 ad v3 v4 v5 ad v6. The same NativeAd object is added at every slot.
                    // Index 0 is handled apart because 0 % 3 is also 0.
                    for (int i = 0; i < videoList.size(); i++) {
                        if (i == 0) {
                            videoListwithads.add(videoList.get(i));
                        } else if (i % 3 == 0) {
                            videoListwithads.add(nativeAd);
                            videoListwithads.add(videoList.get(i));
                        } else {
                            videoListwithads.add(videoList.get(i));
                        }
                    }
                    // The whole list was rebuilt, so every shown item is bound again.
                    videoAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Native ad clicked
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Native ad impression
                }
            });
            nativeAd.loadAd();
        }
        // This runs right after the plain list is set, before any ad arrives. That is enough,
        // because an ad only ever adds items to a list that is already non-empty.
        layoutVisibility();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Every view is looked up before loadData, which needs the RecyclerView, the buttons and
        // the logo. bottomNavigationView comes from the host activity's layout, not from this
        // fragment's view.
        databaseHelper = new DatabaseHelper(getActivity());
        MyMainLayout = view.findViewById(R.id.MyMainLayout);
        logo = view.findViewById(R.id.Logo);
        share = view.findViewById(R.id.share);
        howtouse = view.findViewById(R.id.howtouse);
        buttons = view.findViewById(R.id.buttons);
        horizontalRecyclerView = view.findViewById(R.id.recycler);
        bottomNavigationView = getActivity().findViewById(R.id.bottomview);
        simpleswitch = view.findViewById(R.id.simpleSwitch);
        // The switch stays inert until checkpermission, run in onResume, finds the permissions in
        // place and attaches the listener.
        simpleswitch.setClickable(false);
        clearhistory = view.findViewById(R.id.clearhistory);
        recent = view.findViewById(R.id.recentTVIEW);


        loadData();
        enableSwipeToDeleteAndUndo();

        howtouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the help screen with the string extra "position" set to "2".
                getActivity().startActivity(new Intent(getActivity(), HelpscreenActivity.class).putExtra("position", "2"));
            }
        });

        // to clear history

        clearhistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero saved entries only shows a message, and a positive count opens the
                // confirmation dialog. A negative count does nothing.
                int users = Utils.getUsers(getActivity());
                if (users == 0) {
                    Toast.makeText(getActivity(), "No recent video...", Toast.LENGTH_SHORT).show();
                } else if (users > 0) {
                    customDialog();
                }
            }
        });


        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a plain-text share with the app name as subject and a store link for this
                // package as body. The chooser lets the user pick the target app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                String sAux = "\nLet me recommend you this application\n\n";
                sAux = sAux + "https://play.google.com/store/apps/details?id=" + "garvazo.fastsavevideo.videodownloderfortiktok" + "\n\n";
                sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(sendIntent, "Choose ones"));
            }
        });

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intenttiktok();
            }
        });

        recent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the bottom bar selection to the upload item and swaps in Videofragment.
                // loadFragment tags it with "activity" = "Recent".
                bottomNavigationView.setSelectedItemId(R.id.upload);
                loadFragment(new Videofragment());
            }
        });
    }


    /**
     * Below API 23, storage permissions are granted at install, so the switch is enabled directly.
     * Otherwise checkPermission decides. Any exception it throws is only printed, which leaves the
     * switch unclickable.
     */
    public void checkpermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            simpleswitch.setClickable(true);
            simpleswitch.setOnCheckedChangeListener(this);
        } else {
            try {
                checkPermission();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.getMessage());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Launches the package named in the string only if MainActivity reports it installed. Any
     * exception while launching shows the same install message as the not-installed case.
     */
    public void intenttiktok() {
        if (MainActivity.isPackageExisted(getActivity(), "com.zhiliaoapp.musically")) {
            try {
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.zhiliaoapp.musically");
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Please install TikTok application", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Please install TikTok application", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Holds the instance created on the last switch-on. It is used only to get the service class
     * for the intent and for the running check.
     */
    private AppBackgroundService mYourService;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each change is saved to Pref under "isEnabled". onResume uses that value to restore the
        // switch, so the service state survives leaving the screen.
        checkservice = b;
        if (b) {
            mYourService = new AppBackgroundService();
            Intent intent = new Intent(getActivity(), mYourService.getClass());
            // Scans the running services first, so a second switch-on while the service is alive
            // sends no second start. An IllegalStateException from startService is swallowed, but
            // the Pref value is still written as true.
            if (!isMyServiceRunning(mYourService.getClass())) {
                try {
                    intent.setAction(Utils.ACTION.STARTBACKGROUND_ACTION);
                    getActivity().startService(intent);
                } catch (IllegalStateException ignored) {
                }
            }
        } else {
            // Turning off sends a broadcast with the stop action and does not call stopService.
            getActivity().sendBroadcast(new Intent(Utils.ACTION.STOPBACKGROUND_ACTION));
        }
        Pref.setBooleanValue(getActivity(), "isEnabled", b);
    }

    /**
     * Matches by fully qualified class name against every running service the ActivityManager
     * reports. The limit is Integer.MAX_VALUE, so the list is not cut short.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission is checked before the saved state is applied. The listener is therefore
        // attached when setChecked runs, and a restored true fires onCheckedChanged, which starts
        // the service if it is not running. If the listener is not yet attached, the switch only
        // changes its look.
        checkpermission();
        if (simpleswitch != null)
            simpleswitch.setChecked(Pref.getBooleanValue(getActivity(), "isEnabled", false));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NotificationReceiver");
        try {
            // The receiver is registered on every resume and unregistered on pause. Any exception
            // from registration is swallowed.
            getActivity().registerReceiver(ReceivefromService, intentFilter);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers the receiver again.
        try {
            getActivity().unregisterReceiver(ReceivefromService);
        } catch (Exception ignored) {
        }
    }

    private BroadcastReceiver ReceivefromService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "action" extra is read. Any value other than "stop" is ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getStringExtra("action");
            if (action.equals("stop")) {
                // The listener is detached while unchecking, so onCheckedChanged does not run. No
                // stop broadcast is sent back and Pref is not rewritten here.
                simpleswitch.setOnCheckedChangeListener(null);
                simpleswitch.setChecked(false);
                simpleswitch.setOnCheckedChangeListener(HomeFragment.this);
            }
        }
    };

    /**
     * Replaces whatever is in R.id.MainContainer with the given fragment, overwriting its
     * arguments with "activity" = "Recent". commit schedules the swap; it does not run it on the
     * spot.
     */
    public void loadFragment(Fragment fragment) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("activity", "Recent");
        fragment.setArguments(bundle);
        transaction.replace(R.id.MainContainer, fragment);
        transaction.commit();
    }


    /**
     * Both write and read storage must be granted before the switch is enabled. If either is
     * missing, a prompt is requested and the switch stays unclickable.
     */
    public void checkPermission() throws IOException {

        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            simpleswitch.setClickable(true);
            simpleswitch.setOnCheckedChangeListener(this);
        } else {
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        // Asked once per MainActivity: the prompt itself pauses and resumes the screen, and each
        // resume loads a new home fragment; a refusal stands until the screen is opened again.
        MainActivity main = (MainActivity) getActivity();
        if (!main.permissionAsked) {
            main.permissionAsked = true;
            ActivityCompat.requestPermissions(main, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        }
    }

    //-------------handle layout visibility---------------
    void layoutVisibility() {
        // With items present, the buttons are pinned to the bottom and the logo is hidden. With no
        // items, the buttons are centered and the logo is shown.
        // Each branch removes the other's rule, which an earlier call may have set.
        if (videoAdapter.getItemCount() > 0) {
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttons.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            buttons.setLayoutParams(layoutParams);
            logo.setVisibility(View.GONE);
            horizontalRecyclerView.setVisibility(View.VISIBLE);
        } else if (videoAdapter.getItemCount() == 0) {
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttons.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            buttons.setLayoutParams(layoutParams);
            logo.setVisibility(View.VISIBLE);
            horizontalRecyclerView.setVisibility(View.GONE);
        }

    }


    private void enableSwipeToDeleteAndUndo() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(getActivity()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The position and item are captured before removal, so the undo action can put
                // the same VideoPath back at the same index. Example: swiping index 2 removes it,
                // and UNDO restores it at 2 and scrolls there.
                final int position = viewHolder.getAdapterPosition();
                final Object item = videoAdapter.getdata().get(position);
                if (item instanceof VideoPath) {
                    videoAdapter.removeItem(position);
                    layoutVisibility();
                    // The snackbar is anchored on the recent label. It stays up for the long
                    // duration, and the UNDO action works only while it is shown.
                    Snackbar snackbar = Snackbar.make(recent, "Item was removed from the list.", Snackbar.LENGTH_LONG);
                    snackbar.setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            videoAdapter.restore((VideoPath) item, position);
                            horizontalRecyclerView.scrollToPosition(position);
                            layoutVisibility();
                        }
                    });
                    snackbar.setActionTextColor(Color.parseColor("#FFFFFF"));
                    snackbar.show();
                } else if (item instanceof NativeAd) {
                    videoAdapter.removeAdsItem(position);
                    layoutVisibility();
                }
            }
        };
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(horizontalRecyclerView);
    }

    public void customDialog() {
        // Not cancelable, so a back press or an outside tap cannot close it; only the two buttons
        // can.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.customdialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        TextView title = dialogView.findViewById(R.id.title);
        TextView message = dialogView.findViewById(R.id.message);
        TextView btn_yes = dialogView.findViewById(R.id.btn_yes);
        TextView btn_no = dialogView.findViewById(R.id.btn_no);
        btn_yes.setText("OK");
        btn_no.setText("DISMISS");

        title.setText("Are you sure?");
        message.setText("Do you really want to clear all videos? Press ok to Clear..");
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the bottom bar to home and deletes every row of the "tiktokvideo" table.
                // loadData then rebuilds an empty adapter, so layoutVisibility brings the logo
                // back and centers the buttons.
                bottomNavigationView.setSelectedItemId(R.id.home);
                databaseHelper.deleteAll("tiktokvideo");
                loadData();
                Toast.makeText(getActivity(), "All video deleted", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Part of MyOwnInterface. It sends the stop broadcast, stores the switch as disabled and
     * unregisters the receiver, then returns false.
     */
    @Override
    public boolean OnBackPressed() {
        getActivity().sendBroadcast(new Intent(Utils.ACTION.STOPBACKGROUND_ACTION));
        Pref.setBooleanValue(getActivity(), "isEnabled", false);
        getActivity().unregisterReceiver(ReceivefromService);
        return false;
    }
}
