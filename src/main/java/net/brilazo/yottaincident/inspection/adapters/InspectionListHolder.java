/*
 * Caches the views of one inspection list row, so an adapter can bind data without searching the
 * layout again. The fields and the constructor are package-private, so only classes in this
 * package create and fill it.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.brilazo.yottaincident.R;

public class InspectionListHolder extends RecyclerView.ViewHolder {
    TextView inspection_name, inspection_details, incident_date, inspectionState, submitter;
    ImageView infoQuestion, return_indicator, comments;
    LinearLayout details;

    InspectionListHolder(View v) {
        super(v);
        details = (LinearLayout) v.findViewById(R.id.details_layout);
        inspection_name = (TextView) v.findViewById(R.id.inspection_name);
        // The field names differ from the view ids. inspection_details holds the view with id
        // inspection_sub_detail, and submitter holds the view with id inspection_details.
        inspection_details = (TextView) v.findViewById(R.id.inspection_sub_detail);
        incident_date = (TextView) v.findViewById(R.id.incident_date);
        inspectionState = (TextView) v.findViewById(R.id.inspection_state);
        submitter = (TextView) v.findViewById(R.id.inspection_details);
        infoQuestion = (ImageView) v.findViewById(R.id.inspection_info);
        return_indicator = (ImageView) v.findViewById(R.id.inspection_returned);
        comments = (ImageView) v.findViewById(R.id.inspection_comments);

    }
}
