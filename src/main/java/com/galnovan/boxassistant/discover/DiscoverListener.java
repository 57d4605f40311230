/*
 * Callback through which a discovery search hands over its list of boxes found.
 */
package com.galnovan.boxassistant.discover;

import com.galnovan.boxassistant.BoxInfo;

import java.util.ArrayList;

/**
 * 发现盒子监听器。发现盒子后调用此接口。
 *
 */
public interface DiscoverListener {
    public void DiscoveredBox(ArrayList<BoxInfo> boxes);
}
