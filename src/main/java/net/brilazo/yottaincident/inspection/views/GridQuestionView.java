/*
 * Shows a question as a single free-text field and copies every edit into question.answer, saving
 * the inspection after each change. The media buttons and the failed-answer background apply only
 * when the question allows media uploads.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.model.Question;

public class GridQuestionView extends BaseQuestionView implements TextWatcher {
    private LinearLayout textView;
    private EditText answerTxt;

    public GridQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public GridQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public GridQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public GridQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        textView = (LinearLayout) inflate(mContext, R.layout.question_text, this);
        answerTxt = textView.findViewById(R.id.inspection_txt_answer);
        // The saved text is filled in before the watcher is attached, so loading it does not
        // trigger a save.
        answerTxt.setText(question.answer);
        if (isEditable) {
            answerTxt.addTextChangedListener(this);
        } else {
            // Read-only questions disable the field and get no watcher.
            answerTxt.setEnabled(isEditable);
        }
        setupMediaActions();
        setQuestionString(textView);
    }

    /**
     * Set actions for media; image, voice and videos.
     */
    private void setupMediaActions() {
        if (question.uploadMedia) {
            image = (ImageButton) textView.findViewById(R.id.inspection_picture_action);
            voice = (ImageButton) textView.findViewById(R.id.inspection_voice_action);
            video = (ImageButton) textView.findViewById(R.id.inspection_video_action);
            comments = (ImageButton) textView.findViewById(R.id.inspection_comments_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
            comments.setOnClickListener(this);
            // The failed background is set only inside the media branch, so a failed question
            // without media upload keeps its normal background.
            if (question.isFailedQuestion) {
                setFailedBg();
            }
            refreshMediaActions();
        } else {
            textView.findViewById(R.id.media_layout).setVisibility(GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once per edit, so typing a word saves the inspection once per character; clearing
        // the field stores an empty string, not null.
        question.answer = s.toString();
        saveInspection();
    }

    @Override
    protected void setFailedBg() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            answerTxt.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            answerTxt.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void resetQuestionBg() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Undoes setFailedBg by clearing the field background entirely.
            answerTxt.setBackground(null);
        } else {
            answerTxt.setBackgroundResource(0);
        }
    }
}
