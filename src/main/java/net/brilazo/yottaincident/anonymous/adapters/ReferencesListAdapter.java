/*
 * Lists anonymous references, showing each reference number prefixed with "Ref:", its inspection
 * name and a remove icon per row. Tapping the icon opens a confirmation dialog. Confirming passes
 * the matching reference to the ReferenceDeleteListener, because the adapter itself neither
 * changes its list nor refreshes.
 */
package net.brilazo.yottaincident.anonymous.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.model.AnonymousReference;

public class ReferencesListAdapter extends YottaBaseAdapter {

    private List<AnonymousReference> referenceList;
    private ReferenceDeleteListener deleteListener;

    public ReferencesListAdapter(Context context, List<AnonymousReference> list){
        super(context);
        this.referenceList = list;
    }

    /**
     * Has to be set before the user confirms a delete, because the dialog's positive button calls
     * this listener directly.
     */
    public void setDeleteListener(ReferenceDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return referenceList.size();
    }

    @Override
    public AnonymousReference getItem(int position) {
        return referenceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given; a row is inflated only when no view is passed in.
        View item = convertView;

        if(item == null){
            item = inflater.inflate(R.layout.reference_list_item, parent, false);
        }

        AnonymousReference site = getItem(position);
        TextView refNumber = item.findViewById(R.id.reference_number);
        refNumber.setText(String.format("Ref: %s", site.referenceNumber));

        TextView name = item.findViewById(R.id.incident_name);
        name.setText(site.inspectionName);

        ImageView remove = item.findViewById(R.id.remove_reference);
        // The tag stores the row's position, which showDeleteDialog reads back to find the
        // reference.
        remove.setTag(position);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(view);
            }
        });
        return item;
    }

    private void showDeleteDialog(View v){
        // The position is fixed when the dialog opens, but the reference is looked up only when
        // Yes is pressed, so the listener gets whatever item sits at that index at that moment.
        final int pos = (int) v.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete);
        builder.setMessage("Do you wish to delete the reference details?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteListener.onReferenceDelete(referenceList.get(pos));
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Implemented by the owner of the list to act on a deletion the user has confirmed.
     */
    public interface ReferenceDeleteListener{
        void onReferenceDelete(AnonymousReference reference);
    }

}
