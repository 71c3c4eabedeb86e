package com.calretia.rootin.utility.tabs;

/**
 * Gives SlidingTabLayout the colour of the indicator under the tab at a position.
 */
public interface TabColorizer {

    int getIndicatorColor(int position);
}
