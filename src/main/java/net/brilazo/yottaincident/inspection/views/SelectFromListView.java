/*
 * Shows a single-choice question as one text field holding the chosen answer, with a pick list in
 * a dialog and a clear button. The chosen answer is whichever entry of
 * question.accountPossibleAnswers has value set to true, and the field `selected` caches it
 * between calls. Confirming the dialog clears follow-ups for the old choice, re-reads the list,
 * adds follow-ups for the new choice, saves the inspection and refreshes the inspection UI if
 * follow-ups changed. Clearing unmarks every answer and drops the question's media, notes, tags
 * and follow-ups. Media, document and tag buttons are wired here and their clicks go on to the
 * base class.
 */
package net.brilazo.yottaincident.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.adapters.QuestionOptionsAdapter;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Attachments;
import net.brilazo.yottaincident.model.Question;

public class SelectFromListView extends BaseQuestionView {

    private LinearLayout checkboxQuestionView;
    /**
     * Answer found with value true by the last run of setRadioButtonPossibleAnswers; the dialog's
     * OK handler reads it once as the old choice and then, after a re-scan, as the new one.
     */
    private PossibleAnswer selected;
    private TextView selectedAnswer, clear;
    private RelativeLayout radioContainer;

    public SelectFromListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public SelectFromListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public SelectFromListView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * isEditable must be set before init, because setRadioButtonPossibleAnswers reads it while
     * deciding which click listeners to attach.
     */
    public SelectFromListView(Context context, Question question, boolean isEditable) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init (final Context context, final Question question){
        this.question = question;
        this.mContext = context;
        // With this view as the root, inflate attaches the layout to this view and returns that
        // root, so every findViewById below searches this view's own children.
        checkboxQuestionView = (LinearLayout) inflate(context, R.layout.question_select_list, this);
        selectedAnswer = checkboxQuestionView.findViewById(R.id.selected_list_item);
        radioContainer = checkboxQuestionView.findViewById(R.id.radio_container);
        clear = checkboxQuestionView.findViewById(R.id.clear_selection);

        // setRadioButtonPossibleAnswers runs before setupMediaActions, so isAnswered is already
        // set from the stored answers when refreshMediaActions runs at the end.
        setQuestionString(checkboxQuestionView);
        setRadioButtonPossibleAnswers();
        setupMediaActions();
    }

