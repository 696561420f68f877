/*
 * Lets the user set an inspection's name, model, zone and site, either for a new inspection or for
 * the one the application already holds. Loading runs in two stages: init sends message 1 to a
 * background HandlerThread, which builds the zone and model adapters, then posts updateUI to the
 * main thread to fill the spinners and either create a default inspection or restore the existing
 * one's values. Choosing a zone reloads the site spinner for that zone. In edit mode, choosing a
 * different model is only recorded until the save button is pressed. Saving validates the fields,
 * copies them into currentInspection and reports it to the activity's
 * InspectionDataChanedListener. Replacing an existing inspection's model first asks for
 * confirmation, then deletes the old attachment files on the background thread (message 2) and
 * applies the new model on the main thread.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.controller.SiteController;
import net.brilazo.yottaincident.controller.ZoneController;
import net.brilazo.yottaincident.enums.InspectionState;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.fragments.BaseFragment;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.adapters.InspectionsModelAdapter;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.listeners.InspectionDataChanedListener;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.model.Audio;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.model.Site;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.model.Video;
import net.brilazo.yottaincident.model.Zone;
import net.brilazo.yottaincident.projectInspections.model.ProjectInspection;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;

public class InspectionMetaDataFragment extends BaseFragment implements View.OnClickListener {

    private EditText inspectionName;
    private EditText inspectionModel;
    private Spinner inspectionType;
    private Spinner inspectionZone;
    private Spinner inspectionSite;
    private Button editMetadata;
    /**
     * Set to true by updateUI when an existing inspection is loaded; it gates the confirmation
     * dialog on save and keeps a generic inspection's stored site when saving.
     */
    private boolean isInEditMode = false;
    private boolean processed;
    /**
     * Supplies the user id passed to setInspectionModel, the default zone id and the localized
     * labels used for names and error toasts.
     */
    private UserProfile profile;
    /**
     * Inspection being created or edited; it is read from the application in onCreateView and,
     * when absent, created in updateUI.
     */
    private Inspection currentInspection;

    /**
     * Together with selectedModelPos, holds a pending model change made in edit mode until the
     * user saves.
     */
    private boolean isModelChanged = false;
    private int selectedModelPos = 0;
    private InspectionUtils inspectionUtils;
    private YottaApplication app;

    /**
     * Each zone selection rebuilds the site spinner for that zone through setCurrentZone.
     */
    private AdapterView.OnItemSelectedListener inspectionZoneSelector = new AdapterView.OnItemSelectedListener() {
        @Override

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            setCurrentZone(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Site choices are read straight from the spinner when saving, so this listener does nothing.
     */
    private AdapterView.OnItemSelectedListener inspectionSiteSelector = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Models are compared by accountInspectionModelId against inspectionModelId, which is set only
     * when an existing inspection is loaded.
     */
    private AdapterView.OnItemSelectedListener inspectionModelSelector = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Editing an inspection whose model id is "A" and picking a model with id "B" records
            // a pending change at that position; picking "A" again (case-insensitively) clears it.
            if (inspectionModelId != null && !inspectionModelId.equalsIgnoreCase(inspectionAdapter.getItem(position).accountInspectionModelId)) {
                isModelChanged = true;
                selectedModelPos = position;
            } else {
                isModelChanged = false;
                // For a new inspection inspectionModelId stays null, so each model pick is applied
                // to currentInspection at once.
                if (inspectionModelId == null) {
                    changeModel(position);
                }
            }

            // Generic models have no site or zone, so both spinners are hidden.
            if (inspectionAdapter.getItem(position).isGenericForm) {
                inspectionSite.setVisibility(View.GONE);
                inspectionZone.setVisibility(View.GONE);
            } else {
                inspectionSite.setVisibility(View.VISIBLE);
                inspectionZone.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * Runs on the main thread after message 1 has built inspectionAdapter and zonesAdapter on the
     * background thread, which it needs. It ends by swapping the progress bar for the form.
     */
    private Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                // Skips UI work when the fragment has left its activity while the background load
                // was running.
                if (isAdded() || isVisible()) {
                    inspectionType.setAdapter(inspectionAdapter);
                    inspectionZone.setAdapter(zonesAdapter);

                    if (currentInspection == null) {
                        currentInspection = new Inspection();
                        currentInspection.inspectionState = InspectionState.NEW;
                        // With a millis value of 1234 the name becomes the inspection label
                        // followed by "_1234".
                        String currentInspectionName = String.format(Locale.ENGLISH, "%s_%d", profile.literals.lbl_yotta_inspection, System.currentTimeMillis());
                        inspectionName.setText(currentInspectionName);

                        // The first model is applied to the new inspection so it has a model even
                        // before the user touches the spinner.
                        if (inspectionAdapter.getCount() > 0) {
                            currentInspection.setInspectionModel(inspectionAdapter.getItem(0), profile.userId);
                        }

                        if (zonesAdapter.getCount() > 0) {
                            // The profile's default zone id is looked up among all zones; -1 means
                            // it was not found, so the first zone is selected. Selecting a zone
                            // fires inspectionZoneSelector, which fills the site spinner.
                            int pos = inspectionUtils.getZonePositionById(zoneController.getAllZones(), Integer.toString(profile.defaultZoneId));
                            if (pos == -1) {
                                inspectionZone.setSelection(0);
                            } else {
                                inspectionZone.setSelection(pos);
                            }
                        }
                    } else {
                        // Keeping the stored model id lets the model listener tell a real model
                        // change from re-selecting the current one.
                        isInEditMode = true;
                        inspectionName.setText(currentInspection.inspectionName);
                        inspectionModelId = currentInspection.accountInspectionModelId;
                        if (currentInspection.isGenericForm) {
                            inspectionZone.setVisibility(View.GONE);
                            inspectionSite.setVisibility(View.GONE);
                        } else {
                            int pos = inspectionUtils.getZonePositionById(zoneController.getAllZones(), currentInspection.zoneId);
                            if (pos == -1) {
                                inspectionZone.setSelection(0);
                            } else {
                                inspectionZone.setSelection(pos);
                            }
                        }

                        // When flag is 5 the model cannot be changed: the name and model spinner
                        // are disabled, and the spinner is hidden in favour of a read-only text
                        // field showing the stored model name.
                        if (currentInspection.flag == 5) {
                            inspectionType.setEnabled(false);
                            inspectionName.setEnabled(false);
                            inspectionModel.setText(currentInspection.accountInspectionModel);
                            inspectionModel.setVisibility(View.VISIBLE);
                            inspectionModel.setEnabled(false);
                            inspectionType.setVisibility(View.GONE);
                        } else {
                            // Selecting the stored model fires the model listener with a matching
                            // id, so isModelChanged stays false.
                            inspectionType.setSelection(inspectionAdapter.getPosition(controller.getInspectionMode(currentInspection.accountInspectionModelId)));
                        }

                    }
                    showProgress(false);
                }
            }
        }
    };


    private InspectionController controller;
    private int service;
    /**
     * Built on the background thread in message 1; which models it holds depends on service.
     */
    private InspectionsModelAdapter inspectionAdapter;
    private ArrayAdapter<Zone> zonesAdapter;
    private ArrayAdapter<Site> sitesAdapter;
    private ZoneController zoneController;
    /**
     * Model id of the inspection being edited; null while creating a new one.
     */
    private String inspectionModelId;
    private InspectionDataChanedListener medaDatalistener;
    /**
     * Background thread and its handler that run loading (message 1) and file deletion (message 2)
     * off the main thread; mainHandler posts their results back to the UI.
     */
    private HandlerThread thread;
    private Handler mainHandler;
    private ServiceHandler mServiceHandler;
    private ProgressBar progressBar;
    private LinearLayout container;

    /**
     * The host activity must implement InspectionDataChanedListener, or attaching fails with
     * IllegalStateException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InspectionDataChanedListener) {
            medaDatalistener = (InspectionDataChanedListener) context;
        } else {
            throw new IllegalStateException("Activity must implement fragment's InspectionDataChanedListener.");
        }

        // The background thread is started here, before onCreateView, because init sends its first
        // message to mServiceHandler.
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mainHandler = new Handler(getActivity().getMainLooper());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_metadata, container, false);
        // A null current inspection makes updateUI create a new one; a non-null one switches the
        // screen to edit mode.
        currentInspection = getYottaApplication().getCurrentInspection();
        if (currentInspection != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(currentInspection.inspectionName);
        }
        if (inspectionUtils == null) {
            inspectionUtils = new InspectionUtils();
        }
        app = getYottaApplication();
        init(view);
        return view;
    }

    /**
     * The form stays hidden behind the progress bar until updateUI finishes. The service index
     * from preferences, defaulting to the plain inspection service, decides which models the
     * background load offers. A profile not yet cached in the application is loaded through
     * ProfileController and cached.
     */
    private void init(View view) {
        progressBar = view.findViewById(R.id.progess_loading);
        container = view.findViewById(R.id.main_container);
        showProgress(true);
        service = PrefManager.getInt(getActivity(), "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
        editMetadata = view.findViewById(R.id.inspection_meta_data_edit_ok);
        editMetadata.setOnClickListener(this);
        profile = app.getProfile();
        if (profile == null) {
            profile = new ProfileController(getActivity()).getProfile();
            app.setProfile(profile);
        }

        inspectionName = view.findViewById(R.id.inspection_name);
        inspectionModel = view.findViewById(R.id.inspection_model);
        inspectionType = view.findViewById(R.id.inspection_type);
        inspectionZone = view.findViewById(R.id.inspection_zone);
        inspectionSite = view.findViewById(R.id.inspection_site);
        inspectionType.setOnItemSelectedListener(inspectionModelSelector);
        inspectionSite.setOnItemSelectedListener(inspectionSiteSelector);
        inspectionZone.setOnItemSelectedListener(inspectionZoneSelector);
        // Message 1 starts the background load only after the views and listeners it will touch
        // are in place.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 1;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Shows either the progress bar or the main container, never both.
     */
    private void showProgress(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the current time, formatted with the device locale, as date, time and milliseconds
     * with a leading space.
     */
    protected String getCurrentTime() {
        SimpleDateFormat format = new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.inspection_meta_data_edit_ok) {
            setInspectionMetaData();
        }
    }

    /**
     * Each failed check shows a toast and returns before anything is reported to the activity,
     * though fields already copied stay in currentInspection.
     */
    private void setInspectionMetaData() {
        String name = inspectionName.getText().toString();


        // Names of 1 to 999 characters are used as both name and description; an empty name, or
        // one of 1000 or more characters, stops the save.
        if (!TextUtils.isEmpty(name) && name.length() < 1000) {
            currentInspection.description = name;
            currentInspection.inspectionName = name;
        } else if (TextUtils.isEmpty(name)) {
            shortToast(profile.literals.lbl_error_no_inspection_name);
            return;
        } else if (name.length() >= 1000) {
            shortToast(profile.literals.lbl_error_inspection_name_length);
            return;
        }
        // A model list with no entries means no model can be attached.
        if (inspectionAdapter != null && inspectionAdapter.isEmpty()) {
            shortToast(profile.literals.lbl_error_no_inspection_model_attached);
            return;
        }

        int pos = inspectionType.getSelectedItemPosition();
        // With flag 5 the model cannot change, so the inspection's own isGenericForm decides;
        // otherwise the selected model's flag does.
        if (currentInspection.flag == 5 ? currentInspection.isGenericForm : inspectionAdapter.getItem(pos).isGenericForm) {
            // In edit mode a generic inspection keeps its stored site; a new one takes the model's
            // default site, so defaultSite 42 becomes siteId "42", and has no zone.
            if (!isInEditMode) {
                currentInspection.isGenericForm = true;
                currentInspection.siteId = String.format(Locale.ENGLISH, "%d",
                        inspectionAdapter.getItem(pos).defaultSite);
                currentInspection.zone = null;
                currentInspection.zoneId = null;
            }
        } else {
            // Non-generic inspections need a site; the zone is copied only when one is selected.
            if (inspectionSite.getSelectedItem() == null) {
                shortToast(R.string.error_no_site);
                return;
            }
            Site s = (Site) inspectionSite.getAdapter().getItem(inspectionSite.getSelectedItemPosition());
            currentInspection.site = s.description;
            currentInspection.siteId = s.siteId;

            if (inspectionZone.getSelectedItem() != null) {
                Zone z = zonesAdapter.getItem(inspectionZone.getSelectedItemPosition());
                currentInspection.zone = z.description;
                currentInspection.zoneId = z.zoneId;
            }
        }

        // The model name comes from the spinner item's toString; with flag 5 the stored name is
        // kept.
        if (currentInspection.flag != 5) {
            if (inspectionType.getSelectedItem() == null) {
                shortToast(profile.literals.lbl_error_no_inspection_model);
                return;
            }
            currentInspection.accountInspectionModel = inspectionType.getSelectedItem().toString();
        }

        // When the application holds a project inspection, its project models are copied, and its
        // id is attached when the inspection belongs to the project and has none yet.
        ProjectInspection projectInspection = app.getProjectInspection();
        if (projectInspection != null) {
            if (app.isInspectionForProject() && currentInspection.projectInspectionId == null) {
                currentInspection.projectInspectionId = projectInspection.projectInspectionId;
            }
            currentInspection.projectModels = projectInspection.projectModels;
        }

        // Replacing an existing inspection's model deletes its attachment files, so the user must
        // confirm; OK hands the work to message 2 and shows progress until
        // changeModelForInspection finishes.
        if (isInEditMode && isModelChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(profile.literals.lbl_message_change_inspection_modle);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    Message msg = mServiceHandler.obtainMessage();
                    msg.what = 2;
                    mServiceHandler.sendMessage(msg);
                    showProgress(true);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling leaves the pending change recorded, so saving again shows the
                    // dialog again.
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Without the dialog, a pending model is applied and the inspection stored in the
            // application before the activity is notified.
            if (isModelChanged) {
                changeModel(selectedModelPos);
                app.setCurrentInspection(currentInspection);
            }
            medaDatalistener.onMetaDataEdited(currentInspection);
        }
    }


    /**
     * Runs on the background thread from message 2 and deletes the local image, audio and video
     * files of each question, signature files and the site-in-charge file. It walks the questions
     * of the model being replaced, so it must run before the new model is set.
     */
    private void deleteInspectionFiles() {
        for (QuestionCategory category : currentInspection.accountQuestionCategories) {
            for (Question q : category.accountQuestions) {
                for (Image img : q.attachments.images) {
                    Utils.deleteFile(img.localPath);
                }

                for (Audio audio : q.attachments.audios) {
                    Utils.deleteFile(audio.localPath);
                }

                for (Video video : q.attachments.videos) {
                    Utils.deleteFile(video.localPath);
                }

                // A signature question keeps its file path in the first possible answer's
                // signatureLocalUrl, so that path is deleted too.
                if (q.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                    if (q.accountPossibleAnswers != null && q.accountPossibleAnswers.size() > 0) {
                        Utils.deleteFile(q.accountPossibleAnswers.get(0).signatureLocalUrl);
                    }
                }
            }
        }

        if (currentInspection.siteInchargeLocalUrl != null) {
            Utils.deleteFile(currentInspection.siteInchargeLocalUrl);
        }
    }

    /**
     * Applies the model at pos to currentInspection, then, when a zone is selected, reruns
     * setCurrentZone so the site spinner follows the inspection's zone and site.
     */
    private void changeModel(int pos) {
        currentInspection.setInspectionModel(inspectionAdapter.getItem(pos), profile.userId);
        if (inspectionZone.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            setCurrentZone(inspectionZone.getSelectedItemPosition());
        }
    }

    /**
     * Replaces the site spinner's adapter with the sites of zoneId and leaves the spinner's
     * default selection.
     */
    private void setCurrentSite(String zoneId) {
        sitesAdapter = new ArrayAdapter<Site>(requireActivity(), R.layout.list_adapter_item);
        SiteController siteController = new SiteController(requireActivity());
        List<Site> sites = siteController.getSitesByZone(zoneId);
        sitesAdapter.addAll(sites);
        inspectionSite.setAdapter(sitesAdapter);
        sitesAdapter.notifyDataSetChanged();
    }

    /**
     * When the chosen zone is the inspection's own (compared case-insensitively), its sites are
     * loaded and the saved site is reselected, falling back to the first site when getSitePosition
     * returns -1. Any other zone, including when the inspection has no zoneId, just loads that
     * zone's sites.
     */
    private void setCurrentZone(int position) {
        Zone z = zonesAdapter.getItem(position);
        if (z.zoneId.equalsIgnoreCase(currentInspection.zoneId)) {
            sitesAdapter = new ArrayAdapter<Site>(requireActivity(), R.layout.list_adapter_item);
            SiteController siteController = new SiteController(requireActivity());
            List<Site> sites = siteController.getSitesByZone(currentInspection.zoneId);
            sitesAdapter.addAll(sites);
            inspectionSite.setAdapter(sitesAdapter);
            sitesAdapter.notifyDataSetChanged();
            int pos = inspectionUtils.getSitePosition(sites, currentInspection.siteId);
            if (pos == -1) {
                inspectionSite.setSelection(0);
            } else {
                inspectionSite.setSelection(pos);
            }
        } else {
            setCurrentSite(z.zoneId);
        }
    }

    /**
     * Quitting the looper ends the background thread; messages still queued are not processed.
     */
    @Override
    public void onDetach() {
        thread.quit();
        super.onDetach();
    }

    /**
     * Handles messages on the HandlerThread's looper, off the main thread; its results reach the
     * views only through runnables posted to mainHandler.
     */
    private final class ServiceHandler extends Handler {
        private ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                // Runs on the background thread. The load is abandoned if the fragment was
                // detached in the meantime.
                case 1:
                    Context context = getActivity();
                    if (context == null) {
                        break;
                    }
                    // These controllers and adapters are created here and read on the main thread
                    // once updateUI has been posted.
                    controller = new InspectionController(context);
                    zoneController = new ZoneController(context);
                    zonesAdapter = new ArrayAdapter<Zone>(context, R.layout.list_adapter_item);
                    zonesAdapter.addAll(zoneController.getAllZones());

                    // The plain inspection service uses the adapter's default model list; the
                    // project service uses the project inspection's models, or the current
                    // inspection's own project models when the application holds no project
                    // inspection.
                    if (service == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
                        inspectionAdapter = new InspectionsModelAdapter(getActivity());
                    } else if (service == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
                        ProjectInspection projectInspection = getYottaApplication().getProjectInspection();
                        if (projectInspection == null) {
                            inspectionAdapter = new InspectionsModelAdapter(getActivity(), currentInspection.projectModels);
                        } else {
                            inspectionAdapter = new InspectionsModelAdapter(getActivity(), projectInspection.projectModels);
                        }
                    }

                    mainHandler.post(updateUI);
                    break;

                // Old files are deleted here, then the new model is applied on the main thread.
                case 2:
                    deleteInspectionFiles();
                    mainHandler.post(changeModelForInspection);
                    break;

            }

        }
    }

    /**
     * Runs on the main thread after the old files are deleted. It clears the site-in-charge data
     * and notes, applies the model at selectedModelPos, then sets site and zone.
     */
    private Runnable changeModelForInspection = new Runnable() {
        @Override
        public void run() {
            currentInspection.siteInchargeLocalUrl = null;
            currentInspection.siteInchargeName = null;
            currentInspection.notes = null;
            currentInspection.setInspectionModel(inspectionAdapter.getItem(selectedModelPos), profile.userId);

            // Generic models drop the site and zone names and the zone id; otherwise the current
            // spinner selections are copied when their adapters exist.
            if (currentInspection.isGenericForm) {
                currentInspection.site = null;
                currentInspection.zone = null;
                currentInspection.zoneId = null;
            } else {
                if (sitesAdapter != null) {
                    Site site = sitesAdapter.getItem(inspectionSite.getSelectedItemPosition());
                    currentInspection.site = site.description;
                    currentInspection.siteId = site.siteId;
                }
                if (zonesAdapter != null) {
                    Zone zone = zonesAdapter.getItem(inspectionZone.getSelectedItemPosition());
                    currentInspection.zone = zone.description;
                    currentInspection.zoneId = zone.zoneId;
                }
            }

            // The updated inspection is stored in the application before the activity is told and
            // the progress bar is hidden.
            getYottaApplication().setCurrentInspection(currentInspection);

            medaDatalistener.onMetaDataEdited(currentInspection);
            showProgress(false);

        }
    };
}
