/*
 * Builds one text row for each entry of question.multiTextBoxes and keeps each box's value,
 * isAnswered and isAnswerValid in step with its EditText. init inflates the rows, checks stored
 * values once, and attaches a BoxListener only to boxes that both the view and the box allow
 * editing; the other boxes are disabled. Each keystroke updates its box and recomputes
 * question.isAnswered over all boxes. Leaving a box after an edit validates that box, then calls
 * saveInspection and clearSign. boxViews keeps the EditTexts in row order, so the failed and reset
 * backgrounds reach every box.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.TextValidationsUtil;

/**
 * Question with several labelled text boxes (question.multiTextBoxes), each holding its own value.
 * Typing updates the box at once; leaving an edited box validates it (boxes with a
 * dataValidationId, by the question's validation settings) and saves. The question counts as
 * answered while any box has a value.
 */
public class InspectionMultiTextView extends BaseQuestionView {

    /**
     * The inflated root, searched again later by setUpTags, setupMediaActions and
     * setQuestionString.
     */
    private LinearLayout multiTextView;
    /**
     * Filled in init in the same order as multiTextBoxes; used only by the background methods.
     */
    private final List<EditText> boxViews = new ArrayList<>();

    public InspectionMultiTextView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    private void init(Context mContext, Question question) {
        this.question = question;
        this.mContext = mContext;
        multiTextView = (LinearLayout) inflate(mContext, R.layout.question_multi_text, this);
        LinearLayout container = multiTextView.findViewById(R.id.multi_text_container);
        LayoutInflater inflater = LayoutInflater.from(mContext);

        for (InspectionMultiTextBox box : question.multiTextBoxes) {
            View row = inflater.inflate(R.layout.multi_row_question_text, container, false);
            TextInputLayout boxContainer = row.findViewById(R.id.wo_text_container);
            EditText boxText = row.findViewById(R.id.wo_text_answer);
            boxContainer.setHint(box.labelName);
            // Space for the error line is kept from the start, so a later message does not shift
            // the row.
            boxContainer.setErrorEnabled(true);
            if (box.isRequired) {
                row.findViewById(R.id.question_isrequired_icon).setVisibility(VISIBLE);
            }
            // Set before any listener is attached, so loading the value neither marks the box
            // edited nor triggers a save.
            boxText.setText(box.value);
            // A stored value counts as answered and is judged once at load.
            if (!TextUtils.isEmpty(box.value)) {
                box.isAnswered = true;
                box.isAnswerValid = isValid(box);
                if (!box.isAnswerValid) {
                    boxContainer.setError(getErrorText(box));
                }
            }
            // Editing needs both the question view and the box to allow it.
            if (isEditable && box.isEditable) {
                BoxListener listener = new BoxListener(box, boxContainer);
                boxText.addTextChangedListener(listener);
                boxText.setOnFocusChangeListener(listener);
            } else {
                boxText.setEnabled(false);
            }
            boxViews.add(boxText);
            container.addView(row);
        }
        // Stored values can leave question.isAnswered true before the user types anything.
        updateQuestionAnswered();
        if (question.isFailedQuestion) {
            setFailedBg();
        }

        setupMediaActions();
        setQuestionString(multiTextView);
    }

    /**
     * An OR over all boxes: three boxes with only the second filled still give true; a question
     * with no boxes gives false.
     */
    private void updateQuestionAnswered() {
        boolean answered = false;
        for (InspectionMultiTextBox box : question.multiTextBoxes) {
            answered |= box.isAnswered;
        }
        question.isAnswered = answered;
    }

    /**
     * Keeps a box's value in step with its text and, when an edited box loses focus, validates it
     * and saves the inspection.
     */
    private class BoxListener implements TextWatcher, View.OnFocusChangeListener {
        private final InspectionMultiTextBox box;
        private final TextInputLayout boxContainer;
        private boolean isEdited = false;

