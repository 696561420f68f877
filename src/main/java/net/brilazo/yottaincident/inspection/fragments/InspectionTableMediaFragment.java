/*
 * A grid screen for one kind of media (images, videos or voice notes) attached to the current
 * inspection table row, which it reads from Session. Capture results go through a naming dialog,
 * and then the fragment hands them to the current question's attach methods. Photo compression and
 * video copying run on a private HandlerThread, and a main-thread Handler refreshes the grid
 * afterwards. A fused location client keeps the last known location, which is stored with each
 * saved photo. In editable mode, long-press multi-select deletes items, removes their local files
 * and saves the inspection.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.ImagePreviewActivity;
import net.brilazo.yottaincident.activities.MapsActivity;
import net.brilazo.yottaincident.activities.VideoActivity;
import net.brilazo.yottaincident.activities.VoiceRecorderActivity;
import net.brilazo.yottaincident.events.UpdateInspectionUI;
import net.brilazo.yottaincident.fragments.MediaBaseFragment;
import net.brilazo.yottaincident.fragments.VoicePlayerFragment;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.adapters.InspectionMediaDetailsGridAdapter;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.TableViewRows;
import net.brilazo.yottaincident.listeners.FragmentLifeCycle;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Media;
import net.brilazo.yottaincident.utils.MediaUtils;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosted only by InspectionMediaActivity, because onCreateView casts the host to read isEditable.
 * Its lifecycle hooks, the multi-choice callbacks and the dialog listener all share the capture
 * path fields and the background handler.
 */
