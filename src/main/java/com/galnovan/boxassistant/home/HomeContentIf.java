/*
 * Contract for each section shown inside the home screen. A section supplies its content view and
 * title-bar view, reacts to connection-state changes, shows or hides a popup, and receives attach,
 * detach, item-init and finish calls from the home screen.
 */
package com.galnovan.boxassistant.home;

import android.view.View;

import com.galnovan.boxassistant.home.view.TitleBarLayout;

/**
 * 功能描述：首页内部的每一栏的接口协议
 */
public interface HomeContentIf {
    /**
     * 获取View视图
     */
    View getView();

    /**
     * 获取顶部栏的状态View
     */
    TitleBarLayout getTitleView();

    /**
     * 连接状态的变更监测，子页面根据对应的状态来做处理
     *
     * @param status 连接状态
     */
    void setTvEntryConnectState(int status);

    /**
     * 显示弹窗
     */
    void showPopupView();

    /**
     * 隐藏弹窗
     */
    boolean hidePopupView();

    /**
     * 当前View从Home界面中移除时，用于执行部分功能
     */
    void onDetach();

    /**
     * 当前View显示在Home界面时，用于执行部分功能
     */
    void onAttach();

    void initContentItem();

    void finish();
}
