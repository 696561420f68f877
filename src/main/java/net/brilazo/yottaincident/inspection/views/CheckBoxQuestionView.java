/*
 * Shows a question as a list of checkboxes, one per possible answer, and writes each tick back
 * into that answer's value. Each constructor calls init, which inflates the layout, adds the
 * question text, builds the checkboxes and wires the media buttons, in that order. Every later
 * step reads the question and the layouts stored by init. Each checkbox carries its PossibleAnswer
 * as its tag, so the change listener edits the model directly and then saves the inspection.
 * Whether the tag and media buttons show depends on the listener's tag level and on the question's
 * upload flags.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;

public class CheckBoxQuestionView extends BaseQuestionView implements CompoundButton.OnCheckedChangeListener {
    /**
     * Root of the inflated layout, and the row that receives one checkbox per possible answer;
     * both are set once in init.
     */
    private LinearLayout checkboxQuestionView, possibleAnswersHolder;
    private LayoutInflater inflater;

    public CheckBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public CheckBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public CheckBoxQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public CheckBoxQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    /**
     * Must run before any other method here, since each of them reads the question, the inflater
     * or the two layouts set in this call.
     */
    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        checkboxQuestionView = (LinearLayout) inflate(mContext, R.layout.question_checkbox, this);
        possibleAnswersHolder = (LinearLayout) checkboxQuestionView.findViewById(R.id.inspection_checkbox_question_options);
        setQuestionString(checkboxQuestionView);
        setCheckBoxPossibleAnswers();
        setupMediaActions();
    }

    @Override
    public void setUpTags() {
        // The tag button appears only when the tag level is above 1 and at least one inspection
        // tag exists. Otherwise, if the question allows neither media nor files, the whole media
        // row is hidden.
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                questionTags = (ImageButton) checkboxQuestionView.findViewById(R.id.question_tags);
                questionTags.setOnClickListener(this);
                questionTags.setVisibility(VISIBLE);

                // Change the image if tags are added for this question
                if (question.questionTags != null && question.questionTags.size() > 0) {
                    if (questionTags != null)
                        questionTags.setImageResource(R.drawable.ic_tags_added);
                }

                if (questionTags != null)
                    questionTags.setOnClickListener(this);
            }
        } else {
            if (!question.uploadMedia && !question.uploadFile) {
                checkboxQuestionView.findViewById(R.id.media_layout).setVisibility(GONE);
            }
        }
    }

    /**
     * Set all the possible answers for the question as Checkboxes.
     */
    private void setCheckBoxPossibleAnswers() {
        CheckBox checkBox;
        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            checkBox = (CheckBox) inflater.inflate(R.layout.check_box, possibleAnswersHolder, false);
            checkBox.setText(possibleAnswer.description);
            // The state is set before the listener is attached below, so filling in saved answers
            // does not fire onCheckedChanged or save the inspection.
            checkBox.setChecked(possibleAnswer.value);
            // If one of its possible answers is already checked; make it answered
            if (possibleAnswer.value) {
                question.isAnswered = true;
            }
            // Read-only checkboxes get no listener and are disabled, so their values cannot
            // change.
            if (isEditable) {
                checkBox.setOnCheckedChangeListener(this);
            } else {
                checkBox.setEnabled(false);
            }
            // The tag links the widget back to its answer; onCheckedChanged relies on it being a
            // PossibleAnswer.
            checkBox.setTag(possibleAnswer);

            possibleAnswersHolder.addView(checkBox);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PossibleAnswer possibleAnswer = (PossibleAnswer) buttonView.getTag();
        // Any change, including an uncheck, marks the question answered. For example, ticking and
        // then unticking the only option leaves isAnswered true with every value false.
        possibleAnswer.value = isChecked;
        question.isAnswered = true;
        saveInspection();
        clearSign();
    }

    /**
     * Set actions for media; image, voice and videos.
     */
    private void setupMediaActions() {
        // Without media upload, the picture, voice and video buttons are hidden and never get
        // click handlers.
        if (question.uploadMedia) {
            image = (ImageButton) checkboxQuestionView.findViewById(R.id.inspection_picture_action);
            voice = (ImageButton) checkboxQuestionView.findViewById(R.id.inspection_voice_action);
            video = (ImageButton) checkboxQuestionView.findViewById(R.id.inspection_video_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            checkboxQuestionView.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            checkboxQuestionView.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            checkboxQuestionView.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }

        if (question.uploadFile) {
            documents = (ImageButton) checkboxQuestionView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }

        if (question.isFailedQuestion) {
            setFailedBg();
        }

        refreshMediaActions();
    }

    @Override
    protected void setFailedBg() {
        // View.setBackground and Context.getDrawable(int) exist from API 21; older versions set
        // the resource id instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            possibleAnswersHolder.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            possibleAnswersHolder.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void resetQuestionBg() {
        // Restores the normal answer background on the same holder that setFailedBg marks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            possibleAnswersHolder.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            possibleAnswersHolder.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }
}
