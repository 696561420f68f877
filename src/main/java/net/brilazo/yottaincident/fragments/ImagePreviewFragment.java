/*
 * Shows one image in a PhotoView, loaded either from a local file or from a remote key turned into
 * a presigned URL. For local images it offers menu actions to delete, edit or rename. The
 * arguments from create() decide the target: serviceMode picks the owner (the template work order,
 * the work-order table row, or the inspection objects in the session or app), mediaMode picks the
 * list within it, and position is the index in that list. deleteImage, editImageName and the two
 * rename listeners all find the same entry through matching serviceMode and mediaMode branches.
 * The image is reloaded in every onResume.
 */
package net.brilazo.yottaincident.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.ImageEditActivity;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.events.UpdateInspectionUI;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.fragments.SetMediaNameFragment;
import net.brilazo.yottaincident.templatewo.fragments.SetNameAlertFragment;
import net.brilazo.yottaincident.templatewo.model.Image;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;

import org.greenrobot.eventbus.EventBus;

import uk.co.senab.photoview.PhotoView;

/**
 * A fragment representing a image preview.
 */
public class ImagePreviewFragment extends Fragment {

    public static final String ARG_PAGE = "page";
    /**
     * Media modes name which list of images holds this one: before or after for work orders, and
     * question, table row or report for inspections.
     */
    public static final int MEDIA_BEOFRE = 1;
    public static final int MEDIA_AFTER = 2;
    public static final int MEDIA_INSPECTION = 3;
    public static final int TABLE_MEDIA_INSPECTION = 4;
    /** The current inspection's own images (inspectionAttachments), as an anonymous report has. */
    public static final int REPORT_MEDIA_INSPECTION = 5;

    private static final String TAG = ImagePreviewFragment.class.getSimpleName();
    /**
     * Service modes name the owner whose lists mediaMode indexes into; WORK_ORDER_MODE has no
     * branch of its own and falls into the inspection branches.
     */
    public static final int INSPECTION_MODE = 1000;
    public static final int WORK_ORDER_MODE = 1001;
    public static final int TEMPLATE_WORK_ORDER_MODE = 1002;
    public static final int MEDIA_WORK_ORDER_MODE = 1003;
    private static final String POSITION = "position";

    private String mImagePath;
    private int mediaMode;
    private int position;
    private int serviceMode;

    /**
     * True when the path does not start with "http"; it stays false when no path was given.
     */
    private boolean isLocal;
    private PhotoView rootView;

