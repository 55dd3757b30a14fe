/*
 * Sizes and positions a CoordinatorLayout child so it sits directly under a header view that a
 * subclass picks out of the child's dependencies. Measuring gives the child the available height,
 * adjusted by the header's measured height and the height the subclass reports for it. Layout
 * places the child by gravity inside a rectangle that starts at the header's bottom edge, then
 * lifts it by an offset derived from maxHeight and the subclass's scroll ratio. When no header is
 * found, both passes fall back to the default behavior.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.math.MathUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class FollowHeaderBehavior extends ViewOffsetBehavior<View> {

    private int maxHeight;
    /**
     * Reused on every layout pass so no Rect is allocated per layout; anchorBounds is the area
     * under the header and childBounds is the child's frame after gravity is applied.
     */
    protected final Rect anchorBounds = new Rect();
    final Rect childBounds = new Rect();
    /**
     * Gap between the header's bottom and the child's top from the last layout, before the lift is
     * applied; it is reset to 0 when there is no header.
     */
    private int offset = 0;

    public FollowHeaderBehavior() {
        super();
    }

    public FollowHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final int childLpHeight = child.getLayoutParams().height;
        // Fixed pixel heights are left to the default measurement, which returning false signals.
        if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT ||
                childLpHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            View header = findHeader(parent.getDependencies(child));
            if (header != null) {
                if (ViewCompat.getFitsSystemWindows(header)
                        && !ViewCompat.getFitsSystemWindows(child)) {
                    ViewCompat.setFitsSystemWindows(child, true);

                    // The flag is read again so a relayout is requested only if setting it took
                    // effect; returning true then skips this measure pass.
                    if (ViewCompat.getFitsSystemWindows(child)) {
                        // The child now fits system windows, so it has to be laid out again
                        child.requestLayout();
                        return true;
                    }
                }
                int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
                if (availableHeight == 0) {
                    // If the measure spec doesn't specify a size, use the parent's current height
                    availableHeight = parent.getHeight();
                }

                // With the default getHeaderHeight the two header terms cancel and the child gets
                // the full available height. With 1000 available, a header measured at 200 and a
                // subclass reporting 56, the child gets 856.
                int height = availableHeight - header.getMeasuredHeight() + getHeaderHeight(header);
                int heightMeasureSpec;
                if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.EXACTLY);
                } else {
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                            height,
                            View.MeasureSpec.AT_MOST);
                }

                parent.onMeasureChild(child, parentWidthMeasureSpec,
                        widthUsed, heightMeasureSpec, heightUsed);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        final View header = findHeader(parent.getDependencies(child));
        if (header != null) {
            final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            final Rect anchorBounds = this.anchorBounds;
            // The rectangle is as tall as the parent's inner height but its top is the header's
            // bottom, so its lower part can reach past the parent.
            anchorBounds.set(parent.getPaddingLeft() + lp.leftMargin,
                    header.getBottom() + lp.topMargin,
                    parent.getWidth() - parent.getPaddingRight() - lp.rightMargin,
                    parent.getHeight() + header.getBottom()
                            - parent.getPaddingBottom() - lp.bottomMargin);

            WindowInsetsCompat parentInsets = parent.getLastWindowInsets();
            if (parentInsets != null
                    && ViewCompat.getFitsSystemWindows(parent)
                    && !ViewCompat.getFitsSystemWindows(child)) {
                // The parent fits system windows but the child doesn't: shift it horizontally by the insets
                anchorBounds.left += parentInsets.getSystemWindowInsetLeft();
                anchorBounds.right -= parentInsets.getSystemWindowInsetRight();
            }

            final Rect out = this.childBounds;
            GravityCompat.apply(resolveGravity(lp.gravity),
                    child.getMeasuredWidth(), child.getMeasuredHeight(),
                    anchorBounds, out, layoutDirection);

            final int offset = getOffsetFor(header);

            // Both edges move up by the same offset, so the measured size is kept and the child is
            // lifted toward the header.
            child.layout(out.left, out.top - offset, out.right, out.bottom - offset);
            this.offset = out.top - header.getBottom();
        } else {
            // No header: fall back to the default layout
            super.layoutChild(parent, child, layoutDirection);
            this.offset = 0;
        }
    }

    /**
     * Subclasses return a view from the given {@code views} list which can be used as the header.
     *
     * @return the header view, or {@code null} if none can be detected.
     */
    protected abstract View findHeader(List<View> views);

    /**
     * Ratio applied to the max height when computing the child's offset from {@code header}.
     */
    protected float getScrollRatio(View header) {
        return 1f;
    }

    protected final int getOffsetFor(View header) {
        // Clamps ratio times maxHeight into 0..maxHeight. With maxHeight 300, a ratio of 0.5 gives
        // 150, 1.5 gives 300 and a negative ratio gives 0. A maxHeight of 0 turns the lift off.
        return maxHeight != 0
                ? MathUtils.clamp((int) (getScrollRatio(header) * maxHeight), 0, maxHeight)
                : 0;
    }

    private static int resolveGravity(int gravity) {
        // A child with no gravity set is placed at the start and top of the anchor rectangle.
        return gravity == 0 ? Gravity.START | Gravity.TOP : gravity;
    }

    protected int getHeaderHeight(View headerView) {
        return headerView.getMeasuredHeight();
    }

    protected final int getOffset() {
        return offset;
    }

    public final void setMaxHeight(int height) {
        this.maxHeight = height;
    }

    public final int getMaxHeight() {
        return maxHeight;
    }
}
