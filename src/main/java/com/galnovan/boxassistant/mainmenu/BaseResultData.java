package com.galnovan.boxassistant.mainmenu;

// 用户未阅读信息
public class BaseResultData {
    // 文字提示内容
    public String badgeContent;
}
