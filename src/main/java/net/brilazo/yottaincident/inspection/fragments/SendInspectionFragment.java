/*
 * Collects closing notes, the site in-charge name and a signature for the application's current
 * inspection, then either saves the inspection or starts its submission. onCreateDialog fills the
 * form from the current inspection. Tapping the signature image opens SignatureActivity once, and
 * onActivityResult stores the returned file path and saves. The positive button submits only when
 * online and when notes, name and signature are all present: it marks the inspection in process,
 * starts SubmitInspectionService and finishes the host activity. In other cases the typed values
 * are kept and saved locally. saveInspection always writes through the controller and then resets
 * the application's current inspection to the same object.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.SignatureActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.services.SubmitInspectionService;
import net.brilazo.yottaincident.utils.YottaConstants;

public class SendInspectionFragment extends DialogFragment {

    /**
     * Set in onCreateDialog; supplies profile literals and the current inspection.
     */
    YottaApplication app;
    /**
     * The inspection being edited, taken from the application in onCreateDialog.
     */
    private Inspection localInspection;

    /**
     * onActivityResult accepts a signature only when the request code and the result code both
     * match these two values.
     */
    public static final int INSPECTION_SIGNATURE_REQUEST_CODE = 12001;
    public static final int INSPECTION_SIGNATURE_RESULT_CODE = 12002;

    private ImageView signature;
    private EditText notes, inchargeName;
    private InspectionController controller;




    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Inflated without a parent because the AlertDialog hosts the view.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_send_inspection, null);
        builder.setView(view).setPositiveButton(R.string.save_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitInspection();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel still saves, but only non-empty fields overwrite the stored notes and
                // name, so clearing a field does not erase a value saved earlier.
                if (!TextUtils.isEmpty(notes.getText().toString())) {
                    localInspection.notes = notes.getText().toString();
                }
                if (!TextUtils.isEmpty(inchargeName.getText().toString())) {
                    localInspection.siteInchargeName = inchargeName.getText().toString();
                }
                saveInspection(localInspection);
                SendInspectionFragment.this.dismiss();
            }
        });
        // The button listeners above only run after the dialog is shown, and by then app,
        // controller, localInspection and both text fields have been assigned below.
        app=(YottaApplication)requireActivity().getApplication();
        builder.setMessage(app.getProfile().literals.lbl_message_submit_inspection);
        controller = new InspectionController(requireActivity());
        localInspection = app.getCurrentInspection();
        notes = view.findViewById(R.id.inspection_notes);
        inchargeName = view.findViewById(R.id.inspection_acc);
        if (localInspection.notes != null) {
            notes.setText(localInspection.notes);
        }
        if (localInspection.siteInchargeName != null) {
            inchargeName.setText(localInspection.siteInchargeName);
        }
        signature = view.findViewById(R.id.inspection_signature);
        // A stored signature path shows that image; without one, the default sign drawable is
        // shown.
        if (localInspection.siteInchargeLocalUrl != null) {
            setImageViewFromPath(signature, localInspection.siteInchargeLocalUrl);
        }else {
            signature.setImageResource(R.drawable.sign);
        }
        signature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signature is taken only once. After a path is stored, further taps only show
                // the already-signed message.
                if (TextUtils.isEmpty(localInspection.siteInchargeLocalUrl)) {
                    Intent intent = new Intent(requireActivity(), SignatureActivity.class);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, INSPECTION_SIGNATURE_REQUEST_CODE);
                } else {
                    Toast.makeText(requireActivity(), app.getProfile().literals.lbl_inspection_already_signed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Dialog dialog = builder.create();
        // A touch outside does not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void submitInspection() {
        // Connectivity is checked first. When offline, the typed values are saved locally and
        // nothing is submitted.
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            // Submission needs non-empty notes, a stored signature path and a non-empty in-charge
            // name.
            if (!TextUtils.isEmpty(notes.getText().toString()) && !TextUtils.isEmpty(localInspection.siteInchargeLocalUrl) && !TextUtils.isEmpty(inchargeName.getText().toString())) {
                localInspection.notes = notes.getText().toString();
                localInspection.siteInchargeName = inchargeName.getText().toString();
                UserProfile userProfile = app.getProfile();
                // Without a profile, createdBy and lastSubmittedBy keep whatever values they
                // already had.
                if (userProfile != null) {
                    localInspection.createdBy = userProfile.userId;
                    localInspection.lastSubmittedBy = userProfile.userId;
                }
                // The in-process flag is saved before the service starts, so the stored record
                // already shows the submission as under way.
                localInspection.isSubmissionInProcess = true;
                saveInspection(localInspection);
                app.setCurrentInspection(localInspection);
                Intent intent = new Intent(requireActivity(), SubmitInspectionService.class);
                // The extra tells SubmitInspectionService which action to run; it is read under
                // the key "INSPECTION_SUBMISSION".
                intent.putExtra("INSPECTION_SUBMISSION", YottaConstants.INSPECTION_SUBMIT);
                requireActivity().startService(intent);
                SendInspectionFragment.this.dismiss();
                // Finishes the host activity as well as closing the dialog.
                requireActivity().finish();
            } else {
                // Only the first missing item is reported, checked in the order notes, name, then
                // signature.
                if (TextUtils.isEmpty(notes.getText().toString())) {
                    Toast.makeText(requireActivity(), R.string.invalid_comments, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(inchargeName.getText().toString())) {
                    Toast.makeText(requireActivity(), R.string.invalid_incharge_name, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(localInspection.siteInchargeLocalUrl)) {
                    Toast.makeText(requireActivity(), R.string.incharge_signature_missing, Toast.LENGTH_SHORT).show();

                }
            }
        } else {
            Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            if (!TextUtils.isEmpty(notes.getText().toString())) {
                localInspection.notes = notes.getText().toString();
            }
            if (!TextUtils.isEmpty(inchargeName.getText().toString())) {
                localInspection.siteInchargeName = inchargeName.getText().toString();
            }
            saveInspection(localInspection);
        }
    }

    /**
     * Persists the inspection first, then makes it the application's current inspection.
     */
    private void saveInspection(Inspection localInspection) {
        controller.saveInspection(localInspection);
        app.setCurrentInspection(localInspection);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, other result codes and a null intent; a missing "sign_path"
        // extra is also ignored below.
        if (requestCode == INSPECTION_SIGNATURE_REQUEST_CODE && resultCode == INSPECTION_SIGNATURE_RESULT_CODE && data != null) {
            String localUrl = data.getStringExtra("sign_path");
            if (localUrl != null) {
                localInspection.siteInchargeLocalUrl = localUrl;
                setImageViewFromPath(signature, localInspection.siteInchargeLocalUrl);
                saveInspection(localInspection);
            }
        }
        // The superclass call runs for every result, matched or not.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * If the file does not exist, the image view is left unchanged. NO_CACHE stops Picasso from
     * reading or storing the image in its memory cache, so a new file written at the same path is
     * loaded fresh.
     */
    private void setImageViewFromPath(ImageView imageView, String url) {
        File file = new File(url);
        if (file.exists()) {
            Picasso.get().load(file).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(imageView);
        }
    }
}
