package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Question;

/**
 * Question answered with photos: the question's image attachments are its answer. It shows the
 * latest photo and the count; the picture action (always shown) adds or browses photos through
 * the media screen, and a tap on the photo browses them. Voice and video follow uploadMedia.
 */
public class ImageQuestionView extends BaseQuestionView {

    private LinearLayout imageView;
    private ImageView preview;
    private TextView countText;

    public ImageQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    private void init(Context mContext, Question question) {
        this.question = question;
        this.mContext = mContext;
        imageView = (LinearLayout) inflate(mContext, R.layout.question_image, this);
        preview = imageView.findViewById(R.id.image_question_preview);
        countText = imageView.findViewById(R.id.image_question_count);
        preview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewQuestionPicture();
            }
        });
        if (question.isFailedQuestion) {
            setFailedBg();
        }

        setupMediaActions();
        setQuestionString(imageView);
    }

    @Override
    public void setUpTags() {
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                questionTags = imageView.findViewById(R.id.question_tags);
                questionTags.setOnClickListener(this);
                questionTags.setVisibility(View.VISIBLE);
                if (question.questionTags != null && question.questionTags.size() > 0) {
                    questionTags.setImageResource(R.drawable.ic_tags_added);
                }
            }
        }
    }

    /**
     * The picture action is the way to answer, so it is always shown. Voice and video are found
     * too, because refreshMediaActions uses all three, but shown only with uploadMedia.
     */
    private void setupMediaActions() {
        image = imageView.findViewById(R.id.inspection_picture_action);
        voice = imageView.findViewById(R.id.inspection_voice_action);
        video = imageView.findViewById(R.id.inspection_video_action);
        image.setOnClickListener(this);
        if (question.uploadMedia) {
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            voice.setVisibility(GONE);
            video.setVisibility(GONE);
        }
        if (question.uploadFile) {
            documents = imageView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }
        refreshMediaActions();
    }

    /**
     * Marks the question answered before the base class adds the photo and saves.
     */
    @Override
    public void onPictureAttached(String localPath, Location location, String attachmentName, boolean needEditing) {
        question.isAnswered = true;
        super.onPictureAttached(localPath, location, attachmentName, needEditing);
    }

    @Override
    public void refresh() {
        super.refresh();
        showImages();
    }

    @Override
    public void refreshMediaActions() {
        super.refreshMediaActions();
        showImages();
    }

    /**
     * The question counts as answered while it has at least one photo. The latest photo is
     * loaded from its local file, or from the media store when it has only been uploaded.
     */
    private void showImages() {
        List<Image> images = question.attachments.images;
        question.isAnswered = images.size() > 0;
        countText.setText(getResources().getQuantityString(R.plurals.image_question_count, images.size(), images.size()));
        if (images.size() == 0) {
            preview.setVisibility(GONE);
            return;
        }
        Image latest = images.get(images.size() - 1);
        preview.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(latest.localPath)) {
            Picasso.get().load(new File(latest.localPath)).placeholder(R.drawable.ic_loading).fit().centerCrop().into(preview);
        } else if (!TextUtils.isEmpty(latest.awsPath)) {
            String url = new YottaStorageService(mContext).getPreSignedUrl(latest.awsPath).toString();
            Picasso.get().load(url).placeholder(R.drawable.ic_loading).fit().centerCrop().into(preview);
        }
    }

    @Override
    protected void setFailedBg() {
        countText.setBackgroundResource(R.drawable.failed_answer_bg);
    }

    @Override
    protected void resetQuestionBg() {
        countText.setBackgroundResource(R.drawable.edit_txt_bg);
    }
}
