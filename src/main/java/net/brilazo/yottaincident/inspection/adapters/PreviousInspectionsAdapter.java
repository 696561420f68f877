/*
 * Shows previous inspections with the parent's filtering, status badge and row layout, but binds
 * rows differently. The date is always shown without time. The submitter slot shows the severity
 * description looked up through `SeverityController`. The comments and return icons are hidden.
 * Clicks still go through the inherited `onClickListener` with the position at click time.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.controller.SeverityController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.Severity;
import net.brilazo.yottaincident.utils.Utils;

public class PreviousInspectionsAdapter extends InspectionsListAdapter {

    /**
     * Kept here because the parent does not store the context, and `SeverityController` needs it.
     */
    private Context mContext;

    public PreviousInspectionsAdapter(Context context, List<Inspection> inspectionList1) {
        super(context,inspectionList1);
        mContext = context;

    }

    public PreviousInspectionsAdapter(Context context, List<Inspection> inspectionList1,MyAdapterListener onClickListener) {
        // `showTime` is passed as false, and this class's `onBindViewHolder` formats dates itself
        // without time.
        super(context,inspectionList1, onClickListener,false);
        mContext = context;

    }


    @Override
    public InspectionListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inspection_type_adapter_item, parent, false);
        return new InspectionListHolder(v);

    }

    @Override
    public void onBindViewHolder(InspectionListHolder holder, int position) {
        Inspection inspection = getItem(position);
        holder.inspection_name.setText((inspection.inspectionName != null) ? inspection.inspectionName : inspection.description);
        holder.inspection_details.setText(inspection.site);
        setInspectionState(holder.inspectionState, inspection);
        // Comments use INVISIBLE, so their space stays in the layout, while the return indicator
        // uses GONE.
        holder.comments.setVisibility(View.INVISIBLE);
        // Hidden first, then shown again below when `showInfoQuestions` is set.
        holder.infoQuestion.setVisibility(View.GONE);
        holder.return_indicator.setVisibility(View.GONE);
        // The date text is set only when a date exists, and its visibility is not changed here.
        if (inspection.dateOfInspection != null)
            holder.incident_date.setText(String.format("Date: %s", Utils.getFormatedDate(inspection.dateOfInspection, "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss")));
        // A `severityId` above zero is looked up with a new controller on each bind, and its
        // description fills the submitter view.
        if (inspection.severityId > 0) {
            SeverityController controller = new SeverityController(mContext);
            Severity severity = controller.getSeverity(inspection.severityId);
            holder.submitter.setText(severity.description);
            holder.submitter.setVisibility(View.VISIBLE);
        } else {
            holder.submitter.setVisibility(View.GONE);
        }

        if (inspection.showInfoQuestions) {
            holder.infoQuestion.setVisibility(View.VISIBLE);

            holder.infoQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        onClickListener.iconImageViewOnClick(v, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            holder.infoQuestion.setVisibility(View.GONE);
        }

        // Details clicks go to `iconTextViewOnClick`, as in the parent adapter.
        holder.details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.iconTextViewOnClick(v, holder.getAdapterPosition());
                }
            }
        });


    }



}
