package garvazo.fastsavevideo.videodownloderfortiktok.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import garvazo.fastsavevideo.videodownloderfortiktok.R;
import garvazo.fastsavevideo.videodownloderfortiktok.beans.VideoPath;
import garvazo.fastsavevideo.videodownloderfortiktok.db.DatabaseHelper;
import garvazo.fastsavevideo.videodownloderfortiktok.util.Utils;

import java.util.List;

/**
 * The saved posts of the home screen, with native ads between them. A post shows its picture and
 * title, and a tap asks the running service to fetch it again; an ad shows as a plain "Ad" cell.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    Context context;
    List<Object> data;

    public VideoAdapter(Context context, List<Object> data) {
        this.context = context;
        this.data = data;
    }

    public List<Object> getdata() {
        return data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.video_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = data.get(position);
        if (item instanceof VideoPath) {
            final VideoPath post = (VideoPath) item;
            holder.name.setText(post.getUsername());
            Glide.with(context).load(post.getDisplay_src()).placeholder(R.drawable.placeholder).into(holder.image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.sendBroadcast(new Intent(Utils.ACTION.INIT_ACTION)
                            .putExtra("postUrl", post.getPostUrl()).putExtra("fromRenew", "true"));
                }
            });
        } else {
            holder.name.setText("Ad");
            // a recycled cell may still be loading a post's picture
            Glide.with(context).clear(holder.image);
            holder.image.setImageResource(R.drawable.placeholder);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Removes the post at position from the list and its row from the database.
     */
    public void removeItem(int position) {
        VideoPath post = (VideoPath) data.remove(position);
        DatabaseHelper.getInstance(context).removePost(post.getDisplay_src());
        notifyItemRemoved(position);
    }

    /**
     * Puts a removed post back at its position, in the list and in the database.
     */
    public void restore(VideoPath post, int position) {
        data.add(position, post);
        DatabaseHelper.getInstance(context).InsertPost(post);
        notifyItemInserted(position);
    }

    public void removeAdsItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
        }
    }
}
