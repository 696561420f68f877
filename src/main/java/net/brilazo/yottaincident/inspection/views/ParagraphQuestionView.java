/*
 * Shows one inspection question as a free-text field inside a TextInputLayout and writes the typed
 * answer back into the shared Question model. init inflates the layout and fills the field from
 * question.answer. A preloaded non-empty answer is marked answered, and marked valid or invalid by
 * running validateAnswer when validation is required. When the view is editable, follow-up
 * questions save on every text change through the watcher, while other questions save only when
 * the field loses focus after an edit. Both routes go through saveTextAnswer, which validates,
 * shows or clears the error and persists through addAnswerToQuestion. Media, document and tag
 * buttons register this view as their click listener.
 */
package net.brilazo.yottaincident.inspection.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.model.Question;

public class ParagraphQuestionView extends BaseQuestionView implements View.OnFocusChangeListener {
    private LinearLayout textView;
    private TextInputLayout textContainer;
    private EditText answerTxt;
    /**
     * Set by the watcher after any change and never reset here, so once the user has typed, every
     * later focus loss saves again.
     */
    private boolean isTextEdited = false;


    /**
     * Last answer that was loaded or saved; addAnswerToQuestion compares new text against it to
     * decide whether the signature must be cleared.
     */
    private String currentAnswer;

