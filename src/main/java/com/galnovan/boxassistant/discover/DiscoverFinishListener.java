package com.galnovan.boxassistant.discover;

/**
 * 发现盒子完成监听器，调此接口信息即完成。
 *
 */
public interface DiscoverFinishListener {
    /**
     * 发现盒子完成。
     */
    public void discoverFinish();
}
