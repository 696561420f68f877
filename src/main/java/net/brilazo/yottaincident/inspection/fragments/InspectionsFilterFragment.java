/*
 * Shows a dialog that lists inspection filters and reports the chosen one to a listener. The list
 * is filled by an adapter built from the hosting activity. The dialog title comes from the profile
 * literals of the activity's application. A tap passes the tapped item's index to the listener set
 * through setAssigneedListener, then the dialog closes.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.inspection.adapters.InspectionFiltersAdapter;

public class InspectionsFilterFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Receives the selected filter index. It must be set before any item is tapped, because
     * onItemClick calls it without a null check.
     */
    private InspectionFilterListener changeListener;

    private ListView filterList;

    private InspectionFiltersAdapter adapter;

    public void setAssigneedListener(InspectionFilterListener changeListener) {
        this.changeListener = changeListener;
    }


    public InspectionsFilterFragment() {

    }

    public static InspectionsFilterFragment newInstance() {
        return new InspectionsFilterFragment();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_filter_list,container,false);
        filterList=view.findViewById(R.id.filter_list);
        adapter  =new InspectionFiltersAdapter(getActivity());
        filterList.setAdapter(adapter);
        filterList.setOnItemClickListener(this);
        // The cast requires the host activity to be an InspectionHomeActivity.
        getDialog().setTitle(((InspectionHomeActivity)getActivity()).getApp().getProfile().literals.lbl_action_filter_inspection);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reports the index carried by the adapter item, not the list position i, so the two can
        // differ if the adapter orders its items differently.
        int index = adapter.getItem(i).getIndex();
        changeListener.onFilterSelected(index);
        dismiss();
    }

    public interface InspectionFilterListener{
        void onFilterSelected(int index);
    }
}
