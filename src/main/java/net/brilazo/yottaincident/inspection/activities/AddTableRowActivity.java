/*
 * Builds a form with one field per column of the table question currently held in Session, and on
 * save hands the row back to that table view. onCreate works on either a fresh row or a clone of
 * the selected row, and gives every column an answer cell. addField then chooses a builder by
 * column type, and each builder's listeners write straight into that cell. Signature and location
 * fields share onClick through action views whose tags carry the column and label. Shared fields
 * record which field an action targets, so that onActivityResult and fillCurrentLocation write to
 * it. saveRow commits only after hasValue passes for each required column.
 */
package net.brilazo.yottaincident.inspection.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.activities.SignatureActivity;
import net.brilazo.yottaincident.controller.ItemsController;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.model.TableViewAnswers;
import net.brilazo.yottaincident.inspection.model.TableViewColoumns;
import net.brilazo.yottaincident.inspection.model.TableViewPossibleAnswers;
import net.brilazo.yottaincident.inspection.model.TableViewRows;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.inspection.views.InspectionTableView;
import net.brilazo.yottaincident.model.ItemCategory;
import net.brilazo.yottaincident.model.ListItem;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.Utils;

/**
 * Adds a row to the table question view held in Session, or with "IS_EDIT_MODE" edits the row that
 * view has selected. One field per column, written the way InspectionTableView reads the cells:
 * dates "MM/dd/yyyy HH:mm", times "HH:mm" (a range ends in temperatureAnswer), spinner cells by
 * possible answer id, list cells by item, geo cells latitude in temperatureAnswer and longitude in
 * answer, signatures as a local file. Edits go to a copy, so leaving without saving changes
 * nothing.
 */
