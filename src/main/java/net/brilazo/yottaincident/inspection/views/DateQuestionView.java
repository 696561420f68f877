/*
 * Shows a date question whose answer is either one date, optionally with a time, or a start/end
 * range, and lets editable users pick it through dialogs. A single date goes through a date
 * picker, then a time picker when time is included. The chosen parts are kept in the
 * mYear..mMinutes fields until addAnswerToQuestion writes them out. A range goes through a
 * calendar-range dialog instead. Both paths store the result in the first PossibleAnswer in
 * MM/dd/yyyy HH:mm form, save the inspection and redraw the text, which getFormattedDate reformats
 * to match the question's settings.
 */
package net.brilazo.yottaincident.inspection.views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;

public class DateQuestionView extends BaseQuestionView implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private LinearLayout container, dateContainer;
    /**
     * Start date text, and the end date text that is shown only for range questions.
     */
    TextView dateText, dateToText;
    /**
     * Picker state shared between the date and time callbacks; showDatePickerDialog seeds it, and
     * onDateSet and onTimeSet overwrite it before saving.
     */
    int mYear, mDay, mMonth, mHours, mMinutes;
    /**
     * Counts onDateSet calls for the dialog now open; it is reset to 0 on each show, so only the
     * first callback is handled.
     */
    int dialogCount = 0;
    /**
     * Reused list that becomes the question's answer list after each pick.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();
    /**
     * Incident status and date from the constructor; they are used only to choose the base day for
     * the after-date rule in showDatePickerDialog.
     */
    private int incidentStatus;
    private String dateOfIncident;

    public DateQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public DateQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public DateQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public DateQuestionView(Context context, Question question, boolean isEditable, int status, String dateOfIncident) {
        super(context);
        this.isEditable = isEditable;
        this.incidentStatus = status;
        this.dateOfIncident = dateOfIncident;
        init(context, question);
    }

    @Override
    public void setUpTags() {
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                questionTags = (ImageButton) container.findViewById(R.id.question_tags);
                questionTags.setOnClickListener(this);
                questionTags.setVisibility(View.VISIBLE);

                // Change the image if tags are added for this question
                if (question.questionTags != null && question.questionTags.size() > 0) {
                    if (questionTags != null)
                        questionTags.setImageResource(R.drawable.ic_tags_added);
                }

                if (questionTags != null)
                    questionTags.setOnClickListener(this);
            }
        } else {
            if (!question.uploadMedia && !question.uploadFile) {
                container.findViewById(R.id.media_layout).setVisibility(GONE);
            }
        }
    }

    public void init(Context context, Question question) {
        // Set the question
        if (question == null) {
            return;
        }
        this.question = question;
        this.mContext = context;
        container = (LinearLayout) inflate(mContext, R.layout.question_date, this);
        dateContainer = (LinearLayout) container.findViewById(R.id.dateContainer);
        dateText = (TextView) dateContainer.findViewById(R.id.date_text);
        dateToText = (TextView) dateContainer.findViewById(R.id.to_date_text);
        ImageView updateAction = (ImageView) dateContainer.findViewById(R.id.update_date);
        // Only editable questions show the update action that opens the pickers.
        if (isEditable) {
            updateAction.setVisibility(View.VISIBLE);
            updateAction.setOnClickListener(this);
        } else {
            updateAction.setVisibility(GONE);
        }
        // Range questions show the end text and separator, starting from the default date string
        // until an answer exists.
        if (question.enableTimeRange) {
            dateToText.setVisibility(View.VISIBLE);
            dateContainer.findViewById(R.id.date_seperator).setVisibility(VISIBLE);
            dateToText.setText(String.format("%s", mContext.getString(R.string.default_date)));
        } else {
            dateContainer.findViewById(R.id.date_seperator).setVisibility(GONE);
            dateToText.setVisibility(GONE);
        }
        // Update date text view if already answered
        setQuestionString(container);
        setupMediaActions();
        // Runs after the text views are found, since it writes the saved answer into them.
        updateDateText();
    }

    private void updateDateText() {
        // Reads only the first answer: answer fills the start text and temperatureAnswer fills the
        // end text. A non-null first entry marks the question answered even if both strings are
        // empty.
        if (question.accountPossibleAnswers.size() > 0) {
            // Get the date, format it and display it in the date text
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
            if (possibleAnswer != null) {
                if (!TextUtils.isEmpty(possibleAnswer.answer)) {
                    dateText.setText(getFormattedDate(possibleAnswer.answer, question));
                }
                if (!TextUtils.isEmpty(possibleAnswer.temperatureAnswer)) {
                    dateToText.setText(getFormattedDate(possibleAnswer.temperatureAnswer, question));
                }
                question.isAnswered = true;
            }
        }
    }

    /**
     * Stored values are always written as MM/dd/yyyy HH:mm, and this method reparses them with the
     * display pattern, so unused trailing parts are dropped. For example, a question without time
     * or year shows only MM/dd. Range questions always show the full year and no time.
     */
    private String getFormattedDate(String date, Question question) {
        SimpleDateFormat simpleDateFormat;
        if (question.enableTimeRange) {
            simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        } else {

            if (question.isIncludeTime) {
                simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
            } else {
                if (question.isIncludeYear) {
                    simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                } else {
                    simpleDateFormat = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
                }
            }
        }

        // If parsing throws, d keeps the current moment, and that moment is what gets formatted.
        Date d = new Date();
        try {
            d = simpleDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String formattedDate = simpleDateFormat.format(d);
        return formattedDate;
    }

    /**
     * Set actions for media; image, voice and videos.
     */
    private void setupMediaActions() {
        if (question.uploadMedia) {
            image = (ImageButton) container.findViewById(R.id.inspection_picture_action);
            voice = (ImageButton) container.findViewById(R.id.inspection_voice_action);
            video = (ImageButton) container.findViewById(R.id.inspection_video_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            container.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            container.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            container.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }

        if (question.uploadFile) {
            documents = (ImageButton) container.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }

        if (question.isFailedQuestion) {
            setFailedBg();
        }

        refreshMediaActions();
    }

    @Override
    public void onClick(View view) {
        // Range questions open the calendar-range dialog and others open the date picker. The base
        // handler still runs afterwards for the media and tag buttons.
        if (view.getId() == R.id.update_date) {
            if (question.enableTimeRange) {
                showDurationDialog();
            } else {
                showDatePickerDialog();
            }
        }
        super.onClick(view);
    }

    private void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        // For the after rule (id 1), the start day is today, or the incident date when
        // incidentStatus is 2, plus minLength days. For example, minLength 3 makes the earliest
        // pickable day three days after that base. The same calendar seeds the picker and sets its
        // minimum.
        if (question.isDataValidationRequired) {
            if (question.dateValidationId == 1/*After*/) {
                if (incidentStatus == 2) {
                    calendar.setTime(Utils.getDateFromString(dateOfIncident, "yyyy-MM-dd'T'HH:mm:ss"));
                }
                calendar.add(Calendar.DATE, question.minLength);
            }
        }
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mHours = calendar.get(Calendar.HOUR_OF_DAY);
        mMinutes = calendar.get(Calendar.MINUTE);

        DatePickerDialog dpd = new DatePickerDialog(mContext, this, mYear, mMonth, mDay);
        if (question.isDataValidationRequired) {
            if (question.dateValidationId == 1/*After*/) {
                dpd.getDatePicker().setMinDate(calendar.getTimeInMillis());
            }
        }
        // Reset just before showing, so the next onDateSet is accepted.
        dialogCount = 0;
        dpd.show();
    }

    private void showTimePickerDialog() {
        TimePickerDialog tpd = new TimePickerDialog(mContext, this, mHours, mMinutes, true);
        tpd.show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Later calls for the same dialog are ignored, so a repeated callback cannot open a second
        // time picker or save twice.
        if (dialogCount == 0) {
            mDay = dayOfMonth;
            mMonth = month;
            mYear = year;
            // Call timepicker if include time is true
            if (question.isIncludeTime) {
                showTimePickerDialog();
            } else {
                saveAndUpdateAnswer();
            }
            dialogCount++;
        }
    }

    private void saveAndUpdateAnswer() {
        // Order matters: the model is updated before saving, and the text is redrawn last from the
        // updated first answer.
        addAnswerToQuestion();
        saveInspection();
        clearSign();
        updateDateText();
    }

    private void addAnswerToQuestion() {
        PossibleAnswer possibleAnswer = null;
        // The existing first answer is reused when present, so its other fields, such as
        // temperatureAnswer, are kept.
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            possibleAnswer = question.accountPossibleAnswers.get(0);
        }
        answers.clear();

        Calendar calendar = Calendar.getInstance();
        // Fields not set below, such as seconds and milliseconds, come from the epoch instead of
        // the moment of the pick.
        calendar.setTimeInMillis(0); // reset
        if (question.isIncludeTime) {
            calendar.set(mYear, mMonth, mDay, mHours, mMinutes);
        } else {
            calendar.set(mYear, mMonth, mDay);
        }
        Date chosenDate = calendar.getTime();

        // Storage always uses this full pattern whatever the question's display settings; without
        // time, the hour and minute come from the reset calendar.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
        if (possibleAnswer == null) {
            possibleAnswer = new PossibleAnswer();
        }
        possibleAnswer.answer = simpleDateFormat.format(chosenDate);
        possibleAnswer.value = true;
        answers.add(possibleAnswer);

        question.isAnswered = true;
        // The question now holds this view's answers list. A later answers.clear() therefore also
        // empties the question's list, so its first answer is read before the clear.
        question.accountPossibleAnswers = answers;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // The date parts were already stored by onDateSet, so only the hour and minute are added
        // before saving.
        mHours = hourOfDay;
        mMinutes = minute;
        saveAndUpdateAnswer();
    }

    @Override
    protected void setFailedBg() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            dateContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            dateContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void resetQuestionBg() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Undoes setFailedBg by clearing the container background entirely.
            dateContainer.setBackground(null);
        } else {
            dateContainer.setBackgroundResource(0);
        }
    }

    private void showDurationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        // set dialog content
        View view = inflate(mContext, R.layout.fragment_date_duration, null);
        final DateRangeCalendarView calendar = (DateRangeCalendarView) view.findViewById(R.id.calendar_range);

        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Acts only when both ends of the range are picked; pressing OK with a
                        // partial range changes nothing.
                        if (calendar.getStartDate() != null && calendar.getEndDate() != null) {
                            Date startDate = calendar.getStartDate().getTime();
                            Date endDate = calendar.getEndDate().getTime();
                            if (startDate != null && endDate != null) {
                                YLog.d("Date range", "" + startDate.toString() + " " + endDate.toString());

                                PossibleAnswer possibleAnswer = null;
                                if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
                                    possibleAnswer = question.accountPossibleAnswers.get(0);
                                }
                                answers.clear();

                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
                                if (possibleAnswer == null) {
                                    possibleAnswer = new PossibleAnswer();
                                }
                                // The start goes in answer and the end in temperatureAnswer, both
                                // in the storage pattern; updateDateText reads them back from
                                // these same fields. The list swap below follows the same rule as
                                // in addAnswerToQuestion.
                                possibleAnswer.answer = simpleDateFormat.format(startDate);
                                possibleAnswer.temperatureAnswer = simpleDateFormat.format(endDate);
                                possibleAnswer.value = true;
                                answers.add(possibleAnswer);

                                question.isAnswered = true;
                                question.accountPossibleAnswers = answers;

                                saveInspection();
                                clearSign();
                                updateDateText();
                            }
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Tapping outside closes the dialog without saving, just like the cancel button.
        alertDialog.setCanceledOnTouchOutside(true);

        // show it
        alertDialog.show();
    }
}
