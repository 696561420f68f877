/*
 * Shows a dialog that loads the info questions for one inspection and lists them under a title.
 * setInfoEssentials supplies the id and title before the dialog is shown. onSaveInstanceState and
 * onCreateView carry both across recreation. onCreateView wires the views and starts an
 * asynchronous request. Its callback hides the progress bar and then either fills the list or
 * shows the no-data view.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.adapters.InfoQuestionAdapter;
import net.brilazo.yottaincident.inspection.model.InfoQuestion;
import net.brilazo.yottaincident.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InfoQuestionsFragment extends DialogFragment {

    private InfoQuestionAdapter infoQuestionAdapter;
    private ListView infoQuestionList;
    private String incidentId;
    private String title;
    private TextView noData;
    private ProgressBar progressBar;

    /**
     * Must be called before the dialog is shown; otherwise the request is sent with a null id and
     * the header shows no title.
     */
    public void setInfoEssentials(String inspectionId,String inspectionTitle){
        incidentId = inspectionId;
        title = inspectionTitle;
    }
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_infoquestions, container, false);
        // A saved bundle overrides the fields, because a recreated fragment would not have had
        // setInfoEssentials called again.
        if (savedInstanceState != null) {
            incidentId = savedInstanceState.getString("incidentId");
            title = savedInstanceState.getString("title");
        }
        // hide the dialog's own title bar; the layout shows the title
        if (getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        infoQuestionList = (ListView) v.findViewById(R.id.info_list);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        noData = (TextView)v.findViewById(R.id.nodata_view);
        TextView header = (TextView) v.findViewById(R.id.info_title);
        header.setText(title);
        // The views must be assigned before this point, since showNodata and getInfoQuestionList
        // use them.
        showNodata(false);
        getInfoQuestionList();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("incidentId", incidentId);
        outState.putString("title", title);
    }

    private void getInfoQuestionList() {
        // Clearing the adapter first means a reload never shows stale questions while the request
        // runs.
        infoQuestionList.setAdapter(null);
        showProgress(true);
        showNodata(false);
        // The call is queued asynchronously with the user's token, and the callbacks below update
        // the views when it finishes.
        APIUtils.getAPIService().getInfoQuestionsForInspection(Utils.getTokenString(getActivity()), incidentId)
                .enqueue(new Callback<List<InfoQuestion>>() {
                    @Override
                    public void onResponse(Call<List<InfoQuestion>> call, Response<List<InfoQuestion>> response) {
                            showProgress(false);
                            // A non-empty body fills the list. An empty or null body and an
                            // unsuccessful HTTP status both show the no-data view.
                            if(response.isSuccessful()) {
                                if(response.body()!= null && response.body().size()>0) {
                                    // If the fragment was detached while waiting, the list is left
                                    // unfilled rather than built with a null context.
                                    if(getActivity() != null && isAdded()) {
                                        infoQuestionAdapter = new InfoQuestionAdapter(getActivity(), response.body());
                                        infoQuestionList.setAdapter(infoQuestionAdapter);
                                    }
                                }else{
                                    showNodata(true);
                                }
                            }else{
                                showNodata(true);
                            }
                    }

                    @Override
                    public void onFailure(Call<List<InfoQuestion>> call, Throwable t) {
                        showProgress(false);
                        showNodata(true);
                    }
                });
    }

    private void showNodata(boolean isShow){
        if(isShow){
            noData.setVisibility(View.VISIBLE);
        }else{
            noData.setVisibility(View.GONE);
        }
    }

    /**
     * The progress bar and the list are always shown opposite each other, while the no-data view
     * is set separately by showNodata.
     */
    private void showProgress(boolean isShow){
        if(isShow){
            progressBar.setVisibility(View.VISIBLE);
            infoQuestionList.setVisibility(View.GONE);
        }else{
            progressBar.setVisibility(View.GONE);
            infoQuestionList.setVisibility(View.VISIBLE);
        }
    }
}
