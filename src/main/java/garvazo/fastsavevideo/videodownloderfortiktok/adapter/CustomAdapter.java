/*
 * A grid adapter over a list of file paths, one cell per path. Each cell shows a thumbnail or a
 * placeholder, and a check box whose visibility follows the static flag ShowDownload.clickenble.
 * Ticking or unticking the box edits the shared static list Utils.selectedimg, which the selection
 * screen reads. The caller owns the path list, and the grid must be redrawn after the flag or the
 * selection changes elsewhere.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import garvazo.fastsavevideo.videodownloderfortiktok.R;
import garvazo.fastsavevideo.videodownloderfortiktok.activities.ShowDownload;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import java.util.List;

/**
 * Grid cells for saved video files: a thumbnail of each file, and in selection mode a check box
 * that adds its path to, or removes it from, Utils.selectedimg.
 */
public class CustomAdapter extends BaseAdapter {
    Context context;
    List<String> paths;

    public CustomAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are, so every field below is set again for each
        // position; otherwise a cell would keep the previous file's picture and check state.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
        final String path = paths.get(position);
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        Bitmap bitmap = null;
        // Any failure, Errors included, while making the thumbnail leaves bitmap null, and the
        // cell then shows the placeholder instead of failing the grid.
        try {
            bitmap = Utils.CreateThumbnail(path);
        } catch (Throwable ignored) {
        }
        if (bitmap != null) {
            thumbnail.setImageBitmap(bitmap);
        } else {
            thumbnail.setImageResource(R.drawable.placeholder);
        }
        CheckBox check = view.findViewById(R.id.check);
        // The old listener of a recycled cell still refers to its previous path; removing it
        // before setChecked stops that change from adding or removing the wrong file.
        check.setOnCheckedChangeListener(null);
        // The flag is read on each getView, so a change of selection mode shows only in cells
        // drawn after it.
        check.setVisibility(ShowDownload.clickenble ? View.VISIBLE : View.GONE);
        // The box reflects the shared selection, so a path selected through another cell or a
        // select-all shows ticked when its cell is redrawn.
        check.setChecked(Utils.selectedimg.contains(path));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    // The contains check keeps the list free of duplicates when the box is ticked
                    // again for a path already selected.
                    if (!Utils.selectedimg.contains(path)) {
                        Utils.selectedimg.add(path);
                    }
                } else {
                    // remove(Object) drops the first equal string, which is the only one since
                    // adds never duplicate.
                    Utils.selectedimg.remove(path);
                }
            }
        });
        return view;
    }
}
