/*
 * Shows a free-text question, checks what the user types and stores it as the Question's answer.
 * init loads any saved answer and validates it when required. For editable views it also wires a
 * TextWatcher and a focus listener. Follow-up questions save on every text change; others save
 * when focus leaves the field after an edit. saveTextAnswer chooses the answered and valid flags,
 * and validateAnswer checks text through TextValidationsUtil by dataValidationId.
 * addAnswerToQuestion writes the answer and flags, calls saveInspection, and calls clearSign when
 * the text changed.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.TextValidationsUtil;
import net.brilazo.yottaincident.utils.YLog;

public class TextQuestionView extends BaseQuestionView implements View.OnFocusChangeListener {

    private LinearLayout textView;
    private EditText answerTxt;
    /**
     * Last text passed to addAnswerToQuestion, so clearSign is called only when the answer
     * actually changes.
     */
    private String currentAnswer;
    /**
     * Set on any text change and never reset, so after the first edit every focus loss saves.
     */
    private boolean isTextEdited = false;
    private TextInputLayout textContainer;


    public TextQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public TextQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public TextQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public TextQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable is set before init because init decides from it whether to attach listeners
        // or disable the field.
        this.isEditable = isEditable;
        init(context, question);
    }

    /**
     * With a tags level above 1 and a non-empty tag list, this shows the tag button and swaps its
     * icon when the question has tags. With level 1 or less, it hides the media row when neither
     * media nor file upload is allowed. inspectionUpdateListener must be set first, as it is
     * dereferenced without a null check.
     */
    @Override
    public void setUpTags() {

        if(inspectionUpdateListener.getInspectionTagsLevel() > 1){
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                this.questionTags = textView.findViewById(R.id.question_tags);
                this.questionTags.setOnClickListener(this);
                this.questionTags.setVisibility(View.VISIBLE);

                if (question.questionTags != null && question.questionTags.size() > 0) {
                    if (questionTags != null) {
                        questionTags.setImageResource(R.drawable.ic_tags_added);
                    }
                }

                if (this.questionTags != null)
                    this.questionTags.setOnClickListener(this);
            }
        }else {
            if (!question.uploadMedia && !question.uploadFile) {
                View mediaLayout= textView.findViewById(R.id.media_layout);
                mediaLayout.setVisibility(View.GONE);
            }
        }
    }

    public void init(Context mContext, Question question) {
        this.question = question;
        this.mContext = mContext;
        textView = (LinearLayout) inflate(mContext, R.layout.question_text, this);
        answerTxt = textView.findViewById(R.id.inspection_txt_answer);
        // The text is set before the watcher is added, so loading a saved answer neither saves nor
        // sets isTextEdited.
        answerTxt.setText(question.answer);
        currentAnswer = question.answer;
        textContainer = textView.findViewById(R.id.text_container);
        // Error space is reserved up front and starts empty.
        textContainer.setErrorEnabled(true);
        textContainer.setError(null);
        // A saved non-empty answer marks the question answered. isAnswerValid ends false only when
        // validation is required and fails, and in that case the error text is shown. An empty
        // answer leaves both flags untouched.
        if (!(TextUtils.isEmpty(question.answer))) {
            if (question.isDataValidationRequired) {
                if (!validateAnswer(question.answer, question.dataValidationId)) {
                    setErrorText();
                    question.isAnswerValid = false;
                } else question.isAnswerValid = true;
            } else question.isAnswerValid = true;
            question.isAnswered = true;
        }
        if (isEditable) {
            answerTxt.setOnFocusChangeListener(this);
            answerTxt.addTextChangedListener(answerWatcher);
        } else answerTxt.setEnabled(false);

        setupMediaActions();
        setQuestionString(textView);
        // numberValidationId 10 switches to an integer keyboard and 9 to a decimal one; other
        // values keep the layout's input type.
        if (question.numberValidationId == 10) answerTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        else if (question.numberValidationId == 9)
            answerTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    private void setupMediaActions() {
        if (question.uploadMedia) {
            image = textView.findViewById(R.id.inspection_picture_action);
            voice = textView.findViewById(R.id.inspection_voice_action);
            video = textView.findViewById(R.id.inspection_video_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            textView.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            textView.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            textView.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }
        if (question.uploadFile) {
            documents = textView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }
        refreshMediaActions();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On focus loss, only non-follow-up questions save here, and only after an edit, since
        // follow-ups already save on each change.
        if (!hasFocus) {
            if (!question.isFollowUpQuestion) {
                if (isTextEdited)
                    saveTextAnswer();
            }
        } else {
            // On focus gain, a failed required validation clears isAnswerValid without showing an
            // error; a pass leaves the flag as it was.
            String stringExtra = answerTxt.getText().toString();
            if (question.isDataValidationRequired && !TextUtils.isEmpty(stringExtra)) {
                if (!validateAnswer(stringExtra, question.dataValidationId)) {
                    question.isAnswerValid = false;
                }
            }
        }
    }

    /**
     * Non-empty text that is valid, or that needs no validation, is saved as answered and valid
     * and clears the error. Non-empty text that fails required validation shows the error and is
     * saved as unanswered and invalid. Empty text is saved as unanswered but valid. validateAnswer
     * runs even when validation is not required, but its result then has no effect.
     */
    private void saveTextAnswer() {
        String stringExtra = answerTxt.getText().toString();
        if (!TextUtils.isEmpty(stringExtra)) {
            boolean isValid = validateAnswer(stringExtra, question.dataValidationId);
            if (question.isDataValidationRequired && isValid) {
                addAnswerToQuestion(stringExtra, true, true);
                if (textContainer != null) textContainer.setError(null);
            } else if (!question.isDataValidationRequired) {
                addAnswerToQuestion(stringExtra, true, true);
                if (textContainer != null) textContainer.setError(null);
            } else if (!isValid) {
                setErrorText();
                addAnswerToQuestion(stringExtra, false, false);
            }
        } else {
            addAnswerToQuestion(stringExtra, false, true);
            if (textContainer != null) textContainer.setError(null);
        }

    }

    /**
     * Only afterTextChanged acts; the other two callbacks are empty.
     */
    private TextWatcher answerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Follow-up questions save on each keystroke; others only clear the error and wait for
            // focus loss to save.
            if (question.isFollowUpQuestion) saveTextAnswer();
            else if (textContainer != null)
                textContainer.setError(null);
            isTextEdited = true;
        }
    };

    // dataValidationId: 1 = number, 2 = text, 3 = regular expression
    private boolean validateAnswer(String stringExtra, int dataValidationId) {
        // When isLengthRequired is set, the length limits are inclusive at both ends. With
        // minLength 3 and maxLength 5, lengths 3 to 5 pass and 6 fails because 6 < 5 + 1 is false.
        // Number validation hands the length settings to isValidNumber instead of checking them
        // here. Any other id returns false.
        TextValidationsUtil validations = new TextValidationsUtil();
        switch (dataValidationId) {
            case 2:
                if (question.isLengthRequired) {
                    if (stringExtra.length() >= question.minLength && stringExtra.length() < question.maxLength + 1)
                        return validations.isValidText(stringExtra, question.textValidationId, question.validationText);
                    else return false;
                } else
                    return validations.isValidText(stringExtra, question.textValidationId, question.validationText);

            case 1:
                return validations.isValidNumber(stringExtra, question.numberValidationId, question.validationNumber,
                        question.validationNumberTo, question.isLengthRequired, question.minLength, question.maxLength);

            case 3:
                if (question.isLengthRequired) {
                    if (stringExtra.length() >= question.minLength && stringExtra.length() < question.maxLength + 1)
                        return validations.isValidRegularExpression(stringExtra, question.regularExpressionValidationId,
                                question.validationPattern);
                    else return false;
                } else
                    return validations.isValidRegularExpression(stringExtra, question.regularExpressionValidationId,
                            question.validationPattern);
        }
        return false;
    }

    /**
     * Writes the answer and flags and calls saveInspection every time. clearSign is called only
     * when the text differs from currentAnswer ignoring case: Yes to yes skips it, Yes to No calls
     * it.
     */
    private void addAnswerToQuestion(String stringExtra, boolean isAnswered, boolean isAnswerValid) {
        question.isAnswered = isAnswered;
        question.answer = stringExtra;
        question.isAnswerValid = isAnswerValid;
        saveInspection();
        if ((currentAnswer == null || !currentAnswer.equalsIgnoreCase(stringExtra))) {
            clearSign();
            currentAnswer = stringExtra;
        }
        YLog.d("TextView", "Answer Saves");
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable needs API 21, so older versions set the drawable by resource id; the
        // text field itself carries the background.
        if (Build.VERSION.SDK_INT >= 21) {
            answerTxt.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            answerTxt.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        // Same API split as setFailedBg, restoring edit_txt_bg on the text field.
        if (Build.VERSION.SDK_INT >= 21) {
            answerTxt.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            answerTxt.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }

    /**
     * Uses customErrorText when set. Otherwise it joins the data_provided string, the question
     * description and the not_valid string with single spaces.
     */
    private void setErrorText() {
        String error;
        if (question.customErrorText != null) {
            error = question.customErrorText;
        } else {
            error = String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided),
                    question.description, mContext.getResources().getString(R.string.not_valid));
        }

        textContainer.setError(error);
    }

}
