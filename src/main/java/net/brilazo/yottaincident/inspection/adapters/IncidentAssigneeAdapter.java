/*
 * Backs a ListView of users who can be assigned to an incident. The selection and read-only states
 * live on the User objects themselves (isUserSelected, isReadOnly), so whoever holds the public
 * list sees the same state. Tapping a row toggles selection, and deselecting also clears
 * read-only. The read-only checkbox is shown only on selected rows. onCheckedChanged un-checks it
 * rather than mark an unselected user read-only. The second constructor pre-selects users whose
 * userId matches an existing assignment.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.inspection.model.IncidentAssigner;
import net.brilazo.yottaincident.model.User;
import net.brilazo.yottaincident.utils.YLog;

public class IncidentAssigneeAdapter extends YottaBaseAdapter implements CompoundButton.OnCheckedChangeListener {


    public List<User> list;
    private int assignedId;

    public IncidentAssigneeAdapter(Context context, ArrayList<User> users) {
        super(context);
        // mContext is an inherited field, set here so that colours can be resolved when rows are
        // bound.
        mContext = context;
        list = users;
    }

    public IncidentAssigneeAdapter(Context context, ArrayList<User> users, ArrayList<IncidentAssigner> assignedEntities) {
        super(context);
        mContext = context;
        list = users;

        updateListSelection(assignedEntities);
    }

    private void updateListSelection(ArrayList<IncidentAssigner> assignedEntities) {
        // Checks every assignment against every user. Each match is selected and takes the
        // assignment's read-only flag. If two assignments share a userId, the later one's
        // isReadOnly wins: for example, false then true leaves the user read-only.
        for (IncidentAssigner assigner : assignedEntities) {
            for (User user : list) {
                if (user.userId == assigner.userId) {
                    user.isUserSelected = true;
                    user.isReadOnly = assigner.isReadOnly;
                }
            }
        }
    }


    public void setSelection(int assignedId) {
        this.assignedId = assignedId;
    }

    /**
     * Flips the flag without notifying the list, so the caller must refresh for the row to redraw.
     */
    public void updateSelection(int position) {
        boolean isSelected = list.get(position).isUserSelected;
        list.get(position).isUserSelected = !isSelected;
    }

    public int getCount() {
        return this.list.size();
    }

    public User getItem(int position) {
        return this.list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.incident_assignees_item, parent, false);
        }

        final User user = getItem(position);
        LinearLayout assignee = (LinearLayout) convertView.findViewById(R.id.assign_user);
        // Both tags hold the row's current position, so the click and check handlers find the
        // right user even when the view has been recycled.
        assignee.setTag(position);
        CheckBox isReadOnly = (CheckBox) convertView.findViewById(R.id.isReadOnly);
        isReadOnly.setTag(position);
        View selected = convertView.findViewById(R.id.user_selected);
        ((TextView) convertView.findViewById(R.id.wo_user_name)).setText(user.userName);
        ((TextView) convertView.findViewById(R.id.wo_user_email)).setText(user.email);
        if (user.isUserSelected) {
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.assign_list_selected));
            selected.setBackgroundColor(ContextCompat.getColor(mContext, R.color.Green));
            isReadOnly.setVisibility(View.VISIBLE);
            // Only selected rows attach the listener here, and a listener attached earlier stays
            // on the checkbox if the view is recycled.
            isReadOnly.setOnCheckedChangeListener(this);
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.assign_list));
            selected.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
            isReadOnly.setVisibility(View.GONE);
        }
        // CompoundButton calls its listener only when setChecked actually changes the state, so
        // rebinding the same value does not trigger onCheckedChanged.
        if (user.isReadOnly) {
            isReadOnly.setChecked(true);
        } else {
            isReadOnly.setChecked(false);
        }

        assignee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                YLog.d("Assignee selected", position + "");
                User user = getItem(position);
                // Deselecting also clears read-only, so a user who is selected again starts
                // without it.
                if (!user.isUserSelected) {
                    user.isUserSelected = true;
                } else {
                    user.isUserSelected = false;
                    user.isReadOnly = false;
                }
                // Redraws every row, so the background colours and the checkbox visibility follow
                // the new state.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public int getPosition(User u) {
        // Returns -1 when the user is not in the list. The match uses User.equals.
        return this.list.indexOf(u);
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (v.getId() == R.id.isReadOnly) {
            int position = (int) v.getTag();
            YLog.d("Assignee readonly", position + "");
            User user = getItem(position);
            if (isChecked) {
                // Checking the box for a user who is not selected puts it back to unchecked, so
                // only selected users can be read-only.
                if (user.isUserSelected) {
                    user.isReadOnly = true;
                } else {
                    v.setChecked(false);
                }
            } else {
                user.isReadOnly = false;
            }
            notifyDataSetChanged();
        }
    }
}
