package com.galnovan.boxassistant.tv.advertising;

/**
 * 该接口定义广告类型
 */
public interface ADType {
    /**
     * 文字
     */
    public static final int TEXT = 1;

    /**
     * 图片
     */
    public static final int PIC = 2;

    /**
     * 网页
     */
    public static final int HTML = 3;

    /**
     * 视频
     */
    public static final int VIDEO = 4;
}
