/*
 * Shows a question whose answer is a growing list of free-text log entries, kept in the question's
 * accountPossibleAnswers list and shown through an ActivityLogAdapter. The add button opens a
 * dialog, and a non-empty entry becomes a new PossibleAnswer that is appended through the adapter,
 * copied back into the question and saved with the inspection. When the adapter reports an item
 * through onDeleteItem, entries still marked new open an edit dialog offering update or delete,
 * and each of these saves again. init must run first, because it sets the question, context, list
 * and adapter that every other method uses.
 */
package net.brilazo.yottaincident.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.adapters.ActivityLogAdapter;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.listeners.DeleteActivityListener;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.Utils;

public class ActivityLogQuestionView extends BaseQuestionView implements View.OnClickListener, DeleteActivityListener {

    private ListView activityList;
    private LinearLayout activity_view;
    private ActivityLogAdapter adapter;

    public ActivityLogQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public ActivityLogQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public ActivityLogQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public ActivityLogQuestionView(Context context, Question q, boolean isEditable) {
        super(context);
        // isEditable is set before init because init and the dialogs read it to hide or wire the
        // add button and enable the text field.
        this.isEditable = isEditable;
        init(context, q);
    }

    public void init(final Context mContext, Question q) {
        this.question = q;
        this.mContext = mContext;

        activity_view = (LinearLayout) inflate(mContext, R.layout.question_activity_log, this);
        TextView add_log_btn = ((TextView) activity_view.findViewById(R.id.add_log));
        add_log_btn.setOnClickListener(this);

        activityList = (ListView) activity_view.findViewById(R.id.inspection_log_answer);
        adapter = new ActivityLogAdapter(this.mContext, q.accountPossibleAnswers, this);
        activityList.setAdapter(adapter);

        // A question that already has entries counts as answered; an empty list leaves isAnswered
        // as it was.
        if (q.accountPossibleAnswers.size() > 0)
            q.isAnswered = true;

        setupScrollAction();

        if (!isEditable){
            activity_view.findViewById(R.id.add_log).setVisibility(View.GONE);
        } else {
            activity_view.findViewById(R.id.add_log).setOnClickListener(this);
        }

        setupMediaActions();
        setQuestionString(activity_view);
    }

    private void setupScrollAction(){
        // The touch handler is installed only once the list has entries; addLogEntry calls this
        // again, so adding the first entry installs it.
        if(adapter.getCount() > 0) {
            // Keep the list scrollable inside the scrolling parent
            activityList.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the scrolling parent from taking the gesture so the list scrolls
                    // itself; returning false lets the list still handle the event normally.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
    }

    private void setupMediaActions() {
        if (question.uploadMedia) {
            image = (ImageButton) activity_view.findViewById(R.id.inspection_picture_action);
            voice = (ImageButton) activity_view.findViewById(R.id.inspection_voice_action);
            video = (ImageButton) activity_view.findViewById(R.id.inspection_video_action);

            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        }
        else {
            activity_view.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            activity_view.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            activity_view.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }
        // The documents button is only made visible and wired when uploadFile is set; otherwise it
        // keeps whatever visibility the layout gives it.
        if(question.uploadFile){
            documents = (ImageButton) activity_view.findViewById(R.id.inspection_documents);
            documents.setVisibility(View.VISIBLE);
            documents.setOnClickListener(this);
        }

        // Runs after the buttons are looked up, so the refresh sees the buttons assigned above.
        refreshMediaActions();
    }


    private void addLogEntry(String item) {
        // Read-only views ignore new entries even if the dialog was somehow confirmed.
        if(!isEditable)
            return;

        PossibleAnswer temp = new PossibleAnswer();
        temp.answer = item;
        temp.value = true;
        // isNew marks the entry as added in this view, which is what later lets onDeleteItem open
        // it for editing or deletion.
        temp.isNew = true;
        temp.lastUpdatedDate = Utils.getCurrentTime();
        temp.description = "";
        temp.weightage = 0;

        adapter.addTemp(temp);
        // The question's list is replaced with the adapter's list so the saved inspection includes
        // the new entry.
        question.accountPossibleAnswers = adapter.getAllTemps();
        question.isAnswered = true;
        saveInspection();
        clearSign();
        // Re-run so that the first entry added to an empty list gets the scroll handling.
        setupScrollAction();


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_log:
                showLogEntryDialog();
                break;

        }
        // The base class still gets every click, so the media and document buttons wired in
        // setupMediaActions are handled there.
        super.onClick(view);
    }

    public void showLogEntryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.add_log);
        View v = inflate(mContext, R.layout.activity_log_item_edit, null);
        final EditText value = (EditText) v.findViewById(R.id.activity_text);
        value.setEnabled(isEditable);

        builder.setView(v);

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With empty text the toast is shown and the dialog still closes, so nothing is
                // added and the user must press add again.
                if (!TextUtils.isEmpty(value.getText()))
                    addLogEntry(value.getText().toString());
                else
                    shortToast(mContext.getString(R.string.enter_valid_log));
            }
        });

        builder.create().show();
    }

    private void showQuestionItemEditDialog(final PossibleAnswer temperature, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.edit_log_item);
        View v = inflate(mContext, R.layout.activity_log_item_edit, null);
        final EditText key = (EditText) v.findViewById(R.id.activity_text);

        key.setEnabled(isEditable);

        key.setText(temperature.answer);
        builder.setView(v);

        // Read-only views get no cancel or update button and a disabled text field, leaving only
        // delete.
        if (isEditable) {
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });

            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!TextUtils.isEmpty(key.getText())) {
                        // The existing PossibleAnswer is changed in place rather than replaced,
                        // then the list is redrawn and saved.
                        temperature.answer = key.getText().toString();
                        adapter.notifyDataSetChanged();
                        saveInspection();
                    } else {
                        shortToast(mContext.getString(R.string.enter_valid_temperature));
                        // Re-opens the dialog for the same item; since the answer was not changed,
                        // the field shows the stored text again.
                        showQuestionItemEditDialog(temperature, pos);
                    }

                }
            });
        }

        // Delete is offered whether or not the view is editable.
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item is removed by object from the question's list; removing the last one
                // marks the question unanswered below.
                question.accountPossibleAnswers.remove(temperature);
                if (question.accountPossibleAnswers.size() == 0)
                    question.isAnswered = false;
                adapter.notifyDataSetChanged();
                saveInspection();
                key.setText("");
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable(int) needs API 21, so older devices set the background by resource
        // id instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activityList.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        else
            activityList.setBackgroundResource(R.drawable.failed_answer_bg);
    }

    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activityList.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        else
            activityList.setBackgroundResource(R.drawable.edit_txt_bg);
    }

    @Override
    public void onDeleteItem(int pos) {
        // Only entries with isNew set open the edit dialog; entries loaded from before are left
        // untouched.
        PossibleAnswer temp = adapter.getItem(pos);
        if(temp.isNew)
            showQuestionItemEditDialog(temp, pos);
    }
}
