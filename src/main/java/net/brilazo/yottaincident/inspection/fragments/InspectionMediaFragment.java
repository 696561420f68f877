/*
 * Shows one kind of media attached to the session's current question as a grid: images, videos or
 * voice recordings, chosen by the mode argument. It lets the user open, add and, when the host
 * activity is editable, multi-select and delete items. Adding starts in onClick, which launches a
 * camera, gallery or recorder activity for a result. onActivityResult then opens a naming dialog,
 * whose SaveNameListener either attaches the pending file to the question or deletes it. Image
 * saving and video copying run on a background HandlerThread through ServiceHandler message codes
 * 1 to 4, and results come back to the UI thread through mainHandler. The imagePath, videoPath and
 * voicePath fields carry the pending file between launch and the dialog's answer, and a location
 * client fills selectedLocation so that saved pictures can be tagged.
 */
package net.brilazo.yottaincident.inspection.fragments;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.Manifest;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.List;
import java.util.Map;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.ImagePreviewActivity;
import net.brilazo.yottaincident.activities.MapsActivity;
import net.brilazo.yottaincident.activities.VideoActivity;
import net.brilazo.yottaincident.activities.VoiceRecorderActivity;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.events.UpdateInspectionUI;
import net.brilazo.yottaincident.fragments.MediaBaseFragment;
import net.brilazo.yottaincident.fragments.VoicePlayerFragment;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.adapters.InspectionMediaDetailsGridAdapter;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.listeners.FragmentLifeCycle;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Media;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.MediaUtils;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own grid item listener, contextual multi-choice listener, add-button listener, pager
 * lifecycle callback and location-client callback, so all of these events arrive at methods of
 * this class.
 */
