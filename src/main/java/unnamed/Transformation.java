package unnamed;

import android.graphics.Bitmap;

/**
 * Represents an arbitrary transformation to apply to a {@link Bitmap}.
 */
public interface Transformation {

    /**
     * Transforms the source bitmap and returns the result.
     */
    Bitmap transform(Bitmap source);

    /**
     * Returns a key identifying the transformation.
     */
    String key();
}
