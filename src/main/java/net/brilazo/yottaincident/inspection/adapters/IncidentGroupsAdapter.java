/*
 * Backs a list of incident groups where each row can be toggled as selected. The selection state
 * lives on the IncidentGroup objects themselves, in isGroupSelected, so the adapter and whoever
 * supplied the list share it. The three-argument constructor pre-marks groups whose groupId
 * matches an entry in a second list, and updateSelection flips one row. getView reads the flag on
 * every bind to choose the row colours and the visibility of the selected marker, so the view only
 * changes once the adapter is refreshed.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.inspection.model.IncidentGroup;
import net.brilazo.yottaincident.model.User;

public class IncidentGroupsAdapter extends YottaBaseAdapter {
    /*
     *   An adapter to populate a selectable list of incident groups.
     *
     * */

    public List<IncidentGroup> list;

    private int assignedId;

    public IncidentGroupsAdapter(Context context, ArrayList<IncidentGroup> assignees, ArrayList<IncidentGroup> selected) {
        super(context);
        this.mContext = context;
        // The caller's list is held by reference, so flags written later through it are visible to
        // the caller.
        list = assignees;
        updateListSelection(selected);
    }

    public IncidentGroupsAdapter(Context context, ArrayList<IncidentGroup> assignees) {
        super(context);
        this.mContext = context;
        list = assignees;
    }

    /**
     * Nested scan, with a cost of selected size times list size. A group is only ever set to true
     * here and never cleared, so marks already on the objects remain. Duplicate entries in
     * selected are harmless, and selected must not be null.
     */
    private void updateListSelection(ArrayList<IncidentGroup> selected) {

        for (IncidentGroup item : selected) {
            for (IncidentGroup i : list) {
                if (i.groupId == item.groupId)
                    i.isGroupSelected = true;
            }
        }

    }

    public void setSelection(int groupId) {
        this.assignedId = groupId;
    }

    /**
     * pos must be in 0..getCount()-1. The flag is inverted, so a false value becomes true. No
     * notifyDataSetChanged is issued here.
     */
    public void updateSelection(int pos) {
        boolean isSelected = list.get(pos).isGroupSelected;

        list.get(pos).isGroupSelected = !isSelected;

    }

    @Override
    public int getCount() {

        return list.size();
    }

    @Override
    public IncidentGroup getItem(int position) {

        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.incident_assignees_group, parent, false);
        }

        IncidentGroup w = getItem(position);

        LinearLayout li = (LinearLayout) view.findViewById(R.id.assign_user);
        // The tag records the row position so that code reading it from this layout can map back
        // to the group.
        li.setTag(position);

        View userSelected = view.findViewById(R.id.user_selected);

        TextView wo_user_name = (TextView) view.findViewById(R.id.wo_user_name);
        wo_user_name.setText(w.groupName);

        TextView wo_user_email = (TextView) view.findViewById(R.id.wo_user_email);
        // A groupId of 42 gives " Group Id: 42", with the leading space. Locale.ENGLISH keeps the
        // digits ASCII whatever the device locale is.
        String userInfo = String.format(Locale.ENGLISH, " Group Id: %d", w.groupId);
        wo_user_email.setText(userInfo);

        // Both branches set the background, the marker colour and the tick visibility, because a
        // recycled view may still carry the opposite state.
        if (w.isGroupSelected) {
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.assign_list_selected));
            userSelected.setBackgroundColor(ContextCompat.getColor(mContext, R.color.Green));
            view.findViewById(R.id.assignee_selected).setVisibility(View.VISIBLE);
        } else {
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.assign_list));
            userSelected.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
            view.findViewById(R.id.assignee_selected).setVisibility(View.INVISIBLE);
        }

        return view;
    }

    public int getPosition(User entry) {
        return list.indexOf(entry);
    }

}