    /**
     * page is the image's local file path or its remote key or URL; mediaMode and position are
     * also passed on to the rename dialogs.
     */
    public static ImagePreviewFragment create(String page, int mediaMode, int position, int serviceMode) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PAGE, page);
        bundle.putInt("MEDIA_MODE", mediaMode);
        bundle.putInt(POSITION, position);
        bundle.putInt("SERVICE_MODE", serviceMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The framework recreates fragments through this empty constructor, so all state is passed
     * through the arguments.
     */
    public ImagePreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mImagePath = getArguments().getString(ARG_PAGE);
        mediaMode = getArguments().getInt("MEDIA_MODE");
        position = getArguments().getInt(POSITION);
        serviceMode = getArguments().getInt("SERVICE_MODE");
        if (mImagePath != null)
            isLocal = !mImagePath.startsWith("http");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so an image edited in ImageEditActivity shows its new content
        // when the user returns.
        setImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the layout must itself be a PhotoView, or this cast fails.
        rootView = (PhotoView) inflater.inflate(R.layout.image_preview_item, container, false);
        setHasOptionsMenu(true);
        return rootView;
    }

    private void setImage() {
        YLog.i(TAG, "Imagepath :: " + mImagePath);

        if (isLocal) {
            File file = new File(mImagePath);
            // If the local file is missing, nothing is loaded and the view stays empty.
            if (file.exists()) {
                // NO_CACHE makes Picasso skip the memory cache for both reading and writing, so an
                // edited file at the same path is decoded again instead of showing the old bitmap.
                Picasso.get().load(file)
                        .fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_loading)
                        .centerInside()
                        .into(rootView);
            }
        } else {
            YottaStorageService storageService = new YottaStorageService(getActivity());
            // The stored path is signed through YottaStorageService and the resulting URL string
            // is loaded.
            Uri imageUri = Uri.parse(storageService.getPreSignedUrl(mImagePath).toString());
            Picasso.get().load(imageUri.toString())
                    .fit()
                    .placeholder(R.drawable.ic_loading)
                    .centerInside()
                    .into(rootView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Remote images never get a menu. Template and media work orders get the work-order menu,
        // and INSPECTION_MODE gets the image menu. Any other service mode gets the image menu only
        // for the three inspection media modes; for example, WORK_ORDER_MODE with MEDIA_BEOFRE
        // gets no menu.
        if ((serviceMode == TEMPLATE_WORK_ORDER_MODE || serviceMode == MEDIA_WORK_ORDER_MODE) && isLocal) {
            inflater.inflate(R.menu.wo_image_preview_options_menu, menu);
        } else if (serviceMode == INSPECTION_MODE && isLocal) {
            inflater.inflate(R.menu.image_preview_options_menu, menu);
        } else {
            if ((mediaMode == MEDIA_INSPECTION || mediaMode == TABLE_MEDIA_INSPECTION
                    || mediaMode == REPORT_MEDIA_INSPECTION) && isLocal) {
                inflater.inflate(R.menu.image_preview_options_menu, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void editImage() {
        Intent mediaIntent = new Intent(getActivity(), ImageEditActivity.class);
        mediaIntent.putExtra("IMAGE_PATH", mImagePath);
        startActivity(mediaIntent);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) getActivity().finish();
                return true;
            case R.id.delete_preview_image:
                // The activity is finished right after the delete, so a preview of the removed
                // image is not left open.
                deleteImage();
                if (getActivity() != null) getActivity().finish();
                return true;
            case R.id.edit_preview_image:
                editImage();
                return true;
            case R.id.rename_image:
                editImageName();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removes the image at position from the holder editImageName reads, deletes its local file
     * and saves the current inspection.
     */
    private void deleteImage() {
        // Removes by index (the int overload of remove), so position must still be in range for
        // the chosen list.
        if (getActivity() != null) {
            YottaApplication app = (YottaApplication) getActivity().getApplication();
            if (serviceMode == TEMPLATE_WORK_ORDER_MODE) {
                if (mediaMode == MEDIA_AFTER) {
                    app.getCurrentWO().media.images.after.remove(position);
                } else if (mediaMode == MEDIA_BEOFRE) {
                    app.getCurrentWO().media.images.before.remove(position);
                }
            } else if (serviceMode == MEDIA_WORK_ORDER_MODE) {
                if (mediaMode == MEDIA_AFTER) {
                    Session.getWoTableRow().attachments.images.after.remove(position);
                } else if (mediaMode == MEDIA_BEOFRE) {
                    Session.getWoTableRow().attachments.images.before.remove(position);
                }
            } else {
                if (mediaMode == MEDIA_INSPECTION) {
                    Session.getCurrentQuestion().getQuestion().attachments.images.remove(position);
                } else if (mediaMode == TABLE_MEDIA_INSPECTION) {
                    Session.getInspectionTableRow().attachments.images.remove(position);
                } else if (mediaMode == REPORT_MEDIA_INSPECTION) {
                    app.getCurrentInspection().inspectionAttachments.images.remove(position);
                }
            }
            // The file is deleted, the current inspection is saved and UpdateInspectionUI is
            // posted after every branch, including the work-order ones.
            Utils.deleteFile(mImagePath);
            new InspectionController(getActivity()).saveInspection(app.getCurrentInspection());
            EventBus.getDefault().post(new UpdateInspectionUI());
        }
    }

    /**
     * Looks up the entry with the same branches as deleteImage. Work-order images go to
     * SetNameAlertFragment and inspection images to SetMediaNameFragment, because the two lists
     * hold different Image types.
     */
    private void editImageName() {
        if (getActivity() != null) {
            YottaApplication app = (YottaApplication) getActivity().getApplication();
            if (serviceMode == TEMPLATE_WORK_ORDER_MODE) {
                if (mediaMode == MEDIA_AFTER) {
                    showRenameAlertDialog(app.getCurrentWO().media.images.after.get(position));
                } else if (mediaMode == MEDIA_BEOFRE) {
                    showRenameAlertDialog(app.getCurrentWO().media.images.before.get(position));
                }
            } else if (serviceMode == MEDIA_WORK_ORDER_MODE) {
                if (mediaMode == MEDIA_AFTER) {
                    showRenameAlertDialog(Session.getWoTableRow().attachments.images.after.get(position));
                } else if (mediaMode == MEDIA_BEOFRE) {
                    showRenameAlertDialog(Session.getWoTableRow().attachments.images.before.get(position));
                }
            } else {
                if (mediaMode == MEDIA_INSPECTION) {
                    showInspMediaRename(Session.getCurrentQuestion().getQuestion().attachments.images.get(position));
                } else if (mediaMode == TABLE_MEDIA_INSPECTION) {
                    showInspMediaRename(Session.getInspectionTableRow().attachments.images.get(position));
                } else if (mediaMode == REPORT_MEDIA_INSPECTION) {
                    showInspMediaRename(app.getCurrentInspection().inspectionAttachments.images.get(position));
                }
            }
        }
    }

    private void showRenameAlertDialog(Image image) {
        if (getActivity() != null) {
            SetNameAlertFragment nameFragmentDialog = new SetNameAlertFragment();
            Bundle bundle = new Bundle();
            // mediaMode travels with the dialog and comes back as mediaType in the save callback.
            bundle.putInt("MEDIA_MODE", mediaMode);
            bundle.putString("MEDIA_NAME", image.attachmentName);
            nameFragmentDialog.setArguments(bundle);
            nameFragmentDialog.setSaveNameListener(saveNameListener);
            // Shown through the activity's platform fragment manager, unlike showInspMediaRename,
            // which uses the support fragment manager.
            nameFragmentDialog.show(getActivity().getFragmentManager(), "Dialog");
        }
    }

    private void showInspMediaRename(net.brilazo.yottaincident.model.Image image) {
        if (getActivity() != null) {
            SetMediaNameFragment nameFragmentDialog = new SetMediaNameFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("MEDIA_MODE", mediaMode);
            bundle.putString("MEDIA_NAME", image.attachmentName);
            nameFragmentDialog.setArguments(bundle);
            nameFragmentDialog.setSaveNameListener(saveMediaName);
            nameFragmentDialog.show(getActivity().getSupportFragmentManager(), "Dialog");
        }
    }

    /**
     * Picks the list by the mediaType the dialog returns and handles only the two work-order
     * service modes. It changes only the in-memory name; nothing is saved or posted here.
     */
    private SetNameAlertFragment.SaveNameListener saveNameListener = new SetNameAlertFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String enteredName, int mediaType) {
            if (getActivity() != null) {
                YottaApplication app = (YottaApplication) getActivity().getApplication();
                if (serviceMode == TEMPLATE_WORK_ORDER_MODE) {
                    if (mediaType == MEDIA_AFTER) {
                        app.getCurrentWO().media.images.after.get(position).attachmentName = enteredName;
                    } else if (mediaType == MEDIA_BEOFRE) {
                        app.getCurrentWO().media.images.before.get(position).attachmentName = enteredName;
                    }
                } else if (serviceMode == MEDIA_WORK_ORDER_MODE) {
                    if (mediaType == MEDIA_AFTER) {
                        Session.getWoTableRow().attachments.images.after.get(position).attachmentName = enteredName;
                    } else if (mediaType == MEDIA_BEOFRE) {
                        Session.getWoTableRow().attachments.images.before.get(position).attachmentName = enteredName;
                    }
                }
            }
        }

        @Override
        public void onDialogNeutralClick(String editname, int mediaType) {

        }

        @Override
        public void onDialogNegativeClick(int mediaType) {

        }
    };

    /**
     * Ignores the returned mediaType and uses this fragment's own mediaMode. Only the report
     * branch needs the activity, because it reaches the current inspection through the
     * application.
     */
    private SetMediaNameFragment.SaveNameListener saveMediaName = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String enteredName, int mediaType) {
            if (mediaMode == MEDIA_INSPECTION) {
                Session.getCurrentQuestion().getQuestion().attachments.images.get(position).attachmentName = enteredName;
            } else if (mediaMode == TABLE_MEDIA_INSPECTION) {
                Session.getInspectionTableRow().attachments.images.get(position).attachmentName = enteredName;
            } else if (mediaMode == REPORT_MEDIA_INSPECTION && getActivity() != null) {
                ((YottaApplication) getActivity().getApplication()).getCurrentInspection()
                        .inspectionAttachments.images.get(position).attachmentName = enteredName;
            }
        }

        @Override
        public void onDialogNeutralClick(String editname, int mediaType) {

        }

        @Override
        public void onDialogNegativeClick(int mediaType) {

        }
    };

}
