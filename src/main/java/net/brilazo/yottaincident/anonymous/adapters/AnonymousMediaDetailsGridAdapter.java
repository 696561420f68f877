/*
 * Binds a list of Media items to a grid and wraps each inflated cell in a CheckableLayout. The
 * thumbnail source depends on the media type: a bundled icon for voice, an extracted frame or a
 * play icon for video, and a local file or a pre-signed storage URL for pictures. A map of
 * selections keyed by position decides whether each cell shows a check mark. Long-pressing the
 * name of an item that has a local path stores its position in selectedPosition and opens a rename
 * dialog. The dialog's positive button then writes the new name back to that list entry and
 * refreshes the grid.
 */
package net.brilazo.yottaincident.anonymous.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.fragments.SetMediaNameFragment;
import net.brilazo.yottaincident.model.Media;
import net.brilazo.yottaincident.ui.views.CheckableLayout;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

public class AnonymousMediaDetailsGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Keyed by grid position. A position only counts as checked when its Media has a non-empty
     * localPath (see isPositionChecked).
     */
    private HashMap<Integer, Media> mSelection = new HashMap<Integer, Media>();
    private List<Media> list;
    private InspectionMediaActivity activity;

    /**
     * Written by the name long-press and read by saveMediaName once the rename dialog is
     * confirmed, so it ties each dialog to the item being renamed.
     */
    private int selectedPosition;

    /**
     * The activity must be an InspectionMediaActivity, because the rename dialog is shown through
     * its support fragment manager. The list cast is unchecked, so elements that are not Media
     * only fail when they are read.
     */
    public <T> AnonymousMediaDetailsGridAdapter(Activity activity, List<T> list) {
        this.mContext = activity.getApplicationContext();
        this.activity = (InspectionMediaActivity) activity;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = (List<Media>) list;
    }

    public List<Media> getList(){
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Media getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clearSelection() {
        // Assigns a fresh map instead of clearing the old one, so a map obtained earlier from
        // getSelection keeps its old entries.
        mSelection = new HashMap<>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, Media> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, Media set) {
        mSelection.put(position, set);
        notifyDataSetChanged();
    }

    private boolean isPositionChecked(int position) {
        Media set = mSelection.get(position);
        // An entry whose Media has a null or empty localPath stays in the key set returned by
        // getCurrentCheckedPosition, yet its cell renders unchecked.
        return (set != null && set.localPath != null && set.localPath.length() > 0);
    }

    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckableLayout l;
        View item;
        // A new cell is the inflated item nested inside a CheckableLayout. A recycled cell is that
        // wrapper, so the item is read back as its child 0.
        if (convertView == null) {
            item = inflater.inflate(R.layout.inspection_media_detail_grid_item, parent, false);
            l = new CheckableLayout(mContext);
            l.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            l.addView(item);
        } else {
            l = (CheckableLayout) convertView;
            item = l.getChildAt(0);
        }

        ImageView thumbnail = item.findViewById(R.id.media_thumbnail);
        CheckBox check = item.findViewById(R.id.media_thumbnail_selected);
        TextView name = item.findViewById(R.id.media_name);
        // The tag carries this row's position, which the long-press copies into selectedPosition
        // for the rename listener to use.
        name.setTag(position);
        final Media media = getItem(position);

        if (media.localPath != null) {
            name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectedPosition = ((Integer) v.getTag()).intValue();
                    showNameUpdateDialog(media);
                    YLog.d("Media Grid", "Long Click on name");
                    return true;
                }
            });
        } else {
            // Clearing the listener stops a recycled cell from keeping the rename action of an
            // item it showed before.
            name.setOnLongClickListener(null);
        }

        // Dropping the previous tag makes any thumbnail task started for this view's earlier item
        // fail its tag check, so its late bitmap is discarded. loadVideo may then tag the view
        // with a new task.
        thumbnail.setTag(null);
        // 1 = image, 3 = video, 2 = audio
        if (media.type == 1) {
            loadPicture(media, thumbnail);
        } else if (media.type == 3) {
            loadVideo(media, thumbnail);
        } else if(media.type == 2) {
            loadVoice(media, thumbnail);
        }
        if (TextUtils.isEmpty(media.attachmentName)) {
            name.setText("---");
        } else {
            name.setText(media.attachmentName);
        }

        // A selected cell shows a checked box that cannot be toggled; an unselected cell hides the
        // box entirely.
        if (isPositionChecked(position)) {
            check.setChecked(true);
            check.setEnabled(false);
            check.setVisibility(View.VISIBLE);
        } else {
            check.setChecked(false);
            check.setEnabled(true);
            check.setVisibility(View.GONE);
        }
        return l;
    }

    private void showNameUpdateDialog(Media media){
        showInspMediaRename(media);
    }

    /**
     * Every voice item shows the same bundled icon, whatever paths its Media holds.
     */
    private void loadVoice(Media media, ImageView imageView){
        Picasso.get()
                .load(R.drawable.icn_voice_enable)
                .placeholder(R.drawable.ic_loading)
                .fit().centerInside()
                .into(imageView);
    }

    private void loadVideo(Media media, ImageView imageView){
        // Without a local file, a video shows a generic play icon instead of a frame.
        if (TextUtils.isEmpty(media.localPath)) {
            Picasso.get()
                    .load(R.drawable.icn_play_video)
                    .placeholder(R.drawable.ic_loading)
                    .fit().centerInside()
                    .into(imageView);
        } else {
            File f = new File(media.localPath);
            if (f.exists()) {
                // Cancelling first stops a pending Picasso load for this recycled view from
                // replacing the extracted frame.
                Picasso.get().cancelRequest(imageView);
                ThumbnailExtractorTask task = new ThumbnailExtractorTask(media, imageView);
                imageView.setTag(task);
                task.execute();
            } else {
                Picasso.get().cancelRequest(imageView);
                // When the file no longer exists, the view is cleared rather than left showing a
                // previous item's image.
                imageView.setImageDrawable(null);
            }
        }
    }

    private void loadPicture(Media media, ImageView imageView){
        if(TextUtils.isEmpty(media.localPath)){
            // An item without a local copy is fetched from storage through a pre-signed URL built
            // from its awsPath.
            YottaStorageService service = new YottaStorageService(mContext);
            Uri uri = Uri.parse(service.getPreSignedUrl(media.awsPath).toString());
            Picasso.get()
                    .load(uri.toString())
                    .placeholder(R.drawable.ic_loading)
                    .fit().centerInside()
                    .into(imageView);
        }else{
            File photo = new File(media.localPath);
            if (photo.exists()) {
                // NO_CACHE makes Picasso skip its memory cache, so the file is decoded again on
                // each bind and changes to it on disk are shown.
                Picasso.get()
                        .load(photo)
                        .fit()
                        .placeholder(R.drawable.ic_loading)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .centerInside()
                        .into(imageView);
            } else {
                Picasso.get().cancelRequest(imageView);
                imageView.setImageDrawable(null);
            }
        }
    }

    private void showInspMediaRename(Media media) {
        SetMediaNameFragment frag = new SetMediaNameFragment();
        Bundle b = new Bundle();
        // Opens the dialog in edit mode, prefilled with the current attachment name.
        b.putInt("MEDIA_MODE", YottaConstants.MEDIA_EDITMODE);
        b.putString("MEDIA_NAME", media.attachmentName);
        frag.setArguments(b);
        frag.setSaveNameListener(saveMediaName);
        frag.show(activity.getSupportFragmentManager(), "Dialog");
    }

    /**
     * Only the positive button acts: it renames the entry at selectedPosition in place and redraws
     * the grid. The requestCode is not consulted.
     */
    private SetMediaNameFragment.SaveNameListener saveMediaName = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String mediaName, int requestCode) {
            Media selectedMedia = list.get(selectedPosition);
            selectedMedia.attachmentName = mediaName;
            notifyDataSetChanged();
        }

        @Override
        public void onDialogNegativeClick(int requestCode) {

        }

        @Override
        public void onDialogNeutralClick(String name, int requestCode) {

        }
    };

    /**
     * Sets the result on the ImageView given at creation while that view is still tagged with
     * this task; a null thumbnail clears that view.
     */
    private class ThumbnailExtractorTask extends AsyncTask<Void, Void, Bitmap> {

        private Media media;
        private ImageView thumb;

        ThumbnailExtractorTask(Media media, ImageView imageView) {
            this.media = media;
            this.thumb = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs off the main thread. createVideoThumbnail returns a MINI_KIND-sized frame, or
            // null when no frame can be extracted from the file.
            return ThumbnailUtils.createVideoThumbnail(
                    media.localPath,
                    MediaStore.Images.Thumbnails.MINI_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (thumb.getTag() == this) {
                thumb.setImageBitmap(bitmap);
            }
        }
    }

}
