/*
 * Lets the user answer a question by picking a severity from a dropdown filled from
 * SeverityController. The stored answer is a single PossibleAnswer whose answer text is the chosen
 * severity's id in decimal, and that text is read back on setup to preselect the matching row.
 * Each selection replaces the answer list, marks the question answered and saves the inspection.
 * Every selection after the first also clears the signature.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.controller.SeverityController;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.inspection.model.Severity;
import net.brilazo.yottaincident.model.Question;

public class SeverityQuestionView extends BaseQuestionView implements AdapterView.OnItemSelectedListener {

    private LinearLayout spinnerQuestionView, spinnerHolder;
    private Spinner spinner;
    private List<Severity> severities;
    /**
     * False until the first onItemSelected call; the spinner reports its initial selection through
     * that callback as well.
     */
    private boolean isSpinnerLoaded = false;
    /**
     * Reused for every selection: it is cleared in place and then set as
     * question.accountPossibleAnswers, so the question and this view share one list object.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public SeverityQuestionView(Context context) {
        super(context);
        init (context, null);
    }

    public SeverityQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init (context, null);
    }

    public SeverityQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init (context, null);
    }

    public SeverityQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        spinnerQuestionView = (LinearLayout) inflate(context, R.layout.question_dropdown, this);
        spinner = spinnerQuestionView.findViewById(R.id.inspection_dropdown_options);
        spinnerHolder = spinnerQuestionView.findViewById(R.id.spinner_holder);
        SeverityController severityController = new SeverityController(context);
        // The severity list is loaded once per view, and spinner positions index straight into it.
        severities = severityController.getAllSeverities();
        setQuestionString(spinnerQuestionView);
        setSpinnerPossibleAnswers();
        setupMediaActions();
    }


    private void setSpinnerPossibleAnswers() {
        // ArrayAdapter shows each Severity through its toString in a plain one-line row.
        ArrayAdapter adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, severities);
        spinner.setAdapter(adapter);
        // With stored answers, the spinner starts on the severity whose id matches the first
        // answer; with none, it keeps the adapter's default first row.
        if (question.accountPossibleAnswers.size()>  0){
            spinner.setSelection(findPossibleAnswerPosition());
        }

        // A read-only view gets no selection listener and a disabled spinner, so it never writes
        // answers.
        if (isEditable) {
            spinner.setOnItemSelectedListener(this);
        } else {
            spinner.setEnabled(false);
        }
    }

    /**
     * Returns the index of the severity whose id equals the first answer parsed as an integer, or
     * -1 if none matches; for example ids [3, 5, 7] and answer "5" give 1.
     */
    private int findPossibleAnswerPosition() {
        PossibleAnswer answer = question.accountPossibleAnswers.get(0);
        int position = -1;
        for (int i = 0; i < severities.size(); i++) {
            Severity severity = severities.get(i);
            // No break, so if two severities share an id the later index is kept; a non-numeric
            // answer makes parseInt throw NumberFormatException.
            if (Integer.parseInt(answer.answer) == severity.severityId) position = i;
        }
        return position;
    }

    private void setupMediaActions() {
        if (question.uploadMedia){
            image = spinnerQuestionView.findViewById(R.id.inspection_picture_action);
            voice = spinnerQuestionView.findViewById(R.id.inspection_voice_action);
            video = spinnerQuestionView.findViewById(R.id.inspection_video_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            spinnerQuestionView.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            spinnerQuestionView.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            spinnerQuestionView.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }

        if (question.uploadFile){
            documents = spinnerQuestionView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }

        if (question.isFailedQuestion)
            setFailedBg();

        refreshMediaActions();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        Severity severity = severities.get(position);
        answers.clear();
        PossibleAnswer answer = new PossibleAnswer();
        // Locale.ENGLISH keeps the digits ASCII, so Integer.parseInt in findPossibleAnswerPosition
        // can read the value back in any device locale.
        answer.answer = String.format(Locale.ENGLISH,"%d", severity.severityId);
        answer.value = true;
        answers.add(answer);
        question.isAnswered = true;
        question.accountPossibleAnswers = answers;
        saveInspection();

        // The first selection comes from the initial setup and must not clear the signature
        if(isSpinnerLoaded)
            clearSign();
        else
            isSpinnerLoaded = true;

    }

    @Override
    protected void setFailedBg() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Failure and normal backgrounds go on the spinner holder rather than the spinner;
            // from API 21 the drawable comes from Context.getDrawable.
            spinnerHolder.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            spinnerHolder.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            spinnerHolder.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            spinnerHolder.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }
}
