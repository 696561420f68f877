/*
 * Lists the current question's documents in a grid and lets the user add, remove and open them.
 * onCreate takes the question view from Session and closes at once when there is none. The
 * documents field is the question's own attachments.documents list, so a removal here changes the
 * question itself. Adding runs the system picker, then copyDocument, then hands the new path to
 * the question view; delete and open requests arrive as SelectMediaListener calls. After each
 * change the adapter is notified and showEmptyText checks the empty label again.
 */
package net.brilazo.yottaincident.inspection.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.inspection.adapters.FileAttachmentsAdapter;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.model.Document;
import net.brilazo.yottaincident.utils.MediaUtils;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;

/**
 * The documents attached to the question view held in Session. An editable question can get new
 * documents, picked with the system file chooser and copied into the app's files, and lose the
 * ones stored on this device; tapping a document opens it in another app.
 */
public class FileAttachmentsActivity extends BaseActivity implements FileAttachmentsAdapter.SelectMediaListener,
        View.OnClickListener {

    private static final String TAG = FileAttachmentsActivity.class.getSimpleName();
    /**
     * Ties the picker started in onClick to its result in onActivityResult; results with any other
     * request code are passed over there.
     */
    private static final int PICK_DOCUMENT_REQUEST_CODE = 600;

    /**
     * Taken from Session in onCreate; it owns the question and takes the added paths and the save
     * after a deletion.
     */
    private BaseQuestionView questionView;
    /**
     * Same list object as the question's attachments.documents, so the remove in deleteMedia
     * changes the question directly.
     */
    private List<Document> documents;
    private FileAttachmentsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        questionView = Session.getCurrentQuestion();
        // With no question there is nothing to show, so the activity closes before touching any
        // view or list.
        if (questionView == null) {
            finish();
            return;
        }
        setupActionBar();
        setTitles(getString(R.string.documents_title), questionView.getQuestion().description);

        documents = questionView.getQuestion().attachments.documents;
        adapter = new FileAttachmentsAdapter(this, documents);
        // Registers this activity as the adapter's SelectMediaListener, the receiver of the
        // deleteMedia and openMedia calls below.
        adapter.setDeleteListener(this);
        GridView grid = findViewById(R.id.file_attachments_grid);
        grid.setAdapter(adapter);

        View add = findViewById(R.id.add_file_attachment);
        // A read-only question loses the add button altogether; deleteMedia checks again because
        // the grid is shown either way.
        if (questionView.isEditable()) {
            add.setOnClickListener(this);
        } else {
            add.setVisibility(View.GONE);
        }
        // Run here and again after each add or delete, since the label follows whether documents
        // is empty.
        showEmptyText();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_file_attachments;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showEmptyText() {
        findViewById(R.id.no_file_attachments).setVisibility(documents.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_file_attachment) {
            // GET_CONTENT with any MIME type and CATEGORY_OPENABLE asks only for items that can be
            // opened as a stream, which copyDocument needs in order to read them.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(intent, PICK_DOCUMENT_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                shortToast(R.string.no_app_to_open);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from this activity's own picker that carries a Uri is handled;
        // a cancelled pick returns RESULT_CANCELED and is ignored.
        if (requestCode == PICK_DOCUMENT_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The pick is copied first, so the question gets a file path in the app's own storage
            // rather than the content Uri.
            String path = copyDocument(data.getData());
            if (path != null) {
                questionView.onFileAdded(path);
                adapter.notifyDataSetChanged();
                showEmptyText();
            } else {
                shortToast(R.string.document_copy_failed);
            }
        }
    }

    /**
     * Copies the picked document into the app's documents folder, keeping the extension its type
     * gives; returns the copy's path, or null when it could not be made.
     */
    private String copyDocument(Uri uri) {
        // Asks the content resolver for the pick's MIME type and maps it to an extension, e.g.
        // application/pdf gives pdf.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        if (TextUtils.isEmpty(extension)) {
            // Falls back to the extension at the end of the Uri text; a Uri whose last part has no
            // dot yields none.
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        // With no extension found, the file gets an empty suffix; a null result means no file
        // could be made, and that is reported as a failure.
        File output = MediaUtils.createDocument(this, TextUtils.isEmpty(extension) ? "" : "." + extension);
        if (output == null) {
            return null;
        }
        // try-with-resources closes the descriptor whether the copy succeeds or throws.
        try (ParcelFileDescriptor input = getContentResolver().openFileDescriptor(uri, "r")) {
            Utils.copyExternalFile(input.getFileDescriptor(), output);
            return output.getAbsolutePath();
        } catch (Exception e) {
            YLog.e(TAG, "copyDocument() :: " + e);
            Utils.deleteFile(output.getAbsolutePath());
            return null;
        }
    }

    @Override
    public void deleteMedia(final int itemPosition) {
        // A read-only question never reaches the confirm dialog.
        if (!questionView.isEditable()) {
            shortToast(R.string.read_only);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_document)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order matters: drop the entry from the question's list, delete its local
                        // file, then save the inspection so the removal is stored.
                        Document document = documents.remove(itemPosition);
                        Utils.deleteFile(document.localPath);
                        questionView.saveInspection();
                        // Lets the question view redraw its media actions after the change.
                        questionView.refreshMediaActions();
                        adapter.notifyDataSetChanged();
                        showEmptyText();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The copy on this device when it is still there, otherwise the uploaded one through a signed
     * link.
     */
    @Override
    public void openMedia(int itemPosition) {
        // A local path whose file no longer exists falls through to the uploaded copy.
        Document document = documents.get(itemPosition);
        Uri uri;
        String extension;
        if (!TextUtils.isEmpty(document.localPath) && new File(document.localPath).exists()) {
            // FileProvider, with the package name as authority, gives a content Uri that another
            // app can read under the grant added below; the authority must match the provider the
            // app declares.
            uri = FileProvider.getUriForFile(this, getPackageName(), new File(document.localPath));
            extension = MimeTypeMap.getFileExtensionFromUrl(document.localPath);
        } else if (!TextUtils.isEmpty(document.awsPath)) {
            // The storage path becomes a pre-signed URL, so the viewing app fetches the file
            // directly.
            uri = Uri.parse(new YottaStorageService(this).getPreSignedUrl(document.awsPath).toString());
            extension = MimeTypeMap.getFileExtensionFromUrl(document.awsPath);
        } else {
            shortToast(R.string.document_unavailable);
            return;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        // The read grant is what lets another app open the FileProvider Uri; the web link needs
        // none.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            shortToast(R.string.no_app_to_open);
        }
    }
}
