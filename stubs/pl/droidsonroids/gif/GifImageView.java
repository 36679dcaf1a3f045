// Stand-in for android-gif-drawable's GifImageView (its native decoder cannot load on a JVM host):
// a plain ImageView that shows a GifDrawable (or, from a layout's src, the framework's first frame).
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * setImageResource gives a still frame here, while the library loads a GifDrawable.
 */
public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
