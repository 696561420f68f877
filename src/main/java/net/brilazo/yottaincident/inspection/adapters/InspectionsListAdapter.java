/*
 * Shows inspections in a RecyclerView, one row per item of a filtered view of the source list. The
 * constructors keep the given list (or an empty one) and build `filteredList` from it.
 * `setFilterToList` rebuilds that list and refreshes every row, and all positions index
 * `filteredList`. `onBindViewHolder` fills each row and shows icons according to the inspection's
 * fields. The icons forward clicks to a `MyAdapterListener` with the row's current position.
 * `setUserId` should be called before binding, because the in-progress and pending badges compare
 * against `userId`.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.IncidentAssigner;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.utils.Utils;

public class InspectionsListAdapter extends RecyclerView.Adapter<InspectionListHolder> {

    /**
     * Source list as passed in. Rows only change after `filterMyList` runs again, through
     * `setFilterToList`.
     */
    private List<Inspection> inspectionList;
    private ArrayList<Inspection> filteredList;
    protected MyAdapterListener onClickListener;
    /**
     * A `selectedFilter` of 0 or below means no filtering. `userId` stays 0 until `setUserId` is
     * called, and `setInspectionState` treats 0 as "no user".
     */
    private int selectedFilter = 0,userId;
    private boolean showTime = true;


    public InspectionsListAdapter(Context context, List<Inspection> inspectionList1) {
        // A null list becomes an empty one, so `filterMyList` and `getItemCount` never see null.
        this.inspectionList = (inspectionList1 != null) ? inspectionList1 : new ArrayList<>();
        this.filteredList = new ArrayList<>();
        // With `selectedFilter` still 0, this copies every inspection into `filteredList`.
        filterMyList(inspectionList);

    }

    /**
     * `showTime` false drops the hour and minute from the date shown on each row.
     */
    public InspectionsListAdapter(Context context, List<Inspection> inspectionList1, MyAdapterListener onClickListener,boolean showTime) {
        this.inspectionList = (inspectionList1 != null) ? inspectionList1 : new ArrayList<>();
        this.filteredList = new ArrayList<>();
        filterMyList(inspectionList);
        // The first constructor never sets a listener, so its click handlers do nothing.
        this.onClickListener = onClickListener;
        this.showTime = showTime;

    }

    public interface MyAdapterListener {
        void iconImageViewOnClick(View v, int position);
        void iconTextViewOnClick(View v, int position);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * The position is into `filteredList`, not the source list, so it depends on the active
     * filter.
     */
    public Inspection getItem(int position) {
        return filteredList.get(position);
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
        // Falls back to the description when the inspection has no name.
        holder.inspection_name.setText((inspection.inspectionName != null) ? inspection.inspectionName : inspection.description);
        holder.inspection_details.setText(inspection.site);
        setInspectionState(holder.inspectionState, inspection);
        if(TextUtils.isEmpty(inspection.createdByName)){
            holder.submitter.setVisibility(View.GONE);
        }else {
            holder.submitter.setVisibility(View.VISIBLE);
            holder.submitter.setText(inspection.createdByName);
        }
        // The info, return and comments icons all call `iconImageViewOnClick`, so the listener
        // must tell them apart by the clicked view.
        if (inspection.showInfoQuestions) {
            holder.infoQuestion.setVisibility(View.VISIBLE);

            holder.infoQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        // The position is read when the click happens, not when the row is bound,
                        // so it still matches after items move.
                        onClickListener.iconImageViewOnClick(v, holder.getAdapterPosition());
                    }
                }
            });
        }else {
            holder.infoQuestion.setVisibility(View.INVISIBLE);
        }
        holder.details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.iconTextViewOnClick(v, holder.getAdapterPosition());
                }
            }
        });

        // Only a `statusId` of 9 shows the return indicator.
        if(inspection.statusId==9) {
            holder.return_indicator.setVisibility(View.VISIBLE);
            holder.return_indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        onClickListener.iconImageViewOnClick(v, holder.getAdapterPosition());
                    }

                }
            });
        }
        else {
            holder.return_indicator.setVisibility(View.GONE);
        }

        // The comments icon and its click handler appear only when `commentsCount` is positive.
        if(inspection.commentsCount > 0) {
            holder.comments.setVisibility(View.VISIBLE);
        holder.comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.iconImageViewOnClick(v, holder.getAdapterPosition());
                }
            }
        });
        }else {
            holder.comments.setVisibility(View.GONE);
        }

        // The date is shown only for `inspectionStatusId` above zero, so drafts (0, -1) and -2
        // hide it. `showTime` picks between the "MM/dd/yyyy HH:mm" and "MM/dd/yyyy" patterns for
        // the stored yyyy-MM-dd'T'HH:mm:ss value.
        if(inspection.inspectionStatusId > 0){
            holder.incident_date.setVisibility(View.VISIBLE);
            if(showTime)
            holder.incident_date.setText(String.format("Date: %s", Utils.getFormatedDate(inspection.dateOfInspection, "MM/dd/yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss")));
            else
                holder.incident_date.setText(String.format("Date: %s", Utils.getFormatedDate(inspection.dateOfInspection, "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss")));
        }
        else {
            holder.incident_date.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever the filter changes.
        return position;
    }

    /**
     * `flag` is compared with each inspection's `flag` field, and 0 shows all. The whole list is
     * rebound because items can be added or removed anywhere.
     */
    public void setFilterToList(int flag){
       selectedFilter =flag;
        filterMyList(inspectionList);
        notifyDataSetChanged();



    }
    /**
     * Sets the badge background and text from `inspectionStatusId`. For -2 and 5, the own-item
     * background is used when no user is set or the user created the item. For example, with
     * userId 12 and createdBy 7, status 5 gets the other-user background. For 2, a separate
     * background is used when assignment is required, the item is at the first approver level,
     * assigners exist, and the user is not a writable assigner. Any unlisted value, such as 4,
     * shows as approved.
     */
    void setInspectionState(TextView view,Inspection inspection) {
        switch (inspection.inspectionStatusId){
            case -2:
            case 5:
                if(userId > 0){
                    if(inspection.createdBy==userId){
                        view.setBackgroundResource(R.drawable.service_inprogress_state);
                    }else {
                        view.setBackgroundResource(R.drawable.service_inprogress_other);
                    }
                }else{
                    view.setBackgroundResource(R.drawable.service_inprogress_state);
                }

                view.setText(R.string.inprogress_indicator);
                break;
            case -1:
            case 0:
                view.setBackgroundResource(R.drawable.service_local_state);
                view.setText(R.string.drafts_indicator);
                break;
            case 1:
                view.setBackgroundResource(R.drawable.service_open_state);
                view.setText(R.string.submitted_indicator);
                break;
            case 2:
                if(inspection.assignmentProcessRequired && inspection.isAtFirstLevelApprover
                        && inspection.inspectionAssigners!=null && !isIncidentAssignedToMe(inspection)){
                    view.setBackgroundResource(R.drawable.service_pending_state_cc);
                }else
                    view.setBackgroundResource(R.drawable.service_pending_state);
                view.setText(R.string.pending_indicator);
                break;
            case 3:
                view.setBackgroundResource(R.drawable.service_rejected_state);
                view.setText(R.string.reinspection_indicator);
                break;
            default:
                view.setBackgroundResource(R.drawable.service_approved_state);
                view.setText(R.string.approved_indicator);
                break;
        }
    }

    /**
     * Clears and refills. For example, with `selectedFilter` 2, only inspections whose `flag` is 2
     * are kept, in source order.
     */
    private void filterMyList(List<Inspection> mInspections){

       filteredList.clear();

        if(selectedFilter > 0) {
            for (Inspection inspection : mInspections) {
                if (inspection.flag==selectedFilter)
                    filteredList.add(inspection);
            }
        }else{
            filteredList.addAll(mInspections);
        }

    }

    /**
     * Returns true if any assigner has the current `userId` and is not read-only. The loop keeps
     * going after a match, but the result stays true.
     */
    private boolean isIncidentAssignedToMe(Inspection inspection){
        boolean isAssigned = false;
        if(inspection != null && inspection.inspectionAssigners != null){
            for(IncidentAssigner assigner : inspection.inspectionAssigners){
                if(assigner.userId==userId && !assigner.isReadOnly)
                    isAssigned = true;
            }
        }
        return isAssigned;
    }

}
