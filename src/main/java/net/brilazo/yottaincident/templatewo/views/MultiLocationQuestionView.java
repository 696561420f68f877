package net.brilazo.yottaincident.templatewo.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.model.Question;

/**
 * A work order question answered with several map locations, one per line.
 */
public class MultiLocationQuestionView extends BaseQuestionView {

    private TextView locationsText;

    public MultiLocationQuestionView(Context context, Question question) {
        super(context);
        this.question = question;
        locationsText = new TextView(context);
        locationsText.setText(question.answer);
        addView(locationsText);
    }

    /**
     * Shows the locations as the answer. isSelected marks locations the user picked, which
     * answer the question.
     */
    public void showSelectedLocations(ArrayList<LatLng> locations, boolean isSelected) {
        List<String> lines = new ArrayList<>();
        for (LatLng location : locations) {
            lines.add(location.toString());
        }
        question.answer = TextUtils.join("\n", lines);
        if (isSelected) question.isAnswered = true;
        locationsText.setText(question.answer);
    }

    @Override
    protected void setFailedBg() {
    }

    @Override
    protected void resetQuestionBg() {
    }
}
