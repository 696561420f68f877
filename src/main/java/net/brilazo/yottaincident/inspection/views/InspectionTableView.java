/*
 * Renders a table-type inspection question as a grid built at runtime: a heading row, one content
 * row per stored row and an optional totals row, each framed by horizontal separators. The
 * constructor that takes a question stores it, builds the grid through init and setupTableData,
 * and then wires the media buttons. Adding or editing a row starts AddTableRowActivity; the public
 * attachRowToView and updateRow then rebuild the grid with refreshTableView and call
 * saveInspection. The row the user last tapped, long-pressed or chose to edit is kept in
 * currentSelectedRow, which the edit and delete paths read.
 */
package net.brilazo.yottaincident.inspection.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.activities.ImagePreviewActivity;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.activities.AddTableRowActivity;
import net.brilazo.yottaincident.inspection.model.TableViewAnswers;
import net.brilazo.yottaincident.inspection.model.TableViewColoumns;
import net.brilazo.yottaincident.inspection.model.TableViewPossibleAnswers;
import net.brilazo.yottaincident.inspection.model.TableViewRows;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.model.Attachments;
import net.brilazo.yottaincident.model.Media;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.Utils;

public class InspectionTableView extends BaseQuestionView {

    /**
     * Root inflated from the table layout; holds the add-row button, the media action buttons and
     * the scroll view.
     */
    private LinearLayout mainHolder;
    /**
     * Scroll view around the table; it is the view that takes the failed-answer background.
     */
    private ScrollView verticalHolder;
    private LayoutInflater inflater;
    /**
     * Grid that setupTableData fills; refreshTableView empties it before each rebuild.
     */
    private TableLayout table;
    /**
     * Compared only in updateDataValidity: date checks run only when it is 0 or 5.
     */
    private int inspectionFlag;
    /**
     * The row view that currently shows the highlight, so the next tap can restore its stripe
     * colour.
     */
    private View selectedTableRow;
    /**
     * Row model read by editTableRow and deleteRow; set by tap, long press or the edit label.
     */
    private TableViewRows currentSelectedRow;

