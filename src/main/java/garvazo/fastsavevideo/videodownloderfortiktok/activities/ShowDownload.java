/*
 * Shows the videos saved in the app's folder on external storage as a grid, and lets the user open
 * one or select several and delete them. Every resume checks storage and permission again;
 * loadfile then rescans the folder into the static showImg list and builds a new CustomAdapter. A
 * long press sets the static clickenble flag, rebuilds the adapter and invalidates the menu so the
 * showMenu action group appears. Utils.selectedimg holds the chosen paths. After the delete dialog
 * confirms, AsyncTaskRunner removes those files off the main thread and rescans. Back, Up, cancel
 * and NO all leave selection mode through the same reset steps.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import garvazo.fastsavevideo.videodownloderfortiktok.R;
import garvazo.fastsavevideo.videodownloderfortiktok.adapter.CustomAdapter;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShowDownload extends AppCompatActivity {

    /**
     * Absolute paths of the listed files. The adapter reads the list and VideoActivity receives
     * it. It is static, so it outlives the activity, and loadfile clears and refills it.
     */
    public static List<String> showImg =new ArrayList<>();
    /**
     * Static selection-mode flag. It is read when the menu is built, on back or Up, and on item
     * taps, and set by a long press.
     */
    public static boolean clickenble=false;

    GridView myrecyView;
    public static CustomAdapter videoAdapter;
    File[] files;
    Menu menu;
    /**
     * True after Select All has filled the selection. It makes the same menu item alternate
     * between selecting everything and clearing.
     */
    boolean no_selectall=false;

    /**
     * Request code sent with the storage permission prompt.
     */
    int REQUEST_STORAGE_PERMISSION = 11;
    boolean permissionAsked = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.topmenu, menu);
        this.menu = menu;
        // The selection actions are shown only in selection mode; invalidateOptionsMenu from a
        // long press makes this run again.
        if(clickenble){
            menu.setGroupVisible(R.id.showMenu, true);
        }
        else {
            menu.setGroupVisible(R.id.showMenu, false);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {

            case R.id.selectAll:
                // Alternates on each tap. The first tap copies every showImg path into the
                // selection and retitles the item "None"; the next tap clears the selection and
                // retitles it "All". Setting the adapter again makes the grid redraw its cells.
                if(no_selectall){
                    Utils.selectedimg.clear();
                    videoAdapter.notifyDataSetChanged();
                    myrecyView.setAdapter(videoAdapter);
                    item.setTitle("All");
                    no_selectall=false;
                }
                else {
                    Utils.selectedimg.clear();
                    Utils.selectedimg.addAll(showImg);
                    item.setTitle("None");
                    no_selectall=true;
                    videoAdapter.notifyDataSetChanged();
                    myrecyView.setAdapter(videoAdapter);
                }
                // Select All consumes the click here; the other items fall through to super.
                return true;
            case R.id.delete:

                customDialog();
                break;
            case R.id.cancel:
                back();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // In selection mode, Up only leaves selection mode: it rescans, clears the selection and
        // hides the actions, instead of closing the screen.
        if(ShowDownload.clickenble){
             no_selectall=false;
            ShowDownload.clickenble=false;
            loadfile();
            Utils.selectedimg.clear();
            menu.setGroupVisible(R.id.showMenu, false);
        }
        else {
            super.onBackPressed();
        }
        return true;
    }
    public void customDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customdialog);
        final TextView tv_title=dialog.findViewById(R.id.title);
        final TextView tv_msg=dialog.findViewById(R.id.message);
        final TextView btn_yes=dialog.findViewById(R.id.btn_yes);
        final TextView btn_no=dialog.findViewById(R.id.btn_no);

        // set text
        btn_yes.setText("YES");
        btn_no.setText("NO");
        tv_title.setText("Are you sure?");
        tv_msg.setText("Do you really want to delete all selected content.");
        btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowDownload.clickenble=true;
                // With an empty selection only a toast is shown. clickenble stays true from the
                // line above, and the dialog is still cancelled below.
                if (Utils.selectedimg.size()>0){

                    ShowDownload.AsyncTaskRunner runnerObj = new ShowDownload.AsyncTaskRunner();
                    ShowDownload.clickenble=false;
                    runnerObj.execute();
                    menu.setGroupVisible(R.id.showMenu, false);
                    dialog.dismiss();
                }
                else {
                    Toast.makeText(ShowDownload.this,"No items selected to delete",Toast.LENGTH_SHORT).show();
                }
                dialog.cancel();

            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                no_selectall=false;
                ShowDownload.clickenble=false;
                loadfile();
                Utils.selectedimg.clear();
                menu.setGroupVisible(R.id.showMenu, false);
                dialog.dismiss();
            }
        });

        // The dialog cannot be cancelled, so back or an outside touch cannot dismiss it without a
        // YES or NO choice.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back behaves the same way as Up: in selection mode it only resets the selection.
        if(ShowDownload.clickenble){
            no_selectall=false;
            ShowDownload.clickenble=false;
            loadfile();
            Utils.selectedimg.clear();
            menu.setGroupVisible(R.id.showMenu, false);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showdownload);
        // The action bar can be null, depending on the theme, so it is styled only when present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bottom)));
            getSupportActionBar().setTitle("Download");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }

        myrecyView=findViewById(R.id.myrecycler);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the grid reflects new downloads, deletions and permission
        // changes made while the screen was away.
        store();
    }

    public void store() {
        // With no mounted external storage, only a toast is shown and the grid keeps its previous
        // contents.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            Toast.makeText(ShowDownload.this, "Error! No SDCARD Found!", Toast.LENGTH_LONG)
                    .show();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            loadfile();
        } else {
            try {
                checkPermission();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // The failure is only printed; nothing is rethrown and no list is loaded.
                    throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.getMessage());
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public void loadfile(){
        // The folder is the external storage root plus the app name string. It is created if
        // absent, so the first visit shows an empty grid.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name));
        if (!file.exists()) {
            file.mkdirs();
        }
        showImg.clear();
        if (file.isDirectory()) {
            // Matches ".mp4", ".MP3" or ".MP4" anywhere in the absolute path, not only at the end;
            // for example, "clip.mp4.part" is listed too.
            files = file.listFiles(pathname -> pathname.getAbsolutePath().contains(".mp4") || pathname.getAbsolutePath().contains(".mp4") || pathname.getAbsolutePath().contains(".MP3") || pathname.getAbsolutePath().contains(".MP4"));
            for (int i = 0; i < files.length; i++) {
                showImg.add(files[i].getAbsolutePath());
            }
        }
        videoAdapter = new CustomAdapter(ShowDownload.this, showImg);
        myrecyView.setAdapter(videoAdapter);
        myrecyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside selection mode, a tap opens VideoActivity with the full path list and
                // the tapped position.
                if (!ShowDownload.clickenble) {
                    Intent btndownloadIntent = new Intent(ShowDownload.this, VideoActivity.class);
                    btndownloadIntent.putExtra("arraylist", (Serializable) showImg);
                    btndownloadIntent.putExtra("pos", position);
                    startActivity(btndownloadIntent);

                }
            }
        });
        myrecyView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Enters selection mode. The new adapter is built after clickenble is set, so its
                // cells are created in selection mode.
                invalidateOptionsMenu();
                clickenble=true;
                videoAdapter = new CustomAdapter(ShowDownload.this, showImg);
                myrecyView.setAdapter(videoAdapter);
                return true;
            }
        });
    }
    /**
     * Deletes the selected paths with a progress dialog showing. onPreExecute and onPostExecute
     * run on the main thread, and the deletion runs on a background thread. Afterwards it clears
     * the selection, rescans the folder and restores the menu groups.
     */
    public class AsyncTaskRunner extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        int time=0;

        @Override
        protected String doInBackground(String... params) {
            if(Utils.selectedimg.size()>0){
                for(int i=0;i<Utils.selectedimg.size();i++)
                {
                    File file =new File(Utils.selectedimg.get(i));
                    // Utils.DeleteRecursive is given each selected path, so a selected directory
                    // would be removed together with its contents.
                    Utils.DeleteRecursive(file);

                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ShowDownload.this);
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            Utils.selectedimg.clear();
            // The rescan picks up the deletions and rebuilds the adapter, which leaves the grid
            // out of selection mode.
            loadfile();
            menu.setGroupVisible(R.id.share_rate, true);
            menu.setGroupVisible(R.id.showMenu, false);
        }


        @Override
        protected void onProgressUpdate(String... text) {

        }
    }
    /**
     * Same reset as back and Up, and it also shows the share_rate group again. The cancel menu
     * item uses it.
     */
    public void back(){
        no_selectall=false;
        ShowDownload.clickenble=false;
        loadfile();
        Utils.selectedimg.clear();
        menu.setGroupVisible(R.id.showMenu, false);
        menu.setGroupVisible(R.id.share_rate, true);
    }

    /**
     * Both read and write storage permission are needed. If either is missing, the prompt is
     * requested; otherwise the folder is loaded at once.
     */
    public void checkPermission() throws IOException {
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED ) {

            // When the user grants access, the resume after the prompt runs store again and loads
            // the list.
            requestStoragePermission();
        }
        else {
            loadfile();
        }

    }
    private void requestStoragePermission() {
        // Asked once per screen: the prompt itself pauses and resumes the screen, and a refusal
        // stands until the screen is opened again.
        if (!permissionAsked) {
            permissionAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

}
