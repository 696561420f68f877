/*
 * Builds a ViewPager whose adapter creates one ImagePreviewFragment per list entry, passing the
 * media mode and the entry's index, and keeps the title in step with the page shown. A missing
 * list becomes empty, which gives no pages and an empty title. The start page comes from
 * IMAGE_POSITION and is used only when it falls inside the list; otherwise the first page shows.
 */
package net.brilazo.yottaincident.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.fragments.ImagePreviewFragment;
import net.brilazo.yottaincident.utils.YottaConstants;

/**
 * Pages through the images of IMAGE_PREVIEW_LIST (local paths or uploaded URLs), one
 * ImagePreviewFragment each, starting at PREVIEW_PAGE. MEDIA_MODE is handed to every page, with
 * its list position, so the page's menu can edit or rename the matching entry.
 */
public class ImagePreviewActivity extends BaseActivity {

    private ArrayList<String> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        images = getIntent().getStringArrayListExtra(YottaConstants.IMAGE_PREVIEW_LIST);
        if (images == null) {
            images = new ArrayList<>();
        }
        final int mediaMode = getIntent().getIntExtra(YottaConstants.MEDIA_MODE, 0);
        int page = getIntent().getIntExtra(YottaConstants.IMAGE_POSITION, 0);

        ViewPager pager = findViewById(R.id.image_pager);
        // This adapter drops pages that scroll away and rebuilds them through getItem, so each
        // page is created from its position alone.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return ImagePreviewFragment.create(images.get(position), mediaMode, position, 0);
            }

            @Override
            public int getCount() {
                return images.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        // Page 0 is already the pager's default, and an index past the end, for example 5 with 3
        // images, is ignored so the first image shows.
        if (page > 0 && page < images.size()) {
            pager.setCurrentItem(page, false);
        }
        // Sets the title for the opening page; staying on page 0 fires no page change, so the
        // listener alone would leave the title unset.
        showPosition(pager.getCurrentItem());
    }

    private void showPosition(int position) {
        // Position is 0-based; for the first of 4 images the title string receives 1 and 4.
        setTitle(images.isEmpty() ? "" : getString(R.string.image_preview_title, position + 1, images.size()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_image_preview;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}
