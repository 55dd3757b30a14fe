/*
 * Draws one dot per page of the attached pager's adapter and highlights the current one.
 * setViewPager registers this view as the pager's page listener. onPageScrolled keeps currentPage
 * and pageOffset in step with the finger, onPageSelected sets snapPage, and idle scrolling resyncs
 * both from the pager. onDraw places the highlighted dot at snapPage when snapping, otherwise at
 * currentPage plus the offset. Without a pager, an adapter or pages, the count is 0 and nothing is
 * drawn.
 */
package com.branobex.yop.base.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles under a ViewPager, one per page: the current page's circle is filled with the
 * fill color, the others are drawn with the stroke color. Without snap the filled circle slides
 * along while the pager scrolls; with snap it jumps when a page is selected.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius in pixels; dot centers are 3 radii apart, so dots are separated by one radius.
     */
    private float radius;
    private boolean snap;
    private ViewPager viewPager;
    /**
     * currentPage plus pageOffset is the live scroll position, for example 1 and 0.4 midway to
     * page 2; snapPage is the page last selected.
     */
    private int currentPage;
    private int snapPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 3dp in pixels; at density 2 the radius is 6px.
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        // FILL style as well, so the other pages show as solid dots, not rings.
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.GRAY);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // The radius changes the measured size, so a new layout is needed along with the redraw.
        requestLayout();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    /**
     * Follows the pager from now on, starting at its current page. Calling it again, e.g. after
     * the pager's adapter changed, redraws the circles for the new page count.
     */
    public void setViewPager(ViewPager pager) {
        // Same pager: only resync and resize; registering again would add this listener a second
        // time.
        if (viewPager == pager) {
            currentPage = snapPage = pager.getCurrentItem();
            requestLayout();
            invalidate();
            return;
        }
        if (viewPager != null) {
            // Detaches from the old pager so its scrolls stop moving these dots.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
            currentPage = snapPage = pager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    /**
     * The page the pager last selected.
     */
    public int getCurrentPage() {
        return snapPage;
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Dots plus the gaps between them, plus one pixel against the truncation. For 5 pages at
        // radius 6: 5*12 + 4*6 + 1 = 85, plus padding.
        int wantedWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * radius + 1);
        int wantedHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        float rowWidth = count * 2 * radius + (count - 1) * radius;
        // Centers the row and points at the first dot's center. Width 100, no padding, 5 dots of
        // radius 6: rowWidth 84, so left = 8 + 6 = 14.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + radius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, centerY, radius, strokePaint);
        }
        // Scrolled 40% from page 1 toward 2 with radius 6: filled is 1.4, drawn at left + 1.4*18.
        float filled = snap ? snapPage : currentPage + pageOffset;
        canvas.drawCircle(left + filled * step, centerY, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // Mid-scroll without snap, currentPage is left to onPageScrolled so the highlighted dot
        // keeps sliding instead of jumping.
        if (snap || pageOffset == 0) {
            currentPage = position;
        }
        snapPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
            // Once scrolling stops, both positions come from the pager and the offset is cleared,
            // so the highlighted dot rests exactly on a page.
            currentPage = snapPage = viewPager.getCurrentItem();
            pageOffset = 0;
            invalidate();
        }
    }
}
