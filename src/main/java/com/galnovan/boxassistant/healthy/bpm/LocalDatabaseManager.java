/*
 * Keeps blood-pressure monitor readings in an in-memory list that is backed by a text file in the
 * app's files directory. The constructor starts a background thread that parses the file into the
 * list. setDataList and addMonitorData join that thread before touching the list, then append
 * readings and start a new thread that rewrites the whole file. The file holds an autojump line,
 * an unsaved_index line and one monitor_data line per reading. getUpdateList returns the readings
 * from the unsaved index onward. The instance registers itself as the listener for both load and
 * save results.
 */
package com.galnovan.boxassistant.healthy.bpm;

import android.content.Context;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.healthy.bracelet.user.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class LocalDatabaseManager implements ILoadDataFromCloudListener,ISendDataToCloudListener{

    private ArrayList<MonitorData> mList = new ArrayList<MonitorData>();//here don't using UserInfo series data now
    private static LocalDatabaseManager mDatabaseManager;
    private Context mContext;
    private String mSavePath;
    private String mSaveFileName;
    private ISendDataToCloudListener mSaveListener;
    private ILoadDataFromCloudListener mLoadListener;
    /**
     * -1 means no unsaved index is set. Otherwise it is a position in mList, set by addMonitorData
     * or read back from the file, and setUnSavedIndex can only reset it to -1.
     */
    private int mUnSavedindex = -1;
    /**
     * How many of the newest readings each save keeps, unless the unsaved index points further
     * back.
     */
    private static final int LAST_DATA_NUM = 600;
    /**
     * Reads the file into mList. Adds wait for it, as it clears mList first.
     */
    private Thread mLoadThread;

    /**
     * Clones each incoming reading and skips any that matches a stored one, so repeats inside the
     * incoming list are also dropped once their first copy is added. One save follows the whole
     * batch. Null or empty input changes nothing and writes nothing.
     */
    public void setDataList(ArrayList<MonitorData> list){
        waitForLoad();
        if(list != null && list.size() > 0){
            for(int i = 0;i < list.size();i++){
                MonitorData data = list.get(i).clone();
                if(!checkIfHaveSameData(data)){
                    mList.add(data);
                }
            }
            saveData(LocalDatabaseManager.this);
            ALog.i("---------------------after save data");
        }
    }

    /**
     * Lazily creates one shared instance under the class lock; every instance that gets
     * constructed starts its own load thread.
     */
    public static synchronized LocalDatabaseManager getInstance() {
        if(mDatabaseManager == null) {
            mDatabaseManager = new LocalDatabaseManager();
        }
        return mDatabaseManager;
    }

    /**
     * Loading runs on a background thread, so mList can still be empty right after this returns
     * and is replaced when loading ends. Readings added meanwhile wait for it.
     */
    public LocalDatabaseManager(){
        // AssistantApplication.appContext must already be set, because initDataFileList calls
        // getFilesDir on it.
        mContext = AssistantApplication.appContext;
        initDataFileList();
        // Must come after initDataFileList, since the load thread reads mSaveFileName.
        loadData(LocalDatabaseManager.this);
    }

    private void initDataFileList(){
        // The file ends up at <filesDir>/MonitorData/monitor_data.txt.
        mSavePath = mContext.getFilesDir().getAbsolutePath() + "/MonitorData";
        File fp = new File(mSavePath);
        if(fp != null){
            if(!fp.exists()){
                fp.mkdir();
            }
        }
        mSaveFileName = mSavePath + "/monitor_data.txt";
    }

    /**
     * Returns before anything is written; the listener stored here is what saveDataIml reports to
     * once its write ends.
     */
    private void saveData(ISendDataToCloudListener listener){
        mSaveListener = listener;
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveDataIml();
            }
        });
        mThread.start();
    }

    private boolean saveDataIml(){
        StringBuffer sBuffer = new StringBuffer();
        int beginIndex = 0;
        // The start is the smaller of size minus 600 and the unsaved index. With 650 readings and
        // index 70 it is 50; with index 30 it is 30; with index -1 it is -1, which is later
        // clamped to 0, so all 650 readings are written. With 600 or fewer readings the start is
        // 0.
        if(mList.size() > LAST_DATA_NUM) {
            beginIndex = mList.size() - LAST_DATA_NUM;
            if(beginIndex > mUnSavedindex) {
                beginIndex = mUnSavedindex;
            }
        }
        ALog.i("the begin Index is :" + beginIndex);
        String status = null;
        // Records BPMDeviceManager's auto-jump flag as it is at the moment of saving.
        if(BPMDeviceManager.getInstance().getBAutoJump()) {
            status = "true";
        }else {
            status = "false";
        }
        // analyseData reads unsaved_index back but ignores the autojump line. The index is stored
        // relative to the first reading written, which is where the loaded list will start.
        sBuffer.append("autojump " + status + "\n");
        // With a start of 50 and an index of 70 this writes 20; -1 is written unchanged.
        sBuffer.append("unsaved_index "+ (mUnSavedindex < 0 ? mUnSavedindex : mUnSavedindex - beginIndex) + "\n");
        // The clamp comes after the relative index is computed, and that computation never uses a
        // negative start, because -1 takes the unchanged branch.
        if(beginIndex < 0) {
            beginIndex = 0;
        }
        for(int i = beginIndex;i < mList.size();i ++ ){
            // Writes ten space-separated tokens. analyseData expects the time to contain exactly
            // one space, so that it splits into two tokens and role lands at token 3.
            sBuffer.append("monitor_data " + mList.get(i).time + " " +
                    mList.get(i).role + " " +
                    mList.get(i).high_pressure + " " +
                    mList.get(i).low_pressure + " " +
                    mList.get(i).pulse + " " +
                    mList.get(i).temperature + " " +
                    mList.get(i).humidity + " " +
                    mList.get(i).ASL + "\n");
        }
        String content = sBuffer.toString();
        // Opening with "rw" writes from the start of the file; writeFile then cuts it there.
        writeFile(mSaveFileName, content.getBytes(), content.getBytes().length);
        // writeFile catches its own IOException, so status 0 and true are reported whether or not
        // the bytes reached the disk.
        if(mSaveListener != null) {
            mSaveListener.onSendStatus(0);
        }
        return true;
    }

    /**
     * Creates the file if it is missing, writes length bytes and sets the file size to length. An
     * IOException is printed and goes no further.
     */
    public void  writeFile(String fileName, byte[] content, int length) {
        try {
            File fp = new File(fileName);
            if(fp != null) {
                if(!fp.exists()) {
                    fp.createNewFile();
                }
            }
            RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw");
            randomFile.write(content,0, length);
            // Without this, rewriting a 900-byte file with 600 bytes would leave 300 old bytes
            // after the new text.
            randomFile.setLength(length);
            randomFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigns mLoadThread before starting it; waitForLoad relies on that, and the constructor
     * always calls this method.
     */
    private void loadData(ILoadDataFromCloudListener listener){
        mLoadListener = listener;
        mLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                analyseData();
            }
        });
        mLoadThread.start();
    }

    /**
     * Once the load thread has finished, join returns at once, so later calls cost nothing. If the
     * wait is interrupted, the trace is printed and the method returns without waiting.
     */
    private void waitForLoad(){
        try {
            mLoadThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void saveGlobalMac(String mac){
    }

    /**
     * Clears the list only when the file exists. Lines with fewer than two tokens are skipped, and
     * monitor_data lines need at least ten. A token that is not a number throws
     * NumberFormatException, which neither catch block handles, so the listener is not called.
     */
    private void analyseData(){
        File fp = new File(mSaveFileName);
        if(fp != null && fp.exists()){
            mList.clear();
            try {
                BufferedReader br = new BufferedReader(new FileReader(fp));
                String line = null;
                while((line = br.readLine()) != null){
                    String[] strs = line.trim().split(" ");
                    if(strs.length >= 2){
                        if(strs[0].equals("id")){
                            ALog.i("mac ----------id is :" + strs[1]);
                            saveGlobalMac(strs[1]);
                        }else if(strs[0].equals("unsaved_index")) {
                            // The value is read as written, which is already relative to the first
                            // stored reading.
                            mUnSavedindex = Integer.valueOf(strs[1]);
                        }else if(strs[0].equals("monitor_data") && strs.length >= 10){
                            MonitorData info = new MonitorData();
                            // The two time tokens are rejoined with one space. A time containing
                            // more spaces would shift every later field.
                            info.time = strs[1] + " " + strs[2];
                            info.role = Integer.valueOf(strs[3]);
                            info.high_pressure = Integer.valueOf(strs[4]);
                            info.low_pressure = Integer.valueOf(strs[5]);
                            info.pulse = Integer.valueOf(strs[6]);
                            info.temperature = Float.parseFloat(strs[7]);
                            info.humidity = Float.parseFloat(strs[8]);
                            info.ASL = Integer.valueOf(strs[9]);
                            // Repeated readings in the file are loaded only once.
                            if(!checkIfHaveSameData(info)){
                                mList.add(info);
                            }
                        }
                    }
                }

                // The listener is normally this instance, and on SUCCESS it assigns mList to the
                // list it is passed, which here is mList itself.
                if(mLoadListener != null){
                    ALog.i("--------------------load data from local list size is :"+mList.size());
                    mLoadListener.onLoadMonitorData(mList, ILoadDataFromCloudListener.SUCCESS);
                }
                br.close();
            } catch (FileNotFoundException e) {

                e.printStackTrace();
                if(mLoadListener != null){
                    mLoadListener.onLoadMonitorData(null, ILoadDataFromCloudListener.FILE_NOT_EXIST);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if(mLoadListener != null){
                    mLoadListener.onLoadMonitorData(null, ILoadDataFromCloudListener.FAILED);
                }
            }
        }else{
            ALog.i("file "+mSaveFileName+" not exist!");
            if(mLoadListener != null){
                mLoadListener.onLoadMonitorData(null, ILoadDataFromCloudListener.FILE_NOT_EXIST);
            }
        }
    }

    /**
     * Scans the whole list. A match needs the same trimmed time, compared ignoring case, plus the
     * same high, low and pulse. Role, temperature, humidity and ASL are not compared, so two
     * readings that differ only in role count as the same.
     */
    public boolean checkIfHaveSameData(MonitorData data){
        boolean ret = false;
        for(MonitorData item : mList){
            String itemStr = item.time.trim();
            String newStr = data.time.trim();
            if(itemStr.equalsIgnoreCase(newStr)){
                if(item.high_pressure == data.high_pressure && item.low_pressure == data.low_pressure && item.pulse == data.pulse){
                    ALog.i("itemStr is " + itemStr + "newStr " + newStr);
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Unlike setDataList, this adds the reading without a duplicate check; null is ignored. When
     * no unsaved index is set, the new reading's position becomes that index: a list of 5 grows to
     * 6 and the index becomes 5.
     */
    public void addMonitorData(MonitorData data){
        waitForLoad();
        if(data != null){
            mList.add(data.clone());
            saveData(LocalDatabaseManager.this);
            if(mUnSavedindex == -1) {
                mUnSavedindex = mList.size() - 1;
            }
        }
    }

    @Override
    public void onLoadMonitorData(ArrayList<MonitorData> list, int status) {
        if(status == ILoadDataFromCloudListener.SUCCESS){
            mList = list;
        }
    }

    @Override
    public void onLoadRoleData(UserInfo userInfo, int status) {

    }

    /**
     * Returns clones of every reading, so changes made by the caller do not reach the stored data.
     */
    public ArrayList<MonitorData> getDataList(UserInfo userInfo){
        ArrayList<MonitorData> retList = new ArrayList<MonitorData>();
        for(MonitorData data : mList){
            retList.add(data.clone());
        }
        return retList;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<MonitorData> getDataList() {
        return mList;
    }

    /**
     * Returns clones of only the readings whose role equals the argument.
     */
    public ArrayList<MonitorData> getDataList(int role){
        ArrayList<MonitorData> retList = new ArrayList<MonitorData>();
        for(MonitorData data : mList){
            if(data.role == role){
                retList.add(data.clone());
            }
        }
        return retList;
    }

    /**
     * Returns null when no index is set. Otherwise it returns the stored objects themselves from
     * the index to the end: index 3 with 5 readings gives 2 readings, and an index at or beyond
     * the size gives an empty list.
     */
    public ArrayList<MonitorData> getUpdateList() {
        ArrayList<MonitorData> list = null;
        if(mUnSavedindex == -1) {
            return null;
        }

        list = new ArrayList<MonitorData>();
        for(int i = mUnSavedindex; i < mList.size();i ++) {
            list.add(mList.get(i));
        }
        return list;
    }

    /**
     * Any value other than -1 is ignored, so callers can only clear the index.
     */
    public void setUnSavedIndex(int index) {
        if(index == -1) {
            mUnSavedindex = index;
        }
    }

    @Override
    public int onSendStatus(int status) {
        ALog.i("---------the status is :" + status);
        return 0;
    }
}
