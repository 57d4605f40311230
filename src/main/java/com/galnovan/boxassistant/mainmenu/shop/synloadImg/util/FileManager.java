/*
 * Builds the shop files directory path under CommonUtil's root path; both branches return the same
 * string.
 */
package com.galnovan.boxassistant.mainmenu.shop.synloadImg.util;

/**
 * 文件管理类
 * 
 */
public class FileManager {

  /**
   * 获取存储文件的目录
   */
  public static String getSaveFilePath() {
    if(CommonUtil.hasSDCard()){
      return CommonUtil.getRootFilePath()+"com.galnovan.boxassistant/shopfiles/";
    }  else{
      return CommonUtil.getRootFilePath()+"com.galnovan.boxassistant/shopfiles/";
    }
  }
}
