package net.brilazo.yottaincident.templatewo.views;

import android.content.Context;
import android.os.Bundle;

import net.brilazo.yottaincident.model.Question;

/**
 * A work order question answered with several map locations: the inspection multi-location
 * question under the work order name MapsActivity uses for service mode 1802.
 */
public class MultiLocationQuestionView extends net.brilazo.yottaincident.inspection.views.MultiLocationQuestionView {

    public MultiLocationQuestionView(Context context, Question question, boolean isEditable, Bundle savedInstanceState) {
        super(context, question, isEditable, savedInstanceState);
    }
}
