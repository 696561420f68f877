/*
 * Shows one kind of attachment of the application's current inspection (images, videos or audio,
 * chosen by the mode argument) in a grid, and lets the user open, add and delete items when the
 * hosting InspectionMediaActivity reports it is editable. Adding starts a camera or recorder
 * activity for a result; onActivityResult stores the new file in imagePath, videoPath or voicePath
 * and opens a naming dialog, whose listener builds the Media record and appends it to the same
 * inspection list the adapter wraps. Deleting walks the adapter's selection, removes matching
 * entries and files, saves the inspection and posts an UpdateInspectionUI event. A fused location
 * client caches the last known fix in selectedLocation, which is written onto each image as it is
 * added.
 */
package net.brilazo.yottaincident.anonymous.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.ImageEditActivity;
import net.brilazo.yottaincident.activities.ImagePreviewActivity;
import net.brilazo.yottaincident.activities.MapsActivity;
import net.brilazo.yottaincident.activities.VideoActivity;
import net.brilazo.yottaincident.activities.VoiceRecorderActivity;
import net.brilazo.yottaincident.events.UpdateInspectionUI;
import net.brilazo.yottaincident.fragments.ImagePreviewFragment;
import net.brilazo.yottaincident.fragments.MediaBaseFragment;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.adapters.InspectionMediaDetailsGridAdapter;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.fragments.SetMediaNameFragment;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.listeners.FragmentLifeCycle;
import net.brilazo.yottaincident.model.Audio;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Media;
import net.brilazo.yottaincident.model.Video;
import net.brilazo.yottaincident.templatewo.fragments.VoicePlayerFragment;
import net.brilazo.yottaincident.utils.MediaUtils;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own grid click listener, multi-select action mode callback, add-button listener,
 * paging hook and GoogleApiClient callback, so all of those share the fields below.
 */
