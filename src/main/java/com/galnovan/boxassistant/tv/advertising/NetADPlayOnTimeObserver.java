package com.galnovan.boxassistant.tv.advertising;

/**
 * 该接口是播放广告的时间片相关的接口，从开始到结束的定时提醒。
 */
public interface NetADPlayOnTimeObserver {
    /**
     * 时间片开始
     * @param toShow 广告对象
     */
    public void netAdTimeStart(Advertising toShow, int spaceId);
    
    /**
     * 时间片结束
     */
    public void netAdTimeEnd(int spaceId);
}
