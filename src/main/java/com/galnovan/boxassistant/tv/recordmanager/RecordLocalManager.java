/*
 * Rebuilds the list of saved recordings on every resume by scanning two folders, shows it in a
 * RecordedListView and acts on each tap according to mWorkMode. RecordManagerActivity drives that
 * mode: on resume this screen registers as its mode listener and takes its current mode at once.
 * onChange then shows or hides the select-all and delete buttons and the list's check marks. Check
 * state lives on the EpgService items themselves, so each rescan drops every check.
 */
package com.galnovan.boxassistant.tv.recordmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.tv.live.VideoViewPlayer;
import com.galnovan.boxassistant.tv.live.bean.EpgService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 描述: 管理本地录像. Local tab of RecordManagerActivity: lists the recordings that
 * RecordFileDownLoadManager saved under RecordDocument (external storage and the app's files
 * folder). A tap plays the file; in edit mode taps check files and the second button deletes them.
 */
public class RecordLocalManager extends RootActivity implements OnChangeModeListener, View.OnClickListener {
    /**
     * Appended to both the external-storage root and getFilesDir() by string concatenation, so the
     * leading slash is what separates the folder names.
     */
    private static final String RECORD_DOCUMENT = "/RecordDocument/";

    /**
     * Rebuilt in place by loadLocalFiles; click positions index into it, and its items carry the
     * check flags used for deletion.
     */
    private final ArrayList<EpgService> mList = new ArrayList<EpgService>();
    private RecordedListView mRecordedListView;
    private Button mAllSelectBtn;
    private Button mDeleteBtn;
    private int mWorkMode = OnChangeModeListener.PLAY_MODE;
    /**
     * Whether the next select-all press checks (true) or unchecks every item; it flips on each
     * press and is not reset by a rescan or a mode change.
     */
    private boolean mBAllSelect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_manager_layout);
        mRecordedListView = (RecordedListView) findViewById(R.id.recorded_list);
        mRecordedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end of mList are ignored rather than throwing.
                if (position >= mList.size()) {
                    return;
                }
                EpgService item = mList.get(position);
                if (mWorkMode == OnChangeModeListener.PLAY_MODE) {
                    Intent intent = new Intent(RecordLocalManager.this, VideoViewPlayer.class);
                    intent.setData(Uri.fromFile(new File(item.getLocalPath())));
                    startActivity(intent);
                } else {
                    item.bChecked = !item.bChecked;
                    mRecordedListView.setDataChange();
                }
            }
        });
        mAllSelectBtn = (Button) findViewById(R.id.all_select);
        // The layout's synchronized_to_phone button serves as the delete button here: its label is
        // replaced, and onClick dispatches on that same id.
        mDeleteBtn = (Button) findViewById(R.id.synchronized_to_phone);
        mDeleteBtn.setText(R.string.delete);
        mAllSelectBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Downloads may have finished while another tab was in front.
        loadLocalFiles();
        RecordManagerActivity manager = RecordManagerActivity.getInstance();
        manager.setOnChangeModeListener(this);
        // Applies the manager's current mode at once, so a mode switched while this tab was away
        // still takes effect.
        onChange(manager.mWorkMode);
    }

    private void loadLocalFiles() {
        mList.clear();
        // External storage is scanned only when mounted; the internal folder is always tried.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            addFiles(new File(Environment.getExternalStorageDirectory() + RECORD_DOCUMENT));
        }
        addFiles(new File(getFilesDir() + RECORD_DOCUMENT));
        mRecordedListView.refreshList(mList);
        mRecordedListView.setDataChange();
    }

    private void addFiles(File dir) {
        // listFiles gives null when the folder is absent or unreadable; the check below turns that
        // into no items.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // The formats are made once per folder, and each file's modification time is split into
        // EpgService's separate date and time fields.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
        for (File file : files) {
            // Only plain files are listed; subfolders are skipped, not descended into.
            if (file.isFile()) {
                EpgService item = new EpgService();
                Date modified = new Date(file.lastModified());
                item.serviceName = file.getName();
                item.fileLength = file.length();
                item.date = date.format(modified);
                item.time = time.format(modified);
                item.setLocalPath(file.getAbsolutePath());
                mList.add(item);
            }
        }
    }

    private void deleteCheckedFiles() {
        for (EpgService item : mList) {
            if (item.bChecked) {
                // The result of delete is ignored; a file that could not be removed shows up again
                // after the rescan below.
                new File(item.getLocalPath()).delete();
            }
        }
        // Rescanning rebuilds the items from disk, which also clears every check flag.
        loadLocalFiles();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.all_select:
            for (EpgService item : mList) {
                item.bChecked = mBAllSelect;
            }
            // The label shows what the next press will do: after checking all it offers to uncheck
            // none, and vice versa.
            mAllSelectBtn.setText(mBAllSelect ? R.string.checked_none : R.string.checked_all);
            mBAllSelect = !mBAllSelect;
            mRecordedListView.setDataChange();
            break;
        case R.id.synchronized_to_phone:
            deleteCheckedFiles();
            break;
        default:
            break;
        }
    }

    @Override
    public void onChange(int mode) {
        mWorkMode = mode;
        int visibility = mode == OnChangeModeListener.EDIT_MODE ? View.VISIBLE : View.GONE;
        mAllSelectBtn.setVisibility(visibility);
        mDeleteBtn.setVisibility(visibility);
        // Check marks show only in edit mode; in play mode a tap plays the file instead of
        // toggling it.
        mRecordedListView.setShowFlag(mode == OnChangeModeListener.EDIT_MODE);
        mRecordedListView.setDataChange();
    }
}
