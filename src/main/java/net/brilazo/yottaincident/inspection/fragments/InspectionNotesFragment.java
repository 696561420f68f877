/*
 * Builds a confirmation dialog for one inspection action, chosen by the state passed to
 * newInstance. The state picks the title from the user profile's literals and the positive
 * button's label. When notes are shown, the user must type non-blank text before the action is
 * reported. When notes are hidden, a fixed explanation replaces the notes field for the approve
 * and close states. On confirm, the action code and note text go to the registered listener, so
 * the listener and notes visibility must be set before the dialog is created.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.model.UserProfile;

public class InspectionNotesFragment extends DialogFragment {

    /**
     * Argument keys used by newInstance; onCreateDialog reads back only the state.
     */
    private static final String INSPECTION_ID = "insepction_id";
    private static final String INSPECTION_STEP = "insepction_step";
    private static final String INSPECTION_STATE = "insepction_state";

    /**
     * Each code selects the dialog's wording and is passed back unchanged as the listener's
     * inspectionAction.
     */
    public static final int APPROVE_INSPECTION = 1;
    public static final int RETURN_INSPECTION = 3;
    public static final int SEND_BACK = 4;
    public static final int CLOSE_INCIDENT = 5;

    private int fragmentState;
    private EditText notes;
    /**
     * Defaults to true and is read only in onCreateDialog, so changing it after the dialog is
     * built has no effect.
     */
    private boolean showNotes = true;
    private UserProfile profile;

    private InspectionActivityChangeListener changeListener;

    /**
     * Receives the chosen action code and the note text exactly as typed, untrimmed.
     */
    public interface InspectionActivityChangeListener {
        void onActivityChanged(int inspectionAction, String inspectionNotes);
    }

    public void setInspectionChangeListener(InspectionActivityChangeListener listener) {
        changeListener = listener;
    }

    public void setNotesVisibility(boolean visible) {
        showNotes = visible;
    }


    /**
     * Id and step are stored in the arguments, but only the state is read back when the dialog is
     * built.
     */
    public static InspectionNotesFragment newInstance(int inspectionState, int inspectionId, int inspectionStep) {
        InspectionNotesFragment fragment = new InspectionNotesFragment();
        Bundle args = new Bundle();
        args.putInt(INSPECTION_STATE, inspectionState);
        args.putInt(INSPECTION_ID, inspectionId);
        args.putInt(INSPECTION_STEP, inspectionStep);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Arguments are expected to come from newInstance; this state decides the title, button
        // label and hidden-notes text below.
        fragmentState = getArguments().getInt(INSPECTION_STATE);
        profile = ((YottaApplication)getActivity().getApplication()).getProfile();

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        String positiveText = null;
        // A state outside the four codes leaves the title unset and the positive label null.
        if(fragmentState == APPROVE_INSPECTION){
            builder.setTitle(profile.literals.lbl_approve_inspection);
            positiveText = getResources().getString(R.string.approve);
        }
        else if(fragmentState == RETURN_INSPECTION){
            builder.setTitle(profile.literals.lbl_return_inspection);
            positiveText = getResources().getString(R.string.return_w);
        }
        else if(fragmentState == SEND_BACK){
            builder.setTitle(profile.literals.lbl_sendback_inspection);
            positiveText = getResources().getString(R.string.sendBack);
        }
        else if(fragmentState == CLOSE_INCIDENT){
            builder.setTitle(profile.literals.lbl_close_inspection);
            positiveText = getResources().getString(R.string.close);
        }

        View mView = inflater.inflate(R.layout.fragment_result_inspection, null);
        builder.setView(mView)
                // Add action buttons
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes when notes are hidden or hold at least one non-whitespace
                        // character. For example, a note of three spaces trims to length 0 and
                        // shows the toast instead. The dialog still closes on the button, so the
                        // listener is simply not called.
                        if(!showNotes || notes.getText().toString().trim().length() > 0){
                                changeListener.onActivityChanged(fragmentState, notes.getText().toString());
                            }
                            else{
                                Toast.makeText(getActivity(), profile.literals.lbl_notes_invalid, Toast.LENGTH_SHORT).show();

                            }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InspectionNotesFragment.this.getDialog().cancel();
                    }
                });
        // Assigned after the click handlers are built; they read this field only when clicked, by
        // which time it is set.
        notes = (EditText)mView.findViewById(R.id.inspection_notes);
        if(showNotes) {
            mView.findViewById(R.id.inspection_state_text).setVisibility(View.GONE);
        }
        else {
            notes.setVisibility(View.GONE);
            TextView text = (TextView)mView.findViewById(R.id.inspection_state_text);
            text.setVisibility(View.VISIBLE);
            // Only the approve and close states get explanatory text; other states leave the text
            // view's content unchanged.
            if(fragmentState == APPROVE_INSPECTION) {
                text.setText(getString(R.string.approve_text));
            }
            else if(fragmentState == CLOSE_INCIDENT) {
                text.setText(getString(R.string.close_text));
            }
        }
        return builder.create();
    }
}
