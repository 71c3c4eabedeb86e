// Stand-in for net.i2p.android.ext's FloatingActionButton (not served): the same widget,
// handed on to com.getbase's FloatingActionButton.
package net.i2p.android.ext.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingActionButton extends com.getbase.floatingactionbutton.FloatingActionButton {
    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