    @Override
    public void setUpTags() {
        // At a tags level above 1 the tag button is shown, but only if the inspection has tags to
        // offer; its icon changes to the "added" drawable when this question already has tags.
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            // With no inspection tags this returns early, so the media row is left as it is and
            // the else branch that may hide it never runs.
            if (inspectionUpdateListener.getInspectionTags() == null || inspectionUpdateListener.getInspectionTags().size() <= 0) return;
            questionTags = checkboxQuestionView.findViewById(R.id.question_tags);
            questionTags.setOnClickListener(this);
            questionTags.setVisibility(View.VISIBLE);
            if (question.questionTags != null && question.questionTags.size() > 0 && questionTags != null){
                questionTags.setImageResource(R.drawable.ic_tags_added);
            }
            if (questionTags != null){
                questionTags.setOnClickListener(this);
            }
        } else {
            // Below tags level 2 the whole media row is hidden when the question allows neither
            // media nor file uploads.
            if (!question.uploadMedia && !question.uploadFile)
                checkboxQuestionView.findViewById(R.id.media_layout).setVisibility(GONE);
        }
    }

    /**
     * Scans every possible answer and takes those with value true; if several are true the last
     * one wins, for example flags [false, true, true] leave the third answer shown and selected.
     * If none is true, selected and the field's text keep their earlier values.
     */
    private void setRadioButtonPossibleAnswers() {
        boolean radioSelected = false;
        for (PossibleAnswer answer : question.accountPossibleAnswers){
            if (answer.value) {
                selectedAnswer.setText(answer.description);
                question.isAnswered = true;
                selected = answer;
                radioSelected = true;
            }
        }

        if (!isEditable){
            selectedAnswer.setEnabled(false);
        }

        if (isEditable){
            clear.setOnClickListener(this);

            // When editable, the clear button is shown only once an answer is chosen; GONE removes
            // its space when nothing is selected.
            if (radioSelected)
                clear.setVisibility(VISIBLE);
            else
                clear.setVisibility(GONE);

            selectedAnswer.setOnClickListener(this);
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space so a read-only row keeps the same
            // layout.
            clear.setVisibility(View.INVISIBLE);
        }
    }

    private void setupMediaActions() {
        if (question.uploadMedia){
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

        if (question.uploadFile){
            documents = checkboxQuestionView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }

        if (question.isFailedQuestion)
            setFailedBg();

        refreshMediaActions();
    }

    /**
     * Builds the pick-list dialog over the question's own accountPossibleAnswers list, so the OK
     * handler sees whatever value flags that list holds when the dialog closes. With no answers,
     * the dialog shows an empty list.
     */
    private void showListSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = inflate(mContext, R.layout.list_dialog_options,null);
        ListView listView = view.findViewById(R.id.options_list);

        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0){
            QuestionOptionsAdapter adapter = new QuestionOptionsAdapter(mContext, question.accountPossibleAnswers);
            listView.setAdapter(adapter);
            // Stops the parent from taking the touch stream so the list can scroll inside the
            // dialog; returning false still lets the ListView handle the event itself.
            listView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        builder.setView(view);
        // Not cancelable, so the dialog closes only through its buttons; a read-only view gets
        // only OK, which skips every change.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (isEditable) {
                    boolean followUpCleared = false, followUpsUpdated = false;

                    // Follow-ups of the previous choice are cleared before the re-scan, because
                    // setRadioButtonPossibleAnswers then overwrites selected with the new choice.
                    if (selected != null)
                        followUpCleared = clearInspectionFollowUps(selected);

                    setRadioButtonPossibleAnswers();

                    // Follow-ups are added only when the re-scan found an answer that is still
                    // marked true.
                    if (selected != null && selected.value)
                        followUpsUpdated = updateInspectionFollowUps(selected);

                    // Either clearing old follow-ups or adding new ones sets the flag, so the UI
                    // is refreshed whenever the set of follow-up questions changed.
                    if (followUpsUpdated) {
                        if (!followUpCleared) followUpCleared = true;
                    }
                    saveInspection();
                    if (followUpCleared)
                        refreshInspectionUI();
                }
                dialogInterface.cancel();
            }
        });

        if (isEditable){
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
        }


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable exists only from API 21; older devices set the background from the
        // resource id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            radioContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            radioContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            radioContainer.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        } else {
            radioContainer.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }

    @Override
    public void onClick(View view) {
        // The clear button asks for confirmation first when the question takes media uploads,
        // since clearing also deletes that media; otherwise it clears at once.
        if (view.getId() == R.id.clear_selection){
            if (question.uploadMedia){
                showClearDialog();
            } else {
                clearRadioAnswer();
            }
        } else if (view.getId() == R.id.selected_list_item){
            showListSelection();
        }

        // Every click, including the two handled above, is then passed on to the base class
        // handler.
        super.onClick(view);

    }

    /**
     * Resets the question to unanswered: the position goes back to 0, stored media are deleted and
     * replaced by an empty Attachments, and the failed flag and notes are dropped. The field then
     * shows the default blank text.
     */
    private void clearRadioAnswer(){
        InspectionUtils utils = new InspectionUtils();
        question.selectedAnswerPositon = 0;
        question.isAnswered = false;
        utils.deleteQuestionMedia(getQuestion());
        question.attachments = new Attachments();
        question.isFailedQuestion = false;
        question.notes = null;
        question.isAnswered = false;
        selectedAnswer.setText(mContext.getText(R.string.default_blank));

        // Tags are emptied only at a tags level above 1 and only when the tag button exists, and
        // the button icon goes back to the plain drawable.
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            if (question.questionTags != null && question.questionTags.size() > 0 && questionTags != null) {
                question.questionTags.clear();
                questionTags.setImageResource(R.drawable.ic_tags);
            }
        }

        boolean followUpCleared = false;

        // Each answer still marked true is unmarked and its follow-ups cleared; the later UI
        // refresh depends on the result of the last such clear.
        for (PossibleAnswer answer : question.accountPossibleAnswers) {
            if (answer.value) {
                answer.value = false;
                followUpCleared = clearInspectionFollowUps(answer);
            }
        }
        saveInspection();
        refreshMediaActions();
        if(followUpCleared)
            refreshInspectionUI();

        // Hidden but keeping its space, as in the read-only case, until the next confirmed
        // selection shows it again.
        clear.setVisibility(INVISIBLE);
    }

    private void showClearDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.clear);
        builder.setMessage(R.string.clear_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearRadioAnswer();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
