/*
 * Lists the recordings fetched from a RecordController and lets the user play one or, in edit
 * mode, select several and download them to the device. onCreate registers this activity as the
 * controller callback and as the download listener, then requests all recordings;
 * getAllRecordedList stores and displays them. The title bar's mode button reaches onChange, which
 * shows or hides the select-all and sync buttons and the check markers. Sync runs downLoadFiles on
 * a new thread. Results come back through onDownLoadStatus, which posts them to mHandler so the
 * toast and the flag are updated on the handler's thread.
 */
package com.galnovan.boxassistant.tv.recordmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.view.TitleBarLayout;
import com.galnovan.boxassistant.tv.live.VideoViewPlayer;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.record.RecordController;

import java.util.ArrayList;

/**
 * 描述: 管理远端录像
 */
public class RecordRemoteManager extends RootActivity implements RecordController.RecordControllCallback, View.OnClickListener,
        OnChangeModeListener, OnDownLoadFileListener {

    /**
     * The list last delivered by getAllRecordedList; the bChecked flags on its items hold the
     * selection that downLoadFiles reads.
     */
    private ArrayList<EpgService> mList;
    private RecordController mRecordController;
    private RecordedListView mRecordedListView;
    private TitleBarLayout mTitleBarLayout;
    /**
     * Local copy of the title bar's mode, changed only by onChange; it decides whether an item tap
     * plays or toggles.
     */
    private int mWorkMode;
    private Button mAllSelectBtn;
    private Button mSyncBtn;
    /**
     * True means the next select-all tap selects everything; it flips on every tap.
     */
    private boolean mBAllSelect = true;
    /**
     * Cleared when a sync starts and set again when a download reports its end. While it is
     * false, further sync taps only show a toast.
     */
    private boolean mDownloadFinished = true;
 
    private static final int MSG_REFRESH_RECORDED_INFO = 10001;
    private static final int MSG_DOWNLOAD_STATUS = 10002;
    /**
     * Created on the thread that builds the activity, so messages sent from download threads are
     * handled on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_RECORDED_INFO:
                mRecordedListView.setDataChange();
                break;
                
            case MSG_DOWNLOAD_STATUS:
                int status = msg.arg1;
                String info = (String)msg.obj;
                ALog.i("the status is :" + status + "info is :" + info);
                // Any status, success or error, sets the flag back, so after the first report of a
                // batch a new sync tap is accepted.
                mDownloadFinished = true;
                Toast.makeText(RecordRemoteManager.this, info, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_manager_layout);
        mWorkMode = OnChangeModeListener.PLAY_MODE;
        mRecordedListView = (RecordedListView) findViewById(R.id.recorded_list);
        mRecordedListView.setClickable(true);
        mRecordedListView.setFocusable(true);

        mRecordedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Ignores taps that arrive before the list has loaded or at positions beyond its
                // end.
                if (mList != null && mList.size() > position) {
                    EpgService tem = mList.get(position);
                    // In play mode the recording's HTTP path opens in VideoViewPlayer; in edit
                    // mode the tap toggles the item's check and redraws the list.
                    if (mWorkMode == OnChangeModeListener.PLAY_MODE) {
                        Uri uri = Uri.parse(tem.getHttpPath());
                        ALog.i("the uri is :" + uri);

                        Intent intent = new Intent(RecordRemoteManager.this, VideoViewPlayer.class);
                        intent.setData(uri);
                        startActivity(intent);
                    } else {
                        tem.bChecked = !tem.bChecked;
                        mRecordedListView.setDataChange();
                    }
                }
            }
        });
        mRecordController = RecordController.getInstance();
        mRecordController.init(RecordController.MODE_NATIVE);
        mRecordController.setRecordControllCallback(this);
        
        mAllSelectBtn = (Button)findViewById(R.id.all_select);
        mSyncBtn = (Button)findViewById(R.id.synchronized_to_phone);

        mAllSelectBtn.setOnClickListener(this);
        mSyncBtn.setOnClickListener(this);
        
        // The selection buttons start hidden because the screen opens in play mode.
        mAllSelectBtn.setVisibility(View.GONE);
        mSyncBtn.setVisibility(View.GONE);
        
        // The download manager keeps one listener, so this replaces any earlier one; onDestroy
        // sets it back to null.
        RecordFileDownLoadManager.getInstance().setOnDownLoadListener(this);
        mRecordController.requestAllRecorded();
    }

    @Override
    protected void onDestroy() {
        mRecordController.setRecordControllCallback(null);
        RecordFileDownLoadManager.getInstance().setOnDownLoadListener(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume, so this activity becomes the host's mode listener again
        // whenever it returns to the front.
        RecordManagerActivity.getInstance().setOnChangeModeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * These RecordControllCallback methods are empty; this screen reacts only to
     * getAllRecordedList.
     */
    @Override
    public void getCancelOrderedResult(int cancelResult) {

    }

    @Override
    public void getOrderedResult(int ordereResult, EpgService conflictOrdered, boolean isOrderModifed) {

    }

    @Override
    public void getDeletedResult(boolean deleteResult) {

    }

    @Override
    public void getCurrentOrderedListByChannelAndDay(ArrayList<EpgService> currentOrderList) {

    }

    @Override
    public void getCurrentRecordedListByChannelAndDay(ArrayList<EpgService> currentRecordedList) {

    }

    @Override
    public void getCurrentRecording(ArrayList<EpgService> currentRecordedList) {

    }

    @Override
    public void getStorage(long totalSize, long leftSize) {

    }

    @Override
    public void getAllOrderdedVertion(int getOrderedVersion) {

    }

    @Override
    public void getAllRecordedVersion(int getRecordedVersion) {

    }

    @Override
    public void getAllOrderedList(ArrayList<EpgService> fullOrderList) {

    }

    /**
     * The list view gets the new data directly, then a MSG_REFRESH_RECORDED_INFO message asks for
     * a redraw through mHandler.
     */
    @Override
    public void getAllRecordedList(ArrayList<EpgService> fullRecordedList) {
        ALog.i("getAllRecordedList size = " + fullRecordedList.size());
        mList = fullRecordedList;
        mRecordedListView.refreshList(fullRecordedList);
        mHandler.sendEmptyMessage(MSG_REFRESH_RECORDED_INFO);
    }

    @Override
    public void OnError(String url, String errString) {

    }

    
    /**
     * Unchecks every non-null item and redraws; does nothing before the list has loaded.
     */
    public void clearSelectAllItem(){
        if(mList != null){
            for(int i = 0; i < mList.size(); i++){
                EpgService item = mList.get(i);
                if(item != null){
                    item.bChecked = false;
                }
            }
            mRecordedListView.setDataChange();
        }
    }
    private void selectAllItem(){
        if(mList != null){
            for(int i = 0; i < mList.size(); i++){
                EpgService item = mList.get(i);
                if(item != null){
                    item.bChecked = true;
                }
            }
            mRecordedListView.setDataChange();
        }
    }
    
    /**
     * The batch runs off the UI thread because downLoadHttpFile checks storage on its caller's
     * thread before it starts each file's own worker thread.
     */
    private void synchronizedFileToPhone(){
        if(!mDownloadFinished){
            Toast.makeText(this, "还未下载完,请稍等", Toast.LENGTH_LONG).show();
        }else{
            mDownloadFinished = false;
            if(mList != null){
                final Thread thread = new Thread( new Runnable() {
                    
                    @Override
                    public void run() {
                        downLoadFiles();
                    }
                });
                thread.start();
            }
        }
    }
    
    /**
     * Unchecked items are skipped, and each checked item starts a separate download thread inside
     * the manager, so the files download at the same time and report one by one.
     */
    private void downLoadFiles(){
        for(int i = 0; i < mList.size(); i++){
           EpgService item = mList.get(i);
           if(!item.bChecked)
               continue;
           ALog.i("----------------before load servie :" + item.getServiceName());
           RecordFileDownLoadManager.getInstance().downLoadHttpFile(item);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.all_select:
            // For example, the first tap selects all and relabels the button checked_none; the
            // second tap clears all and restores checked_all.
            if(mBAllSelect){
                selectAllItem();
                mAllSelectBtn.setText(R.string.checked_none);
            }else{
                clearSelectAllItem();
                mAllSelectBtn.setText(R.string.checked_all);
            }
            mBAllSelect = !mBAllSelect;
            break;

        case R.id.synchronized_to_phone:
            synchronizedFileToPhone();
            break;
        default:
            break;
        }
    }
    @Override
    public void onChange(int mode) {
        ALog.i("--------------------the mode is :" + mode);
        mWorkMode = mode;
        if(mode == OnChangeModeListener.PLAY_MODE){
            mAllSelectBtn.setVisibility(View.GONE);
            mSyncBtn.setVisibility(View.GONE);
            mRecordedListView.setShowFlag(false);
        }else{
            mAllSelectBtn.setVisibility(View.VISIBLE);
            mSyncBtn.setVisibility(View.VISIBLE);
            mRecordedListView.setShowFlag(true);
        }

        mHandler.sendEmptyMessage(MSG_REFRESH_RECORDED_INFO);
    }
    @Override
    public void onDownLoadStatus(int status, String info) {
        Message msg = new Message();
        msg.what = MSG_DOWNLOAD_STATUS;
        msg.arg1 = status;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

}
