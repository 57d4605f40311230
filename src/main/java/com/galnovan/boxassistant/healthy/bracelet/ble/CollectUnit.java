/*
 * Stores one step record as an ORMLite row, either per hour with a mode or per weekday, and orders
 * records by date and hour.
 */
package com.galnovan.boxassistant.healthy.bracelet.ble;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "collectunit")
public class CollectUnit implements Comparable {
    /**
     * Assigned by the database when the row is created.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public int year;

    @DatabaseField
    public int steps;

    @DatabaseField
    public byte month;

    @DatabaseField
    public byte day;

    @DatabaseField
    public byte hour;

    @DatabaseField
    public byte mode;

    @DatabaseField
    public byte week;

    @DatabaseField
    public int sleeps;

    @DatabaseField
    public int sports;

    /**
     * Has no DatabaseField, so it is not stored.
     */
    public boolean newData;

    public CollectUnit() {
        
    }

    /**
     * Hourly record; week stays 0.
     */
    public CollectUnit(int year, byte month, byte day, byte hour, byte mode, int steps) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.mode = mode;
        this.steps = steps;
        this.newData = false;
    }
    
    /**
     * Weekly record; hour and mode stay 0.
     */
    public CollectUnit(int year, byte month, byte day, byte week, int steps) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.week = week;
        this.steps = steps;
    }

    /**
     * Copies the date fields, mode and steps only; id, sleeps, sports and newData keep their
     * defaults.
     */
    @Override
    public CollectUnit clone(){
        CollectUnit item = new CollectUnit();
        item.year=year;
        item.month=month;
        item.day=day;
        item.week=week;
        item.hour=hour;
        item.mode=mode;
        item.steps=steps;
        return item;
    }

    @Override  
    public int compareTo(Object another) {
        int result =0;
        if (another instanceof CollectUnit) { 
            CollectUnit date =(CollectUnit)another;
            String date1=date.year+"-"+date.month+"-"+date.day+" "+date.hour+":00";
            String date2=year+"-"+month+"-"+day+" "+hour+":00";
            DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date dt1;  
            Date dt2;
            try {
                dt1 = df.parse(date1);
                dt2 = df.parse(date2);  
                if(dt1.getTime() > dt2.getTime()) {
                    return -1;  
                }else if(dt1.getTime() < dt2.getTime()) {
                    return 1;  
                }else{
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }  
        }
        return result;  
    }  
}
