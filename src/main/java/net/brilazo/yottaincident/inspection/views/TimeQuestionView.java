/*
 * Displays one inspection question whose answer is a time of day, an optional From/To time range,
 * or an hours-and-minutes duration, and writes the chosen value back into the question. init binds
 * the views and shows any stored answer through updateTimeText. Taps on the picker icons go to
 * onClick, which opens a duration dialog or a TimePickerDialog. The dialog results pass through
 * mHours/mMinutes and dialogDisplay into addAnswerToQuestion or addToTimeForAnswer, then
 * saveInspection and updateTimeText. The answer lives in the first PossibleAnswer, with the From
 * time or duration in answer and the To time in temperatureAnswer, each as an "HH:mm"-style
 * string.
 */
package net.brilazo.yottaincident.inspection.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.shawnlin.numberpicker.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.Utils;

/**
 * Custom view for Time inspection question
 */
public class TimeQuestionView extends BaseQuestionView implements View.OnClickListener,
        TimePickerDialog.OnTimeSetListener {
    private LinearLayout container;
    private LinearLayout timeContainer;
    TextView timeTextFrom;
    TextView timeTextTo;
    /**
     * Last hour picked in either dialog, shared with the add methods, which turn it into the
     * stored answer string.
     */
    int mHours;
    int mMinutes;

    /**
     * Records which label opened the TimePickerDialog (1 for From, 2 for To), so that onTimeSet
     * can pick the validator and the field to write; at 0, onTimeSet ignores the result.
     */
    private int dialogDisplay = 0;

    /**
     * List that becomes question.accountPossibleAnswers after every edit, so each write leaves the
     * question with exactly one answer entry.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

    public TimeQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public TimeQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public TimeQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public TimeQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        // isEditable is assigned before init because init uses it to decide whether the picker
        // icons get click listeners or are hidden.
        this.isEditable = isEditable;
        init(context, question);
    }

    @Override
    public void setUpTags() {
        // The tag icon is shown only when the tag level is above 1 and at least one inspection tag
        // exists; otherwise the media row is hidden unless the question allows media upload.
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                questionTags = container.findViewById(R.id.question_tags);
                questionTags.setOnClickListener(this);
                questionTags.setVisibility(VISIBLE);
                if (question.questionTags != null && question.questionTags.size() > 0) {
                    if (questionTags != null) {
                        // The filled-tags icon marks a question that already carries tags.
                        questionTags.setImageResource(R.drawable.ic_tags_added);
                    }
                }
                if (questionTags != null) {
                    questionTags.setOnClickListener(this);
                }
            }
        } else {
                /*Hiding Media Action*/
            if (!question.uploadMedia) {
                container.findViewById(R.id.media_layout).setVisibility(GONE);
            }
        }
    }

    /**
     * Steps run in order: bind views, apply range and editability visibility, then render the
     * stored answer last, because updateTimeText writes into the text views bound here.
     */
    public void init(Context context, Question question) {
        this.question = question;
        mContext = context;
        container = (LinearLayout) inflate(context, R.layout.question_time_updated, this);
        timeContainer = container.findViewById(R.id.timeContainer);
        timeTextFrom = container.findViewById(R.id.time_text_from);
        ImageView timePickerFrom = timeContainer.findViewById(R.id.update_from_time);
        ImageView timePickerTo = container.findViewById(R.id.update_time_to);

        // In range mode the To row and its text view are used. In single-time mode the From label
        // is hidden as well, so only one unlabelled time shows.
        if (question.enableTimeRange) {
            container.findViewById(R.id.timeContainer_to).setVisibility(VISIBLE);
            timeTextTo = container.findViewById(R.id.time_text_to);
        } else {
            timeContainer.findViewById(R.id.time_label_from).setVisibility(GONE);
            container.findViewById(R.id.timeContainer_to).setVisibility(GONE);
        }
        if (isEditable) {
            timePickerFrom.setOnClickListener(this);
            if (question.enableTimeRange) {
                timePickerTo.setOnClickListener(this);
            }
        } else {
            timePickerFrom.setVisibility(GONE);
            if (question.enableTimeRange) {
                timePickerTo.setVisibility(GONE);
            }
        }
        setQuestionString(container);
        setupMediaActions();
        updateTimeText();
    }

    private void updateTimeText() {
        // The stored answer is rendered from the first PossibleAnswer only; with none stored, a
        // default of the current time may be filled in instead.
        if (question.accountPossibleAnswers.size() > 0) {
            PossibleAnswer answer = question.accountPossibleAnswers.get(0);
            if (answer != null) {
                if (!TextUtils.isEmpty(answer.answer)) {
                    if (question.isIncludeDuration) {
                        // Durations are shown as stored, for example "2:30", because they are
                        // hours and minutes rather than a clock time.
                        timeTextFrom.setText(answer.answer);
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        Date parsedDate = new Date();
                        try {
                            // If parsing fails, parsedDate keeps its initial new Date(), so the
                            // current time is shown instead of the stored value.
                            parsedDate = sdf.parse(answer.answer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // timeFormat 1 selects the 12-hour display. For example, a stored "14:35"
                        // is rendered with "hh:mm aa", while other values use the 24-hour "HH :
                        // mm" pattern.
                        if (question.timeFormat == 1) {
                            timeTextFrom.setText(Utils.geFormattedDateFromMillis(parsedDate.getTime(), "hh:mm aa"));
                        } else {
                            timeTextFrom.setText(Utils.geFormattedDateFromMillis(parsedDate.getTime(), "HH : mm"));
                        }
                    }
                    question.isAnswered = true;
                } else {
                    timeTextFrom.setText(mContext.getString(R.string.default_blank));
                }

                // temperatureAnswer carries the To time of a range and is parsed and formatted the
                // same way as the From time.
                if (!TextUtils.isEmpty(answer.temperatureAnswer)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                    Date parsedDate = new Date();
                    try {
                        parsedDate = sdf.parse(answer.temperatureAnswer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    if (question.timeFormat == 1) {
                        timeTextTo.setText(Utils.geFormattedDateFromMillis(parsedDate.getTime(), "hh:mm aa"));
                    } else {
                        timeTextTo.setText(Utils.geFormattedDateFromMillis(parsedDate.getTime(), "HH : mm"));
                    }
                    question.isAnswered = true;
                }
            }
        } else {
            // With no stored answer, the current time is filled in automatically, but only for
            // editable questions that allow a default.
            if (question.allowDefaultDateTime && isEditable) {
                updateDefaultTime();
            }
        }
    }

    private void setupMediaActions() {
        // With media upload allowed, the image, voice and video actions get this view as click
        // listener; otherwise all three are hidden.
        if (question.uploadMedia) {
            image = container.findViewById(R.id.inspection_picture_action);
            voice = container.findViewById(R.id.inspection_voice_action);
            video = container.findViewById(R.id.inspection_video_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            container.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            container.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            container.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }
        if (question.uploadFile) {
            documents = container.findViewById(R.id.inspection_documents);
            documents.setVisibility(View.VISIBLE);
            documents.setOnClickListener(this);
        }
        if (question.isFailedQuestion) {
            setFailedBg();
        }
        // Refreshed after the failed-background step, so the media icons reflect the question's
        // current state.
        refreshMediaActions();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update_from_time:
                // A From tap on a duration question opens the hours/minutes dialog. On a time
                // question that allows a default it stamps the current time directly and shows no
                // picker.
                if (question.isIncludeDuration) {
                    showDurationDialog();
                } else {
                    if (question.allowDefaultDateTime) {
                        updateDefaultTime();
                    } else {
                        showTimePickerDialog(1);
                    }
                }
                break;
            case R.id.update_time_to:
                showTimePickerDialog(2);
                break;
        }
        // Every click, including media and tag icons not matched above, is also passed to the base
        // class.
        super.onClick(view);
    }

    /**
     * Sets the From answer to the current hour and minute, for example 9:07 stored as HOUR_OF_DAY
     * and MINUTE formatted "%s:%s". It replaces any existing answer list and does not call
     * saveInspection.
     */
    private void updateDefaultTime() {
        final Calendar c = Calendar.getInstance();
        c.setTime(new java.util.Date());
        if (question.timeFormat == 1) {
            timeTextFrom.setText(Utils.geFormattedDateFromMillis(c.getTime().getTime(), "hh:mm aa"));
        } else {
            timeTextFrom.setText(Utils.geFormattedDateFromMillis(c.getTime().getTime(), "HH : mm"));
        }
        PossibleAnswer possibleAnswer = new PossibleAnswer();
        possibleAnswer.answer = String.format(Locale.ENGLISH, "%s:%s", Utils.twoDigitString(c.get(Calendar.HOUR_OF_DAY)), Utils.twoDigitString(c.get(Calendar.MINUTE)));
        possibleAnswer.value = true;
        answers.clear();
        answers.add(possibleAnswer);
        question.isAnswered = true;
        question.accountPossibleAnswers = answers;
    }

    /**
     * Show time duration dialog
     */
    private void showDurationDialog() {
        // The duration dialog is prefilled from a stored answer such as "2:30", split on ":" into
        // hours 2 and minutes 30. With no stored answer it starts at 0 and 0.
        PossibleAnswer possibleAnswer = (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) ? question.accountPossibleAnswers.get(0) : null;
        int hours;
        int minutes;
        if (possibleAnswer != null && !TextUtils.isEmpty(possibleAnswer.answer)) {
            String time = possibleAnswer.answer;
            String[] parts = time.split(":");
            hours = Integer.parseInt(parts[0]);
            minutes = Integer.parseInt(parts[1]);
        } else {
            minutes = 0;
            hours = 0;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = inflate(mContext, R.layout.fragment_duration_picker, null);
        NumberPicker hoursPic = view.findViewById(R.id.duration_hours);
        // The hours picker runs from 0 to 60 and the minutes picker from 0 to 59, and the stored
        // values are placed into these ranges.
        hoursPic.setMaxValue(60);
        hoursPic.setMinValue(0);
        hoursPic.setValue(hours);
        NumberPicker minPic = view.findViewById(R.id.duration_minutes);
        minPic.setMaxValue(59);
        minPic.setMinValue(0);
        minPic.setValue(minutes);
        builder.setView(view);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming copies the picker values into mHours/mMinutes before
                // addAnswerToQuestion reads them, then saves, calls clearSign and redraws the
                // text.
                mHours = hoursPic.getValue();
                mMinutes = minPic.getValue();
                addAnswerToQuestion();
                saveInspection();
                clearSign();
                updateTimeText();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialogBox = builder.create();
        dialogBox.setCanceledOnTouchOutside(true);
        dialogBox.show();
    }


    /**
     * Show time picker dialog
     *
     * @param value value to indicate, where from it got called, 1 - for 'From' label, and 2 -
     *              for 'To' label
     */
    private void showTimePickerDialog(int value) {
        // The picker always opens at the current time in 24-hour mode, not at the stored answer.
        final Calendar c = Calendar.getInstance();
        mHours = c.get(Calendar.HOUR_OF_DAY);
        mMinutes = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, this, mHours, mMinutes, true);

        // Stored before show so onTimeSet, which runs after the user confirms, knows which label
        // it is answering.
        dialogDisplay = value;
        if (question.enableTimeRange) {
            if (dialogDisplay == 1) {
                timePickerDialog.setTitle(mContext.getString(R.string.start_time));
            } else {
                timePickerDialog.setTitle(mContext.getString(R.string.end_time));
            }
        } else {
            timePickerDialog.setTitle(mContext.getString(R.string.select_time));
        }
        timePickerDialog.show();
    }

    /**
     * Time selected listener
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mHours = hourOfDay;
        mMinutes = minute;
        // A From time is accepted only if it is earlier than any stored To time, and a To time
        // only if it is later than the stored From time. A rejected choice shows a toast and
        // leaves the answer unchanged.
        if (dialogDisplay == 1) {
            if (isValidFromTime()) {
                addAnswerToQuestion();
                saveInspection();
                clearSign();
                updateTimeText();
            } else {
                Toast.makeText(mContext, "Selected Time must be less than the 'To' time", Toast.LENGTH_SHORT).show();
            }
        } else if (dialogDisplay == 2) {
            if (isValidToTime()) {
                addToTimeForAnswer();
                saveInspection();
                clearSign();
                updateTimeText();
            } else {
                Toast.makeText(mContext, "Selected Time must be greater than the 'From' time", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Add 'To' time to question
     */
    private void addToTimeForAnswer() {
        // The existing first answer is reused so its From value survives. It is read before
        // answers.clear() because, after an earlier edit, question.accountPossibleAnswers is that
        // same list.
        PossibleAnswer possibleAnswer = (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) ? question.accountPossibleAnswers.get(0) : new PossibleAnswer();
        possibleAnswer.temperatureAnswer = String.format(Locale.ENGLISH, "%s:%s", Utils.twoDigitString(mHours), Utils.twoDigitString(mMinutes));
        answers.clear();
        answers.add(possibleAnswer);
        possibleAnswer.value = true;
        question.accountPossibleAnswers = answers;
        question.isAnswered = true;
    }

    /**
     * Add selected 'From' time (or duration) as answer to question
     */
    private void addAnswerToQuestion() {
        PossibleAnswer possibleAnswer = (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) ? question.accountPossibleAnswers.get(0) : new PossibleAnswer();
        // For example, mHours 14 and mMinutes 35 give "14:35". The To value in temperatureAnswer
        // is kept because the same PossibleAnswer object is reused.
        possibleAnswer.answer = String.format(Locale.ENGLISH, "%s:%s", Utils.twoDigitString(mHours), Utils.twoDigitString(mMinutes));
        answers.clear();
        answers.add(possibleAnswer);
        possibleAnswer.value = true;
        question.accountPossibleAnswers = answers;
        question.isAnswered = true;
    }

    /**
     * Validate 'From' time with existing 'To' time, that selected 'From' time must be less than
     * the 'To' time
     *
     * @return true if selected 'From' time is valid else return false.
     */
    private boolean isValidFromTime() {
        boolean flag;
        // Validation is skipped (true) when range mode is off, when nothing is stored, when no To
        // time exists, or when the To time cannot be parsed.
        if (!question.enableTimeRange || question.accountPossibleAnswers == null || question.accountPossibleAnswers.size() <= 0) {
            return true;
        }
        PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        if (TextUtils.isEmpty(possibleAnswer.temperatureAnswer)) {
            return true;
        }
        Date fromDate = new Date();
        try {
            fromDate = sdf.parse(possibleAnswer.temperatureAnswer);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(fromDate);
        // The selected From time is compared against the stored To time. Stored To "17:30" accepts
        // From 16:45 (17 > 16) but rejects From 17:40 (30 > 40 is false), and an equal time is
        // rejected too.
        if (c.get(Calendar.HOUR_OF_DAY) > mHours) {
            flag = true;
        } else {
            flag = c.get(Calendar.HOUR_OF_DAY) == mHours && c.get(Calendar.MINUTE) > mMinutes;
        }
        return flag;
    }

    /**
     * Validate 'To' time with existing 'From' time, that selected 'To' time must be greater than
     * the 'From' time
     *
     * @return true if selected 'To' time is valid else return false.
     */
    private boolean isValidToTime() {
        boolean flag;
        // Returns true when no answer or no From time is stored.
        if (question.accountPossibleAnswers == null || question.accountPossibleAnswers.size() <= 0) {
            return true;
        }
        PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        if (TextUtils.isEmpty(possibleAnswer.answer)) {
            return true;
        }
        Date toDate = new Date();
        try {
            // If parsing fails, toDate stays at the current time, and the comparison below runs
            // against that.
            toDate = sdf.parse(possibleAnswer.answer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(toDate);
        // The stored From time must be strictly earlier than the selected To time. With From
        // "09:15", To 10:00 passes (9 < 10), while To 09:15 fails because 15 < 15 is false.
        if (c.get(Calendar.HOUR_OF_DAY) < mHours) {
            flag = true;
        } else {
            flag = c.get(Calendar.HOUR_OF_DAY) == mHours && c.get(Calendar.MINUTE) < mMinutes;
        }
        return flag;
    }

    /**
     * Highlight question view as a failed question
     */
    @Override
    protected void setFailedBg() {
        // Context.getDrawable exists only from API 21, so older versions set the background by
        // resource id.
        if (Build.VERSION.SDK_INT >= 21) {
            timeContainer.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            timeContainer.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        // Mirrors setFailedBg, clearing the highlight by removing the time container's background
        // on either API path.
        if (Build.VERSION.SDK_INT >= 21) {
            timeContainer.setBackground(null);
        } else {
            timeContainer.setBackgroundResource(0);
        }
    }
}
