package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for GifImageView of pl.droidsonroids.gif:android-gif-drawable. That library decodes
 * GIFs with a native library, which does not load on the JVM this app runs on here, so this is a
 * plain ImageView: it shows the image it is given (setImageResource, android:src) as a still
 * picture. Only the XML constructor is declared, since the app inflates it from layouts alone.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
