/*
 * Builds the inspection navigation drawer entries from the user's inspection rights and renders
 * them, highlighting one selected row. updateOptionItems rebuilds the list. When a profile is
 * present, ALL comes first, followed by DRAFTS and SUBMITTED, PENDING_APPROVAL, RE_INSPECTIONS and
 * APPROVED, each gated by a positive value in the matching right. setSelectedPos stores the
 * highlighted index and redraws.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.enums.InspectionDrawerOptions;
import net.brilazo.yottaincident.inspection.model.InspectionRights;
import net.brilazo.yottaincident.model.UserProfile;

public class InspectionNavigationListAdapter extends YottaBaseAdapter {

    private UserProfile profile;

    private Context mContext;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPos = -1;
    private List<InspectionDrawerOptions> items;

    /**
     * This inflater is separate from any in the base class. It is created only when a non-null
     * context is given, and getView uses it.
     */
    private LayoutInflater inflater;

    public InspectionNavigationListAdapter(Context context, UserProfile mProfile) {
        super(context);
        mContext = context;
        profile = mProfile;
        if (context != null)
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        updateOptionItems();

    }

    /**
     * Does not notify observers, so after changing rights a caller must call notifyDataSetChanged.
     * For example, submit=2, pending=0, reInspection=1 and approved=0 give ALL, DRAFTS, SUBMITTED,
     * RE_INSPECTIONS.
     */
    public void updateOptionItems() {
        try {
            // A fresh list on each call. A null profile leaves it empty, so getCount returns 0.
            items = new ArrayList<>();
            if (profile != null) {
                InspectionRights rights = profile.inspectionRights;

                // ALL is added before any right is read. If inspectionRights is null, the next
                // line throws, the catch below swallows it, and the list holds only ALL.
                items.add(InspectionDrawerOptions.ALL);

                if (rights.submit > 0) {
                    items.add(InspectionDrawerOptions.DRAFTS);
                    items.add(InspectionDrawerOptions.SUBMITTED);
                }
                if (rights.pending > 0) {
                    items.add(InspectionDrawerOptions.PENDING_APPROVAL);
                }

                if (rights.reInspection > 0) {
                    items.add(InspectionDrawerOptions.RE_INSPECTIONS);
                }

                if (rights.approved > 0) {
                    items.add(InspectionDrawerOptions.APPROVED);
                }

            }
        } catch (Exception e) {
            // inspection rights are not available
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getItemName(int position) {
        // Resolves the option's string resource on every call.
        return mContext.getResources().getString(items.get(position).getStringId());
    }

    @Override
    public InspectionDrawerOptions getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.drawer_list_item, parent, false);
        }

        TextView drawName = (TextView) view.findViewById(R.id.drawText);
        drawName.setText(getItemName(position));

        // Both branches set the background because a recycled row may carry the other colour.
        if (selectedPos > -1 && selectedPos == position) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.white_pressed));
        } else {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        return view;
    }

    public void setSelectedPos(int position) {
        this.selectedPos = position;
        notifyDataSetChanged();
    }

}
