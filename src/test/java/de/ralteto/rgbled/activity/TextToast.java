package de.ralteto.rgbled.activity;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * For an app targeting SDK 29 Android's makeText gives the toast its text view (ToastUtils centres
 * it); the host's has none, so this gives it the one Android gives. Use with @Config(shadows).
 */
@Implements(Toast.class)
public class TextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setId(android.R.id.message);
        toast.setView(view);
        return toast;
    }
}
