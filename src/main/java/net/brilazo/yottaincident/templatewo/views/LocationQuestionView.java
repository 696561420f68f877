package net.brilazo.yottaincident.templatewo.views;

import android.content.Context;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.model.Question;

/**
 * A work order location question: it shows the location picked on the map as its answer.
 */
public class LocationQuestionView extends BaseQuestionView {

    private TextView locationText;

    public LocationQuestionView(Context context, Question question) {
        super(context);
        this.question = question;
        locationText = new TextView(context);
        locationText.setText(question.answer);
        addView(locationText);
    }

    /**
     * Shows the location as the answer. isSelected marks a location the user picked, which
     * answers the question.
     */
    public void setSelectedLocation(LatLng location, boolean isSelected) {
        question.answer = location.toString();
        if (isSelected) question.isAnswered = true;
        locationText.setText(question.answer);
    }

    @Override
    protected void setFailedBg() {
    }

    @Override
    protected void resetQuestionBg() {
    }
}
