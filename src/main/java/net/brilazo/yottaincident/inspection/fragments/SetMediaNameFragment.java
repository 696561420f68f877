/*
 * Asks the user to name a media item and reports the outcome to a SaveNameListener. onCreateDialog
 * reads a mode, an optional name and an index from the fragment arguments, prefills the name
 * field, and picks the negative and neutral buttons from the mode. A TextWatcher and onResume keep
 * the save button, and the neutral button when present, disabled while the field is empty. The
 * dialog is not cancelable, and every callback passes the mode back. The listener must be set
 * before any button is pressed, because it is called without a null check.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.utils.YottaConstants;

public class SetMediaNameFragment extends DialogFragment {

    private SaveNameListener saveNameListener;
    private EditText name;
    private Dialog dialog;
    /**
     * Mode read from the "MEDIA_MODE" argument and passed back in every listener callback.
     */
    private int requestCode;
    /**
     * Argument key for the index used in default names.
     */
    public static String MEDIA_INDEX = "media_index";

    public void setSaveNameListener(SaveNameListener saveNameListener) {
        this.saveNameListener = saveNameListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The fragment must be created with arguments. A missing MEDIA_MODE or index reads as 0,
        // and a missing MEDIA_NAME reads as null.
        requestCode = getArguments().getInt("MEDIA_MODE");
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_set_name_alert, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        name = view.findViewById(R.id.media_name);
        String mediaName = getArguments().getString("MEDIA_NAME");
        int mediaindex = getArguments().getInt(MEDIA_INDEX);
        // A given name wins. Otherwise the mode picks a default: mode 100 with index 3 gives
        // "image_3", 200 gives "video_3" and 300 gives "audio_3". Any other mode leaves the field
        // empty.
        if (mediaName != null) {
            name.setText(mediaName);
        } else if (requestCode == 100) {
            name.setText(String.format(Locale.ENGLISH, "%s_%d", "image", mediaindex));
        } else if (requestCode == 200) {
            name.setText(String.format(Locale.ENGLISH, "%s_%d", "video", mediaindex));
        } else if (requestCode == 300) {
            name.setText(String.format(Locale.ENGLISH, "%s_%d", "audio", mediaindex));
        }
        // The watcher is added after the prefill, because setChangeActions needs dialog, which is
        // assigned only at the end of this method.
        name.addTextChangedListener(textWatcher);
        builder.setView(view);
        // Edit mode gets a Cancel button and other modes get a Delete button; both report
        // onDialogNegativeClick with the mode.
        if (requestCode == YottaConstants.MEDIA_EDITMODE) {
            builder.setMessage(R.string.update_media_name);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveNameListener.onDialogNegativeClick(requestCode);
                }
            });
        } else {
            builder.setMessage(R.string.media_name);
            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveNameListener.onDialogNegativeClick(requestCode);
                }
            });
        }
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty text sends nothing, though the AlertDialog button still closes the dialog.
                if (!TextUtils.isEmpty(name.getText())) {
                    saveNameListener.onDialogPositiveClick(name.getText().toString(), requestCode);
                }
            }
        });

        // Only mode 100 gets the neutral edit-image button; it reports the current text with the
        // mode.
        if (requestCode == 100) {
            builder.setNeutralButton(R.string.edit_image, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveNameListener.onDialogNeutralClick(name.getText().toString(), requestCode);
                }
            });
        }
        // Both the dialog and the fragment are marked non-cancelable, so back presses and outside
        // touches do not close it.
        builder.setCancelable(false);
        setCancelable(false);
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once the dialog is shown, when its buttons exist. It disables them if the field
        // starts empty, as happens when no name is given and the mode has no default.
        if (name != null)
            if (TextUtils.isEmpty(name.getText())) {
                setChangeActions(false);
            }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancellation is reported the same way as the negative button.
        saveNameListener.onDialogNegativeClick(requestCode);
    }

    public interface SaveNameListener {

        void onDialogPositiveClick(String name, int requestCode);

        void onDialogNegativeClick(int requestCode);

        void onDialogNeutralClick(String name, int requestCode);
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
            // Every edit re-checks whether the field is empty and updates the buttons.
            setEditable(editable.toString());
        }
    };

    private void setEditable(String s) {
        if (TextUtils.isEmpty(s)) {
            setChangeActions(false);
        } else {
            setChangeActions(true);
        }
    }

    /**
     * The positive button is always present; the neutral button exists only in mode 100, hence the
     * null check.
     */
    private void setChangeActions(boolean enable) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
        Button askLaterButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        if (askLaterButton != null) {
            askLaterButton.setEnabled(enable);
        }
    }
}
