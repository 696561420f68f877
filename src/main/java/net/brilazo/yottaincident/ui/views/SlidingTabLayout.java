/*
 * Shows a scrolling row of text tabs bound to a ViewPager. setViewPager clears the strip,
 * registers a PageListener and creates one TextView per adapter page, and tapping a tab calls
 * setCurrentItem. The listener passes each scroll position and fraction to TabStrip, which stores
 * them and redraws the indicator between the current and next tab's bounds and colours. Meanwhile
 * scrollToTab smooth-scrolls the row to keep that tab visible. distributeEvenly must be set before
 * setViewPager, while the colorizer is read on every draw and can change at any time.
 */
package net.brilazo.yottaincident.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaincident.R;

/**
 * A horizontal row of tabs for a ViewPager, one per page title. Tapping a tab shows its page, and a
 * line under the tabs follows the pager while it scrolls, in the colour the colorizer gives for
 * each tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour for the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * The only child of this scroll view; it holds the tabs and draws the indicator from the
     * position and offset the listener gives it.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    private TabColorizer tabColorizer;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least this view's width, so weighted tabs can fill the whole
        // row when their text is narrower.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * When true the tabs share the width equally; takes effect at the next setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        // Redraws so the new colours show at once, since colorFor asks the colorizer on each draw.
        tabStrip.invalidate();
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing first means a repeated call rebuilds the tabs instead of appending to them.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabs();
            // Places the indicator under the current page before any scroll event arrives.
            tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
        }
    }

    private void populateTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            // With no adapter the strip stays empty, and onDraw then draws nothing because
            // getChildAt returns null.
            return;
        }
        int padding = dp(12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            if (distributeEvenly) {
                // Width 0 with weight 1 splits the width equally: three tabs in 360 px get 120 px
                // each.
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            } else {
                tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Keeps the tab at position, moved on by offset of its width, in sight.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Example: a tab at left 200 and width 100 with offset 0.5 gives x = 250. The scroll
            // target is x minus 48 dp, floored at 0, so the tab keeps a margin from the left edge.
            int x = tab.getLeft() + Math.round(offset * tab.getWidth());
            smoothScrollTo(Math.max(0, x - dp(48)), 0);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which is SCROLL_STATE_IDLE, and is updated by onPageScrollStateChanged.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left and positionOffset the fraction, from 0 up to below
            // 1, moved towards the next page.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A tap or setCurrentItem without a drag moves the indicator straight to the page.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0f);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }

    /**
     * Holds the tabs and draws the indicator line under the selected one.
     */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the indicator would never be
            // painted.
            setWillNotDraw(false);
            indicatorHeight = dp(3);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        private int colorFor(int position) {
            if (tabColorizer != null) {
                return tabColorizer.getIndicatorColor(position);
            }
            return ContextCompat.getColor(getContext(), R.color.Blue);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                // A position with no tab, such as before any tabs exist, draws nothing.
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = colorFor(selectedPosition);
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Slide and blend towards the next tab as the pager moves.
                left = Math.round(selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                // Example: with offset 0.25, a current tab spanning 0 to 100 and a next tab
                // spanning 100 to 250, left becomes 25 and right becomes 0.25 × 250 + 0.75 × 100 =
                // 137.5, rounded to 138.
                right = Math.round(selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                color = blend(colorFor(selectedPosition + 1), color, selectionOffset);
            }
            indicatorPaint.setColor(color);
            // The bar covers the bottom indicatorHeight pixels of the strip.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }

        private int blend(int to, int from, float ratio) {
            // Each channel is mixed linearly, with ratio weighting to: for ratio 0.25, a red of 0
            // in to and 200 in from gives 150. Color.rgb makes the result opaque.
            float inverse = 1f - ratio;
            return Color.rgb(
                    Math.round(Color.red(to) * ratio + Color.red(from) * inverse),
                    Math.round(Color.green(to) * ratio + Color.green(from) * inverse),
                    Math.round(Color.blue(to) * ratio + Color.blue(from) * inverse));
        }
    }
}