public class InspectionTableMediaFragment extends MediaBaseFragment implements
        AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener, View.OnClickListener, FragmentLifeCycle, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = InspectionTableMediaFragment.class.getSimpleName();

    /**
     * Selects the list and the capture action: 0 is images, 1 is videos and 2 is audios. Any other
     * value shows images in the grid and makes the add button do nothing.
     */
    private int mode = 0;
    private ActionMode contextActionMode;
    private GridView mediaGrid;
    private TableViewRows currentRow;
    private InspectionMediaDetailsGridAdapter adater;

    /**
     * The three request codes also serve as media-type keys. They are passed to
     * SetMediaNameFragment, handed back to saveNameListener and used by getMediaIndex.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    private static final int RECORD_VOICE_ACTIVITY_REQUEST_CODE = 300;
    /**
     * Paths of the file still waiting to be named. They are written on the main thread and also on
     * the ServiceHandler thread (compression, and the video path in case 3).
     */
    private String imagePath, videoPath;
    private AlertDialog pd;

    private ServiceHandler mServiceHandler;
    private HandlerThread thread;
    private Handler mainHandler;

    private GoogleApiClient mGoogleApiClient;
    private FusedLocationProviderClient mProviderClient;
    /**
     * Filled in asynchronously by getLatestLocation's success callback. It is read once per saved
     * photo and then set back to null, so it can be null or left over from an earlier request.
     */
    private Location selectedLocation;


    public static InspectionTableMediaFragment getInstance(int mode) {
        InspectionTableMediaFragment fragment = new InspectionTableMediaFragment();
        Bundle b = new Bundle();
        b.putInt("INSPECTION_MEDIA_MODE", mode);
        fragment.setArguments(b);
        return fragment;
    }

    public InspectionTableMediaFragment() {
        // Required empty public constructor
    }

    /**
     * Connects the location client, then starts the background looper and builds both handlers
     * before any capture can arrive. onDetach undoes the client and the thread.
     */
    @Override
    public void onAttach(Context context) {
        setupGoogleApiClient();
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mainHandler = new Handler(requireActivity().getMainLooper());
        mProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        mGoogleApiClient.disconnect();
        // quit() drops any messages still queued, so a compression or copy that has not started
        // yet is lost.
        thread.quit();
        super.onDetach();
    }

    private void setupGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(requireActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_inspection_media_grid_layout, container, false);

        // With no arguments, mode stays 0 and the fragment shows images.
        if (getArguments() != null) {
            mode = getArguments().getInt("INSPECTION_MEDIA_MODE");
        }
        setHasOptionsMenu(true);
        // The row must not be null and must have attachments, because getAdapter and
        // onPrepareOptionsMenu read its lists without any check.
        currentRow = Session.getInspectionTableRow();
        ImageButton addMedia = view.findViewById(R.id.add_inspection_media);
        mediaGrid = view.findViewById(R.id.inspection_media_grid);
        mediaGrid.setOnItemClickListener(this);
        boolean isEditable = ((InspectionMediaActivity) requireActivity()).isEditable();
        // Read-only hosts get neither the add button nor long-press selection, so nothing here can
        // change the row.
        if (isEditable) {
            mediaGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mediaGrid.setMultiChoiceModeListener(this);
            addMedia.setOnClickListener(this);
            addMedia.setVisibility(View.VISIBLE);
        } else {
            addMedia.setVisibility(View.GONE);
        }
        adater = getAdapter(mode);
        mediaGrid.setAdapter(adater);
        return view;
    }

    /**
     * Capture, preview and recording activities come to the front and then return here, so the
     * grid is redrawn to pick up list changes made while they were open.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }

    /**
     * Builds the adapter over the row's own list for the mode, not a copy. As a result, removing
     * items from adater.getList() in deleteMedia changes the row that is then saved.
     */
    private InspectionMediaDetailsGridAdapter getAdapter(int mode) {
        InspectionMediaDetailsGridAdapter adapter;
        if (mode == 0) {
            adapter = new InspectionMediaDetailsGridAdapter(requireActivity(), currentRow.attachments.images);
        } else if (mode == 1) {
            adapter = new InspectionMediaDetailsGridAdapter(requireActivity(), currentRow.attachments.videos);
        } else if (mode == 2) {
            adapter = new InspectionMediaDetailsGridAdapter(requireActivity(), currentRow.attachments.audios);
        } else {
            adapter = new InspectionMediaDetailsGridAdapter(requireActivity(), currentRow.attachments.images);
        }
        return adapter;
    }

    /**
     * The item's type picks the viewer: 1 opens an image pager, 3 opens the video player and 2
     * shows a voice player dialog. Any other type does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Media media = adater.getItem(position);
        if (media.type == 1) {
            Intent intent = new Intent(requireActivity(), ImagePreviewActivity.class);
            // The grid position doubles as the pager page because in image mode the grid and
            // getRowImages walk the same images list in the same order.
            intent.putExtra("PREVIEW_PAGE", position);
            intent.putExtra("MEDIA_MODE", 4);
            intent.putExtra("IMAGE_PREVIEW_LIST", getRowImages());
            startActivity(intent);
        } else if (media.type == 3) {
            // A local file wins when one exists; otherwise the remote path is played.
            String actualPath = media.localPath == null ? media.awsPath : media.localPath;
            Intent i = new Intent(requireActivity(), VideoActivity.class).putExtra("VIDEO_PATH", actualPath);
            startActivity(i);
        } else if (media.type == 2) {
            String actualPath = media.localPath == null ? media.awsPath : media.localPath;
            VoicePlayerFragment frag = VoicePlayerFragment.newInstance(actualPath);
            frag.show(requireActivity().getSupportFragmentManager(), "voicePlay");
        }

    }

    /**
     * Each selected entry is matched to the first list item with the same localPath, compared
     * case-insensitively. That item is removed and its file deleted, and the break means one
     * removal per selection. For example, selecting "/a.jpg" in [x, "/a.jpg", y] removes index 1.
     * Items with a null localPath are never matched. Even if the loop throws, the inspection is
     * still saved and the selection cleared.
     */
    private void deleteMedia(HashMap<Integer, Media> selectionList) {
        try {
            Iterator<Map.Entry<Integer, Media>> entries = selectionList.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<Integer, Media> entry = entries.next();
                String localPath = entry.getValue().localPath;
                for (int j = 0; j <= adater.getList().size() - 1; j++) {
                    String imagePath = adater.getList().get(j).localPath;
                    if (imagePath != null && imagePath.equalsIgnoreCase(localPath)) {
                        adater.getList().remove(j);
                        File file = new File(imagePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            YLog.e(TAG, "deleteMedia() :: " + e.toString());
        }
        YottaApplication application = (YottaApplication) getApplication();
        InspectionController controller = new InspectionController(requireActivity());
        // Saves the whole current inspection held by the application, then posts
        // UpdateInspectionUI so that other screens redraw their counts.
        controller.saveInspection(application.getCurrentInspection());
        adater.clearSelection();
        EventBus.getDefault().post(new UpdateInspectionUI());
    }

    /**
     * After deleting, finish() ends the action mode, which triggers onDestroyActionMode and clears
     * the selection again. Returns true for every item.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.item_delete) {
            deleteMedia(adater.getSelection());
            mode.finish();
            shortToast(getString(R.string.deleted));
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Kept so that clearContxtualActionBar can close the bar when the page is hidden or
        // paused.
        contextActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        mode.setSubtitle(getString(R.string.item_selected));
        requireActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu,
                menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adater.clearSelection();
        mode.finish();
        contextActionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {

        // The grid's own checked count drives the subtitle, while the adapter keeps the
        // position-to-Media map that deleteMedia uses. For example, 3 checked items give "3 "
        // followed by the items_selected string.
        final int checkedCount = mediaGrid.getCheckedItemCount();
        if (checked) {
            adater.setNewSelection(position, adater.getItem(position));
        } else {
            adater.removeSelection(position);
        }
        if (checkedCount == 1) {
            mode.setSubtitle(getString(R.string.one_item_selected));
        } else {
            mode.setSubtitle(String.format("%s %s", checkedCount,
                    getString(R.string.items_selected)));
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Builds the pager's path list from the session row: the local path when it is non-empty,
     * otherwise the remote path. Returns an empty list when there is no row.
     */
    private ArrayList<String> getRowImages() {
        ArrayList<String> images = new ArrayList<>();
        if (Session.getInspectionTableRow() != null) {
            for (Image image : Session.getInspectionTableRow().attachments.images) {
                if (TextUtils.isEmpty(image.localPath)) {
                    images.add(image.awsPath);
                } else {
                    images.add(image.localPath);
                }
            }
        }
        return images;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_inspection_media) {
            switch (mode) {
                case 0:
                    onAddPicture();
                    break;

                case 1:
                    onAddVideo();
                    break;

                case 2:
                    onAddVoice();
                    break;
            }
        }
    }

    /**
     * A photo is already written to imagePath through EXTRA_OUTPUT, so only the name is asked for.
     * A video comes back as a Uri that must resolve to a local path before it is copied on the
     * background thread. A voice note's path arrives as an extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                showSetNameAlert(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "Photo captured canceled");
            } else {
                YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
                shortToast("Cannot send message, "
                        + "error accured (code=" + resultCode + "), "
                        + "please try again!");
            }
        } else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // getPath returns null for content that is not a local file; such videos are
                // refused with a toast.
                String path = getPath(data.getData());
                if (path != null) {
                    pd = getProgressDialog(requireActivity(), getString(R.string.saving));
                    pd.show();
                    Message msg = mServiceHandler.obtainMessage();
                    msg.obj = data.getData();
                    // what 3 tells ServiceHandler to copy the video into a new app file and then
                    // ask for a name.
                    msg.what = 3;
                    mServiceHandler.sendMessage(msg);
                } else {
                    shortToast(getString(R.string.not_local_file));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "Video captured canceled");
            } else {
                YLog.w(TAG, "Video captured error (code " + resultCode + ")");
                shortToast("Cannot send message, "
                        + "error accured (code=" + resultCode + "), "
                        + "please try again!");
            }
        } else if (requestCode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The path has to be stored before the dialog opens, because both the save and the
                // discard branches of saveNameListener read voicePath.
                processRecordedVoice(data);
                showSetNameAlert(RECORD_VOICE_ACTIVITY_REQUEST_CODE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "record Voice Cancelled");
            } else if (resultCode == 2000) {
                shortToast(String.format("Cannot record voice, %s, please try again",
                        getString(R.string.recording_stopped_early)));
            } else {
                YLog.w(TAG, "record voice error (code= " + resultCode + ", data= " + data + ")");
                shortToast("Cannot record voice, error occurred (code=" + resultCode + "), please try again");
            }
        }
    }

    private void processRecordedVoice(Intent data) {
        String voicePath = data.getStringExtra("VOICE_PATH");
        this.voicePath = voicePath;
    }

    private void addVoiceToInspection(String voiceFileName) {
        Session.getCurrentQuestion().onVoiceAttachedToTable(voicePath, voiceFileName);
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }

    private String voicePath;
    /**
     * Posted to mainHandler from the background thread, because adapter notifications have to run
     * on the UI thread.
     */
    private Runnable savedMedia = new Runnable() {
        @Override
        public void run() {
            if (adater != null) {
                adater.notifyDataSetChanged();
            }
        }
    };

    /**
     * The progress dialog stays up until ServiceHandler calls cancelProgress. what 1 (add another)
     * or 2 is turned back into the final boolean argument of onPictureAttachedToTable.
     */
    private void processPhotoCaptured(String imageName, boolean addAnother) {
        pd = getProgressDialog(requireActivity(), getString(R.string.saving));
        pd.show();
        Message msg = mServiceHandler.obtainMessage();
        msg.obj = imageName;
        if (addAnother) {
            msg.what = 1;
        } else {
            msg.what = 2;
        }
        mServiceHandler.sendMessage(msg);

    }

    /**
     * Decodes imagePath scaled to the screen's pixel size, deletes the original and writes the
     * bitmap back to the same path as JPEG at quality 50. If decoding returns null, the original
     * file is kept untouched. It runs on the ServiceHandler thread.
     */
    private void reduceImageSize() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            Bitmap bitmap = null;
            if (imagePath != null && imagePath.length() > 0) {
                File file = new File(imagePath);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                bitmap = Utils.decodeScaledDownBitmap(file.getAbsolutePath(), width, height);
                if (bitmap == null) {
                    return;
                }
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream fos;
                fos = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                    bos.flush();
                } finally {
                    bos.close();
                }
                bitmap.recycle();
            }
        } catch (IOException e) {
            YLog.e("Utils.java", "" + e.getMessage());
        } catch (NullPointerException e) {
            YLog.e("Utils.java", "" + e.getMessage());
        }
    }

    /**
     * Attaches whatever videoPath holds at that moment, which is the copy made in ServiceHandler
     * case 3, under the name the user entered.
     */
    private void addVideoWithName(String videoName) {
        Session.getCurrentQuestion().onVideoAttachedToTable(videoPath, videoName);
        if (adater != null) {
            adater.notifyDataSetChanged();
        }
    }

    /**
     * The target file is created and its path kept before the camera starts, because the photo
     * result intent carries no path. The FileProvider authority is the package name. If no camera
     * app resolves, nothing happens.
     */
    private void onAddPicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File file = MediaUtils.createFile(requireActivity(), 1);
            imagePath = file.getAbsolutePath();
            YLog.d("Local path created", imagePath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireActivity(), requireActivity().getPackageName(), file));
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    private void onAddVoice() {
        Intent intent = new Intent(requireActivity(), VoiceRecorderActivity.class);
        intent.putExtra("VOICE_OPERATION_MODE", YottaConstants.RECORD_VOICE);
        startActivityForResult(intent, RECORD_VOICE_ACTIVITY_REQUEST_CODE);
    }

    private void onAddVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File file = MediaUtils.createFile(requireActivity(), 3);
            // This path is overwritten in ServiceHandler case 3 by a fresh file that receives the
            // copied video.
            videoPath = file.getPath();
            // The recording is capped at 120 seconds and 50 MiB (1024*1024*50 = 52,428,800 bytes).
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024L * 1024 * 50);
            startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Safe to call when no selection is active: both steps check for null first.
     */
    private void clearContxtualActionBar() {
        if (adater != null) {
            adater.clearSelection();
        }
        if (contextActionMode != null) {
            contextActionMode.finish();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page ends any multi-select, so a hidden page cannot keep the action bar
        // open.
        if (!isVisibleToUser) {
            clearContxtualActionBar();
        }
    }

    /**
     * The pager calls both lifecycle hooks, and each one clears the selection; only the visibility
     * hint differs.
     */
    @Override
    public void onPauseFragment() {
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    /**
     * Runs on the HandlerThread's looper. It uses the fragment's fields and shows dialogs through
     * requireActivity, so messages are expected only while the fragment is attached.
     */
    private final class ServiceHandler extends Handler {

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // This only starts an asynchronous request. The selectedLocation read just
                    // below holds the last result that has already arrived (for example from
                    // onConnected), or null.
                    getLatestLocation();
                    reduceImageSize();
                    Session.getCurrentQuestion().onPictureAttachedToTable(imagePath, selectedLocation, (String) msg.obj, true);
                    // Cleared so that the next photo does not reuse this location unless a newer
                    // result comes in.
                    selectedLocation = null;
                    cancelProgress();
                    mainHandler.post(savedMedia);
                    break;
                case 2:
                    getLatestLocation();
                    reduceImageSize();
                    Session.getCurrentQuestion().onPictureAttachedToTable(imagePath, selectedLocation, (String) msg.obj, false);
                    selectedLocation = null;
                    cancelProgress();
                    mainHandler.post(savedMedia);
                    break;
                case 3:
                    // Each video gets its own app file, and the Uri's content is copied into it by
                    // processFileSelected before the name dialog opens.
                    File file = MediaUtils.createFile(requireActivity(), 3);
                    videoPath = file.getAbsolutePath();
                    processFileSelected((Uri) msg.obj, videoPath);
                    cancelProgress();
                    showSetNameAlert(CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                    break;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for a location as soon as the client connects, so the first photo can already carry
        // one.
        getLatestLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Without fine or coarse permission it returns and leaves selectedLocation as it was. The
     * success callback can also deliver null when the device has no last known location.
     */
    private void getLatestLocation() {
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return;
        }
        mProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                selectedLocation = location;
            }
        });
    }

    /**
     * The dialog gets the request code back as MEDIA_MODE, along with a proposed number for the
     * default name, and reports the user's choice through saveNameListener.
     */
    private void showSetNameAlert(int mediaMode) {
        int mediaIndex = getMediaIndex(mediaMode);
        SetMediaNameFragment dialogFragment = new SetMediaNameFragment();
        Bundle b = new Bundle();
        b.putInt("MEDIA_MODE", mediaMode);
        b.putInt(SetMediaNameFragment.MEDIA_INDEX, mediaIndex);
        dialogFragment.setArguments(b);
        dialogFragment.setSaveNameListener(saveNameListener);
        dialogFragment.show(requireActivity().getSupportFragmentManager(), "Dialog");
    }

    /**
     * Proposes the next number from the row's current count, since the new item is attached only
     * after naming. For example, 3 images give 3 + 1 = 4. A missing attachments object or list
     * falls back to 1 + 1 = 2.
     */
    private int getMediaIndex(int mediaMode) {
        int index = 1;
        if (mediaMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (currentRow.attachments != null && currentRow.attachments.images != null) {
                index = currentRow.attachments.images.size();
            }
        } else if (mediaMode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (currentRow.attachments != null && currentRow.attachments.videos != null) {
                index = currentRow.attachments.videos.size();
            }
        } else if (mediaMode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
            if (currentRow.attachments != null && currentRow.attachments.audios != null) {
                index = currentRow.attachments.audios.size();
            }
        }
        return index + 1;
    }

    private SetMediaNameFragment.SaveNameListener saveNameListener = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String name, int mediaType) {
            // Saving a photo starts compression and attachment in the background. Videos and voice
            // notes are attached straight away from the path fields.
            if (mediaType == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                processPhotoCaptured(name, false);
            } else if (mediaType == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                addVideoWithName(name);
            } else if (mediaType == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                addVoiceToInspection(name);
            }
        }

        @Override
        public void onDialogNegativeClick(int mediaType) {
            // Cancelling throws away the captured file, so unnamed media never reaches the row.
            if (mediaType == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(imagePath);
            } else if (mediaType == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(videoPath);
            } else if (mediaType == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(voicePath);
            }
        }

        @Override
        public void onDialogNeutralClick(String name, int mediaType) {
            // Only photos offer this button; it saves the photo with the add-another flag set to
            // true.
            if (mediaType == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                processPhotoCaptured(name, true);
            }
        }
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = requireActivity().getMenuInflater();
        // The geotag menu is inflated on a prepare when the menu does not hold it yet.
        // "show_locations" is made visible only in image mode when the row has at least one image.
        if (menu.findItem(R.id.show_locations) == null) {
            inflater.inflate(R.menu.media_geotags_menu, menu);
        }
        if (mode == 0) {
            if (currentRow.attachments.images.size() > 0) {
                menu.findItem(R.id.show_locations).setVisible(true);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens MapsActivity in view-only mode (no map selection) for the inspection table, and
        // the item is still passed on to super.
        if (item.getItemId() == R.id.show_locations) {
            Intent intent = new Intent(requireActivity(), MapsActivity.class);
            intent.putExtra("MAP_SELECTION_MODE", false);
            intent.putExtra("SERVICE_MODE", YottaConstants.INSPECTION_TABLE_MODE);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is dismissed only while the fragment is visible and the activity is not
     * finishing. Otherwise it is left alone.
     */
    private void cancelProgress() {
        if (isVisible()) {
            if (pd != null && !requireActivity().isFinishing()) {
                pd.cancel();
            }
        }
    }

}
