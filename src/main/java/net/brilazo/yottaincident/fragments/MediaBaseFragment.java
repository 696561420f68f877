/*
 * Abstract base for fragments that handle media files, and it also implements FragmentLifeCycle.
 * It offers toasts, the YottaApplication, a progress dialog and a check that an intent can be
 * handled. Its file helpers copy a picked file into an app-created destination, turn a content URI
 * into a filesystem path through the MediaStore DATA column, and copy a URI's content into a given
 * local path. Most helpers use requireActivity and throw if the fragment is detached. The toast
 * helpers pass getActivity() straight to Toast, with no null check.
 */
package net.brilazo.yottaincident.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.listeners.FragmentLifeCycle;
import net.brilazo.yottaincident.templatewo.enums.WorkOrderState;
import net.brilazo.yottaincident.utils.MediaUtils;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;

/**
 * A media base fragment class with convenience methods to be used by sub classes
 */
public abstract class MediaBaseFragment extends Fragment implements FragmentLifeCycle {
    private static final String TAG = MediaBaseFragment.class.getSimpleName();

    protected ActionBar getActionBar() {
        return requireActivity().getActionBar();
    }

    protected YottaApplication getApplication() {
        return (YottaApplication) requireActivity().getApplication();
    }

    /**
     * Unlike BaseFragment, these toast helpers do not check for a detached fragment.
     */
    protected void shortToast(int message) {
        Toast.makeText(getActivity(), getString(message), Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int message) {
        Toast.makeText(getActivity(), getString(message), Toast.LENGTH_LONG).show();
    }

    protected void shortToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the absolute path of the new copy, or null for an empty source path, a missing
     * source file or an I/O error. The destination comes from MediaUtils.createFile for the
     * request code and is obtained before the source is checked.
     */
    protected String copyBrowsedFile(String srcPath, int requestCode) {
        YLog.i(TAG, "SOURCE PATH :: " + srcPath);
        if (TextUtils.isEmpty(srcPath)) {
            return null;
        }
        File destinationFile = MediaUtils.createFile(getActivity(), requestCode);
        File srcFile = new File(srcPath);
        YLog.i(TAG, "PATh " + srcPath + ".. Dest  " + destinationFile.getAbsolutePath());
        if (srcFile.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(srcFile);
                FileOutputStream outputStream = new FileOutputStream(destinationFile);
                FileChannel inChnnel = inputStream.getChannel();
                FileChannel outChannel = outputStream.getChannel();

                // Copies the whole source, from offset 0 for its full size, directly between the
                // two channels.
                inChnnel.transferTo(0, inChnnel.size(), outChannel);
                inputStream.close();
                outputStream.close();
                return destinationFile.getAbsolutePath();
            } catch (FileNotFoundException e) {
                YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * True only for INPROGRESS; every other state, including null, gives false.
     */
    protected boolean technicianWorking(WorkOrderState state) {
        return state == WorkOrderState.INPROGRESS;
    }

    /**
     * Returns null when the resolver gives no cursor or no row. getColumnIndexOrThrow throws
     * IllegalArgumentException if the provider has no DATA column, and the finally block closes
     * the cursor on every path.
     */
    protected String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = requireActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        String path;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        } finally {
            cursor.close();
        }
        return path;
    }

    protected AlertDialog getProgressDialog(Context context, String message) {

        AlertDialog.Builder dialogBuilder = new  AlertDialog.Builder(context);
        LayoutInflater layoutInflater = getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.fragment_progress,null);
        dialogBuilder.setCancelable(false);
        TextView textView = layout.findViewById(R.id.progress_text);
        textView.setText(message);
        dialogBuilder.setView(layout);

        return dialogBuilder.create();
    }

    /**
     * Copies the content behind uri into localPath through a read-only file descriptor, which
     * try-with-resources closes. A copy IOException shows the profile's failure literal, a null
     * uri shows not_local_file, and any other exception, such as the descriptor failing to open,
     * is only printed.
     */
    protected void processFileSelected(Uri uri, String localPath) {

        try {
            if (uri != null) {
                File output = new File(localPath);
                try (ParcelFileDescriptor inputPFD = requireActivity().getContentResolver().openFileDescriptor(uri, "r")) {
                    FileDescriptor fd = inputPFD.getFileDescriptor();
                    try {
                        Utils.copyExternalFile(fd, output);
                    } catch (IOException e) {
                        shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
                    }
                }
            } else {
                shortToast(getString(R.string.not_local_file));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, the same filtering
     * startActivity uses for implicit intents, so it can be checked before launching.
     */
    protected boolean isCallable(Intent intent) {
        List<ResolveInfo> list = requireActivity().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
