/*
 * Hosts the bottom-navigation screen. Choosing the home or upload tab swaps a new fragment into
 * the main container. Choosing the TikTok tab reselects the last real tab and launches the TikTok
 * app if it is installed. lastTabId remembers which tab was last selected, so onResume and the
 * TikTok tab can return to it. Pressing back opens a confirmation dialog that cannot be cancelled,
 * and only its YES button finishes the activity. onCreate also stores an "isEnabled" flag as true
 * through Pref.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import garvazo.fastsavevideo.videodownloderfortiktok.R;
import garvazo.fastsavevideo.videodownloderfortiktok.fragment.HomeFragment;
import garvazo.fastsavevideo.videodownloderfortiktok.fragment.Videofragment;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Pref;

public class MainActivity extends AppCompatActivity {

    BottomNavigationView bottomNavigationView;
    Menu menu;
    /**
     * Id of the tab read after the last selectFragment call. It is 0 before any selection, so
     * onResume then falls through to home.
     */
    int lastTabId;
    RelativeLayout rl_adview;
    /**
     * Whether the home tab has asked for storage access on this screen yet.
     */
    public boolean permissionAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNavigationView=findViewById(R.id.bottomview);
        Pref.setBooleanValue(MainActivity.this,"isEnabled",true);
        menu = bottomNavigationView.getMenu();

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new  BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        selectFragment(item);

                        // A false return tells the navigation view that the item should not be
                        // shown as selected; selectFragment checks the item itself instead.
                        return false;
                    }
                });

    }
    protected void selectFragment(MenuItem item) {
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.home:

                loadFragment(new HomeFragment());
                break;
            case R.id.upload:
                loadFragment(new Videofragment());
                break;

            case R.id.tiktok:
                // setSelectedItemId goes back through the listener into this method for upload or
                // home. The previous tab's fragment is therefore loaded afresh, and the TikTok tab
                // does not stay as the shown screen.
                if (lastTabId ==R.id.upload)
                {
                    bottomNavigationView.setSelectedItemId(R.id.upload);

                }
                else {
                    bottomNavigationView.setSelectedItemId(R.id.home);
                }
                String tiktokPackage = "com.zhiliaoapp.musically";
                boolean installed = isPackageExisted(MainActivity.this,tiktokPackage);

                // A missing package and any exception while launching both end in the same install
                // prompt.
                if (installed){
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(tiktokPackage);
                        startActivity(launchIntent);

                    }catch (Exception e)
                    {
                        Toast.makeText(MainActivity.this,"Please install TikTok application",Toast.LENGTH_SHORT).show();
                    }

                }
                else {
                    Toast.makeText(MainActivity.this,"Please install TikTok application",Toast.LENGTH_SHORT).show();
                }

                break;

        }

        // Remembers the tab for onResume and for the next TikTok tap.
        lastTabId=bottomNavigationView.getSelectedItemId();


    }
    @Override
    protected void onDestroy(){
        super.onDestroy();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reselecting goes through the listener, so every resume loads a new fragment instance.
        // For example, returning from TikTok with lastTabId set to upload rebuilds Videofragment.
        if (lastTabId ==R.id.upload)
        {
            bottomNavigationView.setSelectedItemId(R.id.upload);

        }
        else {
            bottomNavigationView.setSelectedItemId(R.id.home);
        }
    }
    /**
     * Returns true when the package manager knows the package. Its absence surfaces only as
     * NameNotFoundException, which is caught and mapped to false.
     */
    public static boolean isPackageExisted(Context c, String targetPackage) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public void loadFragment(Fragment fragment) {
        // load fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment is in MainContainer, so only one tab fragment is
        // attached at a time.
        transaction.replace(R.id.MainContainer, fragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Never calls super, so the activity closes only through the dialog's YES button.
        customDialog();
    }
    public void customDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.customdialog, null);
        builder.setView(dialogLayout);
        // Because the dialog cannot be cancelled, back or an outside touch cannot dismiss it; one
        // of the two buttons must be pressed.
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        final TextView tv_title=dialogLayout.findViewById(R.id.title);
        final TextView tv_msg=dialogLayout.findViewById(R.id.message);
        final TextView btn_yes=dialogLayout.findViewById(R.id.btn_yes);
        final TextView btn_no=dialogLayout.findViewById(R.id.btn_no);

        // set text
        btn_yes.setText("YES");
        btn_no.setText("NO");
        tv_title.setText("Exit?");
        tv_msg.setText("Do you really want to exit?");

        btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Selecting home runs the listener once more and loads HomeFragment before the
                // activity finishes.
                bottomNavigationView.setSelectedItemId(R.id.home);
                finish();
                alertDialog.dismiss();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }
}
