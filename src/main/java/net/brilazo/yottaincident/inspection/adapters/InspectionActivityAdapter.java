/*
 * RecyclerView adapter for an inspection's status history, with one row per
 * InspectionStatusActivity. The constructor resolves the "current status" and "notes" label
 * strings once. onBindViewHolder puts each label in front of its value and collapses a line when
 * its value is empty. StatusHolder caches the four TextViews of each inflated row, so binding does
 * no lookups.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaincident.utils.Utils;

public class InspectionActivityAdapter extends RecyclerView.Adapter<InspectionActivityAdapter.StatusHolder> {
    private Context mContext;
    private List<InspectionStatusActivity> list;
    /**
     * Resolved from resources once in the constructor and reused on every bind.
     */
    private String currentStatus, notes;

    public InspectionActivityAdapter(Context context, List<InspectionStatusActivity> activities) {
        mContext = context;
        list = activities;
        currentStatus = mContext.getString(R.string.current_status);
        notes = mContext.getString(R.string.notes);
    }

    /**
     * Mirrors getItemCount and list access for callers outside the RecyclerView machinery.
     */
    public int getCount() {
        return list.size();
    }

    public InspectionStatusActivity getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public StatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspection_activity_status_item, parent, false);

        return new StatusHolder(view);
    }

    @Override
    public void onBindViewHolder(StatusHolder holder, int position) {
        InspectionStatusActivity inspectionStatus = list.get(position);
        holder.recorderName.setText(inspectionStatus.recordedByName);

        // GONE rather than INVISIBLE, so a missing status takes no space. Visibility is set in
        // both branches because holders are recycled.
        if (!TextUtils.isEmpty(inspectionStatus.workFlowStatusName)) {
            holder.currentStatus.setVisibility(View.VISIBLE);
            holder.currentStatus.setText(String.format("%s %s", currentStatus, inspectionStatus.workFlowStatusName));
        } else {
            holder.currentStatus.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(inspectionStatus.notes)) {
            holder.notes.setVisibility(View.VISIBLE);
            // Gives the notes label, a space, then the note text. A null or empty note hides the
            // line.
            holder.notes.setText(String.format(Locale.ENGLISH, "%s %s", notes, inspectionStatus.notes));
        } else
            holder.notes.setVisibility(View.GONE);
        // Reformats recordedDate between the two date patterns given, both at minute or second
        // precision. The conversion itself is done in Utils.getFormatedDate.
        holder.recordDate.setText(Utils.getFormatedDate(inspectionStatus.recordedDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss"));

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Finds the row's views once, at creation. onBindViewHolder then only sets text and
     * visibility.
     */
    public class StatusHolder extends RecyclerView.ViewHolder {
        public TextView recorderName, recordDate, currentStatus, notes;

        public StatusHolder(View v) {
            super(v);

            recorderName = (TextView) v.findViewById(R.id.inspection_recorded_by_name);
            recordDate = (TextView) v.findViewById(R.id.inspection_status_recorded_date);
            currentStatus = (TextView) v.findViewById(R.id.inspection_current_status);
            notes = (TextView) v.findViewById(R.id.inspection_status_notes);
        }
    }
}
