/*
 * Backs a list of PossibleAnswer log entries for a ListView. Entries flagged isNew show a delete
 * icon that reports their position to DeleteActivityListener, and their updated-by and date fields
 * are hidden. Saved entries show who updated them and a formatted date instead. addTemp appends an
 * entry and refreshes the list. getAllTemps returns the same backing list the constructor stored.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.listeners.DeleteActivityListener;
import net.brilazo.yottaincident.utils.Utils;

public class ActivityLogAdapter extends YottaBaseAdapter {

    private DeleteActivityListener listener;
    private List<PossibleAnswer> list;

    public ActivityLogAdapter(Context context, List<PossibleAnswer> items, DeleteActivityListener listener) {
        super(context);
        // A null list is replaced by an empty one, so getCount and addTemp work without a list
        // from the caller.
        if (items == null) {
            items = new ArrayList<>();
        }
        this.list = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public PossibleAnswer getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.log_list_item, parent, false);
        }

        PossibleAnswer dataItem = getItem(position);
        ImageView deleteIcon = ((ImageView) convertView.findViewById(R.id.log_delete));
        if (dataItem.isNew) {
            deleteIcon.setVisibility(View.VISIBLE);
            // The row's position is stored on the icon and read back when it is clicked. Because
            // the listener is reassigned on every bind, a recycled row reports its current
            // position.
            deleteIcon.setTag(position);
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    listener.onDeleteItem(position);
                }
            });
            // INVISIBLE rather than GONE keeps the row's layout the same height as saved entries.
            convertView.findViewById(R.id.item_updated_date).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.item_updated_by).setVisibility(View.INVISIBLE);
        } else {
            convertView.findViewById(R.id.item_updated_by).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.item_updated_by)).setText(dataItem.lastUpdatedByName);
            deleteIcon.setVisibility(View.GONE);
            // Only a non-empty date is formatted. An empty or null one leaves the date view
            // invisible, while the updated-by name is still shown.
            if (!TextUtils.isEmpty(dataItem.lastUpdatedDate)) {
                convertView.findViewById(R.id.item_updated_date).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.item_updated_date)).setText(Utils.getFormatedDate(dataItem.lastUpdatedDate, "MM-dd-yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"));
            } else {
                convertView.findViewById(R.id.item_updated_date).setVisibility(View.INVISIBLE);
            }
        }
        ((TextView) convertView.findViewById(R.id.item_key)).setText(dataItem.answer);
        return convertView;
    }

    public void addTemp(PossibleAnswer answer) {
        // The list is the one given to the constructor when it was non-null, so the caller's list
        // grows as well.
        list.add(answer);
        notifyDataSetChanged();
    }

    public List<PossibleAnswer> getAllTemps() {
        // The live backing list, not a copy: any new, unsaved entries added through addTemp are in
        // it, and changes made by the caller show after the next refresh.
        return list;
    }
}