public class InspectionMediaFragment extends MediaBaseFragment implements AdapterView.OnItemClickListener,
        AbsListView.MultiChoiceModeListener, View.OnClickListener ,
        FragmentLifeCycle, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = InspectionMediaFragment.class.getSimpleName();
    /**
     * Built by getAdapter from one of currentQuestion's attachment lists; deleteMedia removes
     * entries through its getList() and selection map, and the attach paths only call
     * notifyDataSetChanged on it.
     */
    private InspectionMediaDetailsGridAdapter adater;
    private GridView mediaGrid;
    /**
     * Handler on the main looper, which lets code running on the ServiceHandler thread post
     * savedMedia back to the UI thread.
     */
    private Handler mainHandler;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to tell which
     * launched activity returned.
     */
    static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    static final int RECORD_VOICE_ACTIVITY_REQUEST_CODE = 300;
    private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 400;
    private static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 500;

    private GoogleApiClient mGoogleApiClient;
    private FusedLocationProviderClient mProviderClient;
    /**
     * Filled asynchronously by getLatestLocation's success listener and reset to null after each
     * picture is attached, so a picture carries a location only if one arrived before it was
     * saved.
     */
    private Location selectedLocation;

    private Question currentQuestion;

    /**
     * Path of the pending image, set before launching capture or pick and read by reduceImageSize,
     * the background save and the dialog's delete branch; a new capture overwrites it, so only one
     * pending image exists at a time.
     */
    private String imagePath;
    /**
     * Pending video and voice paths, held between the returned activity result and the naming
     * dialog's answer, which either attaches or deletes that file.
     */
    private String videoPath, voicePath;
    /**
     * 0 means images, 1 videos and 2 voice; read from the arguments in onCreateView, it picks the
     * adapter list, the add-button action and whether the map menu item is shown.
     */
    private int mode = 0;
    /**
     * Progress dialog shown while background work runs; dismissed through cancelProgress.
     */
    private AlertDialog pd;

    /**
     * Background handler and its thread, both created in onAttach; onDetach quits the thread.
     */
    private ServiceHandler mServiceHandler;
    private HandlerThread thread;
    /**
     * Kept so clearContxtualActionBar can close the contextual bar when the page is hidden; set
     * back to null in onDestroyActionMode.
     */
    private ActionMode contextActionMode;


    /**
     * Puts the mode into the fragment arguments under the key read in onCreateView, so the mode is
     * kept when the system recreates the fragment.
     */
    public static InspectionMediaFragment getInstance(int mode)
    {
        InspectionMediaFragment fragment = new InspectionMediaFragment();
        Bundle args = new Bundle();
        args.putInt("INSPECTION_MEDIA_MODE", mode);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context activity) {
        // Every attach builds a new location client and a new background thread, and onDetach
        // disconnects and quits them, so the two callbacks must stay paired.
        setupGoogleApiClient();
        // Background priority keeps image compression and file copying from competing with the UI
        // thread.
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        mainHandler =  new Handler(requireActivity().getMainLooper());
        super.onAttach(activity);
    }


    @Override
    public void onDetach()
    {
        // Quitting the looper drops messages still queued, so a save that has not started when the
        // fragment detaches is not processed.
        mGoogleApiClient.disconnect();
        thread.quit();
        super.onDetach();
    }


    private void setupGoogleApiClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(requireActivity())
                .addConnectionCallbacks(InspectionMediaFragment.this)
                .addOnConnectionFailedListener(InspectionMediaFragment.this)
                .addApi(LocationServices.API)
                .build();

        // connect is asynchronous; onConnected fires later and requests the last location.
        mGoogleApiClient.connect();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inspection_media_grid_layout, container, false);

        // Without arguments, mode keeps its default of 0, so the fragment shows images.
        if(getArguments() != null)
        {
            mode = getArguments().getInt("INSPECTION_MEDIA_MODE");
        }
        setHasOptionsMenu(true);
        mProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());

        // Captured once per view creation; getAdapter, getMediaIndex and the options menu read
        // this reference, while the attach paths call Session.getCurrentQuestion() each time.
        currentQuestion = Session.getCurrentQuestion().getQuestion();

        ImageButton addButton = (ImageButton) rootView.findViewById(R.id.add_inspection_media);
        mediaGrid = (GridView) rootView.findViewById(R.id.inspection_media_grid);
        mediaGrid.setOnItemClickListener(this);

        // Only an editable host gets multi-select and the add button; the item click listener set
        // above still lets a read-only user open media.
        if(((InspectionMediaActivity) requireActivity()).isEditable()) {
            mediaGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            mediaGrid.setMultiChoiceModeListener(this);
            addButton.setOnClickListener(this);
            addButton.setVisibility(View.VISIBLE);
        }
        else
        {
            addButton.setVisibility(View.GONE);
        }

        adater = getAdapter(mode);
        mediaGrid.setAdapter(adater);
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        if(adater != null)
            adater.notifyDataSetChanged();
    }

    /**
     * Maps 0, 1 and 2 to the images, videos and audios lists; any other value falls back to
     * images.
     */
    private InspectionMediaDetailsGridAdapter getAdapter(int mode)
    {
        if(mode == 0) //IMAGES
        {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentQuestion.attachments.images);
        }
        else if(mode == 1)//VIDEOS
        {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentQuestion.attachments.videos);
        }
        else if(mode == 2)//AUDIOS
        {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentQuestion.attachments.audios);
        }
        return new InspectionMediaDetailsGridAdapter(requireActivity(), currentQuestion.attachments.images);
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Dispatches on media.type: 1 opens the image preview, 3 the video player and 2 the voice
		// player dialog; other types do nothing.
		Media media = adater.getItem(position);
		if(media.type == 1)
		{
			Intent intent = new Intent(requireActivity(), ImagePreviewActivity.class);
			intent.putExtra("PREVIEW_PAGE", position);
			intent.putExtra("MEDIA_MODE", 3);
			// getQuestionImages lists images in the same order as attachments.images, so in image
			// mode the tapped grid position indexes the same picture in the preview.
			intent.putExtra("IMAGE_PREVIEW_LIST", getQuestionImages());
			startActivity(intent);
		}
		else if(media.type ==  3){
			// Prefers the local file and falls back to awsPath only when localPath is null.
			String path = media.localPath == null ? media.awsPath : media.localPath;
			Intent intent = new Intent(requireActivity(), VideoActivity.class);
			intent.putExtra("VIDEO_PATH", path);
			startActivity(intent);
		}
		else if(media.type ==  2){
			String path = media.localPath == null ? media.awsPath : media.localPath;
            VoicePlayerFragment f = VoicePlayerFragment.newInstance(path);
			f.show(requireActivity().getSupportFragmentManager(), "voicePlay");
		}
	}

    /**
     * For each selected entry, removes the first adapter item whose localPath equals the entry's
     * localPath ignoring case and deletes that file; an entry without a localPath matches nothing
     * and is left in place.
     */
    private void deleteMedia(HashMap<Integer, Media> selection)
    {
        try
        {
            for(Map.Entry<Integer, Media> entry: selection.entrySet())
            {
                Media m = entry.getValue();
                String path = m.localPath;
                for (int i = 0; i <= adater.getList().size() - 1 ; i++)
                {
                    String imagePath = adater.getList().get(i).localPath;
                    if(imagePath != null && imagePath.equalsIgnoreCase(path))
                    {
                        if(adater.getList().size() > 0)
                            adater.getList().remove(i);
                        File file = new File(imagePath);
                        if(file.exists())
                            file.delete();
                        // Stops after one match, so each selected entry removes at most one item
                        // and the loop does not continue over indexes shifted by the removal.
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            YLog.e(TAG, "deleteMedia() :: ".concat(e.toString()));
        }
        // Persists the application's current inspection after the removals, then posts
        // UpdateInspectionUI so other screens subscribed on the EventBus can refresh.
        YottaApplication app = getApplication();
        new InspectionController(requireActivity()).saveInspection(app.getCurrentInspection());
        adater.clearSelection();
        EventBus.getDefault().post(new UpdateInspectionUI());
    }

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.item_delete)
		{
			// Deletes the selection before finishing the mode, because finishing triggers
			// onDestroyActionMode, which clears the adapter's selection.
			deleteMedia(adater.getSelection());
			mode.finish();
			shortToast(getString(R.string.deleted));
		}

		// Returns true for every item, including ones other than delete, so the click counts as
		// handled.
		return true;
	}

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Stored so the bar can be finished from outside the callbacks when the page loses
        // visibility.
        contextActionMode = mode;
		 mode.setTitle(getString(R.string.select_items));
		 mode.setSubtitle(getString(R.string.item_selected));
		 requireActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Empties the adapter's selection map so the next action mode starts clean, and the null
		// below keeps clearContxtualActionBar from finishing this mode again.
		adater.clearSelection();
		mode.finish();
        contextActionMode = null;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		// The grid's count already includes this change, while the adapter's selection map is
		// updated by position alongside it; for example, checking a third item gives 3 and the
		// subtitle "3" followed by the items_selected text.
		final int checkedCount = mediaGrid.getCheckedItemCount();
		if(checked)
		{
			adater.setNewSelection(position, adater.getItem(position));
		}
		else
		{
			adater.removeSelection(position);
		}
		if(checkedCount == 1){
			mode.setSubtitle(getString(R.string.one_item_selected));
		}
		else
		{
			mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
		}
	}

	/**
	 * Builds the preview list, using localPath when it is non-empty and awsPath otherwise; with no
	 * current question in the Session it returns an empty list.
	 */
	private ArrayList<String> getQuestionImages()
	{
		ArrayList<String> images = new ArrayList<>();
		if(Session.getCurrentQuestion() != null){
			List<Image> qImages = Session.getCurrentQuestion().getQuestion().attachments.images;
			for(Image img : qImages)
            {
                if(TextUtils.isEmpty(img.localPath))
                {
                    images.add(img.awsPath);
                }
                else
                {
                    images.add(img.localPath);
                }
            }
		}
		return images;
	}
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_inspection_media)
        {
            // Modes other than 0, 1 and 2 leave the add button without effect.
            switch (mode){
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                // The camera wrote straight into the file prepared in captureImage, so on success
                // only the naming dialog is needed, with image type 100.
                showSetNameAlert(100);
            }
            else if (resultCode == RESULT_CANCELED)
            {
                YLog.d(TAG , "Photo captured canceled");
            }
            else
            {
                String text = "Cannot send message, error accured (code=";
                YLog.w(TAG , "Photo captured error (code " + resultCode + ")" );
                shortToast(text + resultCode + "), please try again!");
            }
        }
        else if(requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                // The returned Uri goes to the background handler as message 3, which copies it
                // into a new app video file and then opens the naming dialog; a result without a
                // Uri only shows a toast.
                Uri uri = data.getData();
                if (uri != null)
                {
                    pd = getProgressDialog(requireActivity(), getString(R.string.saving));
                    pd.show();
                    Message msg = mServiceHandler.obtainMessage();
                    msg.obj = data.getData();
                    msg.what = 3;
                    mServiceHandler.sendMessage(msg);

                }
                else
                {
                    shortToast(getString(R.string.not_local_file));
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                YLog.d(TAG , "Video captured canceled");
            }
            else
            {
                String text = "Cannot send message, error accured (code=";
                YLog.w(TAG , "Video captured error (code " + resultCode + ")" );
                shortToast(text + resultCode + "), please try again!");
            }
        }
        else if(requestCode == RECORD_VOICE_ACTIVITY_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                //Complete recording
                processRecordedVoice(data);
                // processRecordedVoice must run first so voicePath holds the recorder's file
                // before the dialog can attach or delete it.
                showSetNameAlert(300);
            }
            else if (resultCode == RESULT_CANCELED)
            {
                YLog.d(TAG , "record Voice Cancelled");
            }
            else if(resultCode == 2000)
            {
                String message = String.format("Cannot record voice, %s, please try again",
                        getString(R.string.recording_stopped_early));
                shortToast(message);
            }
            else
            {
                YLog.w(TAG , "record voice error (code= " +resultCode + ", " + "data= "+  data + ")" );
                String text = "Cannot record voice, error occurred (code=";
                shortToast(text + resultCode +"), please try again");
            }
        }
        else if(requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE){
            if (resultCode == RESULT_OK)
            {
                // Creates a fresh image file, replacing the path set in pickImagesFromGallery, and
                // hands the picked Uri and that path to processFileSelected on the UI thread
                // before opening the naming dialog.
                imagePath = MediaUtils.createFile(requireActivity(), 1).getAbsolutePath();
                processFileSelected(data.getData(), imagePath);
                showSetNameAlert(100);
            }
            else if (resultCode == RESULT_CANCELED)
            {
                YLog.d(TAG , "Photo captured canceled");
            }
            else
            {
                String text = "Cannot send message, error accured (code=";
                YLog.w(TAG , "Photo captured error (code " + resultCode + ")" );
                shortToast(text + resultCode + "), please try again!");
            }
        }
        else if(requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                Uri uri = data.getData();
                if (uri != null)
                {
                    pd = getProgressDialog(requireActivity(), getString(R.string.saving));
                    pd.show();
                    Message msg = mServiceHandler.obtainMessage();
                    msg.obj = data.getData();
                    // Gallery videos use message 4, which the background handler treats the same
                    // way as camera videos (3).
                    msg.what = 4;
                    mServiceHandler.sendMessage(msg);

                }
                else
                {
                    shortToast(getString(R.string.not_local_file));
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                YLog.d(TAG , "Video captured canceled");
            }
            else
            {
                String text = "Cannot send message, error accured (code=";
                YLog.w(TAG , "Video captured error (code " + resultCode + ")" );
                shortToast(text + resultCode + "), please try again!");
            }
        }
    }

    /**
     * Copies the file at fullPath into a new image file and points imagePath at the copy;
     * imagePath changes even when fullPath is null, and a missing source or a failed copy only
     * shows a toast.
     */
    private void processPhotoCaptured(String fullPath)
    {
        imagePath = MediaUtils.createFile(requireActivity(), 1).getAbsolutePath();
        if (fullPath != null)
        {
            File file = new File(imagePath);
            File source = new File(fullPath);
            if(source.exists() ){
                try
                {
                    Utils.copyFile(source, file);
                }
                catch (IOException e)
                {
                    shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
                }
            }
            else
            {
                shortToast(getString(R.string.not_local_file));
            }
        }
    }

    private void processRecordedVoice(Intent data)
    {
        // The recorder's own file is used in place; no copy is made.
        voicePath = data.getStringExtra("VOICE_PATH");
    }
    private void addVoiceToInspection(String name)
    {
        Session.getCurrentQuestion().onVoiceAttached(voicePath , name);
        if(adater != null)
            adater.notifyDataSetChanged();
    }
    /**
     * Sends the caption to the background handler, with message 1 for a master image and 2 for any
     * other image, after showing the progress dialog that cancelProgress later closes.
     */
    private void processPhotoCaptured(String desc , boolean isMasterImage)
    {
        pd = getProgressDialog(requireActivity(), getString(R.string.saving));
        pd.show();
        Message message = mServiceHandler.obtainMessage();
        message.obj = desc;
        if(isMasterImage)
        {
            message.what = 1;
        }
        else
        {
            message.what = 2;
        }

        mServiceHandler.sendMessage(message);
    }
    /**
     * Decodes imagePath scaled down to the screen's pixel width and height and rewrites the same
     * file as JPEG at quality 50; if decoding returns null, the original file is kept unchanged.
     * Runs on the ServiceHandler thread.
     */
    private void reduceImageSize()
    {
        File f;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            if (imagePath != null && imagePath.length() > 0)
            {
                f = new File(imagePath);
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                Bitmap scaledBitmap = Utils.decodeScaledDownBitmap(f.getAbsolutePath(), width, height);
                if (scaledBitmap == null) {
                    return;
                }
                // The original file is deleted only after a decode succeeds, so on that path the
                // bitmap is the only copy until the new JPEG is written.
                if (f.exists()) {
                    f.delete();
                }
                FileOutputStream out = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(out);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                bos.flush();
                bos.close();
                out.flush();
                out.close();
                scaledBitmap.recycle();
            }
        }
        catch (IOException ex)
        {
            YLog.e("Utils.java", "" + ex.getMessage());
        }
        catch(NullPointerException e)
        {
            YLog.e("Utils.java", "" + e.getMessage());
        }

    }
    /**
     * Copies the video into a new app file and sets videoPath to it; a camera source is deleted
     * after a successful copy, and a null path leaves videoPath unchanged.
     */
    private void processVideoCaptured(String fullPath, boolean isFromCamera)
    {

        if (fullPath != null)
        {
            videoPath = MediaUtils.createFile(requireActivity(), 3).getAbsolutePath();
            YLog.d("Source Path", fullPath);
            File file = new File(videoPath);
            File source = new File(fullPath);
            if(source.exists())
            {
                try
                {
                    Utils.copyFile(source, file);
                    if(isFromCamera)
                    {
                        source.delete();
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
                }
            }
        }
    }
    private void addVideoWithName(String name)
    {
        // Attaches the video under the name from the dialog; the adapter is only notified, which
        // assumes it shows the question's own list.
        Session.getCurrentQuestion().onVideoAttached(videoPath , name);
        if(adater != null)
            adater.notifyDataSetChanged();
    }
    private void onAddPicture()
    {
        QuestionTypes type = QuestionTypes.ATTACHMENTS;
            // Questions of the ATTACHMENTS type take pictures from the gallery; all other types
            // open the camera.
            if(Session.getCurrentQuestion().getQuestion().questionTypeId == type.getQuestionTypeId())
            {
                pickImagesFromGallery();
            }
            else
            {
                captureImage();
            }
    }
    private void captureImage()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle image capture, nothing happens and no file is created.
        if(intent.resolveActivity(requireActivity().getPackageManager()) != null)
        {
            File photoFile = MediaUtils.createFile(requireActivity(), 1);
            imagePath = photoFile.getAbsolutePath();
            // The FileProvider authority is the package name, so it must match the provider
            // declared for this app; the camera writes the full-size image into photoFile through
            // this Uri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireActivity(),
                    requireActivity().getPackageName(), photoFile));
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
    private void pickImagesFromGallery()
    {
        File photoFile = MediaUtils.createFile(requireActivity(), 1);
        imagePath = photoFile.getAbsolutePath();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_ACTIVITY_REQUEST_CODE);
    }


    private void onAddVoice()
    {
        Intent intent = new Intent(requireActivity(), VoiceRecorderActivity.class);
        // Starts the recorder in record mode; its result returns with
        // RECORD_VOICE_ACTIVITY_REQUEST_CODE and a VOICE_PATH extra.
        intent.putExtra("VOICE_OPERATION_MODE", YottaConstants.RECORD_VOICE);
        startActivityForResult(intent, RECORD_VOICE_ACTIVITY_REQUEST_CODE);
    }

    private void onAddVideo()
    {
        QuestionTypes type = QuestionTypes.ATTACHMENTS;
        // Same rule as for pictures: ATTACHMENTS questions pick from the gallery, all others
        // record with the camera.
        if(Session.getCurrentQuestion().getQuestion().questionTypeId == type.getQuestionTypeId())
        {
            pickVideoFromGallery();
        }
        else
        {
            captureVideo();
        }
    }
    private void captureVideo()
    {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null)
        {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);//Video duration in seconds.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
            // Size limit in bytes: 52428800 is 50 × 1024 × 1024, or 50 MiB.
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 52428800L);
            startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
    }
    private void pickVideoFromGallery()
    {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), PICK_VIDEO_ACTIVITY_REQUEST_CODE);
    }
    /**
     * Clears the selection and finishes any open contextual bar; finishing calls
     * onDestroyActionMode, which resets contextActionMode to null.
     */
    private void clearContxtualActionBar()
    {
        if (adater != null)
        {
            adater.clearSelection();
        }
        if (contextActionMode != null)
        {
            contextActionMode.finish();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When a pager hides this page, any open selection is dropped so its action bar does not
        // stay over another page.
        if( ! isVisibleToUser)
        {
            clearContxtualActionBar();
        }
    }

    /**
     * Host pager callbacks; both clear the contextual bar, whether the page is paused or resumed.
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

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Each connection refreshes selectedLocation; failed or suspended connections are ignored,
        // so pictures are then saved with whatever location was last set, possibly null.
        getLatestLocation();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    private void getLatestLocation()
    {
        // Needs fine or coarse location permission; without either it returns without asking, and
        // selectedLocation stays as it is.
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // getLastLocation is asynchronous and its success result can be null when no location is
        // known, which leaves selectedLocation null.
        mProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                selectedLocation = location;
            }
        });
    }


    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes: 1 saves a master image, 2 saves a regular image, and 3 (camera) and 4
            // (gallery) both copy a video Uri into a new app file and then ask for its name.
            switch (msg.what)
            {
                case 1:
                {
                    getLatestLocation();// We Need to make sure we are getting the latest location

                    reduceImageSize();
                    // The caption arrives in msg.obj; the location is cleared right after so the
                    // next picture does not reuse it.
                    Session.getCurrentQuestion().onPictureAttached(imagePath, selectedLocation, (String) msg.obj, true);
                    selectedLocation = null;
                    cancelProgress();
                    // The grid refresh is posted to the main thread through mainHandler, since
                    // this code runs on the background looper.
                    mainHandler.post(savedMedia);
                    break;
                }
                case 2:
                {
                    getLatestLocation();// We Need to make sure we are getting the latest location

                    reduceImageSize();
                    Session.getCurrentQuestion().onPictureAttached(imagePath, selectedLocation, (String) msg.obj, false);
                    selectedLocation = null;
                    cancelProgress();
                    mainHandler.post(savedMedia);
                    break;
                }
                case 3:
                case 4:
                {
                    File file = MediaUtils.createFile(requireActivity(), 3);
                    videoPath = file.getAbsolutePath();
                    // videoPath is reassigned here on the background thread; the naming dialog's
                    // answer later attaches or deletes this file.
                    processFileSelected((Uri) msg.obj, videoPath);
                    cancelProgress();
                    showSetNameAlert(200);
                    break;
                }
            }
        }
    }

    /**
     * Runs on the UI thread after a picture is attached, refreshing the question's media actions
     * and then the grid.
     */
    private Runnable savedMedia = new Runnable() {
        @Override
        public void run() {
            Session.getCurrentQuestion().refreshMediaActions();
            if(adater != null)
                adater.notifyDataSetChanged();
        }
    };


    /**
     * Dialog results keyed by media type: 100 image, 200 video, 300 voice. Images go through the
     * background save, while video and voice are attached directly.
     */
    private SetMediaNameFragment.SaveNameListener saveNameListener = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String desc, int mediaType) {
            if(mediaType == 100)
            {
                processPhotoCaptured(desc, false);
            }
            else if(mediaType == 200){
                addVideoWithName(desc);
            }
            else if(mediaType == 300){
                addVoiceToInspection(desc);
            }
        }

        @Override
        public void onDialogNegativeClick(int mediaType) {
            if(mediaType == 100){
               // Cancelling deletes the pending file, so media is only kept after the user names
               // it.
               Utils.deleteFile(imagePath);
            }
            else if(mediaType == 200){
                Utils.deleteFile(videoPath);
            }
            else if(mediaType == 300){
               Utils.deleteFile(voicePath);
            }
        }

        @Override
        public void onDialogNeutralClick(String desc, int mode) {
            // Only images have a neutral choice, which saves the picture as the master image.
            if(mode == 100)
            {
                processPhotoCaptured(desc, true);
            }
        }
    };


    private void showSetNameAlert(int mediaType)
    {
        // The dialog gets the media type and the next number in sequence, presumably for a default
        // name.
        int count = getMediaIndex(mediaType);
        SetMediaNameFragment f = new SetMediaNameFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDIA_MODE", mediaType);
        bundle.putInt(SetMediaNameFragment.MEDIA_INDEX , count);
        f.setArguments(bundle);
        // The listener is set on this dialog instance and is not stored in its arguments.
        f.setSaveNameListener(saveNameListener);
        f.show(requireActivity().getSupportFragmentManager(), "Dialog");
    }

    /**
     * Returns the current list size plus one; for example, with 3 images attached, an image dialog
     * receives index 4.
     */
    private int getMediaIndex(int mediaType)
    {
        int count = 1;
        if(mediaType == 100)
        {
            if(currentQuestion.attachments != null && currentQuestion.attachments.images != null)
            {
                count = currentQuestion.attachments.images.size();
            }
        }
        else if(mediaType == 200)
        {
            if(currentQuestion.attachments != null && currentQuestion.attachments.videos != null)
            {
               count = currentQuestion.attachments.videos.size();
            }
        }
        else if(mediaType == 300)
        {
            if(currentQuestion.attachments != null && currentQuestion.attachments.audios != null)
            {
                count = currentQuestion.attachments.audios.size();
            }
        }
        count = count + 1;
        return count;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_geotags_menu, menu);
        // The locations item is made visible only in image mode with at least one image; otherwise
        // it keeps the visibility from the menu resource.
        if(mode == 0 && currentQuestion.attachments.images.size() > 0)
            menu.findItem(R.id.show_locations).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.show_locations)
        {
            final Intent intent = new Intent(requireActivity(), MapsActivity.class);
            // Opens the map in display mode, not selection mode, for the inspection service.
            intent.putExtra("MAP_SELECTION_MODE", false);
            intent.putExtra("SERVICE_MODE", YottaConstants.INSPECTION_MODE);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void cancelProgress()
    {
        // Dismisses only while the fragment is visible and its activity is not finishing.
        if (isVisible() && pd != null && (!requireActivity().isFinishing()))
        {
            pd.dismiss();
        }
    }
}
