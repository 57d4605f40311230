/*
 * Tabbed screen for recordings, with a remote tab and a local tab, each backed by its own
 * activity, under a custom title bar. The title bar's mode button flips mWorkMode between play and
 * edit and passes each new mode to the single registered OnChangeModeListener. onCreate stores the
 * running activity and onDestroy clears it, and getInstance returns that stored activity so a
 * tab's activity can register itself as the listener.
 */
package com.galnovan.boxassistant.tv.recordmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.RootTabActivity;

/**
 * 描述: 录像模块
 */
public class RecordManagerActivity extends RootTabActivity{

    private OnChangeModeListener mListener;
    private TextView mTitle;
    private String[] mTitles;
    /**
     * Cleared in onDestroy only if it still points to this instance, so destroying an older
     * activity does not wipe a newer activity's reference.
     */
    private static RecordManagerActivity mRecordManagerActivity;
    private ImageView mBack;
    private TextView mWorkModeView;
    public int mWorkMode = OnChangeModeListener.PLAY_MODE;
    /**
     * Returns the activity stored by onCreate; if none is stored, it creates one with new and
     * caches it.
     */
    public static RecordManagerActivity getInstance() {
        if (mRecordManagerActivity == null) {
            mRecordManagerActivity = new RecordManagerActivity();
        }
        return mRecordManagerActivity;
    }
    
    public void setOnChangeModeListener(OnChangeModeListener listener){
        mListener = listener;
    }


    @Override
    protected void createTab(TabHost mTabHost) {
        TabHost.TabSpec remoteSpec = mTabHost.newTabSpec("remote").setIndicator(getResources().getString(R.string.remote));
        Intent remoteIntent = new Intent(this, RecordRemoteManager.class);
        remoteSpec.setContent(remoteIntent);
        mTabHost.addTab(remoteSpec);
        

        TabHost.TabSpec localSpec = mTabHost.newTabSpec("local").setIndicator(getResources().getString(R.string.local));
        Intent localIntent = new Intent(this, RecordLocalManager.class);
        localSpec.setContent(localIntent);
        mTabHost.addTab(localSpec);
    }


    @Override
    protected void createTitle(LinearLayout mTitleBar) {
        if (mTitleBar != null) {
            mTitleBar.setOrientation(LinearLayout.HORIZONTAL);
            View temView = LayoutInflater.from(this).inflate(R.layout.record_manager_title_layout, null);
            mBack = (ImageView) temView.findViewById(R.id.img_back);
            mBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mTitle = (TextView) temView.findViewById(R.id.txt_title);
            mTitles = getResources().getStringArray(R.array.main_list);
            // The title is entry 3 of main_list, so that array needs at least four entries.
            mTitle.setText(mTitles[3]);
            
            mWorkModeView = (TextView) temView.findViewById(R.id.txt_send);
            mWorkModeView.setText(R.string.edit);
            // Reset each time the title bar is built so the label and the mode agree: the edit
            // label means play mode, and the finish label means edit mode.
            mWorkMode = OnChangeModeListener.PLAY_MODE;
            mWorkModeView.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    
                    if(mWorkMode == OnChangeModeListener.PLAY_MODE){
                        mWorkModeView.setText(R.string.finish);
                        mWorkMode = OnChangeModeListener.EDIT_MODE;
                    }else{
                        mWorkModeView.setText(R.string.edit);
                        mWorkMode = OnChangeModeListener.PLAY_MODE;
                    }
                    // The listener gets the new mode after the label has changed; with no
                    // listener, a tap only changes the label and the field.
                    if(mListener != null){
                        mListener.onChange(mWorkMode);
                    }
                }
            });
            mTitleBar.addView(temView);
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecordManagerActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (mRecordManagerActivity == this) {
            mRecordManagerActivity = null;
        }
        // Drops the reference to the tab activity that registered as the listener, so the
        // destroyed screen no longer holds it.
        mListener = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, and the key event still goes on to the superclass handler.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
