package net.brilazo.yottaincident.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tokenautocomplete.TokenCompleteTextView;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.model.Email;

/**
 * Recipient picker: each chosen Email becomes a token in the text. Typed text that was not picked
 * from the list becomes a recipient when it is one of the listed addresses, or, if external
 * e-mails are allowed, any valid e-mail address.
 */
public class EmailSelectionView extends TokenCompleteTextView<Email> {

    private boolean allowExternalEmails;

    public EmailSelectionView(Context context) {
        super(context);
    }

    public EmailSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAllowExternalEmails(boolean allowExternalEmails) {
        this.allowExternalEmails = allowExternalEmails;
    }

    @Override
    protected View getViewForObject(Email email) {
        TextView token = new TextView(getContext());
        token.setText(TextUtils.isEmpty(email.userName) ? email.email : email.userName);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        token.setPadding(2 * padding, padding, 2 * padding, padding);
        token.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.assign_list_selected));
        return token;
    }

    @Override
    protected Email defaultObject(String completionText) {
        String address = completionText.trim();
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Email email = (Email) adapter.getItem(i);
                if (address.equalsIgnoreCase(email.email)) {
                    return email;
                }
            }
        }
        if (allowExternalEmails && Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            return new Email(address, address);
        }
        // No token is made for null, so the typed text is left as it is.
        return null;
    }
}
