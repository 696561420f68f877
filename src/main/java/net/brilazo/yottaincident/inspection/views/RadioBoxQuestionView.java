/*
 * Shows a single-choice inspection question as a RadioGroup built from
 * question.accountPossibleAnswers, keeping each PossibleAnswer's value flag in step with the
 * checked button. Selecting an option updates the flags, answer text and selected id, updates
 * follow-up questions, saves the inspection and clears the signature, and refreshes the whole
 * inspection UI when follow-ups changed. The clear control undoes the selection and also deletes
 * media, notes, attachments and tags, asking for confirmation first when the question accepts
 * media. Listener registration depends on isEditable, which is set before init.
 */
package net.brilazo.yottaincident.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Attachments;
import net.brilazo.yottaincident.model.Question;

public class RadioBoxQuestionView extends BaseQuestionView implements RadioGroup.OnCheckedChangeListener {
    private LinearLayout checkboxQuestionView;
    private RadioGroup possibleAnswersHolder;
    private LinearLayout questionContainer;
    private TextView clear;
    private LayoutInflater inflater;

    public RadioBoxQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public RadioBoxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public RadioBoxQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public RadioBoxQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    /**
     * Views and the inflater are looked up before buttons are built, and questionContainer exists
     * before setupMediaActions may call setFailedBg.
     */
    public void init(Context mContext, Question question) {
        this.question = question;
        this.mContext = mContext;
        inflater = LayoutInflater.from(this.mContext);
        checkboxQuestionView = (LinearLayout) inflate(mContext, R.layout.question_radiobutton, this);
        possibleAnswersHolder = checkboxQuestionView.findViewById(R.id.inspection_radio_question_options);
        questionContainer = checkboxQuestionView.findViewById(R.id.radio_container);
        clear = checkboxQuestionView.findViewById(R.id.clear_selection);
        setQuestionString(checkboxQuestionView);
        setRadioButtonPossibleAnswers();
        setupMediaActions();
    }

