/*
 * Downloads a recording's HTTP file to local storage on a background thread and reports the result
 * to one registered listener. downLoadHttpFile first sets the expected length. It then picks a
 * storage root with getSavePath, which needs the file length plus a 500 MB margin of free space.
 * Next it makes sure a RecordDocument folder exists under that root and starts a thread that runs
 * downLoadFile. downLoadFile fetches the URL, does not overwrite an existing file, streams the
 * body to disk and deletes a partial file when the copy throws. The shared instance keeps
 * per-request fields, and listener callbacks arrive from the worker thread.
 */
package com.galnovan.boxassistant.tv.recordmanager;

import android.os.Environment;
import android.os.StatFs;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 描述: 管理录像回看的下载文件，负责文件的下载
 */
public class RecordFileDownLoadManager {
    /**
     * Created lazily; because getInstance is synchronized, two threads making the first call at
     * once still get one instance.
     */
    private static RecordFileDownLoadManager mDownLoadManager;

    /**
     * Holds one listener at a time; each setOnDownLoadListener call replaces it, and every report
     * is skipped while it is null.
     */
    private OnDownLoadFileListener mListener;

    private String mFileName;
    private URI myFileUrl;
    /**
     * Set in downLoadHttpFile before getSavePath reads it, so the free-space check uses the length
     * of the current request.
     */
    private long mSavedFileLength;
    private EpgService mEpgService;

    private String mHttpFilePath;
    private String mSaveFilePath;
    /**
     * Margin of free space required on top of the file size: 500 * 1024 * 1024 = 524,288,000
     * bytes, which fits in an int before it is widened to long.
     */
    private final long _500M = 500 * 1024 * 1024;
    private String RECORD_DOCUMENT = "/RecordDocument/";

    public synchronized static RecordFileDownLoadManager getInstance() {
        if (mDownLoadManager == null) {
            mDownLoadManager = new RecordFileDownLoadManager();
        }
        return mDownLoadManager;
    }

    public void setOnDownLoadListener(OnDownLoadFileListener listener) {
        mListener = listener;
    }

    /**
     * Null input does nothing. The fields are overwritten on every call, so on the shared instance
     * they only describe the latest request. A failed storage check reports
     * DOWN_LOAD_ERROR_NO_SPACE on the caller's thread. If mkdirs fails, the method returns without
     * a callback.
     */
    public void downLoadHttpFile(EpgService epgService) {
        if (epgService != null) {
            mEpgService = epgService;
            mHttpFilePath = mEpgService.getHttpPath();
            mSavedFileLength = mEpgService.getFileLength();
            String fileName = Utils.getFileNameFromPath(mHttpFilePath);
            ALog.i("http file is :" + mHttpFilePath + "file name is :" + fileName);

            String savePath = getSavePath();
            File saveFile = null;
            if (savePath == null) {
                if (mListener != null) {
                    String info = "没有存储空间,请先清理";
                    mListener.onDownLoadStatus(OnDownLoadFileListener.DOWN_LOAD_ERROR_NO_SPACE, info);
                }
            } else {

                saveFile = new File(savePath + RECORD_DOCUMENT);
                if (!saveFile.exists()) {
                    if (!saveFile.mkdirs()) {
                        return;
                    }
                }
                // The target is the storage root plus /RecordDocument/ plus the name that
                // Utils.getFileNameFromPath returned for the URL.
                mSaveFilePath = savePath + RECORD_DOCUMENT + fileName;
                mFileName = fileName;

                ALog.i("the saveFile is :" + mSaveFilePath);
                // paths are captured here so later calls cannot change them before the thread runs
                final String httpFilePath = mHttpFilePath;
                final String saveFilePath = mSaveFilePath;
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        downLoadFile(httpFilePath, saveFilePath);
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Runs on the worker thread, so every callback from here arrives off the caller's thread. The
     * steps go in order: send the request, require status 200, require that the target does not
     * exist, then copy. A non-200 reply or an existing file reports an error and returns -1 before
     * anything is written. The outer finally shuts down the client's connection manager on every
     * path.
     */
    private int downLoadFile(String httpFileUrl, String saveFile) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            myFileUrl = new URI(httpFileUrl);
            HttpGet httpRequest = new HttpGet(myFileUrl);

            HttpResponse httpResponse = httpclient.execute(httpRequest);

            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                if (mListener != null) {
                    String info = "访问路径无效";
                    mListener.onDownLoadStatus(OnDownLoadFileListener.DOWN_LOAD_ERROR_URI_FORMAT, info);
                }
                return -1;
            }

            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();

            File file = new File(saveFile);
            // This check comes after the response has been received, so the open content stream
            // must be closed before returning.
            if (file.exists()) {
                if (mListener != null) {
                    String info = "文件已经存在";
                    mListener.onDownLoadStatus(OnDownLoadFileListener.DOWN_LOAD_ERROR_FILE_EXIST, info);
                }
                is.close();
                return -1;
            }
            FileOutputStream outStream = null;
            boolean complete = false;
            // complete turns true only after the whole body has been written and the stream
            // closed. The nested finally closes the output, deletes the partial file if the copy
            // threw, and closes the input in every case.
            try {
                file.createNewFile();
                outStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024 * 4];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                outStream.close();
                complete = true;
            } finally {
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } finally {
                    if (!complete) {
                        file.delete();
                    }
                    is.close();
                }
            }

            if (mListener != null) {
                String info = "文件" + Utils.getFileNameFromPath(httpFileUrl) + "更新成功";
                mListener.onDownLoadStatus(OnDownLoadFileListener.DOWN_LOAD_SUCCESS, info);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (mListener != null) {
                String info = "文件路径异常";
                mListener.onDownLoadStatus(OnDownLoadFileListener.DOWN_LOAD_ERROR_URI_FORMAT, info);
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (mListener != null) {
                String info = "网络异常";
                mListener.onDownLoadStatus(OnDownLoadFileListener.DOWN_LOAD_ERROR_NET_UNENABLE, info);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            if (mListener != null) {
                String info = "URISyntaxException";
                mListener.onDownLoadStatus(OnDownLoadFileListener.DOWN_LOAD_ERROR_URI_FORMAT, info);
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return 0;
    }

    /**
     * Tries mounted external storage first, then the app's internal files directory. A root
     * qualifies only if its free space is at least mSavedFileLength plus 500 MB; for example, a
     * 200 MB file needs 700 MB free. Returns null when neither root has enough room.
     */
    public String getSavePath() {
        String savePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            savePath = Environment.getExternalStorageDirectory().toString();
            if ((mSavedFileLength + _500M <= checkLeftStorage(savePath))) {
                return savePath;
            }
        }

        savePath = AssistantApplication.appContext.getFilesDir().toString();
        if ((mSavedFileLength + _500M <= checkLeftStorage(savePath))) {
            return savePath;
        }
        return null;

    }

    /**
     * Free bytes = available blocks * block size; for example, 100,000 blocks of 4096 bytes give
     * 409,600,000 bytes.
     */
    public long checkLeftStorage(String path) {
        StatFs sf = new StatFs(path);
        long blockSize = sf.getBlockSizeLong();
        long availCount = sf.getAvailableBlocksLong();
        long leftSize = availCount * blockSize;
        ALog.i("the left size is :" + leftSize + " byte");
        return leftSize;
    }
}