     private TextWatcher answerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Follow-up questions persist on each keystroke; other questions only drop the error
            // here and wait for focus loss to save.
            if (question.isFollowUpQuestion) {
                 saveTextAnswer();
            } else {
                 if (textContainer != null) {
                    textContainer.setError(null);
                }
            }
            isTextEdited = true;
        }
    };

    public ParagraphQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public ParagraphQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public ParagraphQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    /**
     * Only constructor that supplies a question; isEditable is assigned before init because init
     * uses it to choose between attaching listeners and disabling the field.
     */
    public ParagraphQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context mContext, Question question) {
        this.question = question;
        this.mContext = mContext;

        textView = (LinearLayout) inflate(mContext, R.layout.question_paragraph, this);
        answerTxt = textView.findViewById(R.id.inspection_txt_answer);
        // The stored answer is loaded before the watcher is attached below, so filling the field
        // neither sets isTextEdited nor triggers a save.
        answerTxt.setText(question.answer);
        currentAnswer = question.answer;
        textContainer = textView.findViewById(R.id.text_container);
        textContainer.setErrorEnabled(true);
        textContainer.setError(null);
        // A null or empty stored answer leaves isAnswered and isAnswerValid untouched; a non-empty
        // one is validated only when the question requires it and otherwise counts as valid.
        if (!TextUtils.isEmpty(question.answer)) {
            if (question.isDataValidationRequired) {
                boolean isAnswerValid = validateAnswer(question.answer, question.dataValidationId);
                if (!isAnswerValid) {
                    setErrorText();
                    question.isAnswerValid = false;
                } else {
                    question.isAnswerValid = true;
                }

            } else {
                question.isAnswerValid = true;
            }
            question.isAnswered = true;
        }
        if (isEditable) {
            answerTxt.setOnFocusChangeListener(this);
            answerTxt.addTextChangedListener(answerWatcher);
        } else {
            // Read-only views get no focus or text listeners, so nothing typed here can reach
            // saveTextAnswer.
            answerTxt.setEnabled(false);
        }
        setupMediaActions();
        setQuestionString(textView);
    }


    @Override
    public void setUpTags() {
        // The tag button appears only when the tag level is above 1 and the inspection has tags;
        // at lower levels the whole media row is hidden if the question allows neither media nor
        // files.
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                questionTags = textView.findViewById(R.id.question_tags);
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
                textView.findViewById(R.id.media_layout).setVisibility(GONE);
            }
        }
    }

    /**
     * Picture, voice and video buttons all depend on uploadMedia: either all three get click
     * listeners or all three are hidden. The documents button is shown only for uploadFile;
     * otherwise it keeps its layout visibility.
     */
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
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus saves only edited non-follow-up questions, because follow-ups were already
        // saved by the watcher.
        if (!hasFocus) {
            if (!question.isFollowUpQuestion) {
                if (isTextEdited) {
                    saveTextAnswer();
                }
            }
        } else {
            // Gaining focus rechecks the current text but can only mark it invalid, never valid,
            // and shows no error text.
            String text = answerTxt.getText().toString();
            if (question.isDataValidationRequired) {
                if (!TextUtils.isEmpty(text)) {
                    boolean isAnswerValid = validateAnswer(text, question.dataValidationId);
                    if (!isAnswerValid) {
                        question.isAnswerValid = false;
                    }
                }
            }
        }
    }

    /**
     * Non-empty text that passes required validation, or needs none, is saved as answered and
     * valid with the error cleared; text failing required validation is saved as unanswered and
     * invalid with the error shown. Example: dataValidationId 2, paragraphTextValidationId 1,
     * limit 10 and a 12-character text fails, so isAnswered becomes false.
     */
    private void saveTextAnswer() {
        String text = answerTxt.getText().toString();
        if (text != null && text.length() > 0) {
            boolean isAnswerValid = validateAnswer(text, question.dataValidationId);
            if (question.isDataValidationRequired && isAnswerValid) {
                addAnswerToQuestion(text, true, true);
                if (textContainer != null) {
                    textContainer.setError(null);
                }
            } else if (!question.isDataValidationRequired) {
                addAnswerToQuestion(text, true, true);
                if (textContainer != null) {
                    textContainer.setError(null);
                }
            } else if (!isAnswerValid) {
                setErrorText();
                addAnswerToQuestion(text, false, false);
            }
        } else if (text == null || text.length() == 0) {
            // An emptied field still stores the empty string and clears the error, leaving the
            // question unanswered but valid.
            addAnswerToQuestion(text, false, true);
            if (textContainer != null) {
                textContainer.setError(null);
            }

        }
    }

    /**
     * Dispatches on dataValidationId: 2 checks length through isValidText, 3 checks
     * validationPattern through isValidRegularExpression, and any other id counts as invalid.
     */
    private boolean validateAnswer(String text, int dataValidationId) {
        boolean isAnswerValid;
        switch (dataValidationId) {
            case 2:
                isAnswerValid = isValidText(text, question.paragraphTextValidationId);
                break;
            case 3:
                isAnswerValid = isValidRegularExpression(text, question.regularExpressionValidationId);
                break;
            default:
                return false;
        }
        return isAnswerValid;
    }

    /**
     * validationPattern is compared as a literal, case-sensitive string: ids 1 and 2 test
     * containment or its absence, 3 and 4 exact equality or inequality, and other ids fail.
     * Example: with pattern "ab", the text "cab" passes 1 and 4 but fails 2 and 3.
     */
    private boolean isValidRegularExpression(String text, int regularExpressionId) {
        switch (regularExpressionId) {
            case 1:
                return text.contains(question.validationPattern);
            case 2:
                return !text.contains(question.validationPattern);
            case 3:
                return text.equals(question.validationPattern);
            case 4:
                return !text.equals(question.validationPattern);
            default:
                return false;
        }
    }

    /**
     * Both bounds are inclusive: with paragraphValidationNumber 5, a five-character text passes id
     * 1 (at most) and id 2 (at least).
     */
    private boolean isValidText(String text, int paragraphTextValidationId) {
        switch (paragraphTextValidationId) {
            case 1:
                return text.length() <= question.paragraphValidationNumber;
            case 2:
                return text.length() >= question.paragraphValidationNumber;
            default:
                return false;
        }
    }

    /**
     * Every call persists the inspection. The signature is cleared only when the text differs from
     * currentAnswer ignoring case, or when no answer was saved before.
     */
    private void addAnswerToQuestion(String text, boolean isAnswered, boolean isAnswerValid) {
        question.isAnswered = isAnswered;
        question.answer = text;
        question.isAnswerValid = isAnswerValid;
        saveInspection();
        // A change in case only, such as "Ok" to "OK", is saved but keeps the signature and leaves
        // currentAnswer as it was.
        if (currentAnswer == null || !currentAnswer.equalsIgnoreCase(text)) {
            clearSign();
            currentAnswer = text;
        }
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable(int) needs API 21, so older devices set the same drawable by
        // resource id; only the text field is tinted, not the whole row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            answerTxt.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            answerTxt.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            answerTxt.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            answerTxt.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }

    private void setErrorText() {
        String errorText;
        // A custom message wins; otherwise the message is built from two string resources placed
        // around the question description, joined by single spaces.
        if (question.customErrorText != null) {
            errorText = question.customErrorText;
        } else {
            errorText = String.format("%s %s %s", mContext.getResources().getString(R.string.data_provided), question.description, mContext.getResources().getString(R.string.not_valid));
        }
        textContainer.setError(errorText);
    }

    /**
     * Showing google speech input dialog
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                mContext.getString(R.string.speech_prompt));
        // The cast requires mContext to be an Activity, and the result comes back to that
        // activity's onActivityResult with request code 100.
        try {
            ((Activity) mContext).startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException a) {
            // Devices with no speech recognizer get a short toast instead of an uncaught
            // exception.
            Toast.makeText(mContext,
                    mContext.getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
