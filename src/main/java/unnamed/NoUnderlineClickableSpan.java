package unnamed;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Clickable span drawn without an underline. Because super is not called, the default link colour
 * is not applied either. Subclasses supply onClick.
 */
public abstract class NoUnderlineClickableSpan extends ClickableSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
