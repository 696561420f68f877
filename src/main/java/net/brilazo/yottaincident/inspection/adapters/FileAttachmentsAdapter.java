/*
 * Backs a ListView of Document attachments, showing each file's name over an icon chosen by its
 * extension. The icon is a drawable resource loaded with Picasso. Documents with a non-empty
 * localPath also show a delete button. The adapter itself listens for clicks on the delete button
 * and the image, reads the row position from the clicked view's tag and passes it to
 * SelectMediaListener. setDeleteListener therefore has to be called before rows can be tapped,
 * since onClick uses that listener without a null check. updateAttachments swaps in a new list and
 * redraws.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.model.Document;

public class FileAttachmentsAdapter extends YottaBaseAdapter implements View.OnClickListener {

    private List<Document> attachments;
    private SelectMediaListener deleteListener;
    private Context mContext;
    String[] extensions = new String[]{"xls", "xlsx", "doc", "docx", "ppt", "pptx", "pdf", "jpeg", "png", "mp3", "avi"};


    public FileAttachmentsAdapter(Context context, List<Document> attachments) {
        super(context);
        setup(context,attachments);
    }

    private void setup(Context context, List<Document> attachments) {
        this.mContext = context;
        // Sets the inherited inflater from the system service, so getView can inflate rows.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.attachments = attachments;
    }

    public void updateAttachments(List<Document> attachments) {
        // Keeps the caller's list object itself, so later edits to it show on the next refresh.
        this.attachments = attachments;
        notifyDataSetChanged();
    }

    public void setDeleteListener(SelectMediaListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public int getCount() {
        return this.attachments.size();
    }

    @Override
    public Document getItem(int position) {
        return this.attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_item, parent, false);
        }
        // A new ViewHolder is built on every call, so the view lookups are repeated even for a
        // recycled row.
        ViewHolder holder = new ViewHolder(convertView);
        onBindViewHolder(holder, position);
        convertView.setTag(holder);
        return convertView;
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {
        Document document = attachments.get(position);

        holder.placeName.setText(document.attachmentName);
        holder.placeNameHolder.setBackgroundColor(mContext.getResources().getColor(R.color.transparent_black));
        // Only documents with a local path can be deleted here. For example, a document with just
        // an awsPath hides the button.
        if (!TextUtils.isEmpty(document.localPath)) {
            holder.deletedMedia.setVisibility(View.VISIBLE);
            // The position in the tag is how onClick tells which row's button was pressed.
            holder.deletedMedia.setTag(position);
            holder.deletedMedia.setOnClickListener(this);
        } else {
            holder.deletedMedia.setVisibility(View.GONE);
        }

        setDisplayImage(document, holder.placeImage);
        holder.placeImage.setOnClickListener(this);
        holder.placeImage.setTag(position);
    }

    private void setDisplayImage(Document document, ImageView placeImage) {
        String ext = "";
        // awsPath takes priority over localPath. With neither set, ext stays "" and the default
        // document icon is used.
        if (!TextUtils.isEmpty(document.awsPath)) {
            // The switch in getDrawableIcon compares exactly, so an upper-case extension such as
            // "PDF" falls through to the default icon.
            ext = MimeTypeMap.getFileExtensionFromUrl(document.awsPath);
        } else if (!TextUtils.isEmpty(document.localPath)) {
            ext = MimeTypeMap.getFileExtensionFromUrl(document.localPath);
        }
        // fit() makes Picasso wait until the ImageView has been measured, and centerInside scales
        // the icon to fit without cropping.
        Picasso.get().load(getDrawableIcon(ext)).fit().centerInside().into(placeImage);
    }

    /**
     * Maps an extension to an icon. For example, "docx" gives the Word icon, "m4a" the audio icon
     * and "txt" the generic document icon.
     */
    private int getDrawableIcon(String extension) {
        int resId;
        switch (extension) {
            case "doc":
            case "docx":
                resId = R.drawable.ic_file_type_word;
                break;
            case "xls":
            case "xlsx":
                resId = R.drawable.ic_file_type_xls;
                break;
            case "ppt":
            case "pptx":
                resId = R.drawable.ic_file_type_ppt;
                break;
            case "pdf":
                resId = R.drawable.ic_file_type_pdf;
                break;
            case "mp3":
            case "m4a":
                resId = R.drawable.ic_file_type_audio;
                break;
            case "avi":
            case "mp4":
                resId = R.drawable.ic_file_type_video;
                break;
            case "png":
            case "jpg":
            case "jpeg":
            case "bmp":
            case "gif":
                resId = R.drawable.ic_file_type_image;
                break;
            default:
                resId = R.drawable.ic_file_type_document;
                break;
        }
        return resId;
    }


    @Override
    public void onClick(View v) {
        // The view id separates the two clickable views. Both carry the row position as their tag,
        // set in onBindViewHolder.
        if (v.getId() == R.id.delete_file) {
            int position = (int) v.getTag();
            deleteListener.deleteMedia(position);
        } else if (v.getId() == R.id.media_image) {
            deleteListener.openMedia((Integer) v.getTag());
        }
    }

    public class ViewHolder {

        public TextView placeName;
        public LinearLayout placeNameHolder;
        public ImageView deletedMedia;
        public ImageView placeImage;


        public ViewHolder(View item) {
            placeName = (TextView) item.findViewById(R.id.media_name);
            placeNameHolder = (LinearLayout) item.findViewById(R.id.media_holder);
            placeImage = (ImageView) item.findViewById(R.id.media_image);
            deletedMedia = (ImageView) item.findViewById(R.id.delete_file);
        }
    }

    /**
     * Implemented by the host screen, which receives row positions for deleting or opening an
     * attachment.
     */
    public interface SelectMediaListener {
        void deleteMedia(int itemPosition);

        void openMedia(int itemPosition);
    }

}
