/*
 * Keeps a per-area cache of channel logo images on disk and an in-memory list of which logo
 * belongs to which service id. init picks the storage folder and builds the config XML and zip
 * paths from the area code. If the XML already exists, it is parsed and a background thread asks
 * the server for its logo version, downloading again only when the versions differ; otherwise it
 * downloads at once. A download writes the zip, extracts it, parses the XML into the logo list and
 * posts a ready message. A handler thread then answers every listener queued by
 * requestProgramLogo. Shared fields are guarded by the instance lock, and isRequesting keeps at
 * most one download thread running.
 */
package com.galnovan.boxassistant.tv.live.logo;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;
import android.util.Xml;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.tv.live.RuntimingConfig;
import com.galnovan.boxassistant.tv.live.util.FileUtil;
import com.galnovan.boxassistant.tv.live.util.HttpConnectTemplate;
import com.galnovan.boxassistant.tv.live.util.ResponseCallback;
import com.galnovan.boxassistant.utils.Unzip;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.boxassistant.utils.XmlPullParseUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetLogoManager {
    private static final String LOGO_PRE_STR = "logo_";
    private static final String LOGO_ZIP_PRE_STR = "channelLogo_";
    private static final String SYSTEM_SAVE_PATH = "/data/data/";
    // 本地项目文件夹
    private static String LOCAL_SAVE_PATH;
    /**
     * Root folder for logo images and the config; assigned by init, so getFullPathForName and
     * requestProgramLogo rely on init having run first.
     */
    private static String LOGO_PATH;
    // 解压_ZIP之后的目录_xml地址
    private static String LOGO_CONFIG_FILE;
    private static String LOGO_DOWNLOADED_ZIP;

    /**
     * Single shared instance; destroy sets it back to null so the next getInstance builds a fresh
     * manager with empty state.
     */
    private static NetLogoManager netLogoManager;
    private boolean inited = false;
    /**
     * Version number read from the parsed config's logo_version tag; it stays -1 while no config
     * has been parsed.
     */
    private int version = -1;
    /**
     * Version reported by the server; requestLogoVersion first copies the local version into it,
     * so a failed request or a missing header leaves the two equal and no download happens.
     */
    private int serverVersion = -1;

    private ArrayList<ProgramLogo> logos;

    private static final int MSG_REQUEST_LOGO_READY = 0;
    /**
     * True from the moment a download thread is started until that thread finishes; it is read and
     * written only under the instance lock.
     */
    private boolean isRequesting = false;
    /**
     * Listeners waiting for a download, keyed by service id; put replaces an earlier listener for
     * the same id, so only the latest one for a service is called back.
     */
    private SparseArray<RequestProgramLogoListener> allAsyncListeners;

    private Handler handler;
    private HandlerThread handlerThread;

    private static final String relAddr = "http://tv.vendor.example:9999/";
    private static final String testAddr = "http://203.0.113.10:10000/tv/";
    private static String IPURL = "";

    private NetLogoManager() {
        // The package name becomes the folder name used under external storage.
        LOCAL_SAVE_PATH = AssistantApplication.appContext.getPackageName();
        logos = new ArrayList<ProgramLogo>();
        allAsyncListeners = new SparseArray<RequestProgramLogoListener>();
    }

    public static NetLogoManager getInstance() {
        if (netLogoManager == null) {
            netLogoManager = new NetLogoManager();
        }
        return netLogoManager;
    }

    /**
     * Does its setup only once until destroy resets inited, so repeated calls are harmless;
     * requestProgramLogo does nothing before this runs.
     */
    public synchronized void init() {
        if (!inited) {
            inited = true;
            if (handlerThread == null) {
                handlerThread = new HandlerThread("logoRequest");
                handlerThread.start();
            }
            if (handler == null) {
                handler = new Handler(handlerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        int msgId = msg.what;
                        switch (msgId) {
                            // Sent after each download attempt, whether it worked or failed, so
                            // queued listeners are always answered rather than left waiting.
                            case MSG_REQUEST_LOGO_READY: {
                                synchronized (NetLogoManager.this) {
                                    for (int i=0; i<allAsyncListeners.size(); i++) {
                                        int serviceId = allAsyncListeners.keyAt(i);
                                        RequestProgramLogoListener l = allAsyncListeners.valueAt(i);
                                        // Each listener gets a one-element array holding the logo
                                        // for its service id, or null when the freshly parsed list
                                        // has no entry for that id.
                                        ProgramLogo[] progLogos = new ProgramLogo[1];
                                        // getProgramLogo is synchronized too; the lock is
                                        // reentrant, so calling it inside this block does not
                                        // block.
                                        ProgramLogo progLogo = getProgramLogo(serviceId);
                                        if (progLogo != null) {
                                            progLogos[0] = progLogo;
                                            l.onProgramLogoPrepared(progLogos);
                                        } else {
                                            l.onProgramLogoPrepared(null);
                                        }
                                    }
                                    // Cleared after the loop, so each queued listener is called
                                    // exactly once per ready message.
                                    allAsyncListeners.clear();
                                }
                            }
                            break;
                        }
                    }
                };
            }
            String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Mounted external storage gives <external>/<package>/logo/; otherwise the app's
            // internal files folder holds <filesDir>/logo/.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                LOGO_PATH = SDCard + "/" + LOCAL_SAVE_PATH + "/logo/";
            } else {
                LOGO_PATH = AssistantApplication.appContext.getFilesDir() + "/logo/";
            }
            // For area code 12 this is LOGO_PATH + "logo_12.xml", and the zip below is LOGO_PATH +
            // "channelLogo_12.zip", so each area keeps its own files.
            LOGO_CONFIG_FILE = LOGO_PATH + LOGO_PRE_STR + RuntimingConfig.getAreaCode() + ".xml";
            LOGO_DOWNLOADED_ZIP = LOGO_PATH + LOGO_ZIP_PRE_STR + RuntimingConfig.getAreaCode() + ".zip";

            File pathFile = new File(LOGO_PATH);
            if (!pathFile.exists()){
                pathFile.mkdirs();
            }

            IPURL = relAddr;

            File xmlFile = new File(LOGO_CONFIG_FILE);
            // An existing config is loaded at once so logos are usable offline, and only a version
            // check decides whether to download again.
            if (xmlFile.exists()) {
                parseLogoConfigXml(LOGO_CONFIG_FILE);
                tryRequestProgramLogoDependVersion();
            } else {
                tryRequestProgramLogoInfo();
            }
        }
    }

    public synchronized void destroy() {
        if (inited) {
            inited = false;
            if (handlerThread != null) {
                // No join here: the handler's messages take this object's lock, which destroy holds.
                handlerThread.quit();
                handlerThread = null;
                handler = null;
            }
            allAsyncListeners.clear();
            netLogoManager = null;
        }
    }

    /**
     * Returns a new list holding the same ProgramLogo objects, so callers can iterate it while a
     * later parse clears and refills the internal list.
     */
    public synchronized ArrayList<ProgramLogo> getAllProgramLogo() {
        ArrayList<ProgramLogo> logoTemp = new ArrayList<ProgramLogo>();
        logoTemp.addAll(logos);
        return logoTemp;
    }

    /**
     * Linear scan that returns the first entry with a matching service id, or null if there is
     * none.
     */
    public synchronized ProgramLogo getProgramLogo(int serviceId) {
        for (ProgramLogo logo : logos) {
            if (logo.getServiceId() == serviceId) {
                return logo;
            }
        }
        return null;
    }

    public synchronized String getFullPathForName(String logoName) {
        return LOGO_PATH + logoName;
    }

    /**
     * Known logo: on the handler thread, delivers it straight away if its image file is on disk;
     * otherwise it queues the listener and starts a download. Unknown logo: queues the listener if
     * a download is running, or else answers null.
     */
    public synchronized void requestProgramLogo(int serviceId, RequestProgramLogoListener listener) {
        if (inited){
            final ProgramLogo logo = getProgramLogo(serviceId);
            if (logo != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            File fileLogo = new File(LOGO_PATH + logo.getName());
                            if (!fileLogo.exists()){
                                synchronized (NetLogoManager.this) {
                                    allAsyncListeners.put(serviceId, listener);
                                }
                                // Deleting the whole folder and downloading again is the only way
                                // a missing image is restored; the queued listener is answered by
                                // the ready message.
                                tryRequestProgramLogoInfo();
                            } else {
                                ProgramLogo[] progLogo = new ProgramLogo[]{logo};
                                listener.onProgramLogoPrepared(progLogo);
                            }
                        }
                    }
                });
            } else {
                if (isRequesting) {
                    // Answered later by the ready message, once the running download has refilled
                    // the logo list.
                    allAsyncListeners.put(serviceId, listener);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onProgramLogoPrepared(null);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Extracts the zip into the logo folder and deletes it only if extraction did not throw. The
     * config is parsed in either case, so a failed extraction still leaves the list refreshed from
     * whatever XML exists.
     */
    private void UnzipFileAndParseConfig(String zipFile){
        File temp=new File(zipFile);
        if (temp.exists()){
            try {
                Unzip.deCompress(zipFile, LOGO_PATH);
                temp.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        parseLogoConfigXml(LOGO_CONFIG_FILE);
        Utils.makeNoMedia(LOGO_PATH);
    }

    private synchronized void tryRequestProgramLogoDependVersion() {
        if (!isRequesting) {
            isRequesting = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    requestLogoVersion();
                    // Any difference, higher or lower, wipes the cache folder and downloads the
                    // full set again; equal versions keep the local files.
                    if(serverVersion != version){
                        FileUtil.delAllFiles(LOGO_PATH);
                        downloadLogoInfo();
                    }
                    // The flag is cleared under the lock so that requestProgramLogo, which reads
                    // it under the same lock, either queues a listener before the ready message or
                    // sees no download running.
                    synchronized (NetLogoManager.this) {
                        isRequesting = false;
                    }
                }
            });
            thread.start();
        }
    }

    private synchronized void tryRequestProgramLogoInfo() {
        if (!isRequesting) {
            isRequesting = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                         // Clears old images and config before the download so files from an older
                         // logo set do not stay behind.
                         FileUtil.delAllFiles(LOGO_PATH);
                         downloadLogoInfo();
                         synchronized (NetLogoManager.this) {
                             isRequesting = false;
                         }
                }
            });
            thread.start();
        }
    }

    private void requestLogoVersion(){
        serverVersion = version;
        String url = IPURL + "egpManageAction.do?method=getChannelLogoVersion&areaCode=" + RuntimingConfig.getAreaCode();
        HttpConnectTemplate hct = new HttpConnectTemplate(url);
        hct.execute(new ResponseCallback() {
            @Override
            public void execute(HttpResponse response) {
                Header header = response.getFirstHeader("version");
                if(header != null){
                    String versionStr = header.getValue();
                    if(versionStr != null){
                        // Only a present "version" header with non-null text changes
                        // serverVersion; otherwise the copy made above keeps the versions equal.
                        serverVersion = Integer.parseInt(versionStr);
                    }
                }
            }
        });
    }

    private void downloadLogoInfo(){
        String url = IPURL + "egpManageAction.do?method=getChannelLogoByArea&areaCode=" + RuntimingConfig.getAreaCode();
        HttpConnectTemplate hct = new HttpConnectTemplate(url);
        hct.execute(new ResponseCallback() {
            @Override
            public void execute(HttpResponse response) {
                BufferedInputStream input=null;
                FileOutputStream output=null;
                try {
                    File path = new File(LOGO_PATH);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    // Any earlier zip at this path is removed so the new response is not mixed
                    // with old bytes.
                    File logoProperties = new File(LOGO_DOWNLOADED_ZIP);
                    if (logoProperties.exists()) {
                        logoProperties.delete();
                    }
                    logoProperties.createNewFile();

                    input=new BufferedInputStream(response.getEntity().getContent());
                    output=new FileOutputStream(LOGO_DOWNLOADED_ZIP);
                    // Copies the response body to the zip file in 1 MiB chunks until read returns
                    // -1.
                    byte[] buffer= new byte[1024*1024];
                    int size=0;
                    while((size=input.read(buffer))!=-1) {
                        output.write(buffer,0,size);
                    }
                    UnzipFileAndParseConfig(LOGO_DOWNLOADED_ZIP);
                    // Sent after the list is refreshed, so listeners woken by this message find
                    // the new logos.
                    handler.sendEmptyMessage(MSG_REQUEST_LOGO_READY);

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    if (handler != null) handler.sendEmptyMessage(MSG_REQUEST_LOGO_READY);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (handler != null) handler.sendEmptyMessage(MSG_REQUEST_LOGO_READY);
                } catch(Exception e){
                    e.printStackTrace();
                    if (handler != null) handler.sendEmptyMessage(MSG_REQUEST_LOGO_READY);
                } finally {
                    if(output!=null){
                        try {
                            output.close();
                        } catch (IOException e) {
                        }
                    }
                    if(input!=null){
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs under the instance lock so readers never see the list half filled. If the file cannot
     * be opened, the current list is kept. If the XML is malformed, the list keeps only the logos
     * completed before the error.
     */
    private synchronized void parseLogoConfigXml(String xmlPath) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(xmlPath);
            } catch (FileNotFoundException e) {
                return;
            }

            try {
                // The list is emptied only after the file opened, so a missing config never wipes
                // logos already loaded.
                logos.clear();
                parser.setInput(fis, "UTF-8");

                ProgramLogo progLogo = null;

                int event = parser.getEventType();
                String tag;

                while (event != XmlPullParser.END_DOCUMENT) {

                    switch (event) {
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }
                        case XmlPullParser.START_TAG: {
                            tag = parser.getName();
                            if ("logo_version".equals(tag)) {
                                // The tag's text is read only when the helper check on the parser
                                // passes; if it fails, the field keeps its earlier value.
                                if (XmlPullParseUtil.isTextTokenValid(parser)) {
                                    String versionStr = parser.getText();
                                    version = Integer.parseInt(versionStr);
                                }
                            } else if ("logo".equals(tag)) {
                                // Each logo element starts a new object that the following child
                                // tags fill in.
                                progLogo = new ProgramLogo();
                            } else if ("tsid".equals(tag)) {
                                if (XmlPullParseUtil.isTextTokenValid(parser)) {
                                    String tsid = parser.getText();
                                    progLogo.setTsId(Integer.parseInt(tsid));
                                }
                            } else if ("service_id".equals(tag)) {
                                if (XmlPullParseUtil.isTextTokenValid(parser)) {
                                    String serviceId = parser.getText();
                                    progLogo.setServiceId(Integer.parseInt(serviceId));
                                }
                            } else if ("logo_name".equals(tag)) {
                                if (XmlPullParseUtil.isTextTokenValid(parser)) {
                                    String logoName = parser.getText();
                                    progLogo.setName(logoName);
                                }
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            String endName = parser.getName();
                            if ("logo".equals(endName)) {
                                // A logo is added only when its closing tag is reached, so it is
                                // added with every child field already set.
                                logos.add(progLogo);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException e) {
                return;
            } finally {
                fis.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with a one-element array holding the requested logo, or with null when no logo is
     * available for that service id.
     */
    public interface RequestProgramLogoListener {
        void onProgramLogoPrepared(ProgramLogo[] logos);
    }

}
