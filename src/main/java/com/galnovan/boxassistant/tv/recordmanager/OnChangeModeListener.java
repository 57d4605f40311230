/*
 * Callback that tells a listener the screen has switched between play mode and edit mode.
 */
package com.galnovan.boxassistant.tv.recordmanager;

public interface OnChangeModeListener {
    public static final int PLAY_MODE = 0;
    public static final int EDIT_MODE = 1;
    public void onChange(int mode);
}
