/*
 * Shows a dialog with a notes field and Send and Cancel buttons. newInstance stores an inspection
 * state in the fragment arguments. onCreateDialog reads that state back and builds the dialog.
 * Pressing Send hands the state and the typed notes to the EmailNotesChangeListener.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import net.brilazo.yottaincident.R;

public class EmailNotesFragment extends DialogFragment {

    public static final int ALLOW_EMAILS = 0;
    public static final int ALLOW_GROUPS = 1;
    private static final String INSPECTION_STATE = "insepction_state";
    /**
     * Receives the state the dialog was created with and the notes text when the user presses
     * Send.
     */
    public interface EmailNotesChangeListener {
        void onActivityChanged(int fragmentState, String inspectionNotes);
    }
    private EmailNotesChangeListener changeListener;
    private EditText notes;
    private int fragmentState;
    /**
     * Must be called before the user presses Send, because the Send handler calls the listener
     * without checking it.
     */
    public void setEmailNotesChangeListener(EmailNotesChangeListener listener){
        changeListener = listener;
    }

    /**
     * Puts the state in the arguments bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static EmailNotesFragment newInstance(int inspectionStatus){
        EmailNotesFragment resultEmailFragment = new EmailNotesFragment();
        Bundle args = new Bundle();
        args.putInt(INSPECTION_STATE, inspectionStatus);
        resultEmailFragment.setArguments(args);
        return resultEmailFragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Read here, not in newInstance, so the value comes from the arguments bundle on every
        // creation, including after recreation.
        fragmentState = getArguments().getInt(INSPECTION_STATE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle(getResources().getString(R.string.email));
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View emailBodyView = inflater.inflate(R.layout.fragment_result_inspection, null);
        builder.setView(emailBodyView)
                // Add action buttons
                .setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The notes are read when Send is pressed, so the text reflects what the
                        // user typed by then.
                        changeListener.onActivityChanged(fragmentState, notes.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EmailNotesFragment.this.getDialog().cancel();
                    }
                });
        // The notes field is looked up after the view is attached to the builder but before any
        // click can occur, so the Send handler always sees it assigned.
        notes = (EditText) emailBodyView.findViewById(R.id.inspection_notes);
        return builder.create();
    }
}
