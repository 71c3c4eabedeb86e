/*
 * Builds a horizontally scrolling row of tabs from a ViewPager's adapter and draws a selection
 * indicator along its bottom. setViewPager fills tabStrip with one view per page and registers
 * pageChangeListener. The listener stores selectedPosition and selectionOffset and invalidates the
 * strip, and the strip's dispatchDraw reads those two fields to place the indicator between the
 * current tab and the next one. dispatchDraw asks tabColorizer for a colour whenever a selected
 * tab exists, so setCustomTabColorizer must be called before tabs are added and drawn.
 * tabViewLayoutId, tabViewTextViewId and setDistributeEvenly take effect only on the tabs built by
 * a later setViewPager call.
 */
package com.calretia.rootin.utility.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page, titled by the pager adapter's getPageTitle. A tap
 * on a tab selects its page, and a line in the colorizer's colour under the selected tab follows
 * the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    // Layout each tab is inflated from and the TextView in it that takes the title; 0 means a
    // plain TextView per tab.
    public int tabViewLayoutId;
    /**
     * Read only when tabViewLayoutId is non-zero; the view with this id in that layout is cast to
     * TextView, so it must be one.
     */
    public int tabViewTextViewId;

    /**
     * Read only while setViewPager builds the tabs: true gives every tab width 0 and weight 1 so
     * they share the strip's width equally, false lets each tab wrap its title.
     */
    private boolean distributeEvenly;
    private TabColorizer tabColorizer;
    private ViewPager viewPager;
    /**
     * Index of the tab the indicator starts from; selectionOffset is the fraction, from 0 up to
     * below 1, of the way towards the next tab. The listener and setViewPager write both fields,
     * and dispatchDraw reads them.
     */
    private int selectedPosition;
    private float selectionOffset;
    /**
     * Set once in the constructor from 3 dp; the cast truncates, so density 1.5 gives 4 px, not
     * 4.5.
     */
    private final int indicatorHeight;
    private final Paint indicatorPaint = new Paint();
    private final LinearLayout tabStrip;

    /**
     * Kept in a final field so setViewPager can remove this same instance before adding it again.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a drag, position is the page at the left of the viewport and positionOffset
            // is how far the next page has slid in, so the indicator is drawn part of the way
            // between the two tabs.
            selectedPosition = position;
            selectionOffset = positionOffset;
            tabStrip.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            selectionOffset = 0f;
            tabStrip.invalidate();
            // Scrolls the strip so the new tab's left edge comes to the left of the visible area,
            // as far as the scroll range allows.
            smoothScrollTo(tabStrip.getChildAt(position).getLeft(), 0);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the scroll view's width, so weighted tabs fill the whole width
        // when their content is narrower.
        setFillViewport(true);
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);

        // The strip draws the indicator over its tabs.
        tabStrip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                View selectedTab = getChildAt(selectedPosition);
                // With no tabs yet, or a position past the last tab, there is nothing to mark and
                // no indicator is drawn.
                if (selectedTab == null)
                    return;
                float left = selectedTab.getLeft();
                float right = selectedTab.getRight();
                View nextTab = getChildAt(selectedPosition + 1);
                // Both edges move linearly towards the next tab. With the selected tab at 0-100
                // px, the next one at 100-250 px and an offset of 0.4, the indicator spans 40-160
                // px. On the last tab there is no next tab, so the offset is ignored.
                if (selectionOffset > 0f && nextTab != null) {
                    left = left + selectionOffset * (nextTab.getLeft() - left);
                    right = right + selectionOffset * (nextTab.getRight() - right);
                }
                // The colour follows selectedPosition, so during a drag it stays the left tab's
                // colour until the page settles.
                indicatorPaint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
                // Drawn after super.dispatchDraw so it lies over the bottom indicatorHeight pixels
                // of the tabs.
                canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
            }
        };
        addView(tabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    // Rebuilds the tabs from the pager's adapter; calling it again replaces them.
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Old tabs go, and the listener is removed before it is added, so a repeated call on the
        // same pager does not register it twice.
        tabStrip.removeAllViews();
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);

        PagerAdapter adapter = viewPager.getAdapter();
        // The pager must already have an adapter; one tab is built for each page.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (tabViewLayoutId != 0) {
                // Inflated with attachToRoot false, so that tabStrip.addView below attaches it
                // with the chosen layout params.
                tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                title = (TextView) tab.findViewById(tabViewTextViewId);
            } else {
                title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                // 16 dp on every side, truncated to whole pixels.
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                title.setPadding(padding, padding, padding, padding);
                tab = title;
            }
            title.setText(adapter.getPageTitle(i));

            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changing the page fires onPageSelected, which moves the indicator and
                    // scrolls the strip to the tapped tab.
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, params);
        }
        // The listener only fires on later page changes, so the indicator starts on the pager's
        // current page with no offset.
        selectedPosition = viewPager.getCurrentItem();
        selectionOffset = 0f;
        tabStrip.invalidate();
    }
}
