/*
 * Shows the reference number of a submitted anonymous report. If the user ticks a box and enters a
 * valid address, it asks the server to mail that number. The send button leads to
 * checkAndSendEmail, which either closes the dialog at once or calls sendReferenceToEmail, whose
 * Retrofit callback closes it when the request succeeds. The listener's close runs before each
 * dismiss and on cancel. The reference lives in a field and also as JSON in the arguments, so a
 * recreated dialog can rebuild it.
 */
package net.brilazo.yottaincident.anonymous.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.Gson;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.model.AnonymousReference;
import net.brilazo.yottaincident.model.SendReference;
import net.brilazo.yottaincident.ui.views.FEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog that shows an anonymous report's reference number and can mail it. setReference must be
 * called before the dialog is shown, because onCreateView and onCancel read reference and
 * listener. A dialog the system recreates takes them from its arguments and from the screen's
 * AnonymousIncidentFragment.
 */
public class AnonymousReferenceFragment extends DialogFragment implements
        View.OnClickListener {
    private CheckBox sendEmail;
    private FEditText email;
    private LinearLayout emailLayout;
    private AlertDialog pd;
    /**
     * Null after the system recreates the dialog until onCreateView parses it back from the
     * "REFERENCE" argument.
     */
    private AnonymousReference reference;
    /**
     * Null after recreation until onStart looks it up by tag, so callbacks that use it rely on
     * onStart having run.
     */
    private SendReferenceListener listener;

    public AnonymousReferenceFragment() {
    }

    public static AnonymousReferenceFragment newInstance() {
        return new AnonymousReferenceFragment();
    }

    /**
     * Keeps the objects for immediate use and also stores the reference as Gson JSON under
     * "REFERENCE", the only form that survives recreation.
     */
    public void setReference(AnonymousReference reference, SendReferenceListener listener) {
        this.reference = reference;
        this.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putString("REFERENCE", new Gson().toJson(reference));
        setArguments(arguments);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_reference_user) {
            checkAndSendEmail();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Throws if listener is still null, so this depends on setReference or onStart having set
        // it.
        listener.close();
        super.onCancel(dialog);
    }

    private void checkAndSendEmail() {
        // With the box unchecked the dialog closes without any network call. With it checked, an
        // empty value or one that fails Patterns.EMAIL_ADDRESS shows a toast and leaves the dialog
        // open.
        if (sendEmail.isChecked()) {
            String signMail = email.getText().toString();

            if (TextUtils.isEmpty(signMail) || !Patterns.EMAIL_ADDRESS.
                    matcher(signMail).matches()) {
                Toast.makeText(requireActivity(), R.string.enter_valid_email,
                        Toast.LENGTH_LONG).show();
                return;
            }
            sendReferenceToEmail(signMail);
        } else {
            listener.close();
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setCancelable(false);
        }
        // A fresh instance created by setReference skips this parse. A recreated one rebuilds the
        // reference from JSON, and requireArguments throws if setReference was never called.
        if (reference == null) {
            reference = new Gson().fromJson(requireArguments().getString("REFERENCE"), AnonymousReference.class);
        }
        View view = inflater.inflate(R.layout.fragment_anonymousreferrer, null, false);
        sendEmail = view.findViewById(R.id.send_reference);
        email = view.findViewById(R.id.reference_email);
        emailLayout = view.findViewById(R.id.email_layout);

        TextView refText = view.findViewById(R.id.reference_text);
        refText.setText(String.format("Ref: %s", reference.referenceNumber));

        // The thanks view stays visible only when accountId equals "33", ignoring case. A null
        // accountId would throw here.
        if (!reference.accountId.equalsIgnoreCase("33")) {
            view.findViewById(R.id.thanks).setVisibility(View.GONE);
        }

        sendEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking the box clears any earlier address and shows the input. Unchecking only
                // hides it, and the text is wiped on the next check.
                if (b) {
                    email.setText("");
                    emailLayout.setVisibility(View.VISIBLE);
                } else {
                    emailLayout.setVisibility(View.GONE);
                }
            }
        });
        view.findViewById(R.id.send_reference_user).setOnClickListener(this);
        return view;
    }

    /**
     * Runs after the recreated screen has put in its new AnonymousIncidentFragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (listener == null) {
            listener = (SendReferenceListener) getParentFragmentManager().findFragmentByTag("AnonymousIncidentFragment");
        }
    }

    /**
     * When offline, only a toast is shown and no request is queued.
     */
    private void sendReferenceToEmail(String eMail) {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.loading));
            pd.show();
            // This local object shadows the field, so the number is read through this.reference.
            SendReference reference = new SendReference();
            reference.mail = eMail;
            reference.referenceNumber = this.reference.referenceNumber;

            APIUtils.getAPIService().sendReferenceToEmail("application/json",
                    reference).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // The progress dialog closes on every outcome. A non-2xx reply or a failure
                    // keeps the reference dialog open so the user can retry.
                    if (pd != null) pd.dismiss();
                    if (response.isSuccessful()) {
                        listener.close();
                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_connecting_server,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (pd != null) pd.dismiss();
                    Toast.makeText(getActivity(), R.string.error_connecting_server,
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(requireActivity(), R.string.no_internet_connection,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a progress dialog that cannot be cancelled and shows the given message. The caller
     * shows it and keeps it in pd so the callback can dismiss it.
     */
    private AlertDialog getProgressDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View contentView = getLayoutInflater().inflate(R.layout.fragment_progress, null);
        builder.setCancelable(false);
        TextView progressText = contentView.findViewById(R.id.progress_text);
        progressText.setText(message);
        builder.setView(contentView);
        return builder.create();
    }

    /**
     * Implemented by the host screen. close runs just before this dialog is dismissed or
     * cancelled.
     */
    public interface SendReferenceListener {
        void close();
    }
}
