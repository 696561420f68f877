/*
 * Loads the image at the given path, scaled down to the screen, into a DrawingView where red
 * strokes are drawn over it. Clear removes the strokes; Save hands the view's bitmap to
 * Utils.saveMarkedImage for the same path, returns RESULT_OK and closes. A missing path or an
 * image that fails to decode shows a toast and closes at once, before any listener is set.
 */
package net.brilazo.yottaincident.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.ui.views.DrawingView;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YottaConstants;

/**
 * Marks up the image at IMAGE_PATH with finger strokes. Save writes the image back to the same
 * file, stamped with the IMAGE_WARTER_MARK_DETAILS lines and the time when that extra is given;
 * leaving without saving keeps the file as it was.
 */
public class ImageEditActivity extends BaseActivity implements View.OnClickListener {

    private DrawingView drawingView;
    private String imagePath;
    private String[] waterMarkDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.edit_image);

        imagePath = getIntent().getStringExtra(YottaConstants.IMAGE_PATH);
        waterMarkDetails = getIntent().getStringArrayExtra(YottaConstants.IMAGE_WARTER_MARK_DETAILS);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Limits decoding to the screen's width and height in pixels, so a large photo is not
        // loaded at full size.
        Bitmap image = imagePath == null ? null
                : Utils.decodeScaledDownBitmap(imagePath, metrics.widthPixels, metrics.heightPixels);
        if (image == null) {
            shortToast(R.string.image_not_found);
            finish();
            // Stops onCreate here so no view gets a null image or a listener on a finishing
            // screen.
            return;
        }
        drawingView = findViewById(R.id.drawing_view);
        drawingView.setStrokeColor(Color.RED);
        drawingView.setImage(image);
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
            // Writes over imagePath itself, so the caller finds the edit at the path it passed in.
            Utils.saveMarkedImage(imagePath, drawingView.getBitmap(), false, waterMarkDetails);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without setting a result, so the caller receives RESULT_CANCELED and the
            // file is untouched.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
