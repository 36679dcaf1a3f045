// Stand-in for android-gif-drawable's GifImageButton (its native decoder cannot load on a JVM
// host): a plain ImageButton that shows a GifDrawable (or, from a layout's src, the first frame).
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * setImageResource gives a still frame here, while the library loads a GifDrawable.
 */
public class GifImageButton extends ImageButton {
    public GifImageButton(Context context) {
        super(context);
    }

    public GifImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
