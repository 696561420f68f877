/*
 * Adapts a fixed list of accounts for a list view, with the signed-in account id set once at
 * construction. Each row is a checked text view: its text is the account description, and it is
 * checked when the row's accountId equals that id. The row id is the accountId, so code that
 * receives an item id gets the account id directly.
 */
package net.brilazo.yottaincident.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.model.Account;

/**
 * Lists the user's accounts by description and marks the one currently signed in.
 */
public class AccountsAdapter extends YottaBaseAdapter {

    private List<Account> accounts;
    private int currentAccountId;

    public AccountsAdapter(Context context, List<Account> accounts, int currentAccountId) {
        super(context);
        this.accounts = accounts;
        this.currentAccountId = currentAccountId;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Account getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // With these ids, listeners that receive an id get the account id rather than the row
        // position.
        return accounts.get(position).accountId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is; setChecked below runs for every row, so a reused view
        // never keeps an old row's check mark.
        if (view == null) {
            view = inflater.inflate(R.layout.account_list_item, parent, false);
        }
        CheckedTextView name = view.findViewById(R.id.account_name);
        Account account = getItem(position);
        name.setText(account.description);
        name.setChecked(account.accountId == currentAccountId);
        return view;
    }
}