    /**
     * Tap handler for content rows, attached only when the table is editable.
     */
    private OnClickListener tableRowOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only one row is highlighted at a time: the previous row's background is reset to
            // its stripe first.
            if (selectedTableRow != null) {
                // Restores the stripe using the row's list index, the same parity attachRowTable
                // uses. For example, index 3 gives 3 % 2 = 1 and gets the alternate colour back,
                // while index 2 has its background cleared.
                if (question.tableViewRows.indexOf(selectedTableRow.getTag()) % 2 > 0) {
                    selectedTableRow.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.alternate_row_color));
                } else {
                    selectedTableRow.setBackgroundResource(0);
                }
            }
            view.setBackgroundColor(mContext.getResources().getColor(R.color.blue_semi_transparent_pressed));

            selectedTableRow = view;
            currentSelectedRow = (TableViewRows) view.getTag();
        }
    };

    /**
     * Long press selects the row and opens the edit/delete popup. Returning false leaves the event
     * unconsumed, so the row's tap handler can still run when the finger lifts.
     */
    private OnLongClickListener tableRowOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            currentSelectedRow = (TableViewRows) view.getTag();
            showRowEditDialog(view);
            return false;
        }
    };

    /**
     * Popup actions: edit opens the row editor, delete asks for confirmation first. Both act on
     * currentSelectedRow.
     */
    private PopupMenu.OnMenuItemClickListener tableRowMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_edit_table_row:
                    editTableRow();
                    break;
                case R.id.action_delete_table_row:
                    showRowDeleteAlertDialog();
                    break;
                default:
                    break;
            }

            return false;
        }
    };

    public InspectionTableView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public InspectionTableView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InspectionTableView(Context context) {
        super(context);
        init();
    }

    /**
     * Main constructor. The question, the editable flag and the inspection flag are assigned
     * before init, because init and the table build read all of them.
     */
    public InspectionTableView(Context context, Question question, boolean isEditable, int inspectionFlag) {
        super(context);
        this.question = question;
        this.isEditable = isEditable;
        this.inspectionFlag = inspectionFlag;
        init();
        setupMediaActions();
    }

    /**
     * Registers this view as the click listener for the media buttons only when the question
     * allows uploads; otherwise the buttons are hidden. The clicks themselves reach the base class
     * through onClick.
     */
    private void setupMediaActions() {
        if (question.uploadMedia) {
            image = mainHolder.findViewById(R.id.inspection_picture_action);
            voice = mainHolder.findViewById(R.id.inspection_voice_action);
            video = mainHolder.findViewById(R.id.inspection_video_action);

            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            mainHolder.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            mainHolder.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            mainHolder.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }

        if (question.uploadFile) {
            documents = mainHolder.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }

        // A question already marked failed starts with the failed background on the scroll view.
        if (question.isFailedQuestion) {
            setFailedBg();
        }
        refreshMediaActions();
    }

    /**
     * Inflates the layout into this view, finds the table and scroll view, and builds the grid. It
     * dereferences question, so question must be set first.
     */
    private void init() {
        inflater = LayoutInflater.from(mContext);
        mainHolder = (LinearLayout) inflate(mContext, R.layout.question_table, this);
        Button addRow = mainHolder.findViewById(R.id.add_table_row);
        verticalHolder = mainHolder.findViewById(R.id.table_vertical_scroll_view);
        table = mainHolder.findViewById(R.id.inspection_table_question_layout);
        setQuestionString(mainHolder);

        // The add-row button works only for editable, non-static questions; in every other case it
        // is hidden.
        if (isEditable && question.questionTypeId != QuestionTypes.STATIC.getQuestionTypeId())
            addRow.setOnClickListener(this);
        else
            addRow.setVisibility(GONE);

        setupTableData();
    }

    /**
     * Builds the grid in order: headings, content rows, then totals only when at least one column
     * asks for a total.
     */
    private void setupTableData() {
        boolean hasTotal = setHeadings();
        setMainData();

        if (hasTotal) {
            showTotalRow();
        }
    }

    /**
     * Appends a totals row only when rows exist. It keeps the same cells as the other rows:
     * padding when editable, one per column, then media and separator. Columns without a total get
     * a blank cell.
     */
    private void showTotalRow() {
        if (question.tableViewRows != null && question.tableViewRows.size() > 0) {
            View seperatorView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
            table.addView(seperatorView);

            TableRow totalRow = (TableRow) inflater.inflate(R.layout.template_table_row, table, false);

            if (isEditable) {
                //Padding
                LinearLayout emptyView = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, totalRow, false);
                totalRow.addView(emptyView);
            }
            double columnTotal = 0;
            LinearLayout totalColumn;
            TextView textView;

            for (TableViewColoumns column : question.tableViewColumns) {
                totalColumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, totalRow, false);
                textView = totalColumn.findViewById(R.id.coloumn_heading);
                if (column.isTotalRequired) {
                    columnTotal = getTotalForColumn(column.accountInspectionModelTableViewColumnId);
                    // Totals are shown with two decimals; for example, answers "1.5" and "2" give
                    // "3.50".
                    textView.setText(String.format(Locale.ENGLISH, "%.2f", columnTotal));
                }
                totalRow.addView(totalColumn);
            }

            //Media
            totalColumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, totalRow, false);
            totalRow.addView(totalColumn);

            //Seperator
            View coloumnSeperatorForTotal = inflater.inflate(R.layout.coloumn_separator, totalRow, false);
            totalRow.addView(coloumnSeperatorForTotal);

            table.addView(totalRow);

            seperatorView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
            table.addView(seperatorView);
        }
    }

    /**
     * Sums the answers for one column across all rows. Empty answers are skipped, and text that
     * Double.parseDouble rejects is logged and skipped, so it adds nothing to the total.
     */
    private double getTotalForColumn(int coloumnId) {
        double columnTotal = 0;
        if (question.tableViewRows != null) {
            for (TableViewRows row : question.tableViewRows) {
                TableViewAnswers tableAnswer = getAnswerForColoumnInRow(row, coloumnId);
                if (tableAnswer != null) {
                    if (!TextUtils.isEmpty(tableAnswer.answer)) {
                        try {
                            columnTotal += Double.parseDouble(tableAnswer.answer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return columnTotal;
    }

    /**
     * Adds the heading row between two separators and reports whether any column needs a total.
     */
    private boolean setHeadings() {
        View seperatorView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(seperatorView);

        TableRow headingsRow = (TableRow) inflater.inflate(R.layout.template_table_row, table, false);

        boolean hasTotal = false;

        // The padding cell lines up with the edit cell of content rows. Content rows exist only
        // when the list is non-empty, so the heading adds padding under the same condition.
        if (isEditable && question.tableViewRows != null && question.tableViewRows.size() > 0) {
            //Padding
            LinearLayout emptyView = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, headingsRow, false);
            headingsRow.addView(emptyView);
        }

        LinearLayout headingColumn;
        TextView headingText;

        for (TableViewColoumns column : question.tableViewColumns) {
            headingColumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, headingsRow, false);
            headingText = headingColumn.findViewById(R.id.coloumn_heading);
            headingText.setText(column.columnHeader);

            headingsRow.addView(headingColumn);

            if (column.isTotalRequired && !hasTotal) {
                hasTotal = true;
            }
        }

        //Media
        headingColumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_heading, headingsRow, false);
        headingText = headingColumn.findViewById(R.id.coloumn_heading);
        headingText.setText(R.string.media);
        headingsRow.addView(headingColumn);

        //Seperator
        View coloumnSeperator = inflater.inflate(R.layout.coloumn_separator, headingsRow, false);
        headingsRow.addView(coloumnSeperator);

        table.addView(headingsRow);

        seperatorView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(seperatorView);

        return hasTotal;
    }

    /**
     * Clears the invalid flag before drawing rows, because attachRowTable sets it again through
     * updateDataValidity for date cells. Any stored row also marks the question as answered.
     */
    private void setMainData() {
        question.isTableAnswersInValid = false;
        if (question.tableViewRows != null && question.tableViewRows.size() > 0) {
            if (!question.isAnswered)
                question.isAnswered = true;
            for (int i = 0; i < question.tableViewRows.size(); i++) {
                attachRowTable(question.tableViewRows.get(i), i);
            }
        }
    }

    /**
     * Appends a finished row, marks the question answered, redraws and saves. clearSign then runs
     * last.
     */
    public void attachRowToView(TableViewRows rowData) {
        if (question.tableViewRows == null) {
            question.tableViewRows = new ArrayList<>();
        }
        question.tableViewRows.add(rowData);

        question.isAnswered = true;
        refreshTableView();
        saveInspection();
        clearSign();
    }

    /**
     * Builds one content row: an edit cell when editable, one cell per column in column order, a
     * media cell and a separator. The row model is kept as the row's tag for the tap handlers.
     */
    private void attachRowTable(TableViewRows row, int position) {

        TableRow mainRow = (TableRow) inflater.inflate(R.layout.template_table_content_row, table, false);

        if (isEditable) {
            LinearLayout paddingView = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, mainRow, false);
            TextView edit = paddingView.findViewById(R.id.wo_edit);
            edit.setText(mContext.getString(R.string.edit));
            edit.setVisibility(VISIBLE);
            edit.setTag(row);

            paddingView.findViewById(R.id.wo_coloumn_content).setVisibility(GONE);
            mainRow.addView(paddingView);
            edit.setOnClickListener(this);
        }

        LinearLayout mainColumn;
        TextView columnContentTextView;
        TableViewAnswers tableAnswer;
        TableViewColoumns column;

        for (TableViewColoumns coloumn : question.tableViewColumns) {
            tableAnswer = getAnswerForColoumnInRow(row, coloumn.accountInspectionModelTableViewColumnId);
            column = coloumn;
            mainColumn = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, mainRow, false);
            columnContentTextView = mainColumn.findViewById(R.id.wo_coloumn_content);

            if (tableAnswer != null) {
                // A signature cell shows a green, bold label when either the stored answer or the
                // local file path is set. Its column and row tags let openLinkInView find the
                // answer again when it is tapped.
                if (coloumn.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId() && (!TextUtils.isEmpty(tableAnswer.answer) || !TextUtils.isEmpty(tableAnswer.signatureLocalUrl))) {
                    columnContentTextView.setText(R.string.signature_text);
                    mainColumn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Green));
                    columnContentTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.White));
                    columnContentTextView.setTypeface(null, Typeface.BOLD);
                    columnContentTextView.setTag(R.id.columnTag, column);
                    columnContentTextView.setTag(R.id.rowTag, row);
                    columnContentTextView.setOnClickListener(this);
                } else if (coloumn.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId() && !TextUtils.isEmpty(tableAnswer.answer) &&
                        !TextUtils.isEmpty(tableAnswer.temperatureAnswer)) {
                    // Location cells show temperatureAnswer then answer, separated by " , ", and
                    // only when both are non-empty; otherwise the cell is left blank.
                    String locationText = String.format(Locale.ENGLISH, "%s , %s", tableAnswer.temperatureAnswer, tableAnswer.answer);
                    columnContentTextView.setText(locationText);
                    columnContentTextView.setTag(R.id.columnTag, column);
                    columnContentTextView.setTag(R.id.rowTag, row);
                    columnContentTextView.setOnClickListener(this);
                } else if (coloumn.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
                    // Spinner cells show the description of the matching possible answer; if no id
                    // matches, the cell stays blank.
                    TableViewPossibleAnswers possibleAnswer = getPossibleAnswerForId(column.tableViewPossibleAnswers, tableAnswer.accountInspectionModelTableViewPossibleAnswerId);
                    if (possibleAnswer != null) {
                        ((TextView) mainColumn.findViewById(R.id.wo_coloumn_content)).setText(possibleAnswer.description);
                    }
                } else if (coloumn.questionTypeId == QuestionTypes.LIST.getQuestionTypeId()) {
                    ((TextView) mainColumn.findViewById(R.id.wo_coloumn_content)).setText(tableAnswer.itemName);
                } else {
                    // Date, time and plain answers need non-empty answer text. Only date cells
                    // feed the validity check.
                    if (!TextUtils.isEmpty(tableAnswer.answer)) {
                        if (coloumn.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
                            ((TextView) mainColumn.findViewById(R.id.wo_coloumn_content))
                                    .setText(Utils.getDateStringForList(tableAnswer.answer, column.isIncludeYear, column.isIncludeTime));
                            updateDataValidity(coloumn, tableAnswer);
                        } else if (coloumn.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
                            ((TextView) mainColumn.findViewById(R.id.wo_coloumn_content)).setText(getTimeTextFromAnswer(tableAnswer, column));
                        } else {
                            ((TextView) mainColumn.findViewById(R.id.wo_coloumn_content)).setText(tableAnswer.answer);
                        }
                    } else if (tableAnswer.accountInspectionModelTableViewColumnId > 0) {
                        ((TextView) mainColumn.findViewById(R.id.wo_coloumn_content)).setText(getColumnDescription(tableAnswer.accountInspectionModelTableViewColumnId,
                                tableAnswer.accountInspectionModelTableViewPossibleAnswerId));
                    }
                }
            }
            // Every column adds a cell even when no answer matches it, so cells stay aligned with
            // the headings.
            mainRow.addView(mainColumn);
        }

        //Tag and title if it has media.
        LinearLayout columnLayout = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, mainRow, false);
        TextView mediaContent = columnLayout.findViewById(R.id.wo_media_content);
        mediaContent.setVisibility(VISIBLE);
        mediaContent.setTag(row);

        // The media cell turns green when the row has any image, audio or video. The attachments
        // object must not be null because its lists are read directly.
        if (row.attachments.images.size() > 0 || row.attachments.audios.size() > 0 || row.attachments.videos.size() > 0) {
            columnLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Green));
            mediaContent.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            mediaContent.setTypeface(null, Typeface.BOLD);
        }
        mediaContent.setOnClickListener(this);
        columnLayout.findViewById(R.id.wo_coloumn_content).setVisibility(GONE);

        mainRow.addView(columnLayout);

        //Seperator
        View seperator = inflater.inflate(R.layout.coloumn_separator, mainRow, false);
        mainRow.addView(seperator);

        // Only editable tables get the select and popup handlers on the row.
        if (isEditable) {
            mainRow.setOnClickListener(tableRowOnClickListener);
            mainRow.setOnLongClickListener(tableRowOnLongClickListener);
        }
        mainRow.setTag(row);

        //Alternate rows
        if (position % 2 > 0) {
            mainRow.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.alternate_row_color));
        }

        table.addView(mainRow);

        View seperatorView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
        table.addView(seperatorView);
    }

    /**
     * Marks the table invalid when a date answer falls fewer than minLength whole days after
     * today. Both dates are cut to local midnight before subtracting. For example, an answer two
     * days ahead gives dayCount 2, and with minLength 3 the table is flagged; past dates give
     * negative counts.
     */
    private void updateDataValidity(TableViewColoumns column, TableViewAnswers answer) {
        if (column.isDataValidationRequired && column.dateValidationId == 1 && isEditable &&
                (inspectionFlag == 0 || inspectionFlag == 5)) {
            if (answer != null && !TextUtils.isEmpty(answer.answer)) {
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                long diff;
                Date date;
                Date answerDate = new Date();

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                date = calendar.getTime();

                // On a parse failure, answerDate stays at the current time and date becomes now.
                // After answerDate is cut to midnight, the gap is under one day and converts to 0
                // days.
                try {
                    answerDate = sdf.parse(answer.answer);
                } catch (Exception e) {
                    e.printStackTrace();
                    date = new Date();
                }

                calendar.setTime(answerDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                answerDate = calendar.getTime();

                diff = answerDate.getTime() - date.getTime();
                // TimeUnit.convert drops any partial day.
                long dayCount = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

                if (dayCount < column.minLength)
                    question.isTableAnswersInValid = true;
            }
        }
    }

    /**
     * Duration answers are shown as stored. Range answers show both ends, taken from answer and
     * temperatureAnswer, with the from/to labels. Any other time answer is formatted with the
     * column's time format.
     */
    private String getTimeTextFromAnswer(TableViewAnswers tableAnswer, TableViewColoumns column) {
        if (column.isIncludeDuration) {
            return tableAnswer.answer;
        } else {
            if (column.enableTimeRange) {
                return String.format("%s %s, %s %s ", mContext.getString(R.string.from),
                        Utils.setTimeUsingFormat(column.timeFormat, tableAnswer.answer), mContext.getString(R.string.to),
                        Utils.setTimeUsingFormat(column.timeFormat, tableAnswer.temperatureAnswer));
            } else {
                return Utils.setTimeUsingFormat(column.timeFormat, tableAnswer.answer);
            }
        }
    }

    /**
     * Returns the first possible answer with the given id, or null if none matches.
     */
    private TableViewPossibleAnswers getPossibleAnswerForId(List<TableViewPossibleAnswers> possibleAnswers,
                                                            int possibleAnswerId) {
        TableViewPossibleAnswers possibleAnswer = null;
        for (TableViewPossibleAnswers answer : possibleAnswers) {
            if (answer.accountInspectionModelTableViewPossibleAnswerId == possibleAnswerId) {
                possibleAnswer = answer;
                break;
            }
        }
        return possibleAnswer;
    }

    /**
     * Handles taps on signature and location cells, the only content cells given tags and a
     * listener. A signature opens the image preview with the local file when present, else the
     * stored answer. A location opens a geo URI in the maps app.
     */
    private void openLinkInView(View view) {
        TableViewColoumns column = (TableViewColoumns) view.getTag(R.id.columnTag);
        TableViewRows row = (TableViewRows) view.getTag(R.id.rowTag);
        TableViewAnswers tableAnswer = getAnswerForColoumnInRow(row, column.accountInspectionModelTableViewColumnId);

        if (column.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            Intent intent = new Intent(getContext(), ImagePreviewActivity.class);
            ArrayList<String> imageList = new ArrayList<>();
            if (!TextUtils.isEmpty(tableAnswer.signatureLocalUrl)) {
                imageList.add(tableAnswer.signatureLocalUrl);
            } else {
                imageList.add(tableAnswer.answer);
            }
            intent.putExtra("IMAGE_PREVIEW_LIST", imageList);
            getContext().startActivity(intent);
        } else if (column.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
            String mapUrl = String.format(Locale.ENGLISH, "geo:0,0?q=%s,%s(Selected Location)", tableAnswer.temperatureAnswer, tableAnswer.answer);
            Uri gmmIntentUri = Uri.parse(mapUrl);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            mContext.startActivity(mapIntent);
        }
    }

    /**
     * Scans every answer of the row without stopping, so if several answers share a column id the
     * last one wins. Returns null when none match.
     */
    private TableViewAnswers getAnswerForColoumnInRow(TableViewRows row, int columnId) {
        TableViewAnswers tableViewAnswers = null;
        for (TableViewAnswers answer : row.tableViewAnswers) {
            if (answer.accountInspectionModelTableViewColumnId == columnId) {
                tableViewAnswers = answer;
            }
        }
        return tableViewAnswers;
    }

    /**
     * Finds the column by id, then the possible answer's description; returns null if either is
     * missing. The scan does not stop, so the last matching answer wins.
     */
    private String getColumnDescription(int columnId, int answerId) {
        TableViewColoumns selectedColumn = null;
        for (TableViewColoumns column : question.tableViewColumns) {
            if (column.accountInspectionModelTableViewColumnId == columnId) {
                selectedColumn = column;
                break;
            }
        }

        String selectedAnswer = null;
        if (selectedColumn != null) {
            for (TableViewPossibleAnswers possibleAnswer : selectedColumn.tableViewPossibleAnswers) {
                if (possibleAnswer.accountInspectionModelTableViewPossibleAnswerId == answerId) {
                    selectedAnswer = possibleAnswer.description;
                }
            }
        }
        return selectedAnswer;
    }

    /**
     * Handles this view's own controls by id. Every click is then passed to the base class, which
     * handles the media buttons registered in setupMediaActions.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_table_row:
                addNewTableRow();
                break;
            case R.id.wo_coloumn_content:
                openLinkInView(view);
                break;
            case R.id.wo_edit:
                // The edit label carries its row as a tag, so editing works without selecting the
                // row first.
                currentSelectedRow = (TableViewRows) view.getTag();
                editTableRow();
                break;
            case R.id.wo_media_content:
                openTableMedia(view);
                break;
            default:
                break;
        }
        super.onClick(view);
    }

    /**
     * Stores the tapped row and this view in Session before opening the media screen in table
     * mode.
     */
    private void openTableMedia(View view) {
        Session.setInspectionTableRow((TableViewRows) view.getTag());
        Session.setCurrentQuestion(this);
        startMediaActivity(0, InspectionMediaActivity.INSPECTION_MEDIA_MODE_TABLE);
    }

    /**
     * Stores this view in Session before starting the row editor without the edit flag.
     */
    private void addNewTableRow() {
        Session.setCurrentQuestion(this);
        Intent addTableRowIntent = new Intent(mContext, AddTableRowActivity.class);
        mContext.startActivity(addTableRowIntent);
    }

    /**
     * Returns the row last chosen by tap, long press or edit label; it is null until one of these
     * happens.
     */
    public TableViewRows getCurrentSelectedRow() {
        return currentSelectedRow;
    }

    /**
     * Static questions hide the delete action, so their rows can be edited but not removed from
     * this menu.
     */
    private void showRowEditDialog(View view) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.inflate(R.menu.wo_table_row_iten_edit_menu);
        if (question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
            popupMenu.getMenu().findItem(R.id.action_delete_table_row).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(tableRowMenuItemClickListener);
        popupMenu.show();
    }

    /**
     * Same screen as adding a row, started with IS_EDIT_MODE set to true.
     */
    private void editTableRow() {
        Session.setCurrentQuestion(this);
        Intent addTableRowIntent = new Intent(mContext, AddTableRowActivity.class);
        addTableRowIntent.putExtra("IS_EDIT_MODE", true);
        mContext.startActivity(addTableRowIntent);
    }

    private void showRowDeleteAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.delete_table_row);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteRow();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.create().show();
    }

    /**
     * Deletes the row's files first, while the row object is still at hand, then removes it from
     * the list, redraws and saves. currentSelectedRow still points to the removed row afterwards.
     */
    private void deleteRow() {
        deleteMediaForCurrentRow(currentSelectedRow);
        question.tableViewRows.remove(currentSelectedRow);
        refreshTableView();
        saveInspection();
    }

    /**
     * Removes the local files of the row's images, audios and videos, plus the local signature
     * file of the first signature column InspectionUtils returns, if the row has an answer there.
     */
    private void deleteMediaForCurrentRow(TableViewRows currentSelectedRow) {
        deleteMedia(currentSelectedRow.attachments);
        InspectionUtils inspectionUtils = new InspectionUtils();
        TableViewColoumns signatureColumn = inspectionUtils.getColumnForQuestiontype(question.tableViewColumns, QuestionTypes.SIGNATURE.getQuestionTypeId());

        if (signatureColumn != null) {
            TableViewAnswers signatureAnswer = inspectionUtils.getAnswerForColumnInRow(currentSelectedRow.tableViewAnswers, signatureColumn.accountInspectionModelTableViewColumnId);

            if (signatureAnswer != null) {
                Utils.deleteFile(signatureAnswer.signatureLocalUrl);
            }
        }
    }

    private void deleteMedia(Attachments attachments) {

        for (Media media : attachments.images) {
            Utils.deleteFile(media.localPath);
        }


        for (Media media : attachments.audios) {
            Utils.deleteFile(media.localPath);
        }


        for (Media media : attachments.videos) {
            Utils.deleteFile(media.localPath);
        }
    }

    /**
     * Called after a row has been changed in place; redraws the grid and saves.
     */
    public void updateRow() {
        refreshTableView();
        saveInspection();
    }

    /**
     * Clears the grid before rebuilding; without removeAllViews, every refresh would append a
     * second copy of all rows.
     */
    public void refreshTableView() {
        table.removeAllViews();
        setupTableData();
    }

    /**
     * Applies the failed-answer drawable to the scroll view, using setBackground with getDrawable
     * from API 21 on and setBackgroundResource below that.
     */
    @Override
    protected void setFailedBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            verticalHolder.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            verticalHolder.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    /**
     * Clears the scroll view's background, with the same API 21 split as setFailedBg.
     */
    @Override
    protected void resetQuestionBg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            verticalHolder.setBackground(null);
        } else {
            verticalHolder.setBackgroundResource(0);
        }
    }
}
