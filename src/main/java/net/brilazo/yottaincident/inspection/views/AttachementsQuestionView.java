/*
 * Shows a question answered only through attached media, so it marks itself answered as soon as it
 * is built. init inflates the layout, then setupMediaActions wires the picture, voice and video
 * buttons when uploadMedia is set, always hides the documents button, and hides the whole media
 * row when neither upload flag is set.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.model.Question;

public class AttachementsQuestionView extends BaseQuestionView {

    private LinearLayout attachmentsView;

    public AttachementsQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AttachementsQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachementsQuestionView(Context context) {
        super(context);
    }

    public AttachementsQuestionView(Context context, Question q, boolean isEditable) {
        super(context);
        // isEditable is set before init so it is in place when the layout and buttons are set up.
        this.isEditable = isEditable;
        init(context, q);
    }

    public void init(final Context mContext, Question q) {
        this.question = q;
        this.mContext = mContext;
        attachmentsView = (LinearLayout) inflate(mContext, R.layout.question_attachments, this);
        // Marked answered unconditionally, whether or not anything is attached.
        q.isAnswered = true;

        setupMediaActions();
        setQuestionString(attachmentsView);
    }


    private void setupMediaActions() {
        if(question.uploadMedia || question.uploadFile) {
            if (question.uploadMedia) {
                image = (ImageButton) attachmentsView.findViewById(R.id.inspection_picture_action);
                voice = (ImageButton) attachmentsView.findViewById(R.id.inspection_voice_action);
                video = (ImageButton) attachmentsView.findViewById(R.id.inspection_video_action);

                image.setOnClickListener(this);
                voice.setOnClickListener(this);
                video.setOnClickListener(this);
            } else {
                attachmentsView.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
                attachmentsView.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
                attachmentsView.findViewById(R.id.inspection_video_action).setVisibility(GONE);
            }
            // The documents button is hidden even when uploadFile is set; uploadFile only keeps
            // the media row visible.
            attachmentsView.findViewById(R.id.inspection_documents).setVisibility(GONE);

            // The failed background is applied through the hook, which this class leaves empty.
            if (question.isFailedQuestion)
                setFailedBg();

            refreshMediaActions();
        }
        else
            attachmentsView.findViewById(R.id.media_layout).setVisibility(GONE);
    }

    /**
     * Both background hooks are empty because this view has no list or text field to colour.
     */
    @Override
    protected void setFailedBg() {

    }

    @Override
    protected void resetQuestionBg() {

    }
}