    @Override
    public void setUpTags() {
        // Applies the same tag-button and media-row rules as the paragraph view to this layout.
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                questionTags = checkboxQuestionView.findViewById(R.id.question_tags);
                questionTags.setOnClickListener(this);
                questionTags.setVisibility(VISIBLE);
                if (question.questionTags != null && question.questionTags.size() > 0) {
                    if (questionTags != null) {
                        questionTags.setImageResource(R.drawable.ic_tags_added);
                    }
                }
                if (questionTags != null) {
                    questionTags.setOnClickListener(this);
                }
            }
        } else {
            if (!question.uploadMedia && !question.uploadFile) {
                checkboxQuestionView.findViewById(R.id.media_layout).setVisibility(GONE);
            }
        }
    }

    private void setRadioButtonPossibleAnswers() {
        // Button ids start at 1000 and rise by one in list order, so selectedAnswerPositon holds
        // such an id, not a list index; with three answers the ids are 1000, 1001 and 1002.
        int radioCount = 1000;
        for (PossibleAnswer answer : question.accountPossibleAnswers) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, possibleAnswersHolder, false);
            radioButton.setText(answer.description);
            radioButton.setId(radioCount);
            radioButton.setTag(answer);
            // Buttons are checked from saved values before the change listener is attached, so
            // loading triggers no save or follow-up update.
            radioButton.setChecked(answer.value);
            radioCount++;
            if (answer.value) {
                question.isAnswered = true;
            }
            if (!isEditable) {
                radioButton.setEnabled(false);
            }
            possibleAnswersHolder.addView(radioButton);
        }
        // A stored id that matches no button, such as the 0 written by clearRadioAnswer, is
        // ignored.
        if (possibleAnswersHolder.findViewById(question.selectedAnswerPositon) != null) {
            possibleAnswersHolder.check(question.selectedAnswerPositon);
        }
        if (isEditable) {
            clear.setOnClickListener(this);
            possibleAnswersHolder.setOnCheckedChangeListener(this);
            // -1 means no button is checked, so there is nothing to clear yet.
            if (possibleAnswersHolder.getCheckedRadioButtonId() == -1) {
                clear.setVisibility(INVISIBLE);
            }
        } else {
            clear.setVisibility(INVISIBLE);
        }

    }

    private void setupMediaActions() {
        if (question.uploadMedia) {
            image = checkboxQuestionView.findViewById(R.id.inspection_picture_action);
            voice = checkboxQuestionView.findViewById(R.id.inspection_voice_action);
            video = checkboxQuestionView.findViewById(R.id.inspection_video_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            checkboxQuestionView.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            checkboxQuestionView.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            checkboxQuestionView.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }
        if (question.uploadFile) {
            documents = checkboxQuestionView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }
        // A question already marked failed gets the failed background as soon as it is built.
        if (question.isFailedQuestion) {
            setFailedBg();
        }
        refreshMediaActions();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // If no button is found for the id, such as the -1 that RadioGroup passes when its check
        // is cleared, nothing is changed.
        RadioButton radioButton = radioGroup.findViewById(i);
        if (radioButton != null) {
            PossibleAnswer newAnswer = (PossibleAnswer) radioButton.getTag();
            boolean doUpdate = false;
            boolean uiNeedsUpdate = false;
            // Follow-ups of each previously true answer are cleared before the flags are
            // rewritten, so only answers whose id matches the tagged answer end up true;
            // uiNeedsUpdate keeps the result of the last such clearing.
            for (PossibleAnswer answer : question.accountPossibleAnswers) {
                if (answer.value) {
                    uiNeedsUpdate = clearInspectionFollowUps(answer);
                }
                answer.value = (newAnswer.accountPossibleAnswerId == answer.accountPossibleAnswerId);
                question.isAnswered = true;
            }
            if (radioButton.isChecked()) {
                question.selectedAnswerPositon = i;
                question.answer = radioButton.getText().toString();
                doUpdate = updateInspectionFollowUps(newAnswer);
                // The UI is refreshed if either clearing the old follow-ups or adding the new ones
                // changed anything.
                if (doUpdate && !uiNeedsUpdate) {
                    uiNeedsUpdate = doUpdate;
                }
            }
            saveInspection();
            clearSign();
            if (uiNeedsUpdate) {
                refreshInspectionUI();
            }
            // Any handled selection shows the clear control again after clearRadioAnswer has
            // hidden it.
            clear.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void setFailedBg() {
        // The failed background covers the whole radio container here rather than a single field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            questionContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            questionContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            questionContainer.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            questionContainer.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear_selection) {
            // Questions that allow media ask for confirmation first, because clearing also deletes
            // their media; the base handler then runs for every click.
            if (question.uploadMedia) {
                showClearDialog();
            } else {
                clearRadioAnswer();
            }
        }
        super.onClick(v);
    }

    /**
     * Clear the answer of the current question
     */
    private void clearRadioAnswer() {
        InspectionUtils inspectionUtils = new InspectionUtils();
        // The listener is detached so clearCheck does not run onCheckedChanged and mark the
        // question answered again; it is reattached at the end.
        possibleAnswersHolder.setOnCheckedChangeListener(null);
        question.selectedAnswerPositon = 0;
        question.isAnswered = false;
        // Stored media is deleted through InspectionUtils before the attachments are replaced with
        // an empty set.
        inspectionUtils.deleteQuestionMedia(getQuestion());
        question.attachments = new Attachments();
        question.isFailedQuestion = false;
        question.notes = null;
        possibleAnswersHolder.clearCheck();
        question.isAnswered = false;
        // Tags are dropped only at a tag level above 1 and only when setUpTags found the tag
        // button.
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1 && question.questionTags != null && question.questionTags.size() > 0) {
            if (questionTags != null) {
                question.questionTags.clear();
                questionTags.setImageResource(R.drawable.ic_tags);
            }
        }
        boolean uiNeedsUpdate = false;
        // Only options that were true have their follow-ups cleared, and uiNeedsUpdate keeps the
        // last result.
        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            if (possibleAnswer.value) {
                possibleAnswer.value = false;
                uiNeedsUpdate = clearInspectionFollowUps(possibleAnswer);
            }
        }
        saveInspection();
        refreshMediaActions();
        if (uiNeedsUpdate) {
            refreshInspectionUI();
        }
        possibleAnswersHolder.setOnCheckedChangeListener(this);
        clear.setVisibility(INVISIBLE);
    }

    /**
     * Yes runs clearRadioAnswer and closes the dialog; No only closes it, leaving the answer
     * intact.
     */
    private void showClearDialog() {
        android.app.AlertDialog.Builder clearDialog = new android.app.AlertDialog.Builder(mContext);
        clearDialog.setTitle(R.string.clear);
        clearDialog.setMessage(R.string.clear_message);
        clearDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearRadioAnswer();
                dialog.dismiss();
            }
        });
        clearDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        clearDialog.show();
    }
}
