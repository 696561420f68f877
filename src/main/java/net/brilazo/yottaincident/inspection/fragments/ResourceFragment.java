/*
 * Searches resources on the server for the current inspection's site and hands the one the user
 * taps to the question held in Session. setSearchResource should be called before the dialog is
 * shown, to preset the search text and the inspection id. onCreateView then starts a search
 * straight away if that text is not empty. Each search, whether from the preset text or from the
 * keyboard's search action, calls the lookup endpoint asynchronously through Retrofit. The
 * response either fills the list with a ResourcesAdapter or shows the no-data view, and the
 * progress bar and the list swap visibility while a request runs.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.adapters.ResourcesAdapter;
import net.brilazo.yottaincident.inspection.model.Resource;
import net.brilazo.yottaincident.inspection.views.ResourceQuestionView;
import net.brilazo.yottaincident.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResourceFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView resourceList;
    private EditText resourceName;
    /**
     * Site id of the application's current inspection, read in onCreateView and sent with every
     * lookup.
     */
    private String siteId;
    private ProgressBar progressBar;
    private TextView noData;
    private ResourcesAdapter resourcesAdapter;
    /**
     * Preset by setSearchResource. When it is null or empty, no search runs on open.
     */
    private String searchText;
    /**
     * Sent with every lookup; stays 0 if setSearchResource is never called.
     */
    private int inspectionId ;

    public ResourceFragment() {
        // Empty constructor is required for DialogFragment
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Takes the item from the adapter of the latest successful search. The current question in
        // Session must be a ResourceQuestionView, as the cast that follows requires.
        Resource resource = resourcesAdapter.getItem(i);
        ((ResourceQuestionView) Session.getCurrentQuestion()).saveResource(resource);
        dismiss();
    }

    public void setSearchResource(String searchResource, int inspectionId){
        this.searchText=searchResource;
        this.inspectionId=inspectionId;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regions, container, false);
        // The window is null-checked before the title feature is removed.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Requires the application to hold a current inspection when the dialog opens.
        siteId = ((YottaApplication) getActivity().getApplication()).getCurrentInspection().siteId;
        resourceName = view.findViewById(R.id.resource_indicator);
        resourceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Other editor actions return
                // false so they keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });
        resourceList = view.findViewById(R.id.resource_list);
        resourceList.setOnItemClickListener(this);
        progressBar = view.findViewById(R.id.progress);
        noData = view.findViewById(R.id.nodata_view);
        showNodata(false);
        // With preset text, the field shows it and the search starts at once. Otherwise the
        // progress bar is hidden and the empty list is shown.
        if (!TextUtils.isEmpty(searchText)) {
            resourceName.setText(searchText);
            getResourcesForText(searchText);
        }else
            showProgress(false);
        return view;
    }

    private void performSearch() {
        // Clears focus and hides the soft keyboard for the search field's window, then runs the
        // query currently typed there.
        resourceName.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(resourceName.getWindowToken(), 0);
        getResourcesForText(resourceName.getText().toString());
    }

    private void getResourcesForText(String searchQuery) {
        // Removing the old adapter first means a failed or empty search never leaves earlier
        // results on screen to be tapped.
        resourceList.setAdapter(null);
        showProgress(true);
        showNodata(false);
        // Sends the stored token, the site id, the query and the inspection id. enqueue runs the
        // call in the background, and Retrofit on Android delivers the callback on the main
        // thread, which allows the view changes in it.
        APIUtils.getAPIService().getStudentListWithLookup(Utils.getTokenString(getActivity()), siteId, searchQuery, inspectionId).enqueue(new Callback<List<Resource>>() {
            @Override
            public void onResponse(Call<List<Resource>> call, Response<List<Resource>> response) {
                // Progress is hidden on every response, before the outcome is checked.
                showProgress(false);
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().size() > 0) {
                        // The fragment may have been detached while the request ran; without an
                        // activity no adapter is built and the no-data view is shown instead.
                        if (getActivity() != null) {
                            resourcesAdapter = new ResourcesAdapter(getActivity(), response.body());
                            resourceList.setAdapter(resourcesAdapter);
                            resourceList.setOnItemClickListener(ResourceFragment.this);
                        } else {
                            showNodata(true);
                        }
                    } else {
                        // A null or empty body counts as no data, the same as an unsuccessful HTTP
                        // status below.
                        showNodata(true);
                    }
                } else {
                    showNodata(true);
                }

            }

            @Override
            public void onFailure(Call<List<Resource>> call, Throwable t) {
                // Network errors and response conversion errors end in the same no-data state.
                showProgress(false);
                showNodata(true);
            }
        });
    }


    /**
     * Progress and list never show together: showing progress hides the list, and hiding progress
     * shows the list again.
     */
    private void showProgress(boolean visibility) {
        if (visibility) {
            progressBar.setVisibility(View.VISIBLE);
            resourceList.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            resourceList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Independent of the list's visibility, so after an empty result the no-data view appears
     * while the empty list is also visible.
     */
    private void showNodata(boolean visibility) {
        if (visibility) {
            noData.setVisibility(View.VISIBLE);
        } else {
            noData.setVisibility(View.GONE);
        }
    }
}
