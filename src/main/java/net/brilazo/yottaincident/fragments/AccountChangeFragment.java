/*
 * Dialog that fetches the signed-in user's accounts over the network, lists them and returns the
 * tapped one to a listener before it closes. setAccounts must come before the dialog is shown,
 * because the current id and the listener are only read once the response arrives. onCreateView
 * finds the views and then starts the request. The Retrofit callback switches between the progress
 * bar, the list and the no-data view, and installs the adapter and click handler only when at
 * least one account comes back. Without a network connection no request is made and the views keep
 * their layout defaults.
 */
package net.brilazo.yottaincident.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.AccountsAdapter;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.model.Account;
import net.brilazo.yottaincident.utils.PrefManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog fragment displaying change account details
 */
public class AccountChangeFragment extends DialogFragment {
    private ListView accountsList;
    private TextView noData;
    private ProgressBar progressBar;
    /**
     * Handed to AccountsAdapter together with the fetched list; it stays 0 if setAccounts was
     * never called.
     */
    private int currentId;
    private OnAccountSelectedListener selectedListener;
    /**
     * Kept in a field so the click handler can turn a row index into an Account; each successful
     * response replaces it.
     */
    private List<Account> userAccounts;

    /**
     * Set the required parameters of the dialog fragment.
     * At the time of initializing the dialog fragment these parameter should be set.
     *
     * @param accountID current account id
     * @param selectedListener listener to pass back the selected Account
     */
    public void setAccounts(int accountID, OnAccountSelectedListener selectedListener) {
        // Without this call the listener stays null, so tapping an account does nothing and the
        // dialog stays open.
        currentId = accountID;
        this.selectedListener = selectedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_account, container, false);

        // The title feature is requested here, before the dialog is given this view as its
        // content.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        progressBar = view.findViewById(R.id.progress);
        noData = view.findViewById(R.id.nodata_view);
        accountsList = view.findViewById(R.id.accounts_list);

        TextView title = view.findViewById(R.id.info_title);
        title.setText(R.string.change_account);

        // Started only after every view is looked up, because the response callback writes to all
        // three.
        getAccountsForUser();

        return view;
    }

    private void getAccountsForUser() {
        // When offline, nothing is fetched and neither the progress bar nor the no-data view is
        // switched on.
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            showProgress(true);
            showNodata(false);
            // The stored token is sent as a "bearer <token>" authorization value.
            String token = PrefManager.getString(getActivity(), "TOKEN", "");
            String authKey = String.format("bearer %s", token);
            Call<List<Account>> getAccounts = APIUtils.getAPIService().getUserAccounts(authKey);
            // The request runs asynchronously, and on Android Retrofit delivers these callbacks on
            // the main thread, so they may update views directly.
            getAccounts.enqueue(new Callback<List<Account>>() {
                @Override
                public void onResponse(Call<List<Account>> call, Response<List<Account>> response) {
                    showProgress(false);
                    // An error status or a missing body counts the same as an empty list: the
                    // no-data view is shown.
                    if (response.isSuccessful() && response.body() != null) {
                        userAccounts = response.body();
                        if (userAccounts.size() > 0) {
                            showNodata(false);
                            accountsList.setAdapter(new AccountsAdapter(getActivity(), userAccounts, currentId));
                            accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // The index i matches userAccounts because the adapter was
                                    // built from that same list.
                                    if (selectedListener != null) {
                                        selectedListener.onAccountChanged(userAccounts.get(i));
                                        dismiss();
                                    }

                                }
                            });
                        } else {
                            showNodata(true);
                        }
                    } else {
                        showNodata(true);
                    }
                }

                @Override
                public void onFailure(Call<List<Account>> call, Throwable t) {
                    // On a network failure the progress bar is hidden and the no-data view is
                    // shown.
                    showProgress(false);
                    showNodata(true);
                }
            });
        }
    }


    private void showNodata(boolean isVisible) {
        if (isVisible) {
            noData.setVisibility(View.VISIBLE);
        } else {
            noData.setVisibility(View.GONE);
        }
    }

    /**
     * The list is always shown whenever the progress bar is hidden, even if it stays empty next to
     * the no-data view.
     */
    private void showProgress(boolean isVisible) {
        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
            accountsList.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            accountsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the caller passed to setAccounts; it receives the Account from the row the
     * user tapped.
     */
    public interface OnAccountSelectedListener {
        void onAccountChanged(Account selectedAccount);
    }
}
