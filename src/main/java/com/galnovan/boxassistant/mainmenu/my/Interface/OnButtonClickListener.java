/*
 * Callback that reports a clicked view, its position and the BoxInfo tied to it.
 */
package com.galnovan.boxassistant.mainmenu.my.Interface;

import android.view.View;

import com.galnovan.boxassistant.BoxInfo;

public abstract interface OnButtonClickListener
  {
    public abstract void onBtnClick(View view, int position,BoxInfo binbox);
  }
