/*
 * Lists every InspectionFilters enum constant, in declaration order, as a row showing its
 * localized display name.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.enums.InspectionFilters;

public class InspectionFiltersAdapter extends YottaBaseAdapter {
    /*
     *   An adapter listing all inspection filters by their display names.
     *
     * */

    private Context context;
    private InspectionFilters[] options;

    public InspectionFiltersAdapter(Context context) {
        super(context);
        this.context = context;
        // values() yields the constants in declaration order, so position i is the i-th constant
        // and the count equals the number of constants.
        options = InspectionFilters.values();
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public InspectionFilters getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.filter_list_item, parent, false);
        }

        InspectionFilters w = getItem(position);

        TextView name = (TextView) view.findViewById(R.id.filter_name);
        // Each constant supplies a string resource id, which is resolved through the context's
        // resources on each bind.
        name.setText(context.getResources().getText(w.getStringId()));


        return view;
    }


}
