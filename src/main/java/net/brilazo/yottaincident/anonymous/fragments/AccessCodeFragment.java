/*
 * Shows a dialog that takes an access code and hands it to a listener. The host creates it via
 * newInstance, registers an AccessVerficationListener with setVerficationListener, then shows it.
 * Tapping the verify button runs checkAccessCode, which hides the soft keyboard and passes any
 * non-empty text to onVerificationSuccess, or shows a toast when the field is empty; the dialog
 * dismisses itself in both cases.
 */
package net.brilazo.yottaincident.anonymous.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import net.brilazo.yottaincident.R;

public class AccessCodeFragment extends DialogFragment implements View.OnClickListener {


    private Button verifyAccess;
    private EditText accessCode;

    /**
     * Callback through which the dialog reports the entered code to its host.
     */
    public interface AccessVerficationListener {
        void onVerificationSuccess(String accessCode);

        void onVerificationFailure();
    }

    private AccessVerficationListener verficationListener;

    public static AccessCodeFragment newInstance() {
        return new AccessCodeFragment();
    }

    public AccessCodeFragment() {
        // Required empty public constructor
    }


    public void setVerficationListener(AccessVerficationListener verficationListener) {
        this.verficationListener = verficationListener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.verify_access) {
            checkAccessCode();
        }
    }

    /**
     * Only emptiness is checked, so any non-empty text such as "abc" counts as success. The
     * listener must be set beforehand, since it is called without a null check.
     */
    private void checkAccessCode() {
        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String code = accessCode.getText().toString();
        if (!TextUtils.isEmpty(code)) {
            verficationListener.onVerificationSuccess(code);
            dismiss();
        } else {
            Toast.makeText(requireActivity(), "Please enter valid access code", Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The no-title feature has to be requested before the dialog's content is set, which
        // happens after this method returns.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }

        // Inflated without a parent, so the layout root's own layout parameters are not applied.
        View view = inflater.inflate(R.layout.fragment_accesscode, null, false);
        accessCode = view.findViewById(R.id.district_access);
        verifyAccess = view.findViewById(R.id.verify_access);
        verifyAccess.setOnClickListener(this);
        return view;
    }
}
