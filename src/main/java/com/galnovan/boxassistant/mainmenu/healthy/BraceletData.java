package com.galnovan.boxassistant.mainmenu.healthy;

/**
 * 智能手环
 */
public class BraceletData {
}
