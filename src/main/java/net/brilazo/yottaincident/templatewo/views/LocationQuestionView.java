package net.brilazo.yottaincident.templatewo.views;

import android.content.Context;
import android.os.Bundle;

import net.brilazo.yottaincident.model.Question;

/**
 * A work order location question: the inspection location question under the work order name
 * MapsActivity uses for service mode 1802.
 */
public class LocationQuestionView extends net.brilazo.yottaincident.inspection.views.LocationQuestionView {

    public LocationQuestionView(Context context, Question question, boolean isEditable, Bundle savedInstanceState) {
        super(context, question, isEditable, savedInstanceState);
    }
}
