/*
 * Binds InspectionStatusActivity entries to RecyclerView rows styled like a chat. An entry uses
 * the outgoing bubble when it was recorded by the current user and the incoming bubble otherwise.
 * Each row shows the recorder's name and any notes, prefixed by a label, plus a formatted recorded
 * date. The "current status" and "notes" labels are read from resources once, in the constructor.
 * getCount, getItem and getItemId are extra accessors over the same list, next to the RecyclerView
 * callbacks.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaincident.utils.Utils;

public class CommentsListAdapter extends RecyclerView.Adapter<CommentsListAdapter.StatusHolder> {

    private Context mContext;
    private String currentStatus, notes;
    private List<InspectionStatusActivity> list;
    private int userId;

    public CommentsListAdapter(Context context, List<InspectionStatusActivity> items, int userId) {
        this.mContext = context;
        this.list = items;
        // Read once here so that binding rows doesn't look the strings up again. currentStatus is
        // not used anywhere in the shown methods.
        currentStatus = mContext.getString(R.string.current_status);
        notes = mContext.getString(R.string.notes);
        this.userId = userId;
    }

    public int getCount() {
        return this.list.size();
    }

    public InspectionStatusActivity getItem(int position) {
        return this.list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public StatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inspection_comments_item, parent, false);
        return new StatusHolder(v);
    }

    @Override
    public void onBindViewHolder(StatusHolder holder, int position) {
        InspectionStatusActivity item = list.get(position);
        holder.recorderName.setText(item.recordedByName);
        // The check for the name "Me" (any case) runs first and short-circuits, so recordedBy is
        // parsed only for other names. It must then be a decimal integer string, or parseInt
        // throws NumberFormatException. recordedByName must be non-null.
        if (item.recordedByName.equalsIgnoreCase("Me") || (userId == Integer.parseInt(item.recordedBy))) {
            holder.root.setBackgroundResource(R.drawable.shape_outgoing);
        } else {
            holder.root.setBackgroundResource(R.drawable.shape_incomming);
        }
        if (!TextUtils.isEmpty(item.notes)) {
            holder.notes.setVisibility(View.VISIBLE);
            // For example, if the label is "Notes" and the note is "Door left open", the row reads
            // "Notes Door left open".
            holder.notes.setText(String.format(Locale.ENGLISH, "%s %s", notes, item.notes));
        } else {
            // GONE, so a recycled holder doesn't keep showing the previous entry's notes or its
            // space.
            holder.notes.setVisibility(View.GONE);
        }
        holder.recordDate.setText(Utils.getFormatedDate(item.recordedDate, "dd-MMM-yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ss"));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Looks up a row's views once, when the row is inflated, so binding only sets values.
     */
    public class StatusHolder extends RecyclerView.ViewHolder {

        public TextView recorderName;
        public TextView recordDate;
        public TextView notes;
        public RelativeLayout root;

        public StatusHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.status_root);
            recorderName = (TextView) itemView.findViewById(R.id.inspection_recorded_by_name);
            recordDate = (TextView) itemView.findViewById(R.id.inspection_status_recorded_date);
            notes = (TextView) itemView.findViewById(R.id.inspection_status_notes);
        }
    }

}
