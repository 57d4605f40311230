/*
 * Declares SleepSensorData, a class with no fields or methods.
 */
package com.galnovan.boxassistant.mainmenu.healthy;

public class SleepSensorData {
}
