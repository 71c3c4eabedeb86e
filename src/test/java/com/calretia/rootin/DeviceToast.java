package com.calretia.rootin;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast as the device gives it to an app of this target SDK (22; any below 30): with a view that holds the
 * message TextView (android.R.id.message), which the app centres. Robolectric's own toast has no view.
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        LinearLayout view = new LinearLayout(context);
        view.addView(message);
        toast.setView(view);
        return toast;
    }
}