        BoxListener(InspectionMultiTextBox box, TextInputLayout boxContainer) {
            this.box = box;
            this.boxContainer = boxContainer;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            box.value = s.toString();
            // Runs on deletions too, so clearing the only filled box sets the question back to
            // unanswered through the next call.
            box.isAnswered = !TextUtils.isEmpty(box.value);
            updateQuestionAnswered();
            // The old error is removed while typing; a new verdict waits until focus leaves the
            // box.
            boxContainer.setError(null);
            isEdited = true;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only leaving focus after a change counts; moving focus in or out without typing
            // neither validates nor saves.
            if (!hasFocus && isEdited) {
                isEdited = false;
                // An emptied box is never marked invalid; isRequired plays no part here.
                box.isAnswerValid = TextUtils.isEmpty(box.value) || isValid(box);
                boxContainer.setError(box.isAnswerValid ? null : getErrorText(box));
                saveInspection();
                clearSign();
            }
        }
    }

    /**
     * Boxes without a dataValidationId take any text. Otherwise 1 = number, 2 = text and
     * 3 = regular expression, checked with the question's validation settings; text and regular
     * expression also keep to the question's length limits when isLengthRequired is set.
     */
    private boolean isValid(InspectionMultiTextBox box) {
        // An id of zero or below means no rule, so any text passes.
        if (box.dataValidationId <= 0) {
            return true;
        }
        String text = box.value;
        TextValidationsUtil validations = new TextValidationsUtil();
        // Computed for every type but used only by text and regular expression; number checks get
        // the length settings directly. With isLengthRequired, minLength 2 and maxLength 5,
        // "abcdef" fails on length.
        boolean lengthOk = !question.isLengthRequired
                || (text.length() >= question.minLength && text.length() <= question.maxLength);
        switch (box.dataValidationId) {
            case 1:
                return validations.isValidNumber(text, question.numberValidationId, question.validationNumber,
                        question.validationNumberTo, question.isLengthRequired, question.minLength, question.maxLength);
            case 2:
                return lengthOk && validations.isValidText(text, question.textValidationId, question.validationText);
            case 3:
                return lengthOk && validations.isValidRegularExpression(text, question.regularExpressionValidationId,
                        question.validationPattern);
        }
        // Any other id, e.g. 4, fails.
        return false;
    }

    private String getErrorText(InspectionMultiTextBox box) {
        // A custom message replaces the built one for every box of the question.
        if (question.customErrorText != null) {
            return question.customErrorText;
        }
        // Otherwise the message names the box: for the label Serial it is the data_provided text,
        // Serial, then the not_valid text, joined by spaces.
        return String.format("%s %s %s", mContext.getString(R.string.data_provided), box.labelName,
                mContext.getString(R.string.not_valid));
    }

    @Override
    public void setUpTags() {
        // The tags button appears only above level one and only when the inspection has tags; a
        // different icon marks tags already on the question.
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                questionTags = multiTextView.findViewById(R.id.question_tags);
                questionTags.setOnClickListener(this);
                questionTags.setVisibility(View.VISIBLE);
                if (question.questionTags != null && question.questionTags.size() > 0) {
                    questionTags.setImageResource(R.drawable.ic_tags_added);
                }
            }
        } else if (!question.uploadMedia && !question.uploadFile) {
            multiTextView.findViewById(R.id.media_layout).setVisibility(View.GONE);
        }
    }

    private void setupMediaActions() {
        // Only with uploadMedia are the three buttons looked up and given this view as click
        // handler; otherwise they are hidden.
        if (question.uploadMedia) {
            image = multiTextView.findViewById(R.id.inspection_picture_action);
            voice = multiTextView.findViewById(R.id.inspection_voice_action);
            video = multiTextView.findViewById(R.id.inspection_video_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            multiTextView.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            multiTextView.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            multiTextView.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }
        // The documents button is shown only with uploadFile; its clicks go to the inherited
        // onClick.
        if (question.uploadFile) {
            documents = multiTextView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }
        // Called last, once the buttons it works on have been found.
        refreshMediaActions();
    }

    @Override
    protected void setFailedBg() {
        // A failed question marks every box, not one.
        for (EditText boxText : boxViews) {
            boxText.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        for (EditText boxText : boxViews) {
            boxText.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }
}
