/*
 * Builds a multi-row table for one question, with one row per list item and one answer per column
 * in each row. The LIST column of each row is prefilled with the item's description. `getView`
 * inflates a fresh row view each time, and `setupRowUI` adds a view for each answer according to
 * its column type. Spinner choices are written back into the row's answers, and the row's switch
 * sets `isRowSelected`. The rows in `multiRows` therefore hold all state, and views are rebuilt
 * from them.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.inspection.model.TableViewAnswers;
import net.brilazo.yottaincident.inspection.model.TableViewColoumns;
import net.brilazo.yottaincident.inspection.model.TableViewRows;
import net.brilazo.yottaincident.inspection.views.InspectionTableView;
import net.brilazo.yottaincident.model.ListItem;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.Utils;

/**
 * The adapter is the single check listener for every row's switch, and it finds the row through
 * the switch's tag.
 */
public class MultiTableRowsAdapter  extends YottaBaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private Question question;
    private List<TableViewRows> multiRows;
    private InspectionTableView tableview;
    private List<ListItem> items;
    /**
     * Holds a question type id, not a column id. It becomes the LIST type id when a LIST column
     * exists, and otherwise stays 0.
     */
    private int mainQuestionId;



    public MultiTableRowsAdapter(Context context, InspectionTableView tableView,List<ListItem> items) {
        super(context);
        this.tableview = tableView;
        question = tableview.getQuestion();
        multiRows = new ArrayList<>();
        this.items = items;
        // Rows are built once here. `getCount` uses `items` while `getItem` uses `multiRows`, and
        // both have the same length only because of this step.
        setupRowAdapter(items);
    }


    /**
     * For example, 3 items and 4 columns give 3 rows, each with 4 answers in column order.
     */
    private void setupRowAdapter(List<ListItem> items){
        for(ListItem item : items){
            TableViewRows row = new TableViewRows();
            for(TableViewColoumns coloumn :question.tableViewColumns){
                TableViewAnswers answer = new TableViewAnswers(coloumn);
                if(coloumn.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()){
                    // Storing the type id means `setupRowUI` compares type ids, not columns.
                    mainQuestionId = coloumn.questionTypeId;
                    answer.answer = item.description;
                }
                row.tableViewAnswers.add(answer);
            }
            multiRows.add(row);

        }
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TableViewRows getItem(int position) {
        return multiRows.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout myRow;
        // `convertView` is ignored and a new view is inflated each time, so the views that
        // `setupRowUI` adds never pile up on a reused row.
        View view =  inflater.inflate(R.layout.multi_row_table_adapter_item, parent, false);
       myRow = view.findViewById(R.id.row_container);

       setupRowUI(getItem(position),myRow,position);
       SwitchCompat switchCompat = view.findViewById(R.id.checked_row_item);
       // The position tag is read back in `onCheckedChanged` to find the row.
       switchCompat.setTag(position);
       switchCompat.setOnCheckedChangeListener(this);

        return view;
    }

    /**
     * LIST and spinner-header columns go into the main value container as a header plus answer
     * text. Other SPINNER, TEXT, DATE and TIME columns get input views added to the row layout and
     * tagged with the column id. Columns of any other type add nothing.
     */
    private void setupRowUI(TableViewRows myRow, LinearLayout layout,int position){

        for(TableViewAnswers answer : myRow.tableViewAnswers){
            // Every answer is created from a column of this question, so a matching column exists
            // as long as `tableViewColumns` is unchanged.
            TableViewColoumns coloumn = getColumnForAnswer(answer.accountInspectionModelTableViewColumnId);
            if(coloumn.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()) {
                if (mainQuestionId == coloumn.questionTypeId) {
                    View rowLayout = null;
                    rowLayout = inflater.inflate(R.layout.multi_row_item_list_header, layout, false);
                    TextView header = rowLayout.findViewById(R.id.list_header_question);
                    header.setText(coloumn.columnHeader);
                    TextView listAnswer = rowLayout.findViewById(R.id.list_answer);
                    listAnswer.setText(answer.answer);

                    LinearLayout linearLayout = layout.findViewById(R.id.main_row_value_container);
                    linearLayout.addView(rowLayout);

                }

            }else if (coloumn.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
                if(mainQuestionId == coloumn.questionTypeId){
                    View rowLayout = null;
                    rowLayout = inflater.inflate(R.layout.multi_row_item_spinner_header, layout, false);
                    TextView header = rowLayout.findViewById(R.id.spinner_header_question);
                    header.setText(coloumn.columnHeader);
                    TextView spinnerAnswer = rowLayout.findViewById(R.id.spinner_answer);
                    // Uses the row position as an index into the possible answers, so the n-th row
                    // shows the n-th possible answer. There must be at least as many possible
                    // answers as rows.
                    spinnerAnswer.setText(coloumn.tableViewPossibleAnswers.get(position).description);

                    LinearLayout linearLayout = layout.findViewById(R.id.main_row_value_container);
                    linearLayout.addView(rowLayout);
                }else {
                    View rowLayout = null;
                    rowLayout = inflater.inflate(R.layout.wo_question_spinner, layout, false);
                    layout.addView(rowLayout);
                    initSpinnerView(rowLayout, answer, coloumn);
                    // The column id tag lets the inflated view be matched back to its column.
                    rowLayout.setTag(coloumn.accountInspectionModelTableViewColumnId);
                }
            }
            else if (coloumn.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()) {
                View rowLayout = null;
                rowLayout = inflater.inflate(R.layout.multi_row_question_text, layout, false);
                layout.addView(rowLayout);
                initTextView(rowLayout, answer, coloumn);
                rowLayout.setTag(coloumn.accountInspectionModelTableViewColumnId);
                EditText editText = rowLayout.findViewById(R.id.wo_text_answer);
                editText.setTag(coloumn.accountInspectionModelTableViewColumnId);

            }else if (coloumn.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
                View rowLayout = null;
                rowLayout = inflater.inflate(R.layout.question_table_coloumn_date_view, layout, false);
                layout.addView(rowLayout);
                initTextView(rowLayout, answer, coloumn);
                rowLayout.setTag(coloumn.accountInspectionModelTableViewColumnId);
                EditText editText = rowLayout.findViewById(R.id.wo_date_answer);
                editText.setTag(coloumn.accountInspectionModelTableViewColumnId);
                ImageView imageView = rowLayout.findViewById(R.id.update_date);
                imageView.setTag(coloumn.accountInspectionModelTableViewColumnId);
                // The date field is not editable. The `update_date` image next to it carries the
                // same column id tag.
                editText.setEnabled(false);

            }else if (coloumn.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
                View rowLayout = null;
                rowLayout = inflater.inflate(R.layout.question_table_coloumn_time_view, layout, false);
                layout.addView(rowLayout);
                initTextView(rowLayout, answer, coloumn);
                rowLayout.setTag(coloumn.accountInspectionModelTableViewColumnId);
                EditText editText = rowLayout.findViewById(R.id.wo_text_answer);
                editText.setTag(coloumn.accountInspectionModelTableViewColumnId);
            }

        }
    }

    /**
     * Linear search by column id, returning null when no column matches.
     */
    private TableViewColoumns getColumnForAnswer(int coloumnId){
        for(TableViewColoumns coloumn : question.tableViewColumns){
            if(coloumn.accountInspectionModelTableViewColumnId == coloumnId){
                return coloumn;
            }
        }
        return null;
    }

    /**
     * Shared by the text, date and time layouts. The required icon and hint come from the column.
     * DATE values are shown as MM/dd/yyyy. If the layout has no `wo_text_answer` view, no value is
     * written.
     */
    private void initTextView(View textLayout, TableViewAnswers answer, TableViewColoumns coloumn) {

        if(coloumn.isRequired)
            textLayout.findViewById(R.id.question_isrequired_icon).setVisibility(View.VISIBLE);

        TextInputLayout textInputLayout = textLayout.findViewById(R.id.wo_text_container);
        if(coloumn.columnHeader != null)
            textInputLayout.setHint(coloumn.columnHeader);

        TextInputEditText textAnswer = textLayout.findViewById(R.id.wo_text_answer);
        if (textAnswer != null) {

            if (coloumn.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()) {
                textAnswer.setText(answer.answer);
            } else if (coloumn.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
                textAnswer.setText(getDateFromAnswer(answer.answer));
            } else if (coloumn.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
                textAnswer.setText(answer.answer);
            }

        }

    }

    /**
     * Labels the spinner with the column header and fills it from the column's possible answers.
     */
    private void initSpinnerView(View rootView, TableViewAnswers answer, TableViewColoumns coloumn){
        TextView textView = rootView.findViewById(R.id.wo_question);
        textView.setText(coloumn.columnHeader);

        Spinner possibleAnswers = rootView.findViewById(R.id.wo_dropdown_options);
        setSpinnerPossibleAnswers(possibleAnswers,answer,coloumn);
        if(coloumn.isRequired)
            rootView.findViewById(R.id.question_isrequired_icon).setVisibility(View.VISIBLE);
    }

    /**
     * The `ArrayAdapter` shows each possible answer through its `toString`. If several possible
     * answers match the stored id, the last match is selected. With no match, the first entry
     * stays selected.
     */
    private void setSpinnerPossibleAnswers(Spinner spinner, final TableViewAnswers answer, final TableViewColoumns question){
        ArrayAdapter adapter = new ArrayAdapter(mContext,
                android.R.layout.simple_list_item_1, question.tableViewPossibleAnswers);
        spinner.setAdapter(adapter);
        // The stored answer is shown, and the answer shown is recorded in the row.
        for (int i = 0; i < question.tableViewPossibleAnswers.size(); i++) {
            if (question.tableViewPossibleAnswers.get(i).accountInspectionModelTableViewPossibleAnswerId == answer.accountInspectionModelTableViewPossibleAnswerId) {
                spinner.setSelection(i);
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes into the `TableViewAnswers` object held in `multiRows`, so the choice
                // survives the row being rebuilt.
                answer.accountInspectionModelTableViewPossibleAnswerId = question.tableViewPossibleAnswers.get(position).accountInspectionModelTableViewPossibleAnswerId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Converts a stored yyyy-MM-dd'T'HH:mm:ss value to MM/dd/yyyy, the same conversion the list
     * adapters use.
     */
    private String getDateFromAnswer(String scheduleDate){
        return Utils.getFormatedDate(scheduleDate, "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss");
    }


    /**
     * Returns the row's answer for the given column id, or null when the row has none.
     */
    private TableViewAnswers getTableAnswerFromRow(int coloumnId, TableViewRows row){

        for(TableViewAnswers answer : row.tableViewAnswers){

            if(answer.accountInspectionModelTableViewColumnId == coloumnId){
                return answer;
            }
        }
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked){
       // The tag set in `getView` is an Integer and is unboxed here to the row position.
       int position = (int)compoundButton.getTag();
       TableViewRows tableViewRows = multiRows.get(position);

       // `isRowSelected` mirrors the switch state for the row at that position.
       if(checked){
          tableViewRows.isRowSelected = true;
       }else {
           tableViewRows.isRowSelected = false;
       }

    }
}
