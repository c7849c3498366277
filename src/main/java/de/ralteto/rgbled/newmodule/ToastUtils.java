/*
 * Shows short messages through one shared Toast: the first call creates it from APP.appContext,
 * later calls reuse it with new text and duration, and the platform message view is centred before
 * each show.
 */
package de.ralteto.rgbled.newmodule;

import android.content.res.Resources;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast;
    /**
     * Cached id of the platform "message" view; 0 means not looked up yet, because getIdentifier
     * returns 0 when no such id exists.
     */
    private static int messageViewId;

    public static void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(APP.appContext, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        if (messageViewId == 0) {
            messageViewId = Resources.getSystem().getIdentifier("message", "id", "android");
        }

        TextView messageView = (TextView) toast.getView().findViewById(messageViewId);
        messageView.setGravity(Gravity.CENTER);
        toast.show();
    }
}
