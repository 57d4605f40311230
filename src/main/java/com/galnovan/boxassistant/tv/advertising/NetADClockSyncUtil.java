/*
 * Keeps a clock that follows the ad server's time. init picks the server address from the test
 * flag and starts two threads. The sync thread waits until a network observer reports status 2. It
 * then fetches the server time, about every 12 hours, and writes it into the shared calendar under
 * calendarLock, signalling the clock thread. The clock thread waits for that first value, then
 * adds 5 seconds every 5 seconds. getCurrentTime returns a copy taken under the same lock, or the
 * device time if no sync has succeeded yet.
 */
package com.galnovan.boxassistant.tv.advertising;

import com.galnovan.boxassistant.tv.live.util.HttpConnectTemplate;
import com.galnovan.boxassistant.tv.live.util.ResponseCallback;
import com.galnovan.boxassistant.utils.NetSourceObserver;
import com.galnovan.boxassistant.utils.NetSourceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class NetADClockSyncUtil {

    private static NetADClockSyncUtil netADClockSyncUtil;
    private NetADClockSyncUtil(){}

    /**
     * Guards the static calendar for both threads and getCurrentTime. calendarCondition wakes
     * ClockRunnable once the first server time is stored.
     */
    private Lock calendarLock = new ReentrantLock();
    private Condition calendarCondition = calendarLock.newCondition();

    /** 单例 */
    public static NetADClockSyncUtil getInstance() {
        if (netADClockSyncUtil == null)
            netADClockSyncUtil = new NetADClockSyncUtil();
        return netADClockSyncUtil;
    }

    private boolean init;
    /** 不应重复init，此方法在一些场景可能会重复运行 */
    public void init() {
        // The flag makes repeat calls return without starting more threads.
        if (!init) {
            // serverIp is set before the threads start, because getCurrentServerTime builds its
            // URL from it.
            if (NetSourceUtil.getInstance().isTest()) {
                serverIp = testAddr;
            } else {
                serverIp = relAddr;
            }
            new Thread(clockSyncRunnable).start();
            new Thread(clockRunnable).start();
            init = true;
        }
    }

    public void destroy() {

    }

    /** 返回同步过的时间，尚未同步时返回本机默认时间 */
    public Calendar getCurrentTime(boolean nativeIfNull) {
        try {
            calendarLock.lock();
            // Before the first successful sync this returns the device's current time. The clone
            // keeps callers from moving the shared clock.
            if (calendar == null) {
                return Calendar.getInstance();
            } else {
                return (Calendar) calendar.clone();
            }
        } finally {
            calendarLock.unlock();
        }

    }

    private static String relAddr = "http://ad-server.example:9999/"; // 线上地址正式
    /**
     * The host comes from the boxassistant.serverAddress system property if set, otherwise from
     * the default given here.
     */
    private static String testAddr = "http://" + System.getProperty("boxassistant.serverAddress", "203.0.113.10") + ":10000/"; // 线上地址测试

    private static String serverIp = testAddr; // 默认是测试地址
    private static Calendar calendar = null;

    private class ClockSyncRunnable implements Runnable {

        /**
         * 1000*60*60*12 = 43,200,000 ms, which is 12 hours and fits in an int.
         */
        static final int CLOCK_REFRESH_INTERVAL = 1000 * 60 * 60 * 12; // 每12小时同步一次
        /**
         * It starts with one permit and nothing in this class releases one. The first tryAcquire
         * returns at once, so the first sync runs right after the network is valid. Each later
         * call waits the full 12 hours.
         */
        Semaphore semaphore = new Semaphore(1);
        ADNetSourceObserver netSourceObserver;
        Lock netSourceLock = new ReentrantLock();
        Condition netSourceCondition = netSourceLock.newCondition();
        boolean netSourceValid;

        @Override
        public void run() {
            netSourceObserver = new ADNetSourceObserver();
            NetSourceUtil.getInstance().addNetSourceObserver(netSourceObserver, 2);
            netSourceLock.lock();
            try {
                // netSourceValid is checked under the same lock the observer uses, so a signal
                // sent before await is not lost, and the loop also covers spurious wakeups.
                while (!netSourceValid) {
                    netSourceCondition.await(); // 第一次先等待网络资源有效
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            netSourceLock.unlock();
            while (true) {
                try {
                    // The result is ignored, because the call only serves as a timed wait.
                    semaphore.tryAcquire(CLOCK_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String timeJson = getCurrentServerTime();

                Date date;
                try {
                    // If the request failed, timeJson is "", JSONObject throws JSONException, and
                    // the loop skips to the next 12-hour wait with the old time kept.
                    String time = new JSONObject(timeJson).getString("time");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    date = sdf.parse(time);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    continue;
                } catch (ParseException e2) {
                    e2.printStackTrace();
                    continue;
                }

                calendarLock.lock();
                // The calendar is created on the first good response. Later syncs reset the same
                // object and so correct any drift from the 5-second steps.
                if (calendar == null) {
                    calendar = GregorianCalendar.getInstance();
                }
                calendar.setTime(date);
                // Wakes ClockRunnable, which is waiting for the first value.
                calendarCondition.signalAll();
                calendarLock.unlock();
            }
        }

        class ADNetSourceObserver implements NetSourceObserver {

            @Override
            public void netSourceValidChanged(int status) {
                // Removes itself once the network is reported usable.
                // 2 表示网络资源可用
                if (status == 2) {
                    // Removes itself after the first status-2 report, so the sync thread is
                    // released only once.
                    NetSourceUtil.getInstance().removeNetSourceObserver(this);
                    netSourceLock.lock();
                    netSourceValid = true;
                    netSourceCondition.signalAll();
                    netSourceLock.unlock();
                }
            }

        }
    }

    /** 同步后每5秒推进一次本地时钟 */
    private class ClockRunnable implements Runnable {

        static final int CLOCK_REFRESH_INTERVAL = 5000;
        /**
         * With no permits and no release, every tryAcquire times out, giving a fixed 5-second
         * pause.
         */
        Semaphore semaphore = new Semaphore(0);

        @Override
        public void run() {
            while (true) {
                calendarLock.lock();

                // Waits only while no time has been synced. The null check after the pause handles
                // a wake-up with no value.
                if (calendar == null) {
                    try {
                        calendarCondition.await();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                calendarLock.unlock();
                try {
                    semaphore.tryAcquire(CLOCK_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                calendarLock.lock();
                if (calendar == null) {
                    calendarLock.unlock();
                    continue;
                }
                // 5000 / 1000 = 5 seconds per step. Between steps, getCurrentTime returns the last
                // stepped value.
                calendar.add(Calendar.SECOND, CLOCK_REFRESH_INTERVAL / 1000);
                calendarLock.unlock();
            }
        }
    }

    /**
     * Both runnables are inner classes, so they are created with this instance and share its
     * calendarLock.
     */
    private ClockRunnable clockRunnable = new ClockRunnable();

    private ClockSyncRunnable clockSyncRunnable = new ClockSyncRunnable();

    private String getCurrentServerTime() {
        String requestURL = serverIp + "as/advServiceAction.do?action=syncTime";
        final StringBuilder queryResult = new StringBuilder();
        HttpConnectTemplate hct = new HttpConnectTemplate(requestURL);
        // The callback adds the response body to queryResult. The method reads it right after
        // execute returns, so if the callback never appends, the result is "".
        hct.setTimeOut(0xFFFFFFF);
        hct.execute(new ResponseCallback() {

            @Override
            public void execute(HttpResponse response) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    StringBuilder result = new StringBuilder();
                    String strTmp = null;

                    // The lines are joined without separators, which suits a single JSON object.
                    while ((strTmp = br.readLine()) != null) {
                        result.append(strTmp);
                    }
                    queryResult.append(result.toString());

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        return queryResult.toString();
    }

}
