package net.brilazo.yottaincident.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;

/**
 * Rows of a temperature grid question: each PossibleAnswer shows its key (temperatureAnswer)
 * beside its reading (answer).
 */
public class TemperatureListAdapter extends YottaBaseAdapter {

    private List<PossibleAnswer> list;

    /**
     * A null list becomes an empty one. A non-null list is kept by reference, so entries the
     * question removes from its own list disappear here on notifyDataSetChanged.
     */
    public TemperatureListAdapter(Context context, List<PossibleAnswer> items) {
        super(context);
        if (items == null) {
            items = new ArrayList<>();
        }
        this.list = items;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PossibleAnswer getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.temperature_list_item, parent, false);
        }
        PossibleAnswer item = getItem(position);
        ((TextView) convertView.findViewById(R.id.temperature_item_key)).setText(item.temperatureAnswer);
        ((TextView) convertView.findViewById(R.id.temperature_item_value)).setText(item.answer);
        return convertView;
    }

    public void addTemp(PossibleAnswer answer) {
        list.add(answer);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, including entries added through addTemp.
     */
    public List<PossibleAnswer> getAllTemps() {
        return list;
    }
}