public class AddTableRowActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Started without a "signature_type" extra, SignatureActivity answers these codes with the
     * drawing's path in "sign_path", as it does for SendInspectionFragment.
     */
    private static final int TABLE_SIGNATURE_REQUEST_CODE = 12001;
    /**
     * onActivityResult ignores any result that does not carry this code together with
     * TABLE_SIGNATURE_REQUEST_CODE.
     */
    private static final int TABLE_SIGNATURE_RESULT_CODE = 12002;
    /**
     * Matched in onRequestPermissionsResult to resume filling the location.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 103;
    /**
     * The same pattern is used to write, parse and default date cells. Locale.ENGLISH keeps the
     * stored text independent of the device language.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm";

    private InspectionTableView tableView;
    private Question question;
    private boolean isEditMode;
    /**
     * The row shown in the table while editing, and the copy the fields write to.
     */
    private TableViewRows editedRow;
    /**
     * The working row: a clone of editedRow in edit mode, or a new row. All field listeners write
     * into its cells, so the table is untouched until saveRow.
     */
    private TableViewRows row;
    private LinearLayout fields;
    /**
     * Set only after validation passes, so onDestroy keeps a new signature file exactly when the
     * row was saved.
     */
    private boolean isSaved;

    /**
     * signatureColumn, signatureAnswer and signatureLabel point at the signature field that the
     * latest build or tap targeted. onActivityResult writes the drawn file there.
     */
    private TableViewColoumns signatureColumn;
    private TableViewAnswers signatureAnswer;
    private TextView signatureLabel;
    /**
     * The last signature drawn on this screen. It is deleted when the screen closes unsaved.
     */
    private String newSignaturePath;
    /**
     * The location pair last built or tapped. fillCurrentLocation always writes into whichever
     * pair these hold.
     */
    private EditText latitudeText, longitudeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseQuestionView current = Session.getCurrentQuestion();
        // Only a table question view has columns and rows to edit; any other current question
        // closes the screen.
        if (!(current instanceof InspectionTableView)) {
            finish();
            return;
        }
        tableView = (InspectionTableView) current;
        question = tableView.getQuestion();
        isEditMode = getIntent().getBooleanExtra("IS_EDIT_MODE", false);
        if (isEditMode) {
            editedRow = tableView.getCurrentSelectedRow();
            // Edit mode needs a selected row; without one there is nothing to edit.
            if (editedRow == null) {
                finish();
                return;
            }
            // Works on a clone, so the row shown in the table keeps its cells until saveRow copies
            // them over.
            row = editedRow.cloneRow();
        } else {
            row = new TableViewRows();
        }

        setupActionBar();
        setTitles(getString(isEditMode ? R.string.edit_table_row : R.string.add_table_row), question.description);
        fields = findViewById(R.id.table_row_fields);
        InspectionUtils inspectionUtils = new InspectionUtils();
        for (TableViewColoumns column : question.tableViewColumns) {
            TableViewAnswers answer = inspectionUtils.getAnswerForColumnInRow(row.tableViewAnswers, column.accountInspectionModelTableViewColumnId);
            // A column without a cell in the row gets a new one appended. This lets every builder
            // and saveRow's lookup find a cell for each column.
            if (answer == null) {
                answer = new TableViewAnswers(column);
                row.tableViewAnswers.add(answer);
            }
            addField(column, answer);
        }
        findViewById(R.id.save_table_row).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_add_table_row;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving by the home arrow drops the copy; onDestroy then removes any unsaved
            // signature.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A signature drawn here but never saved is not kept.
        if (isFinishing() && !isSaved) {
            // isFinishing excludes a destroy that is not the screen closing, such as a
            // configuration change, so the drawn file survives that.
            Utils.deleteFile(newSignaturePath);
        }
        super.onDestroy();
    }

    private void addField(TableViewColoumns column, TableViewAnswers answer) {
        // Column types without their own branch, such as text, multi-line text and numbers, fall
        // through to a plain text field.
        int type = column.questionTypeId;
        if (type == QuestionTypes.LABEL.getQuestionTypeId()) {
            // A label is shown disabled with its stored text and no listener. It is never marked
            // required, and hasValue always accepts it.
            EditText label = addTextField(column.columnHeader, false, answer.answer);
            label.setEnabled(false);
        } else if (type == QuestionTypes.SPINNER.getQuestionTypeId()) {
            addPossibleAnswersField(column, answer);
        } else if (type == QuestionTypes.LIST.getQuestionTypeId()) {
            addListItemsField(column, answer);
        } else if (type == QuestionTypes.DATE.getQuestionTypeId()) {
            addDateField(column, answer);
        } else if (type == QuestionTypes.TIME.getQuestionTypeId()) {
            addTimeFields(column, answer);
        } else if (type == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            addSignatureField(column, answer);
        } else if (type == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
            addLocationFields(column, answer);
        } else {
            addAnswerTextField(column, answer);
        }
    }

    /**
     * A text field in the multi_row_question_text layout, with the hint and the required mark.
     */
    private EditText addTextField(String hint, boolean isRequired, String text) {
        // Inflated against fields without attaching, so it gets that parent's layout params, then
        // added explicitly.
        View layout = getLayoutInflater().inflate(R.layout.multi_row_question_text, fields, false);
        ((TextInputLayout) layout.findViewById(R.id.wo_text_container)).setHint(hint);
        if (isRequired)
            layout.findViewById(R.id.question_isrequired_icon).setVisibility(View.VISIBLE);
        EditText editText = layout.findViewById(R.id.wo_text_answer);
        editText.setText(text);
        fields.addView(layout);
        return editText;
    }

    private void addAnswerTextField(TableViewColoumns column, final TableViewAnswers answer) {
        EditText editText = addTextField(column.columnHeader, column.isRequired, answer.answer);
        // 10 whole numbers and 9 decimals, as for text questions; total, price and quantity
        // columns are summed, so they take numbers too.
        if (column.numberValidationId == 10) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (column.numberValidationId == 9 || column.isTotalRequired || column.isPriceColumn || column.isQuantityColumn) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (column.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        // A length filter applies only when the flag is set and maxLength is positive. setFilters
        // replaces any filters the layout set.
        if (column.isLengthRequired && column.maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(column.maxLength)});
        }
        // Each edit is copied into the cell at once, so saveRow reads cells rather than views.
        editText.addTextChangedListener(new AnswerWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                answer.answer = editable.toString();
            }
        });
    }

    /**
     * selection is an index into options, which counts the blank first entry.
     */
    private Spinner addSpinnerField(TableViewColoumns column, List<String> options, int selection) {
        View layout = getLayoutInflater().inflate(R.layout.wo_question_spinner, fields, false);
        ((TextView) layout.findViewById(R.id.wo_question)).setText(column.columnHeader);
        if (column.isRequired)
            layout.findViewById(R.id.question_isrequired_icon).setVisibility(View.VISIBLE);
        Spinner spinner = layout.findViewById(R.id.wo_dropdown_options);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options));
        spinner.setSelection(selection);
        fields.addView(layout);
        return spinner;
    }

    /**
     * The first entry is blank and stands for no answer (id 0).
     */
    private void addPossibleAnswersField(TableViewColoumns column, final TableViewAnswers answer) {
        // A column without possible answers offers only the blank entry.
        final List<TableViewPossibleAnswers> possibleAnswers = column.tableViewPossibleAnswers != null
                ? column.tableViewPossibleAnswers : new ArrayList<TableViewPossibleAnswers>();
        List<String> options = new ArrayList<>();
        options.add("");
        int selection = 0;
        for (TableViewPossibleAnswers possibleAnswer : possibleAnswers) {
            options.add(possibleAnswer.description);
            // Example: possible answers with ids 7 and 9 and a stored id of 9 give options blank,
            // first, second. The selection is then 2. A stored id that matches none leaves the
            // blank entry selected.
            if (possibleAnswer.accountInspectionModelTableViewPossibleAnswerId == answer.accountInspectionModelTableViewPossibleAnswerId) {
                selection = options.size() - 1;
            }
        }
        addSpinnerField(column, options, selection).setOnItemSelectedListener(new SelectionListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by one for the blank entry, so position 2 maps to
                // possibleAnswers index 1. Id 0 is what hasValue treats as unanswered.
                answer.accountInspectionModelTableViewPossibleAnswerId = position == 0 ? 0
                        : possibleAnswers.get(position - 1).accountInspectionModelTableViewPossibleAnswerId;
            }
        });
    }

    /**
     * Offers the active items of every stored item category; the first, blank entry clears the
     * cell.
     */
    private void addListItemsField(TableViewColoumns column, final TableViewAnswers answer) {
        // Flattens all categories, skipping categories without items and inactive items.
        final List<ListItem> items = new ArrayList<>();
        List<ItemCategory> categories = new ItemsController(this).getAllListItems();
        if (categories != null) {
            for (ItemCategory category : categories) {
                if (category.items == null)
                    continue;
                for (ListItem item : category.items) {
                    if (item.isActive)
                        items.add(item);
                }
            }
        }
        List<String> options = new ArrayList<>();
        options.add("");
        int selection = 0;
        // An item that is no longer stored stays on offer, so opening the row does not clear it.
        if (!TextUtils.isEmpty(answer.itemId) && findItem(items, answer.itemId) == null) {
            ListItem kept = new ListItem();
            kept.itemId = answer.itemId;
            kept.description = answer.itemName;
            items.add(kept);
        }
        for (ListItem item : items) {
            options.add(item.description);
            if (item.itemId != null && item.itemId.equals(answer.itemId)) {
                selection = options.size() - 1;
            }
        }
        addSpinnerField(column, options, selection).setOnItemSelectedListener(new SelectionListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Blank clears itemId, itemName and answer together. Otherwise answer mirrors the
                // item description so the cell has readable text.
                ListItem item = position == 0 ? null : items.get(position - 1);
                answer.itemId = item == null ? null : item.itemId;
                answer.itemName = item == null ? null : item.description;
                answer.answer = answer.itemName;
            }
        });
    }

    /**
     * Compares from the caller's non-empty id, so an item with a null itemId simply does not
     * match.
     */
    private ListItem findItem(List<ListItem> items, String itemId) {
        for (ListItem item : items) {
            if (itemId.equals(item.itemId))
                return item;
        }
        return null;
    }

    private void addDateField(final TableViewColoumns column, final TableViewAnswers answer) {
        final View layout = getLayoutInflater().inflate(R.layout.question_table_coloumn_date_view, fields, false);
        ((TextInputLayout) layout.findViewById(R.id.wo_text_container)).setHint(column.columnHeader);
        if (column.isRequired)
            layout.findViewById(R.id.question_isrequired_icon).setVisibility(View.VISIBLE);
        final EditText dateText = layout.findViewById(R.id.wo_date_answer);
        // The text box is disabled, so the update_date button is the only way to change the value.
        dateText.setEnabled(false);
        // The current time is filled in only on a new row, an empty cell and a column that asks
        // for a default.
        if (!isEditMode && column.allowDefaultDateTime && TextUtils.isEmpty(answer.answer)) {
            answer.answer = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date());
        }
        // Only the displayed text follows the column's year and time flags; the cell keeps the
        // full DATE_FORMAT string.
        dateText.setText(Utils.getDateStringForList(answer.answer, column.isIncludeYear, column.isIncludeTime));
        layout.findViewById(R.id.update_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate(column, answer, dateText);
            }
        });
        fields.addView(layout);
    }

    /**
     * Asks for the date, then the time when the column includes one.
     */
    private void pickDate(final TableViewColoumns column, final TableViewAnswers answer, final EditText dateText) {
        final Calendar calendar = Calendar.getInstance();
        try {
            // The picker starts from the stored date. Empty or unparsable text leaves the calendar
            // at now, because the parse failure is caught.
            if (!TextUtils.isEmpty(answer.answer))
                calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(answer.answer));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Both DatePickerDialog and Calendar count months from zero, so month passes
                // straight through. Hour and minute keep their earlier values until set below.
                calendar.set(year, month, day);
                if (column.isIncludeTime) {
                    new TimePickerDialog(AddTableRowActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            setDate(column, answer, dateText, calendar);
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), column.timeFormat != 1).show();
                } else {
                    // Without a time part, the stored value always ends in 00:00.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    setDate(column, answer, dateText, calendar);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setDate(TableViewColoumns column, TableViewAnswers answer, EditText dateText, Calendar calendar) {
        answer.answer = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(calendar.getTime());
        dateText.setText(Utils.getDateStringForList(answer.answer, column.isIncludeYear, column.isIncludeTime));
    }

    /**
     * One time field, or two for a time range: the start in answer and the end in
     * temperatureAnswer.
     */
    private void addTimeFields(TableViewColoumns column, TableViewAnswers answer) {
        // A range needs time ranges enabled and no duration. A duration column always gets a
        // single field.
        boolean isRange = column.enableTimeRange && !column.isIncludeDuration;
        // The default current time is filled in only for a single field on a new row with an empty
        // cell.
        if (!isRange && !isEditMode && column.allowDefaultDateTime && TextUtils.isEmpty(answer.answer)) {
            answer.answer = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
        }
        addTimeField(column, answer, false, isRange
                ? String.format("%s (%s)", column.columnHeader, getString(R.string.from)) : column.columnHeader);
        if (isRange) {
            addTimeField(column, answer, true, String.format("%s (%s)", column.columnHeader, getString(R.string.to)));
        }
    }

    private void addTimeField(final TableViewColoumns column, final TableViewAnswers answer, final boolean isEnd, String hint) {
        View layout = getLayoutInflater().inflate(R.layout.question_table_coloumn_time_view, fields, false);
        ((TextInputLayout) layout.findViewById(R.id.wo_text_container)).setHint(hint);
        if (column.isRequired)
            layout.findViewById(R.id.question_isrequired_icon).setVisibility(View.VISIBLE);
        final EditText timeText = layout.findViewById(R.id.wo_text_answer);
        // Not focusable, so a tap opens the picker instead of the keyboard.
        timeText.setFocusable(false);
        // isEnd picks which part of the cell this field shows and writes: temperatureAnswer for
        // the range end, answer otherwise.
        showTime(column, timeText, isEnd ? answer.temperatureAnswer : answer.answer);
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String current = isEnd ? answer.temperatureAnswer : answer.answer;
                int hour = 0, minute = 0;
                // Only hour:minute text is parsed; anything else opens the picker at 00:00. The
                // hour wraps by 24, so a stored duration of 27:30 opens at 3:30.
                if (current != null && current.matches("\\d+:\\d{2}")) {
                    hour = Integer.parseInt(current.substring(0, current.indexOf(':'))) % 24;
                    minute = Integer.parseInt(current.substring(current.indexOf(':') + 1));
                }
                new TimePickerDialog(AddTableRowActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        // Stored as hour:minute, so the next tap's pattern check can parse it
                        // again.
                        String time = String.format(Locale.ENGLISH, "%s:%s", Utils.twoDigitString(h), Utils.twoDigitString(m));
                        if (isEnd)
                            answer.temperatureAnswer = time;
                        else
                            answer.answer = time;
                        showTime(column, timeText, time);
                    }
                }, hour, minute, column.isIncludeDuration || column.timeFormat != 1).show();
            }
        });
        fields.addView(layout);
    }

    /**
     * A duration is shown as stored, a time in the column's format.
     */
    private void showTime(TableViewColoumns column, EditText timeText, String time) {
        timeText.setText(column.isIncludeDuration ? time : Utils.setTimeUsingFormat(column.timeFormat, time));
    }

    private TextView addActionField(TableViewColoumns column, int actionText) {
        // The action view carries the column as its plain tag and the label under
        // R.id.table_field_label. That lets the shared onClick tell signature from location and
        // find the right label.
        View layout = getLayoutInflater().inflate(R.layout.table_row_action_field, fields, false);
        if (column.isRequired)
            layout.findViewById(R.id.question_isrequired_icon).setVisibility(View.VISIBLE);
        TextView action = layout.findViewById(R.id.table_field_action);
        action.setText(actionText);
        action.setTag(column);
        action.setTag(R.id.table_field_label, layout.findViewById(R.id.table_field_label));
        action.setOnClickListener(this);
        fields.addView(layout);
        return layout.findViewById(R.id.table_field_label);
    }

    private void addSignatureField(TableViewColoumns column, TableViewAnswers answer) {
        // These point at the most recently built signature column until an action tap re-points
        // them.
        signatureColumn = column;
        signatureAnswer = answer;
        signatureLabel = addActionField(column, R.string.sign);
        showSignatureState();
    }

    private void showSignatureState() {
        // Counts as signed with either a local file or a stored answer, the same test hasValue
        // uses.
        boolean isSigned = !TextUtils.isEmpty(signatureAnswer.signatureLocalUrl) || !TextUtils.isEmpty(signatureAnswer.answer);
        signatureLabel.setText(String.format("%s: %s", signatureColumn.columnHeader,
                getString(isSigned ? R.string.signature_text : R.string.signature_missing)));
    }

    /**
     * A new row starts at this device's last known position; the numbers can be typed only when
     * the column allows it.
     */
    private void addLocationFields(TableViewColoumns column, final TableViewAnswers answer) {
        TextView label = addActionField(column, R.string.use_current_location);
        // The label shows the header. Its tag holds this column's two number fields, so onClick
        // finds the pair again.
        label.setText(column.columnHeader);
        latitudeText = addTextField(getString(R.string.latitude), false, answer.temperatureAnswer);
        longitudeText = addTextField(getString(R.string.longitude), false, answer.answer);
        label.setTag(new EditText[]{latitudeText, longitudeText});
        for (EditText editText : new EditText[]{latitudeText, longitudeText}) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // A non-editable column still fills through fillCurrentLocation and the action button;
            // only typing is blocked.
            editText.setEnabled(column.isLocationEditable);
        }
        // Latitude is written to temperatureAnswer and longitude to answer, the cell layout the
        // table view reads.
        latitudeText.addTextChangedListener(new AnswerWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                answer.temperatureAnswer = editable.toString();
            }
        });
        longitudeText.addTextChangedListener(new AnswerWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                answer.answer = editable.toString();
            }
        });
        // The position is filled in automatically only for a new row whose cell is empty in both
        // parts.
        if (!isEditMode && TextUtils.isEmpty(answer.answer) && TextUtils.isEmpty(answer.temperatureAnswer)) {
            fillCurrentLocation();
        }
    }

    @SuppressLint("MissingPermission")
    private void fillCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns at once. onRequestPermissionsResult calls this method again once the
            // permission is granted, writing into whichever pair latitudeText and longitudeText
            // then hold.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        if (locationManager != null) {
            // No fresh fix is requested: only the last known GPS position, then the network one.
            // Either can be absent, which ends in the toast.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            shortToast(R.string.no_location);
            return;
        }
        // setText fires the watchers, which store both numbers in the cell.
        latitudeText.setText(String.valueOf(location.getLatitude()));
        longitudeText.setText(String.valueOf(location.getLongitude()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty result, as when the request is interrupted, is handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                fillCurrentLocation();
            else
                shortToast(R.string.fine_geo_location_denied);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_table_row) {
            saveRow();
        } else if (view.getId() == R.id.table_field_action) {
            TableViewColoumns column = (TableViewColoumns) view.getTag();
            // Re-points the shared signature fields at this column's cell in the working copy and
            // its label, so the drawing lands in the tapped column.
            if (column.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                signatureColumn = column;
                signatureAnswer = new InspectionUtils().getAnswerForColumnInRow(row.tableViewAnswers, column.accountInspectionModelTableViewColumnId);
                signatureLabel = (TextView) view.getTag(R.id.table_field_label);
                startActivityForResult(new Intent(this, SignatureActivity.class), TABLE_SIGNATURE_REQUEST_CODE);
            } else {
                // The label's tag holds the latitude and longitude fields of this location column.
                EditText[] location = (EditText[]) ((View) view.getTag(R.id.table_field_label)).getTag();
                latitudeText = location[0];
                longitudeText = location[1];
                fillCurrentLocation();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The drawing is accepted only with both codes matching and a result intent present.
        if (requestCode == TABLE_SIGNATURE_REQUEST_CODE && resultCode == TABLE_SIGNATURE_RESULT_CODE && data != null) {
            String path = data.getStringExtra("sign_path");
            if (path != null) {
                // A signature drawn earlier on this screen is replaced; the row's saved one is
                // dropped only when the row is saved.
                TableViewAnswers savedSignature = isEditMode ? new InspectionUtils().getAnswerForColumnInRow(editedRow.tableViewAnswers,
                        signatureAnswer.accountInspectionModelTableViewColumnId) : null;
                // Example: a row saved with file A gets new drawing B; A matches the saved row, so
                // it is kept. Drawing C then deletes B, which does not match.
                if (savedSignature == null || !TextUtils.equals(savedSignature.signatureLocalUrl, signatureAnswer.signatureLocalUrl))
                    Utils.deleteFile(signatureAnswer.signatureLocalUrl);
                newSignaturePath = path;
                signatureAnswer.signatureLocalUrl = path;
                // Clears the stored answer so the new local file becomes the signature.
                signatureAnswer.answer = null;
                showSignatureState();
            }
        }
    }

    private boolean hasValue(TableViewColoumns column, TableViewAnswers answer) {
        // Checked by column type. Labels always pass. Spinners need a positive id and lists an
        // item id. Signatures need a file or an answer. Geo cells and time ranges need both parts.
        // Anything else needs text that is not blank after trimming.
        int type = column.questionTypeId;
        if (type == QuestionTypes.LABEL.getQuestionTypeId()) {
            return true;
        } else if (type == QuestionTypes.SPINNER.getQuestionTypeId()) {
            return answer.accountInspectionModelTableViewPossibleAnswerId > 0;
        } else if (type == QuestionTypes.LIST.getQuestionTypeId()) {
            return !TextUtils.isEmpty(answer.itemId);
        } else if (type == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            return !TextUtils.isEmpty(answer.signatureLocalUrl) || !TextUtils.isEmpty(answer.answer);
        } else if (type == QuestionTypes.GEO_LOCATION.getQuestionTypeId()
                || (type == QuestionTypes.TIME.getQuestionTypeId() && column.enableTimeRange && !column.isIncludeDuration)) {
            return !TextUtils.isEmpty(answer.answer) && !TextUtils.isEmpty(answer.temperatureAnswer);
        }
        return answer.answer != null && answer.answer.trim().length() > 0;
    }

    /**
     * Every required column must have a value. A new row is handed to the table view, an edited
     * one gets the copy's cells; either way the table redraws and the inspection is saved.
     */
    private void saveRow() {
        InspectionUtils inspectionUtils = new InspectionUtils();
        for (TableViewColoumns column : question.tableViewColumns) {
            // The cell is never null because onCreate added one per column. Validation stops at
            // the first missing required column, in column order.
            TableViewAnswers answer = inspectionUtils.getAnswerForColumnInRow(row.tableViewAnswers, column.accountInspectionModelTableViewColumnId);
            if (column.isRequired && !hasValue(column, answer)) {
                shortToast(getString(R.string.column_required, column.columnHeader));
                return;
            }
        }
        // Set before finish so onDestroy keeps the newly drawn signature file.
        isSaved = true;
        if (isEditMode) {
            // The saved row's old file is deleted only when a new one was drawn here and its path
            // differs.
            if (newSignaturePath != null) {
                TableViewAnswers oldSignature = inspectionUtils.getAnswerForColumnInRow(editedRow.tableViewAnswers,
                        signatureAnswer.accountInspectionModelTableViewColumnId);
                if (oldSignature != null && !TextUtils.equals(oldSignature.signatureLocalUrl, signatureAnswer.signatureLocalUrl))
                    Utils.deleteFile(oldSignature.signatureLocalUrl);
            }
            // The edited row object stays in the table and takes over the copy's cell list.
            editedRow.tableViewAnswers = row.tableViewAnswers;
            tableView.updateRow();
            tableView.clearSign();
        } else {
            tableView.attachRowToView(row);
        }
        finish();
    }

    /**
     * Leaves only afterTextChanged to implement.
     */
    private abstract static class AnswerWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Leaves only onItemSelected to implement.
     */
    private abstract static class SelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
