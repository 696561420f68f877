/*
 * Fills a grid with inspection media attachments. Each cell shows a thumbnail chosen by media
 * type, the attachment name, and a checkbox driven by a position-keyed selection map. Thumbnails
 * come from a local file, from a pre-signed storage URL for images without a local copy, from a
 * drawable icon, or from a video frame extracted off the UI thread by ThumbnailExtractorTask. A
 * long press on the name of an item with a local path opens SetMediaNameFragment. Its positive
 * callback writes the new name into the item at the remembered position and redraws the grid.
 */
package net.brilazo.yottaincident.inspection.adapters;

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

public class InspectionMediaDetailsGridAdapter extends BaseAdapter {
    /*
     *   A grid adapter for inspection media attachments.
     *   Each attachment view is wrapped in a checkable layout.
     *
     * */

    private Context mContext;
    /**
     * Provides the fragment manager for the rename dialog. The constructor casts to this type, so
     * any other Activity throws ClassCastException.
     */
    private InspectionMediaActivity activity;
    private LayoutInflater inflater;
    private List<Media> list;
    /**
     * Written by the latest long press and read by the dialog callback, so the rename applies to
     * whatever item sits at this index when the user confirms.
     */
    private int selectedPosition;

    /**
     * Used by loadPicture to build pre-signed URLs for images that exist only in storage.
     */
    private YottaStorageService service;
    // currently checked positions
    private HashMap<Integer, Media> mSelection = new HashMap<>();
    /**
     * Only the positive button has an effect. It renames the item at selectedPosition and calls
     * notifyDataSetChanged so the cell shows the new name.
     */
    private SetMediaNameFragment.SaveNameListener saveMediaName = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String name, int mode) {
            list.get(selectedPosition).attachmentName = name;
            notifyDataSetChanged();
        }

        @Override
        public void onDialogNegativeClick(int mode) {
        }

        @Override
        public void onDialogNeutralClick(String name, int mode) {

        }
    };

    /**
     * The generic list is cast unchecked to List<Media> and held by reference, and getList returns
     * that same list.
     */
    public <T> InspectionMediaDetailsGridAdapter(Activity con, List<T> obj) {
        mContext = con.getApplicationContext();
        activity = (InspectionMediaActivity) con;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        list = (List<Media>) obj;
        service = new YottaStorageService(mContext);
    }

    public List<Media> getList() {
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

    /**
     * Replaces the map instead of clearing it, so a map or key set obtained earlier through
     * getSelection or getCurrentCheckedPosition keeps its old entries.
     */
    public void clearSelection() {
        mSelection = new HashMap<>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, Media> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, Media media) {
        mSelection.put(position, media);
        notifyDataSetChanged();
    }

    /**
     * A position counts as checked only when its stored media has a non-empty localPath. After
     * put(2, media with a null localPath), the entry for 2 stays in the map but cell 2 shows no
     * tick.
     */
    private boolean isPositionChecked(int position) {
        Media media = mSelection.get(position);
        return media != null && (media.localPath != null && media.localPath.length() > 0);
    }

    /**
     * Returns the key set of the current map; after clearSelection that set belongs to the
     * discarded map.
     */
    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckableLayout cl;
        View view;
        // A new cell is inflated and wrapped in a CheckableLayout. A recycled convertView must
        // therefore be such a wrapper, with the inflated item as child 0.
        if (convertView == null) {
            view = inflater.inflate(R.layout.inspection_media_detail_grid_item, parent, false);
            cl = new CheckableLayout(mContext);
            cl.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cl.addView(view);
        } else
            cl = (CheckableLayout) convertView;

        view = cl.getChildAt(0);
        ImageView thumbnail_image = (ImageView) view.findViewById(R.id.media_thumbnail);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.media_thumbnail_selected);
        final TextView name = (TextView) view.findViewById(R.id.media_name);

        // The listener reads the position from this tag at click time, so the row index is current
        // even after the cell is recycled.
        name.setTag(position);

        final Media media = getItem(position);
        // The listener is set or cleared on every bind, so a recycled cell never keeps the
        // long-press handler of its previous item.
        if (media.localPath != null)
            name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectedPosition = (int) v.getTag();
                    showNameUpdateDialog(media);
                    YLog.d("Media Grid","Long Click on name");
                    return true;
                }
            });
        else
            name.setOnLongClickListener(null);

        // media types: 1 = image, 3 = video, 2 = voice
        thumbnail_image.setTag(R.id.media_thumbnail, media);
        // The tag set just above records which media this view now shows, and
        // ThumbnailExtractorTask checks it before drawing. Any other type value loads nothing, so
        // the view keeps its current image.
        if (media.type == 1)
            loadPicture(media, thumbnail_image);
        else if (media.type == 3)
            loadVideo(media, thumbnail_image);
        else if (media.type == 2)
            loadVoice(media, thumbnail_image);

        // A null or empty name shows "---".
        if (TextUtils.isEmpty(media.attachmentName))
            name.setText("---");
        else
            name.setText(media.attachmentName);

        // A checked cell shows a ticked, disabled checkbox, and an unchecked cell hides it. Both
        // branches reset all three properties because cells are recycled.
        if (isPositionChecked(position)) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setChecked(false);
            checkBox.setEnabled(true);
            checkBox.setVisibility(View.GONE);
        }


        return cl;
    }

    private void showNameUpdateDialog(Media media) {
        showInspMediaRename(media);
    }

    /**
     * Voice entries always show the same static voice icon, scaled to fit the view.
     */
    private void loadVoice(Media media, ImageView thumbnail_image) {
        Picasso.get()
                .load(R.drawable.icn_voice_enable)
                .placeholder(R.drawable.ic_loading)
                .fit().centerInside()
                .into(thumbnail_image);
    }

    private void loadVideo(Media media, ImageView thumbnail_image) {
        // show a placeholder icon when the video is not available locally
        if (TextUtils.isEmpty(media.localPath)) {
            Picasso.get()
                    .load(R.drawable.icn_play_video)
                    .placeholder(R.drawable.ic_loading)
                    .fit().centerInside()
                    .into(thumbnail_image);
        } else {
            // Cancels any pending Picasso load on this recycled view, so it cannot later overwrite
            // the extracted frame.
            Picasso.get().cancelRequest(thumbnail_image);
            // If the file is missing, the placeholder icon is shown instead.
            File file = new File(media.localPath);
            // Frame extraction decodes the file, so it runs in an AsyncTask rather than on the UI
            // thread.
            if (file.exists())
                new ThumbnailExtractorTask(media, thumbnail_image).execute();
            else
                Picasso.get()
                        .load(R.drawable.icn_play_video)
                        .placeholder(R.drawable.ic_loading)
                        .fit().centerInside()
                        .into(thumbnail_image);

        }
    }

    private void loadPicture(Media media, ImageView thumbnail_image) {
        // Without a local path, the image is fetched over the network from a pre-signed URL built
        // from awsPath.
        if (TextUtils.isEmpty(media.localPath)) {
            Uri video = Uri.parse(service.getPreSignedUrl(media.awsPath).toString());
            Picasso.get()
                    .load(video.toString())
                    .placeholder(R.drawable.ic_loading)
                    .fit().centerInside()
                    .into(thumbnail_image);
        } else {
            File file = new File(media.localPath);
            // NO_CACHE skips Picasso's memory cache, so a file rewritten at the same path shows
            // its new content.
            if (file.exists())
                Picasso.get()
                        .load(file)
                        .fit()
                        .placeholder(R.drawable.ic_loading)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .centerInside()
                        .into(thumbnail_image);
            else {
                // If the local file is missing, any pending load is cancelled and the view is
                // cleared, so no earlier image stays visible.
                Picasso.get().cancelRequest(thumbnail_image);
                thumbnail_image.setImageDrawable(null);
            }
        }
    }

    /**
     * Passes edit mode and the current name in the arguments, and attaches saveMediaName before
     * the dialog is shown so the result reaches this adapter.
     */
    private void showInspMediaRename(Media media) {
        SetMediaNameFragment frag = new SetMediaNameFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDIA_MODE", YottaConstants.MEDIA_EDITMODE);
        bundle.putString("MEDIA_NAME", media.attachmentName);
        frag.setArguments(bundle);

        frag.setSaveNameListener(saveMediaName);
        frag.show(activity.getSupportFragmentManager(), "Dialog");
    }

    /**
     * Extracts one video frame in the background and posts it to the given ImageView only if that
     * view still shows the same media.
     */
    private class ThumbnailExtractorTask extends AsyncTask<Void, Void, Bitmap> {

        ImageView thumb;
        Media media;

        ThumbnailExtractorTask(Media media, ImageView thumbnail_image) {
            this.media = media;
            thumb = thumbnail_image;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // createVideoThumbnail returns null when no frame can be read, and
            // setImageBitmap(null) then leaves the view empty.
            return ThumbnailUtils.createVideoThumbnail(media.localPath, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Identity check against the tag. If a cell bound to item 3 is scrolled and rebound to
            // item 9 before extraction ends, the tag is item 9 and the item 3 frame is dropped.
            if (thumb.getTag(R.id.media_thumbnail) == media)
                thumb.setImageBitmap(bitmap);
        }
    }

}
