/*
 * Lets the user move the inspection held by the application to another site in a dialog. On
 * creation it reads that shared inspection, shows a notice when any question has images, and loads
 * active zones; only a successful zone load goes on to load active sites, filtered to the
 * inspection's zone. Any load failure shows a toast and closes the dialog. The zone spinner stays
 * disabled until sites arrive, and after that a zone change refills the site spinner. Update
 * writes the chosen site and that site's zone into the shared inspection and sends it, putting the
 * old ids back if the send does not succeed.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.events.UpdateList;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.model.Site;
import net.brilazo.yottaincident.model.Zone;
import net.brilazo.yottaincident.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This file updates site information for current inspection
 */
public class UpdateSiteFragment extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener
{
    private List<Zone> zonesList;
    private List<Site> sitesList;
    private ArrayAdapter<Zone> zonesAdapter;
    private ArrayAdapter<Site> sitesAdapter;
    private Spinner zonesSpinner, sitesSpinner;
    private ProgressBar pb;
    /**
     * Stays false until sites have loaded, so onItemSelected does nothing while the spinners are
     * still being filled.
     */
    private boolean loadData = false;
    /**
     * Shared with the rest of the app through the application object; siteId and zoneId are
     * changed in place here and rolled back on failure.
     */
    private Inspection currentInspection;
    private SiteUpdateListener updateListener;
    /**
     * Created in onCreateView if not already present; used for the zone and site position lookups.
     */
    private InspectionUtils inspectionUtils;

    /**
     * Passes no arguments; the listener must be set separately through setSiteChangedListener.
     */
    public static UpdateSiteFragment newInstance()
    {
        return new UpdateSiteFragment();
    }

    /**
     * Kept only in a field; onSiteChanged is called only when this is non-null at the moment an
     * update succeeds.
     */
    public void setSiteChangedListener(@NonNull SiteUpdateListener listener)
    {
        this.updateListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_update_site, container, false);
        if (getDialog() != null && getDialog().getWindow() != null)
        {
            Dialog dialog = getDialog();
            // Feature requests must happen before the dialog's content is set, which has not
            // happened yet in onCreateView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Outside taps cannot close the dialog; it closes through cancel, a successful update
            // or a load failure.
            getDialog().setCanceledOnTouchOutside(false);
        }

        pb = v.findViewById(R.id.progress);
        zonesSpinner = v.findViewById(R.id.inspection_zone);
        sitesSpinner = v.findViewById(R.id.inspection_site);
        v.findViewById(R.id.update_site).setOnClickListener(this);
        v.findViewById(R.id.cancel_update_site).setOnClickListener(this);

        // Assumes the host's application is YottaApplication and that it holds an inspection,
        // since later code reads its fields without null checks.
        currentInspection = ((YottaApplication) requireActivity().getApplication()).getCurrentInspection();

        if (checkForMediaInInspection(currentInspection))
        {
            v.findViewById(R.id.media_exists).setVisibility(View.VISIBLE);
        }

        if (inspectionUtils == null)
        {
            inspectionUtils = new InspectionUtils();
        }

