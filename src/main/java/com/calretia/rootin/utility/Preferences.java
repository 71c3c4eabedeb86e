package com.calretia.rootin.utility;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical LinearLayoutManager the trip and stop lists use.
 */
public class Preferences extends LinearLayoutManager {

    public Preferences(Context context) {
        super(context);
    }
}
