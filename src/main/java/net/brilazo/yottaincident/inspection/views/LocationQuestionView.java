package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;

import net.brilazo.yottaincident.model.Question;

/**
 * Geo location question: one point, kept as the question's one possible answer. MapsActivity hands
 * the picked point back through setSelectedLocation.
 */
public class LocationQuestionView extends MapQuestionView {

    public LocationQuestionView(Context context, Question question, boolean isEditable, Bundle savedInstanceState) {
        super(context, question, isEditable, savedInstanceState);
    }

    @Override
    boolean picksSeveral() {
        return false;
    }

    /**
     * Shows the point. isSelected marks a point the user picked: it becomes the answer and the
     * inspection is saved.
     */
    public void setSelectedLocation(LatLng location, boolean isSelected) {
        showLocations(Collections.singletonList(location), isSelected);
    }
}
