package net.brilazo.yottaincident.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.model.GroupEmailList;

/**
 * One check box per email group; ticking a box sets the group's isGroupSelected, which starts as
 * the caller left it.
 */
public class GroupsListAdapter extends YottaBaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private List<GroupEmailList> groups;

    public GroupsListAdapter(Context context, List<GroupEmailList> groups) {
        super(context);
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public GroupEmailList getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox checkBox = (CheckBox) convertView;
        if (checkBox == null) {
            checkBox = (CheckBox) inflater.inflate(R.layout.check_box, parent, false);
        }
        GroupEmailList group = getItem(position);
        // The listener is cleared first so setting the recycled box's state does not change the
        // group it showed before.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(group.groupName);
        checkBox.setChecked(group.isGroupSelected);
        checkBox.setTag(position);
        checkBox.setOnCheckedChangeListener(this);
        return checkBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        getItem((int) button.getTag()).isGroupSelected = checked;
    }

    /**
     * The ids of the ticked groups, as strings.
     */
    public List<String> getSelectedGroups() {
        List<String> selected = new ArrayList<>();
        for (GroupEmailList group : groups) {
            if (group.isGroupSelected) {
                selected.add(String.valueOf(group.groupId));
            }
        }
        return selected;
    }
}