        // Starts the load chain: getZones, then getSites from the zone callback.
        getZones();
        return v;
    }

    /**
     * Shared exit for load failures: shows the message, then closes the dialog.
     */
    private void failAssigment(String message)
    {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        dismiss();
    }

    /**
     * Relies on pb, which is set in onCreateView, so it may only run after the view exists.
     */
    private void showProgress(boolean shouldShow)
    {
        if (shouldShow)
        {
            pb.setVisibility(View.VISIBLE);
        }
        else
        {
            pb.setVisibility(View.GONE);
        }
    }

    private void getZones()
    {
        // Offline, no request is made and the dialog closes at once.
        if (NetworkConnection.isConnectedToNetwork(requireActivity()))
        {
            showProgress(true);
            APIUtils.getAPIService().getActiveZones(Utils.getTokenString(requireActivity())).enqueue(new Callback<List<Zone>>()
            {

                @Override
                public void onResponse(@NonNull Call<List<Zone>> call, @NonNull Response<List<Zone>> response)
                {
                    // A dialog closed while the request ran is no longer attached.
                    if (!isAdded()) return;
                    //Zones List can be null as well so check for it also
                    if (response.isSuccessful() && response.body() != null)
                    {
                        zonesList = response.body();
                        // An empty zone list is handled like a failed response.
                        if (zonesList.size() > 0)
                        {
                            zonesAdapter = new ArrayAdapter<>(requireActivity(), R.layout.list_adapter_item);
                            zonesAdapter.addAll(zonesList);
                            zonesSpinner.setAdapter(zonesAdapter);
                            // A negative result means the inspection's zone is not in the list,
                            // and the spinner keeps its default first item.
                            int zonePositionById = inspectionUtils.getZonePositionById(zonesList, currentInspection.zoneId);
                            if (zonePositionById > -1)
                            {
                                zonesSpinner.setSelection(zonePositionById);
                            }
                            // Disabled so no zone can be picked before sites exist; getSites
                            // enables it again.
                            zonesSpinner.setEnabled(false);
                            // Progress stays visible here; getSites hides it when its request
                            // ends.
                            getSites();
                        }
                        else
                        {
                            showProgress(false);
                            failAssigment(getString(R.string.failed_loading));
                        }
                    }
                    else
                    {
                        showProgress(false);
                        failAssigment(getString(R.string.failed_loading));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<List<Zone>> call, @NonNull Throwable throwable)
                {
                    if (!isAdded()) return;
                    failAssigment(getString(R.string.failed_loading));
                }
            });
        }
        else
        {
            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    private void getSites()
    {
        if (NetworkConnection.isConnectedToNetwork(requireActivity()))
        {
            APIUtils.getAPIService().getActiveSites(Utils.getTokenString(requireActivity())).enqueue(new Callback<List<Site>>()
            {
                @Override
                public void onResponse(@NonNull Call<List<Site>> call, @NonNull Response<List<Site>> response)
                {
                    if (!isAdded()) return;
                    // Hides the progress shown by getZones, whatever the outcome.
                    showProgress(false);
                    if (response.isSuccessful() && response.body() != null)
                    {
                        sitesList = response.body();
                        if (sitesList.size() > 0)
                        {
                            // Only sites whose zoneId equals the inspection's zone, ignoring case,
                            // are offered at first; for example zone "z1" matches a site with zone
                            // "Z1".
                            ArrayList<Site> sitesForZone = getSitesForZone(currentInspection.zoneId);

                            sitesAdapter = new ArrayAdapter<>(requireActivity(), R.layout.list_adapter_item);
                            sitesAdapter.addAll(sitesForZone);
                            sitesSpinner.setAdapter(sitesAdapter);
                            // The listener is attached only now, so the zone selection made in
                            // getZones never triggers a refill.
                            zonesSpinner.setOnItemSelectedListener(UpdateSiteFragment.this);

                            int sitePosition = inspectionUtils.getSitePosition(sitesForZone, currentInspection.siteId);
                            if (sitePosition > -1)
                            {
                                sitesSpinner.setSelection(sitePosition);
                            }
                            zonesSpinner.setEnabled(true);
                            // From here on, zone changes rebuild the site list.
                            loadData = true;
                        }
                        else
                        {
                            // An empty site list closes the dialog even though zones loaded.
                            failAssigment(getString(R.string.failed_loading));
                        }
                    }
                    else
                    {
                        failAssigment(getString(R.string.failed_loading));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<List<Site>> call, @NonNull Throwable throwable)
                {
                    if (!isAdded()) return;
                    showProgress(false);
                    failAssigment(getString(R.string.error_connecting_server));
                }
            });
        }
        else
        {
            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * The new siteId and zoneId were already written into currentInspection by updateSiteDetails.
     * They stay there only when this request succeeds; otherwise the previous ids are put back.
     */
    private void updateSite(final String previousSiteId, final String previousZoneId)
    {
        if (NetworkConnection.isConnectedToNetwork(requireActivity()))
        {
            showProgress(true);
            APIUtils.getAPIService().updateSiteForIncident(Utils.getTokenString(requireActivity()), "application/json",
                    currentInspection).enqueue(new Callback<Void>()
            {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response)
                {
                    // Rollback happens before the isAdded check, so the shared inspection is
                    // restored even if the dialog is already gone.
                    if (!response.isSuccessful())
                    {
                        restoreSite(previousSiteId, previousZoneId);
                    }
                    if (!isAdded()) return;
                    showProgress(false);
                    if (response.isSuccessful())
                    {
                        Toast.makeText(requireActivity(), R.string.site_details_updated, Toast.LENGTH_SHORT).show();
                        if (updateListener != null)
                        {
                            // The site and zone are read from the spinners' current selections.
                            updateListener.onSiteChanged(sitesAdapter.getItem(sitesSpinner.getSelectedItemPosition()),
                                    zonesAdapter.getItem(zonesSpinner.getSelectedItemPosition()));
                        }
                        // Tells event bus subscribers to refresh their lists.
                        EventBus.getDefault().post(new UpdateList(false));
                        dismiss();
                        // On success the host activity is closed as well as the dialog.
                        requireActivity().finish();
                    }
                    else
                    {
                        Toast.makeText(requireActivity(), R.string.error_connecting_server, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable throwable)
                {
                    // A transport failure rolls back the ids just like an unsuccessful response.
                    restoreSite(previousSiteId, previousZoneId);
                    if (!isAdded()) return;
                    showProgress(false);
                    Toast.makeText(requireActivity(), R.string.error_connecting_server, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            // Nothing was sent, so the ids are restored at once; the dialog stays open for another
            // try.
            restoreSite(previousSiteId, previousZoneId);
            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the given ids back into the shared inspection, undoing updateSiteDetails.
     */
    private void restoreSite(String siteId, String zoneId)
    {
        currentInspection.siteId = siteId;
        currentInspection.zoneId = zoneId;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.update_site)
        {
            updateSiteDetails();
        }
        else if (v.getId() == R.id.cancel_update_site)
        {
            dismiss();
        }
    }

    private void updateSiteDetails()
    {
        // Blocks updates while lists are still loading or when the chosen zone has no sites.
        if (sitesAdapter == null || zonesAdapter == null || sitesAdapter.getCount() == 0 || zonesAdapter.getCount() == 0)
        {
            Toast.makeText(getActivity(), R.string.error_no_site, Toast.LENGTH_LONG).show();
            return;
        }

        Site site = sitesAdapter.getItem(sitesSpinner.getSelectedItemPosition());
        if (site != null)
        {
            //First check if the selected site is same as old one then no need to bother
            if (currentInspection.siteId.equalsIgnoreCase(site.siteId))
            {
                // Same site chosen: only a toast, no request and no change to the inspection.
                Toast.makeText(getActivity(), R.string.same_site_selection, Toast.LENGTH_LONG).show();
            }
            else
            {
                // The old ids are kept for rollback; for example site S1 in zone Z1 changed to
                // site S5 in zone Z2 sends S5/Z2 and restores S1/Z1 on failure.
                String previousSiteId = currentInspection.siteId;
                String previousZoneId = currentInspection.zoneId;
                currentInspection.siteId = site.siteId;
                // The zone is taken from the chosen site, not from the zone spinner.
                currentInspection.zoneId = site.zoneId;
                updateSite(previousSiteId, previousZoneId);
            }
        }
    }

    /**
     * Filters the loaded sitesList by zone, ignoring case; returns an empty list when none match.
     * Each site's zoneId must be non-null.
     */
    private ArrayList<Site> getSitesForZone(String zoneId)
    {
        ArrayList<Site> sites = new ArrayList<>();
        for (Site site : sitesList)
        {
            if (site.zoneId.equalsIgnoreCase(zoneId))
            {
                sites.add(site);
            }
        }

        return sites;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Skipped until getSites has finished, so selections made while the spinners are being set
        // up do not rebuild the site list.
        if (loadData)
        {
            Zone zone = zonesAdapter.getItem(position);
            if (zone != null)
            {
                ArrayList<Site> mSites = getSitesForZone(zone.zoneId);
                sitesAdapter = new ArrayAdapter<>(requireActivity(), R.layout.list_adapter_item);
                sitesAdapter.addAll(mSites);
                sitesSpinner.setAdapter(sitesAdapter);
                // Selects the first site of the new zone; with no sites the spinner is empty and
                // updateSiteDetails shows error_no_site.
                sitesSpinner.setSelection(0);
            }
        }
    }

    /**
     * Nothing to do; the current site list stays as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    //Listener interface
    public interface SiteUpdateListener
    {
        /**
         * Called after a successful update with the site and zone selected in the spinners.
         */
        void onSiteChanged(Site site, Zone zone);
    }

    /**
     * Returns true at the first question with at least one image; null attachments or image lists
     * are skipped, but the category and question lists must be non-null.
     */
    private boolean checkForMediaInInspection(Inspection inspection)
    {
        for (QuestionCategory category : inspection.accountQuestionCategories)
        {
            for (Question question : category.accountQuestions)
            {
                if (question.attachments != null && question.attachments.images != null && question.attachments.images.size() > 0)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
