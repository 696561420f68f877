/*
 * Clear wipes the canvas; Save refuses an empty canvas, creates a new file through
 * MediaUtils.createFile and writes the drawing there with no watermark. The path then goes
 * straight to the question held in Session when signatureType matches the signature or free-draw
 * code, or back through setResult otherwise, and the screen closes once a file is written. With
 * either code, Session.getCurrentQuestion() must hold a view of the matching type, or the cast
 * throws.
 */
package net.brilazo.yottaincident.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import java.io.File;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.inspection.fragments.SendInspectionFragment;
import net.brilazo.yottaincident.inspection.views.FreeStyleDrawQuestionView;
import net.brilazo.yottaincident.inspection.views.SignatureQuestionView;
import net.brilazo.yottaincident.ui.views.DrawingView;
import net.brilazo.yottaincident.utils.MediaUtils;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YottaConstants;

/**
 * Draws a signature (or a free drawing) and saves it as a JPEG file. The "signature_type" extra
 * says who gets the file: a signature question or a free-draw question held in Session gets it
 * directly; without the extra the path is returned in "sign_path" with
 * INSPECTION_SIGNATURE_RESULT_CODE.
 */
public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    private DrawingView drawingView;
    /**
     * The request code from the signature_type extra, or 0 when none was given.
     */
    private int signatureType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.signature_title);

        signatureType = getIntent().getIntExtra("signature_type", 0);
        drawingView = findViewById(R.id.drawing_view);
        findViewById(R.id.drawing_clear).setOnClickListener(this);
        findViewById(R.id.drawing_save).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_drawing;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.drawing_clear) {
            drawingView.clear();
        } else if (v.getId() == R.id.drawing_save) {
            saveSignature();
        }
    }

    private void saveSignature() {
        if (!drawingView.hasDrawing()) {
            shortToast(R.string.signature_empty);
            return;
        }
        File file = MediaUtils.createFile(this, 4);
        // If no file can be made, nothing is saved and the screen stays open.
        if (file == null) {
            shortToast(R.string.failed_loading);
            return;
        }
        String path = file.getPath();
        // The question and the caller receive only the path, so the file is written before either
        // is told.
        Utils.saveMarkedImage(path, drawingView.getBitmap(), false, null);

        // On the question paths no result is set, so the caller's onActivityResult sees
        // RESULT_CANCELED.
        if (signatureType == SignatureQuestionView.INSPECTION_SIGNATURE_REQUEST_CODE) {
            ((SignatureQuestionView) Session.getCurrentQuestion()).updateSignature(path);
        } else if (signatureType == FreeStyleDrawQuestionView.INSPECTION_FREEDRAW_REQUEST_CODE) {
            ((FreeStyleDrawQuestionView) Session.getCurrentQuestion()).updateDrawing(path);
        } else {
            Intent data = new Intent();
            data.putExtra(YottaConstants.SIGN_PATH, path);
            setResult(SendInspectionFragment.INSPECTION_SIGNATURE_RESULT_CODE, data);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves without writing a file or setting a result.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
