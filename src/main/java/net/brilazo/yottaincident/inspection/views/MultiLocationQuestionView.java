package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import net.brilazo.yottaincident.model.Question;

/**
 * Question answered with several points, one possible answer each. MapsActivity, in multi-location
 * mode, hands the picked points back through showSelectedLocations.
 */
public class MultiLocationQuestionView extends MapQuestionView {

    public MultiLocationQuestionView(Context context, Question question, boolean isEditable, Bundle savedInstanceState) {
        super(context, question, isEditable, savedInstanceState);
    }

    @Override
    boolean picksSeveral() {
        return true;
    }

    /**
     * Shows the points. isSelected marks points the user picked: they become the answer and the
     * inspection is saved.
     */
    public void showSelectedLocations(ArrayList<LatLng> selected, boolean isSelected) {
        showLocations(selected, isSelected);
    }
}
