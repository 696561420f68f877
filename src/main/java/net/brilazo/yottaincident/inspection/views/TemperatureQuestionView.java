/*
 * Records a list of temperature readings, each a label plus a value, as PossibleAnswer entries of
 * a Question. init inflates the layout and wraps question.accountPossibleAnswers in a
 * TemperatureListAdapter. It wires three inputs: the add button, Enter or Done on the value field,
 * and long clicks on rows. New readings go through addTemperature, while edits and deletions go
 * through the dialog from showQuestionItemEditDialog. Each path updates the question's list and
 * flags and then calls saveInspection. Read-only views hide the add row and open the dialog with
 * disabled fields.
 */
package net.brilazo.yottaincident.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.TemperatureListAdapter;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;

public class TemperatureQuestionView extends BaseQuestionView implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Input fields of the add row; the edit dialog declares its own key and value locals that
     * shadow these.
     */
    private EditText key;
    private EditText value;
    private LinearLayout temperatureView;
    private ListView temperatureList;
    private TemperatureListAdapter adapter;
    private ImageButton addTemperature;

    public TemperatureQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public TemperatureQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public TemperatureQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public TemperatureQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable is set before init because init hides the add row based on it.
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context mContext, Question question) {
        this.question = question;
        this.mContext = mContext;
        temperatureView = (LinearLayout) inflate(mContext, R.layout.question_temperature, this);
        addTemperature = temperatureView.findViewById(R.id.inspection_add_temperature);
        addTemperature.setOnClickListener(this);
        temperatureList = temperatureView.findViewById(R.id.inspection_temperature_answer);
        // The adapter gets the question's list; addTemperature later copies the adapter's list
        // back into question.accountPossibleAnswers.
        adapter = new TemperatureListAdapter(this.mContext, question.accountPossibleAnswers);
        temperatureList.setAdapter(adapter);
        temperatureList.setOnItemLongClickListener(this);
        // Any existing reading counts as an answer; an empty list leaves isAnswered as it was.
        if (question.accountPossibleAnswers.size() > 0)
            question.isAnswered = true;

        setupScrollAction();
        if (!isEditable)
            temperatureView.findViewById(R.id.inspection_add_new_temperature).setVisibility(GONE);
        key = temperatureView.findViewById(R.id.temperature_key);
        value = temperatureView.findViewById(R.id.temperature_value);
        value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the Done action adds the reading. Returning false leaves the event
                // unconsumed, so default handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    addTemperature();
                }
                return false;
            }
        });
        setupMediaActions();
        setQuestionString(temperatureView);

    }

    private void setupScrollAction() {
        // The touch listener is attached only when the list has rows. addTemperature calls this
        // again, so the first added reading turns it on. Later calls replace it with an equivalent
        // listener.
        if (adapter.getCount() > 0) {
            // Let the list scroll inside its scrolling parent
            temperatureList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the parent from intercepting the gesture, while returning false still
                    // lets the list handle the touch itself.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
    }

    /**
     * Sizes a ListView to show all rows at once by measuring each row with unbounded height and
     * summing the results plus the dividers between rows. Example: three rows of 48 px with a 2 px
     * divider give 144 + 2 × 2 = 148 px. Returns early when the list has no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as convertView, and layout params are set only
            // on the first pass.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Media buttons are wired only when uploadMedia is set and hidden otherwise; the documents
     * button appears only for uploadFile, and refreshMediaActions runs after all of them are
     * assigned.
     */
    private void setupMediaActions() {
        if (question.uploadMedia) {
            image = temperatureView.findViewById(R.id.inspection_picture_action);
            voice = temperatureView.findViewById(R.id.inspection_voice_action);
            video = temperatureView.findViewById(R.id.inspection_video_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            temperatureView.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            temperatureView.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            temperatureView.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }
        if(question.uploadFile){
            documents = temperatureView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }
        refreshMediaActions();

    }

    private void addTemperature() {
        // Does nothing unless both fields have text and the view is editable.
        if (TextUtils.isEmpty(key.getText().toString())) return;
        if (TextUtils.isEmpty(value.getText().toString())) return;
        if (!isEditable) return;
        PossibleAnswer newTemp = new PossibleAnswer();
        // The value gets a degree sign appended, so 4 becomes 4°. The label goes to
        // temperatureAnswer. The entry is flagged true with weight 0 and an empty description.
        newTemp.answer = value.getText().toString() + "°";
        newTemp.temperatureAnswer = key.getText().toString();
        newTemp.value = true;
        newTemp.description = "";
        newTemp.weightage = 0;
        adapter.addTemp(newTemp);
        key.setText("");
        value.setText("");
        // Copies the adapter's list back so the question holds the list with the new entry before
        // saveInspection runs.
        question.accountPossibleAnswers = adapter.getAllTemps();
        question.isAnswered = true;
        // Both fields were just cleared, and focus returns to the label field for the next
        // reading.
        key.requestFocus();
        saveInspection();
        clearSign();
        setupScrollAction();
    }

    @Override
    public void onClick(View v) {
        // Handles the add button here, then forwards every click, including this one, to the base
        // onClick.
        if (v.getId() == R.id.inspection_add_temperature) {
            addTemperature();
        }
        super.onClick(v);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final PossibleAnswer temperature = adapter.getItem(position);
        showQuestionItemEditDialog(temperature, position);
        // Returns false, so the long click is reported as not consumed.
        return false;
    }

    /**
     * Cancel and Update are added only for editable views, but Delete is added in both cases. An
     * empty field on Update shows a toast and reopens the dialog for the same entry, refilled from
     * its stored values, so the typed text is lost. A valid update edits the entry in place and
     * passes the value through getTemperatureValue.
     */
    private void showQuestionItemEditDialog(final PossibleAnswer temperature, final int pos) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.edit_temp_title);
        View view = inflate(mContext, R.layout.temperature_item_edit_dialog, null);
        final EditText key = view.findViewById(R.id.temperature_key);
        final EditText value = view.findViewById(R.id.temperature_value);
        key.setEnabled(isEditable);
        value.setEnabled(isEditable);
        key.setText(temperature.temperatureAnswer);
        value.setText(temperature.answer);
        builder.setView(view);
        if (isEditable) {
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (TextUtils.isEmpty(key.getText()) || TextUtils.isEmpty(value.getText())) {
                        shortToast(mContext.getString(R.string.enter_valid_temperature));
                        showQuestionItemEditDialog(temperature, pos);
                    } else {
                        temperature.temperatureAnswer = key.getText().toString();
                        temperature.answer = getTemperatureValue(value.getText().toString());
                        adapter.notifyDataSetChanged();
                        saveInspection();
                    }

                }
            });
        }
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the entry from question.accountPossibleAnswers, then notifies the
                // adapter. The question becomes unanswered once the last reading is gone.
                question.accountPossibleAnswers.remove(temperature);
                if (question.accountPossibleAnswers.size() == 0)
                    question.isAnswered = false;
                adapter.notifyDataSetChanged();
                saveInspection();
                // These are the dialog's own fields, not the add row's.
                key.setText("");
                value.setText("");
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Appends a degree sign only when none is present: 5 becomes 5°, and 5° stays 5°.
     */
    private String getTemperatureValue(String temp) {
        if (!temp.contains("°"))
            temp = temp + "°";
        return temp;
    }

    @Override
    protected void setFailedBg() {
        // Context.getDrawable needs API 21, so older versions set the same drawable on the list by
        // resource id.
        if(Build.VERSION.SDK_INT>=21){
            temperatureList.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        }else {
            temperatureList.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        // Same API split as setFailedBg, restoring edit_txt_bg on the list.
        if(Build.VERSION.SDK_INT>=21){
            temperatureList.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
        }else {
            temperatureList.setBackgroundResource(R.drawable.edit_txt_bg);
        }
    }


}
