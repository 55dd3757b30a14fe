package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;

/**
 * A Drawee view whose image can be pinch-zoomed (from 1x to MAX_SCALE) and, once zoomed, dragged
 * within its bounds. The zoom is a matrix applied when drawing, so the hierarchy keeps its own
 * scale type. Single taps go to the ImageTapDetector set with setTapListener.
 */
public class ZoomableImageView extends DraweeView<GenericDraweeHierarchy>
        implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float MAX_SCALE = 3f;

    private final Matrix transform = new Matrix();
    private final float[] matrixValues = new float[9];
    private final RectF bounds = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private ImageTapDetector tapDetector;
    private float lastX;
    private float lastY;

    public ZoomableImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setTapListener(ImageTapDetector tapDetector) {
        this.tapDetector = tapDetector;
    }

    /**
     * The current zoom, 1 when the image is shown whole.
     */
    public float getScale() {
        transform.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Drops the zoom and the drag offset.
     */
    public void resetZoom() {
        transform.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (tapDetector != null) {
            tapDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag continues from the pointer that stays down, without a jump.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && getScale() > 1f) {
                    transform.postTranslate(x - lastX, y - lastY);
                    limitTranslation();
                    invalidate();
                }
                lastX = x;
                lastY = y;
                break;
            default:
                break;
        }
        // While zoomed the drag belongs to the image; at 1x the parent (a ViewPager) may page.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float current = getScale();
        float target = Math.max(1f, Math.min(MAX_SCALE, current * detector.getScaleFactor()));
        float factor = target / current;
        transform.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        limitTranslation();
        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Keeps the zoomed view covering its own bounds, so no gap opens at an edge; at 1x this puts
     * the image back in place.
     */
    private void limitTranslation() {
        bounds.set(0, 0, getWidth(), getHeight());
        transform.mapRect(bounds);
        float dx = 0;
        float dy = 0;
        if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < getWidth()) {
            dx = getWidth() - bounds.right;
        }
        if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < getHeight()) {
            dy = getHeight() - bounds.bottom;
        }
        transform.postTranslate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
