/*
 * Callback that receives the current account's box list, one changed box and a full-list flag.
 */
package com.galnovan.boxassistant.p2proxy;

import com.galnovan.boxassistant.BoxInfo;

import java.util.ArrayList;

public interface MyBoxListener {
    public void boxesChanged(ArrayList<BoxInfo> myboxes, BoxInfo box, boolean withAll);
}
