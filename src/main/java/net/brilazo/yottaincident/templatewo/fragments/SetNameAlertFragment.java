/*
 * Shows an alert with an editable name and Save and Cancel buttons, and reports the outcome to a
 * SaveNameListener along with the media mode from the arguments. onCreateDialog fills the view
 * from the "MEDIA_NAME" and "MEDIA_MODE" arguments. A TextWatcher keeps Save enabled only while
 * the text is non-empty, and onResume applies that rule once the buttons exist. The Cancel button
 * and a cancel of the dialog both report a negative click.
 */
package net.brilazo.yottaincident.templatewo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import net.brilazo.yottaincident.R;

/**
 * Dialog to rename a work order photo. The "MEDIA_MODE" argument is handed back in every
 * callback, and "MEDIA_NAME" is the name shown for editing.
 */
public class SetNameAlertFragment extends DialogFragment {

    /**
     * Called from both buttons and from onCancel without a null check, so setSaveNameListener must
     * run before the user can act on the dialog.
     */
    private SaveNameListener saveNameListener;
    private EditText name;
    /**
     * Kept so setSaveEnabled can reach the positive button; it is null until onCreateDialog
     * assigns it.
     */
    private AlertDialog dialog;
    private int mediaMode;

    public interface SaveNameListener {

        void onDialogPositiveClick(String enteredName, int mediaType);

        void onDialogNeutralClick(String editname, int mediaType);

        void onDialogNegativeClick(int mediaType);
    }

    public void setSaveNameListener(SaveNameListener saveNameListener) {
        this.saveNameListener = saveNameListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Bundle.getInt returns 0 when "MEDIA_MODE" is missing, and that 0 is then passed back in
        // every callback.
        mediaMode = getArguments().getInt("MEDIA_MODE");
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_set_name_alert, null);
        name = view.findViewById(R.id.media_name);
        name.setText(getArguments().getString("MEDIA_NAME"));
        // The watcher is added after setText, so filling in the starting name does not fire it
        // while dialog is still null.
        name.addTextChangedListener(textWatcher);
        builder.setView(view);
        builder.setMessage(R.string.update_media_name);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The button is disabled while the text is empty, so an empty name never gets here.
                if (!TextUtils.isEmpty(name.getText())) {
                    saveNameListener.onDialogPositiveClick(name.getText().toString(), mediaMode);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                saveNameListener.onDialogNegativeClick(mediaMode);
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons exist only once the dialog is shown.
        setSaveEnabled(!TextUtils.isEmpty(name.getText()));
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // A cancel of the dialog is reported the same way as the Cancel button, with the same
        // media mode.
        saveNameListener.onDialogNegativeClick(mediaMode);
    }

    private void setSaveEnabled(boolean enable) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs on each edit; for example, deleting the last character disables Save until text
            // is typed again.
            setSaveEnabled(!TextUtils.isEmpty(editable));
        }
    };
}
