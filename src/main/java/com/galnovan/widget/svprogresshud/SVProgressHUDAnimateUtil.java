/*
 * Maps a HUD gravity to its show or hide animation resource: bottom and top use slides, center
 * uses fades.
 */
package com.galnovan.widget.svprogresshud;

import android.view.Gravity;

import com.galnovan.boxassistant.R;

public class SVProgressHUDAnimateUtil
{
	private static final int INVALID = -1;
	
	/**
	 * Gravity is matched exactly, so combined flags such as TOP|CENTER_HORIZONTAL match no case
	 * and return INVALID (-1), which callers must handle.
	 */
	static int getAnimationResource(int gravity, boolean isInAnimation)
    {
        int animResource = INVALID;
        switch (gravity)
        {
            case Gravity.BOTTOM:
                animResource = isInAnimation ? R.anim.svslide_in_bottom : R.anim.svslide_out_bottom;
                break;
            case Gravity.CENTER:
                animResource = isInAnimation ? R.anim.svfade_in_center : R.anim.svfade_out_center;
                break;
            case Gravity.TOP:
                animResource = isInAnimation ? R.anim.svslide_in_top : R.anim.svslide_out_top;
                break;
        }
        return animResource;
    }
}
