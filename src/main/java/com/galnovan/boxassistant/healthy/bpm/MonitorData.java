/*
 * Holds one monitor reading as public fields. LocalDatabaseManager writes these fields to its text
 * file and parses them back, and clone produces a separate object carrying the same values in all
 * eight fields.
 */
package com.galnovan.boxassistant.healthy.bpm;

import com.galnovan.boxassistant.ALog;

public class MonitorData{
    public  String time;
    public  int high_pressure;
    public  int low_pressure;
    public  int pulse;
    public  float temperature;
    public  float humidity;
    public  int ASL;
    public  int role;

    public MonitorData(){

    }

    @Override
    public MonitorData clone() {
        MonitorData data = new MonitorData();
        data.time = this.time;
        data.high_pressure = this.high_pressure;
        data.low_pressure = this.low_pressure;
        data.pulse = this.pulse;
        data.temperature = this.temperature ;
        data.humidity = this.humidity;
        data.ASL = this.ASL;
        data.role = this.role;
        return data;
    }

    /**
     * The log line leaves out ASL and role.
     */
    public void LogString(){
        ALog.i("time:" + time + " high:" + high_pressure + " low:" + low_pressure + " pulse :" + pulse + " temperature:" + temperature + " humidity:" + humidity);
    }

    /**
     * Fills in temperature 37.5, humidity 0 and ASL 1000; role stays 0.
     */
    public MonitorData(String time,int high, int low,int pulse){
        this.time = time;
        this.high_pressure = high;
        this.low_pressure = low;
        this.pulse = pulse;
        this.temperature = 37.5f;
        this.humidity = 0.0f;
        this.ASL = 1000;
    }
    /**
     * Temperature and humidity come in as ints, so no fractional value can be passed; ASL and role
     * stay 0.
     */
    public MonitorData(String time,int high, int low,int pulse, int temperture, int humidity){
        this.time = time;
        this.high_pressure = high;
        this.low_pressure = low;
        this.pulse = pulse;
        this.temperature = temperture;
        this.humidity = humidity;
    }
    public String getTime(){
        return time;
    }
    public int getHighPressure(){
        return high_pressure;
    }
    public int getLowPressure(){
        return low_pressure;
    }
    public int getPulse(){
        return pulse;
    }
}
