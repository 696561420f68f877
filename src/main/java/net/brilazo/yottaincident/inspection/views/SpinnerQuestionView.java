/*
 * Shows a question as a drop-down of its possible answers and writes the user's pick back into the
 * Question. init inflates the layout, fills the spinner from question.accountPossibleAnswers and
 * preselects the entry whose value flag is set. It then wires or hides the media and document
 * buttons. The question's PossibleAnswer list is the shared state: the adapter displays it, and
 * onItemSelected rewrites its value flags before calling saveInspection and clearSign. A read-only
 * view never registers the selection listener and disables the spinner instead.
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

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;

public class SpinnerQuestionView extends BaseQuestionView implements AdapterView.OnItemSelectedListener {
    private Spinner spinner;
    /**
     * Starts false, so the callback that follows the initial setSelection is not taken as a user
     * answer.
     */
    private boolean isSpinnerLoaded = false;
    private LinearLayout spinnerQuestionView;
    private LinearLayout spinnerHolder;

    public SpinnerQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    /**
     * isEditable is stored before init because setSpinnerPossibleAnswers reads it to choose
     * between listening for picks and disabling the spinner.
     */
    public SpinnerQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context mContext, Question question) {
        this.question = question;
        this.mContext = mContext;

        // With this view as root, inflate attaches question_dropdown and returns that root, so the
        // cast works only because this view is a LinearLayout.
        spinnerQuestionView = (LinearLayout) inflate(mContext, R.layout.question_dropdown, this);
        spinner = spinnerQuestionView.findViewById(R.id.inspection_dropdown_options);
        spinnerHolder = spinnerQuestionView.findViewById(R.id.spinner_holder);
        setQuestionString(spinnerQuestionView);
        setSpinnerPossibleAnswers();
        setupMediaActions();
    }

    /**
     * With a tags level above 1 and a non-empty tag list, this shows the tag button and swaps its
     * icon when the question already has tags. With level 1 or less, it hides the whole media row
     * when the question allows neither media nor file upload. A level above 1 with no tags changes
     * nothing. inspectionUpdateListener is dereferenced without a null check, so it must be set
     * before this runs.
     */
    @Override
    public void setUpTags() {

        if(inspectionUpdateListener.getInspectionTagsLevel() > 1){
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                this.questionTags = spinnerQuestionView.findViewById(R.id.question_tags);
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
            if ( !question.uploadMedia && !question.uploadFile) {
                View mediaLayout= spinnerQuestionView.findViewById(R.id.media_layout);
                mediaLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setSpinnerPossibleAnswers() {
        // The adapter wraps the question's own list, so positions in onItemSelected index that
        // same list.
        ArrayAdapter adapter = new ArrayAdapter(mContext, android.R.layout.simple_list_item_1,
                question.accountPossibleAnswers);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(findPossibleAnswerPosition(question.accountPossibleAnswers)));
        if (isEditable)
            spinner.setOnItemSelectedListener(this);
        else
            spinner.setEnabled(false);

    }

    /**
     * Scans the whole list and returns the last answer whose value flag is true, or null when none
     * is set. Each flagged entry also marks the question answered. Example: flags false, true,
     * true return the third entry.
     */
    private PossibleAnswer findPossibleAnswerPosition(List<PossibleAnswer> accountPossibleAnswers) {

        PossibleAnswer answer = null;
        for (int i = 0; i < accountPossibleAnswers.size(); i++) {
            if (accountPossibleAnswers.get(i).value) {
                answer = accountPossibleAnswers.get(i);
                question.isAnswered = true;

            }
        }
        return answer;
    }

    /**
     * Media buttons get this view as click listener only when uploadMedia is set; otherwise they
     * are hidden. The documents button is shown only for uploadFile. refreshMediaActions runs
     * last, after the button fields are assigned.
     */
    private void setupMediaActions() {
        if (question.uploadMedia) {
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

        if(question.uploadFile){
            documents = spinnerQuestionView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }

        if(question.isFailedQuestion)
            setFailedBg();

        refreshMediaActions();

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The first callback comes from the initial selection, not from the user
        if (isSpinnerLoaded) {
            // Position indexes question.accountPossibleAnswers directly because the adapter was
            // built over that list.
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(position);
            int accountPossibleAnswerId = possibleAnswer.accountPossibleAnswerId;
            question.answer = possibleAnswer.description;
            // Sets value true on every entry whose id equals the picked one and false on the rest,
            // so a new pick clears the old flag. Example: ids 5, 7, 9 with 7 picked give false,
            // true, false.
            for (PossibleAnswer answer : question.accountPossibleAnswers) {
                answer.value = accountPossibleAnswerId == answer.accountPossibleAnswerId;
                question.isAnswered = true;
            }
            // Saving and clearSign happen only for user picks; the first callback only sets
            // isSpinnerLoaded.
            saveInspection();
            clearSign();
        } else {
            isSpinnerLoaded = true;
        }

    }

    /**
     * Left empty, so losing the selection keeps the previous flags and answer.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable exists only from API 21, so older versions set the same drawable by
        // resource id on the spinner holder.
        if(Build.VERSION.SDK_INT>=21){
            spinnerHolder.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        }else {
            spinnerHolder.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        // Same API split as setFailedBg, restoring edit_txt_bg.
        if(Build.VERSION.SDK_INT>=21){
            spinnerHolder.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        }else {
            spinnerHolder.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }
}