public class AnonymousMediaFragment extends MediaBaseFragment implements AdapterView.OnItemClickListener,
                                                                         AbsListView.MultiChoiceModeListener,
                                                                         View.OnClickListener, FragmentLifeCycle, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = AnonymousMediaFragment.class.getSimpleName();
	
	/**
	 * 0 selects images, 1 videos, 2 audio; getAdapter treats any other value as images, but
	 * onClick then adds nothing.
	 */
	private int mode = 0;
	private GridView mediaGrid;
	private InspectionMediaDetailsGridAdapter adapter;
	private Inspection currentInspection;
	/**
	 * These codes also serve as the media-type key passed to SetMediaNameFragment and handed back
	 * to saveNameListener; picked images and videos reuse the capture codes for that dialog.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	private static final int RECORD_VOICE_ACTIVITY_REQUEST_CODE = 300;
	private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 400;
	private static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 500;
	/**
	 * Kept so clearContxtualActionBar can end the selection mode from outside its callbacks; null
	 * while no action mode is active.
	 */
	private ActionMode contextActionMode;
	private FusedLocationProviderClient mProviderClient;
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * Each holds the one file of its type waiting for a name, set before the naming dialog opens
	 * and read when the dialog answers.
	 */
	private String imagePath;
	private String videoPath;
	private String voicePath;
	/**
	 * Written only by the asynchronous success listener in getLatestLocation and cleared after
	 * each image, so it can be null when an image is added.
	 */
	private Location selectedLocation;
	
	/**
	 * Returns new instance of media fragment
	 *
	 * @param mediaMode Mode as to which media type will selected
	 * @return new fragment object
	 */
	public static AnonymousMediaFragment getInstance(int mediaMode)
	{
		AnonymousMediaFragment f = new AnonymousMediaFragment();
		Bundle args = new Bundle();
		// onCreateView reads this key back; an absent argument leaves mode at 0.
		args.putInt("INSPECTION_MEDIA_MODE", mediaMode);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onAttach(@NonNull Context context) {
		setupGoogleApiClient();
		super.onAttach(context);
	}
	
	@Override
	public void onDetach() {
		// Each attach builds and connects a new client, so the one from the matching onAttach is
		// the one disconnected here.
		mGoogleApiClient.disconnect();
		super.onDetach();
	}
	
	private void setupGoogleApiClient() {
		// Only the location API is added; onConnected uses the connection to trigger the first
		// location lookup.
		mGoogleApiClient = new GoogleApiClient.Builder(requireActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
		mGoogleApiClient.connect();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_inspection_media_grid_layout, container, false);
		
		if(getArguments() != null) {
			mode = getArguments().getInt("INSPECTION_MEDIA_MODE");
		}
		
		setHasOptionsMenu(true);
		// The adapter wraps this inspection's lists directly, so adding to a list and calling
		// notifyDataSetChanged is enough to update the grid.
		currentInspection = getApplication().getCurrentInspection();
		mProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());
		
		ImageButton mAddMediaButton = rootView.findViewById(R.id.add_inspection_media);
		mediaGrid = rootView.findViewById(R.id.inspection_media_grid);
		mediaGrid.setOnItemClickListener(this);
		
		// The cast requires the host to be an InspectionMediaActivity; read-only hosts get plain
		// item clicks with no selection mode and no add button.
		if (((InspectionMediaActivity)requireActivity()).isEditable()) {
			mediaGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			mediaGrid.setMultiChoiceModeListener(this);
			mAddMediaButton.setOnClickListener(this);
			mAddMediaButton.setVisibility(View.VISIBLE);
		} else {
			mAddMediaButton.setVisibility(View.GONE);
		}
		
		adapter = getAdapter(mode);
		mediaGrid.setAdapter(adapter);
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(adapter != null) {
			// Refreshes the grid so changes made to the shared lists while this fragment was not
			// in front are shown.
			adapter.notifyDataSetChanged();
		}
	}
	
	private InspectionMediaDetailsGridAdapter getAdapter(int mode)
	{
		InspectionMediaDetailsGridAdapter adapter = null;
		
		// Picks which attachment list backs the grid; the adapter holds that list itself, not a
		// copy made here.
		if(mode == 0) {
			adapter = new InspectionMediaDetailsGridAdapter(requireActivity(), currentInspection.inspectionAttachments.images);
		} else if(mode == 1) {
			adapter = new InspectionMediaDetailsGridAdapter(requireActivity(), currentInspection.inspectionAttachments.videos);
		} else if(mode == 2) {
			adapter = new InspectionMediaDetailsGridAdapter(requireActivity(), currentInspection.inspectionAttachments.audios);
		} else {
			adapter = new InspectionMediaDetailsGridAdapter(requireActivity(), currentInspection.inspectionAttachments.images);
		}
		
		return adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Media media = adapter.getItem(position);
		
		// Type 1 opens the image pager, 3 the video player and 2 the voice player dialog; any
		// other type does nothing on click.
		if(media.type == 1) {
			/* Image, launch image preview */
			Intent previewIntent = new Intent(requireActivity(), ImagePreviewActivity.class);
			// The position indexes the report's own images, the list getQuestionImages reads. That
			// lines up only in mode 0, where the adapter wraps the same images list in the same
			// order.
			previewIntent.putExtra("PREVIEW_PAGE", position);
			previewIntent.putExtra("MEDIA_MODE", ImagePreviewFragment.REPORT_MEDIA_INSPECTION);
			previewIntent.putExtra("IMAGE_PREVIEW_LIST", getQuestionImages());
			startActivity(previewIntent);
		} else if(media.type == 3) {
			// The local copy is preferred; awsPath is used only when no local path is recorded.
			String path = media.localPath != null ? media.localPath : media.awsPath;
			/* Video, launch in video player */
			Intent videoIntent = new Intent(requireActivity(), VideoActivity.class);
			videoIntent.putExtra("VIDEO_PATH", path);
			startActivity(videoIntent);
		} else if(media.type == 2) {
			String path = media.localPath != null ? media.localPath : media.awsPath;
			/* Voice file, launch in Voice Player */
			VoicePlayerFragment vplf = VoicePlayerFragment.newInstance(path);
			vplf.show(requireActivity().getSupportFragmentManager(), "voicePlay");
		}
	}
	
	/**
	 * Entries are matched to the selection by localPath, ignoring case, so a selected item with a
	 * null localPath removes nothing; for example, selecting an item at "/x/a.jpg" removes every
	 * grid entry with that path and deletes the file.
	 */
	private void deleteMedia(@NonNull HashMap<Integer, Media> selection)
	{
		try {
			for(Map.Entry<Integer, Media> entry : selection.entrySet()) {
				String deletePath = entry.getValue().localPath;
				
				for(int i = 0; i <= adapter.getList().size() - 1; i++) {
					String lPath = ((Media) adapter.getList().get(i)).localPath;
					
					if(lPath != null && lPath.equalsIgnoreCase(deletePath)) {
						adapter.getList().remove(i);
						File file = new File(lPath);
						if(file.exists()) {
							//noinspection ResultOfMethodCallIgnored
							file.delete();
						}
					}
				}
			}
		} catch(Exception ex) {
			YLog.e(TAG, "deleteMedia() :: " + ex.toString());
		}
		
		/* Save inspection */
		YottaApplication application = getApplication();
		InspectionController controller = new InspectionController(requireActivity());
		controller.saveInspection(application.getCurrentInspection());
		
		adapter.clearSelection();
		
		// Subscribers on the default EventBus use this event to refresh their view of the
		// inspection.
		EventBus.getDefault().post(new UpdateInspectionUI());
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		if(item.getItemId() == R.id.item_delete) {
			// finish() leads to onDestroyActionMode, which clears the selection again and drops
			// the stored action mode; true is returned for every item, delete or not.
			deleteMedia(adapter.getSelection());
			mode.finish();
			shortToast(getString(R.string.deleted));
		}
		
		return true;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
	{
		contextActionMode = actionMode;
		contextActionMode.setTitle(getString(R.string.select_items));
		contextActionMode.setSubtitle(getString(R.string.item_selected));
		MenuInflater inflater = requireActivity().getMenuInflater();
		inflater.inflate(R.menu.media_multiselect_menu, menu);
		return true;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode actionMode)
	{
		// Clearing the adapter's selection keeps it in step with the grid, and nulling the field
		// stops clearContxtualActionBar from finishing an ended mode.
		adapter.clearSelection();
		actionMode.finish();
		contextActionMode = null;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
	{
		return true;
	}
	
	@Override
	public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked)
	{
		// The grid's count already includes this change; with a second item checked it is 2 and
		// the subtitle reads "2" followed by the items-selected text.
		int checkedItems = mediaGrid.getCheckedItemCount();
		
		if(checked) {
			// The adapter keeps its own position-to-Media selection, which deleteMedia reads, so
			// it must follow every check and uncheck.
			adapter.setNewSelection(position, adapter.getItem(position));
		} else {
			adapter.removeSelection(position);
		}
		
		if(checkedItems == 1) {
			actionMode.setSubtitle(getString(R.string.one_item_selected));
		} else {
			actionMode.setSubtitle(String.format("%s %s", checkedItems, getString(R.string.items_selected)));
		}
	}
	
	/**
	 * Collects the paths of all inspection images, preferring the local path
	 */
	private ArrayList<String> getQuestionImages()
	{
		// Keeps list order and uses awsPath when localPath is null or empty; images with "/a.jpg"
		// and ("" local, remote "r1") give ["/a.jpg", "r1"].
		ArrayList<String> images = new ArrayList<>();
		
		for(Image i : currentInspection.inspectionAttachments.images) {
			if(TextUtils.isEmpty(i.localPath)) {
				images.add(i.awsPath);
			} else {
				images.add(i.localPath);
			}
		}
		
		return images;
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.add_inspection_media) {
			// Only the camera, voice recorder or video camera is offered here; picking from a
			// gallery is not started from this button.
			switch(mode) {
				case 0:
					onAddPicture();
					break;
				case 2:
					onAddVoice();
					break;
				case 1:
					onAddVideo();
					break;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Pick image and camera
		if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				/* Image captured and saved to fileUri specified in the Intent */
				showSetNameAlert(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			} else if(resultCode == Activity.RESULT_CANCELED) {
				/* User cancelled the image capture */
				YLog.d(TAG, "Photo captured canceled");
			} else {
				/* Image capture failed, advise user */
				YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
				shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
			}
		} else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				/* Video captured and saved */
				String path = getPath(data.getData());
				
				if(path != null) {
					// true deletes the camera's own file after it is copied into the app's file.
					processVideoCaptured(path, true);
					showSetNameAlert(CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
				} else {
					shortToast(getString(R.string.not_local_file));
				}
			} else if(resultCode == Activity.RESULT_CANCELED) {
				/* User cancelled video capture */
				YLog.d(TAG, "Video captured canceled");
			} else {
				/* Video capture failed */
				YLog.w(TAG, "Video captured error (code " + resultCode + ")");
				shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
			}
		} else if(requestCode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				// The recorder is expected to return its file path in the VOICE_PATH extra; data
				// must be non-null here.
				processRecordedVoice(data);
				showSetNameAlert(RECORD_VOICE_ACTIVITY_REQUEST_CODE);
			} else if(resultCode == Activity.RESULT_CANCELED) {
				YLog.d(TAG, "record Voice Cancelled");
			} else if(resultCode == 2000) {
				// Recording stopped early
				shortToast(String.format("Cannot record voice, %s, please try again", getString(R.string.recording_stopped_early)));
			} else {
				YLog.w(TAG, "record voice error (code= " + resultCode + ", data= " + data + ")");
				shortToast("Cannot record voice, error occurred (code="
				           + resultCode
				           + "), please try again");
			}
		} else if(requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				/* Image picked, copy it to a local file */
				String path = getPath(data.getData());
				if(path != null) {
					processPhotoCaptured(path);
					showSetNameAlert(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				} else {
					shortToast(getString(R.string.not_local_file));
				}
			} else if(resultCode == Activity.RESULT_CANCELED) {
				/* User cancelled the image selection */
				YLog.d(TAG, "Photo captured canceled");
			} else {
				/* Image selection failed, advise user */
				YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
				shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
			}
		} else if (requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				/* Video picked, copy it to a local file */
				String path = getPath(data.getData());
				
				if(path != null) {
					// false keeps the picked source file in place after copying.
					processVideoCaptured(path, false);
					showSetNameAlert(CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
				} else {
					shortToast(getString(R.string.not_local_file));
				}
			} else if(resultCode == Activity.RESULT_CANCELED) {
				/* User cancelled video selection */
				YLog.d(TAG, "Video captured canceled");
			} else {
				/* Video selection failed */
				YLog.w(TAG, "Video captured error (code " + resultCode + ")");
				shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
			}
		}
	}
	
	private void processPhotoCaptured(String originalPath)
	{
		// imagePath points to the new file even when the copy below fails or the source is
		// missing.
		imagePath = MediaUtils.createFile(requireActivity(), 1).getAbsolutePath();
		
		if(originalPath != null) {
			File targetFile = new File(imagePath);
			File srcFile = new File(originalPath);
			
			if(srcFile.exists()) {
				/* We will be copying the file */
				try {
					Utils.copyFile(srcFile, targetFile);
				} catch(IOException ex) {
					// A copy failure only shows the profile's failure text; the flow then
					// continues to the naming dialog.
					shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
				}
			} else {
				/* File doesn't exist, show error */
				shortToast(getString(R.string.not_local_file));
			}
		}
	}
	
	private void processRecordedVoice(@NonNull Intent data)
	{
		// Stays null if the recorder sent no VOICE_PATH extra, and that null is what
		// addVoiceToInspection stores.
		voicePath = data.getStringExtra("VOICE_PATH");
	}
	
	private void addVoiceToInspection(String name)
	{
		// Appended to the end of the audio list; the grid shows it only when the adapter wraps
		// that list, that is in mode 2.
		Audio ma = new Audio();
		ma.localPath = voicePath;
		ma.attachmentName = name;
		ma.inspectionAttachmentTypeId = 2;
		currentInspection.inspectionAttachments.audios.add(ma);
		
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void processPhotoCaptured(String name, boolean isFromCamera)
	{
		// The success listener runs later on the main thread, so the location read below is the
		// one an earlier lookup delivered; these calls refresh it for a later image.
		getLatestLocation();
		
		// Shrinks and re-encodes the file in place before the record points to it.
		reduceImageSize();
		
		Image mi = new Image();
		mi.localPath = imagePath;
		mi.attachmentName = name;
		mi.inspectionAttachmentTypeId = 1;
		
		getLatestLocation();
		/* If the location is available then set the location on the image */
		if(selectedLocation != null) {
			mi.latitude = selectedLocation.getLatitude();
			mi.longitude = selectedLocation.getLongitude();
		}
		
		// Cleared so the next image gets coordinates only if a new fix arrives first.
		selectedLocation = null;
		
		currentInspection.inspectionAttachments.images.add(mi);
		selectedLocation = null;
		
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		// Only the dialog's neutral button passes true, opening the editor with "Anonymous" and
		// the site as watermark text; it is started without a result.
		if(isFromCamera) {
			String[] watermarkDetails = { "Anonymous", currentInspection.site };
			Intent editIntent = new Intent(requireActivity(), ImageEditActivity.class);
			editIntent.putExtra("IMAGE_PATH", imagePath);
			editIntent.putExtra("IMAGE_WARTER_MARK_DETAILS", watermarkDetails);
			requireActivity().startActivity(editIntent);
		}
	}
	
	/**
	 * Decodes imagePath scaled down against the screen's pixel width and height, then overwrites
	 * the file as JPEG at quality 50; if decoding gives null the file is left as it was.
	 */
	private void reduceImageSize()
	{
		try {
			Bitmap bitmap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			
			if(imagePath != null && imagePath.length() > 0) {
				File file = new File(imagePath);
				
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				
				bitmap = Utils.decodeScaledDownBitmap(file.getAbsolutePath(), width, height);
				
				if(bitmap == null) {
					return;
				}
				
				// The decoded bitmap is in memory, so the old file can be removed before the
				// smaller version is written to the same path.
				if(file.exists()) {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
				
				FileOutputStream fout = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fout);
				
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					bos.flush();
				} finally {
					bos.close();
				}
				fout.flush();
				fout.close();
				bitmap.recycle();
			}
		} catch(IOException e) {
			YLog.e("Utils.java", "" + e.getMessage());
		} catch(NullPointerException e) {
			YLog.e("Utils.java", "" + e.getMessage());
		}
	}
	
	private void processVideoCaptured(String originalPath, boolean isFromCamera)
	{
		if(originalPath != null) {
			File originalFile = new File(originalPath);
			// A new app file of type 3 receives the copy, and videoPath points to it whether or
			// not the copy succeeds.
			videoPath = MediaUtils.createFile(requireActivity(), 3).getPath();
			
			File targetFile = new File(videoPath);
			File srcFile = new File(originalPath);
			
			if(srcFile.exists()) {
				try {
					Utils.copyFile(srcFile, targetFile);
					
					if(isFromCamera) {
						//noinspection ResultOfMethodCallIgnored
						originalFile.delete();
					}
				} catch(IOException ex) {
					shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
				}
			}
		}
	}
	
	private void addVideoWithName(String name)
	{
		// Appended with type id 3 to the video list, which the grid shows in mode 1.
		Video mv = new Video();
		mv.localPath = videoPath;
		mv.attachmentName = name;
		mv.inspectionAttachmentTypeId = 3;
		currentInspection.inspectionAttachments.videos.add(mv);
		
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void onAddPicture()
	{
		captureImage();
	}
	
	private void captureImage()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Nothing happens when no camera app can handle the intent.
		if(intent.resolveActivity(requireActivity().getPackageManager()) != null) {
			File file = MediaUtils.createFile(requireActivity(), 1);
			// Stored before launch because the result intent does not carry the path; the result
			// handler and naming dialog rely on it.
			imagePath = file.getAbsolutePath();
			
			// FileProvider grants the camera write access; the authority used is the package name,
			// which must match the provider declared for the app.
			Uri fileUri = FileProvider.getUriForFile(requireActivity(), requireActivity().getPackageName(), file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}
	
	private void onAddVoice()
	{
		Intent voiceIntent = new Intent(requireActivity(), VoiceRecorderActivity.class);
		// Asks VoiceRecorderActivity to record rather than play.
		voiceIntent.putExtra("VOICE_OPERATION_MODE", YottaConstants.RECORD_VOICE);
		startActivityForResult(voiceIntent, RECORD_VOICE_ACTIVITY_REQUEST_CODE);
	}
	
	private void onAddVideo()
	{
		captureVideo();
	}
	
	private void captureVideo()
	{
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if(intent.resolveActivity(requireActivity().getPackageManager()) != null) {
			// Limits are 120 seconds and 50 x 1024 x 1024 = 52,428,800 bytes; no output file is
			// set, so the result Uri is resolved through getPath.
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50L * 1024 * 1024); // 50MB (Size is mentioned in bytes)
			startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
		}
	}
	
	private void clearContxtualActionBar()
	{
		// Finishing the action mode below also triggers onDestroyActionMode, which nulls
		// contextActionMode.
		if(adapter != null) {
			adapter.clearSelection();
		}
		
		if(contextActionMode != null) {
			contextActionMode.finish();
		}
	}
	
	/**
	 * Fragment pause
	 */
	@Override
	public void onPauseFragment()
	{
		// Both paging hooks drop any selection so it never carries over when the fragment is shown
		// again.
		clearContxtualActionBar();
	}
	
	/**
	 * Fragment resumed
	 */
	@Override
	public void onResumeFragment()
	{
		clearContxtualActionBar();
	}
	
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Fetches a fix as soon as the client connects, so one may already be cached when the
		// first image is named.
		getLatestLocation();
	}
	
	@Override
	public void onConnectionSuspended(int i) {
	
	}
	
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	
	}
	
	private void getLatestLocation()
	{
		/* Return if permission rejected */
		if(ActivityCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		
		// The last known location can be null, in which case the image is added without
		// coordinates.
		@SuppressWarnings("MissingPermission") Task<Location> locationTask = mProviderClient.getLastLocation();
		locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				selectedLocation = location;
			}
		});
	}
	
	/**
	 * helper to retrieve the path of an image URI
	 */
	@Override
	public String getPath(@NonNull Uri uri)
	{
		// query the data column of the media store
		String[] projection = { MediaStore.Images.Media.DATA };
		// Queries the media store's data column for the Uri; a null cursor, missing column or
		// empty result all give null, and the cursor is always closed.
		Cursor cursor = requireActivity().getContentResolver().query(uri, projection, null, null, null);
		
		if(cursor == null) {
			return null;
		}
		
		String s = null;
		try {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if(column_index >= 0 && cursor.moveToFirst()) {
				s = cursor.getString(column_index);
			}
		} finally {
			cursor.close();
		}
		
		return s;
	}
	
	/**
	 * mediaMode is the request code passed to showSetNameAlert, so one listener serves all three
	 * types.
	 */
	private SetMediaNameFragment.SaveNameListener saveNameListener = new SetMediaNameFragment.SaveNameListener()
	{
		@Override
		public void onDialogPositiveClick(String name, int mediaMode)
		{
			// The positive button adds an image without opening the editor; videos and audio are
			// added only here.
			if(mediaMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
				processPhotoCaptured(name, false);
			} else if(mediaMode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
				addVideoWithName(name);
			} else if(mediaMode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
				addVoiceToInspection(name);
			}
		}
		
		@Override
		public void onDialogNegativeClick(int mediaMode)
		{
			if(mediaMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
				// The pending file is deleted and no record is created, so a declined capture
				// leaves nothing in the inspection.
				Utils.deleteFile(imagePath);
			} else if(mediaMode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
				Utils.deleteFile(videoPath);
			} else if(mediaMode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
				Utils.deleteFile(voicePath);
			}
		}
		
		@Override
		public void onDialogNeutralClick(String name, int mediaMode)
		{
			// Neutral is handled for images only; for other types it does nothing, leaving the
			// pending file unrecorded.
			if(mediaMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
				processPhotoCaptured(name, true);
			}
		}
	};
	
	private void showSetNameAlert(int mediaType)
	{
		// The index is the position the new item would take, for example 4 when three images
		// exist.
		int mediaIndex = getMediaIndex(mediaType);
		SetMediaNameFragment setNameFragment = new SetMediaNameFragment();
		
		Bundle args = new Bundle();
		args.putInt("MEDIA_MODE", mediaType);
		// The dialog gets the media type back through its arguments and returns it to
		// saveNameListener.
		args.putInt(SetMediaNameFragment.MEDIA_INDEX, mediaIndex);
		
		setNameFragment.setArguments(args);
		setNameFragment.setSaveNameListener(saveNameListener);
		setNameFragment.show(requireActivity().getSupportFragmentManager(), "Dialog");
	}
	
	private int getMediaIndex(int mediaType)
	{
		int mediaIndex;
		
		if(mediaType == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			/* Image index */
			if(currentInspection.inspectionAttachments == null || currentInspection.inspectionAttachments.images == null) {
				// A missing attachment container or list, or an unknown type, yields 2; otherwise
				// the result is the list size plus one, so an empty list yields 1.
				mediaIndex = 2;
			} else {
				mediaIndex = currentInspection.inspectionAttachments.images.size() + 1;
			}
		} else if(mediaType == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
			/* Video index */
			if(currentInspection.inspectionAttachments == null || currentInspection.inspectionAttachments.videos == null) {
				mediaIndex = 2;
			} else {
				mediaIndex = currentInspection.inspectionAttachments.videos.size() + 1;
			}
		} else if(mediaType == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
			/* Audio index */
			if(currentInspection.inspectionAttachments == null || currentInspection.inspectionAttachments.audios == null) {
				mediaIndex = 2;
			} else {
				mediaIndex = currentInspection.inspectionAttachments.audios.size() + 1;
			}
		} else {
			mediaIndex = 2;
		}
		return mediaIndex;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.media_geotags_menu, menu);
		
		if(mode == 0) {
			// The locations item is made visible only in image mode with at least one image;
			// otherwise it keeps its inflated visibility.
			if(currentInspection.inspectionAttachments.images.size() > 0) {
				menu.findItem(R.id.show_locations).setVisible(true);
			}
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.show_locations) {
			Intent showGeoTags = new Intent(requireActivity(), MapsActivity.class);
			// Opens the map in view-only mode for anonymous media; every item, handled or not, is
			// also passed to the superclass.
			showGeoTags.putExtra("MAP_SELECTION_MODE", false);
			showGeoTags.putExtra("SERVICE_MODE", YottaConstants.ANONYMOUS_MEDIA_MAP);
			startActivity(showGeoTags);
		}
		
		return super.onOptionsItemSelected(item);
	}
}
