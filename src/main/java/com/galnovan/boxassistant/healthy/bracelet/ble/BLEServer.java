/*
 * Runs a background Bluetooth LE scan loop that finds bracelets, lists them and connects to the
 * one whose address was saved. Binding queues an init message onto a HandlerThread. Once the
 * adapter is obtained, scan windows of SCAN_TIME alternate with pauses of SCAN_SLEEP_TIME, all
 * driven through ServiceHandler. The scan callback keeps newly seen bracelets, tells the
 * DeviceFindListener, and either opens DeviceMatchActivity or queues a connect to the saved
 * address. BleCallback reports back through mHandler: a connect stops scanning, and a disconnect
 * clears the list and restarts it, with mStatus deciding whether startScan may run.
 */
package com.galnovan.boxassistant.healthy.bracelet.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.bracelet.device.DeviceMatchActivity;
import com.galnovan.boxassistant.utils.ClsUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class BLEServer extends Service{
    private static String TAG = "BLEServer";
    /**
     * Pause between scan windows. Together with SCAN_TIME, one cycle lasts about 4000 ms and scans
     * for 3000 ms of it.
     */
    public final static int SCAN_SLEEP_TIME = 1000;
    public final static int SCAN_TIME = 3000;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Set when startLeScan is issued and cleared by stopScan, so startScan can end a running scan
     * before it starts another.
     */
    private boolean mIsScaning = false;
    private DeviceFindListener mDeviceListener;
    private Looper mServiceLooper;
    /**
     * Runs on the background HandlerThread, so every scan start, scan stop, listener notification
     * and connect request happens there in queue order.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Built in onCreate, so it runs on the thread that created the service; BleCallback receives
     * it and the connect and disconnect results arrive through it.
     */
    private Handler mHandler;
    private BleCallback mBleCallback;
    private BluetoothConnectServiceReceiver mReceiver;

    //服务状态
    private int mStatus = STATUS_INIT;

    /**
     * Only CONNECTING and CONNECTED make startScan return early; INIT and DISCONNECTED let the
     * scan cycle continue.
     */
    private static final int STATUS_INIT=2001;
    private static final int STATUS_CONNECTING=2002;
    private static final int STATUS_CONNECTED=2003;
    private static final int STATUS_DISCONNECTED=2004;

    //服务消息处理
    private static final int MGS_BLE_INIT = 1001;
    /**
     * mHandler handles 1004 and 1005; ServiceHandler handles 1001, 1002, 1003, 1006 and 1007.
     */
    private static final int MSG_SCAN_DEVICE = 1002;
    private static final int MSG_NOTIFY_DEVICE = 1003;
    public static final int MSG_DISCONNECT_DEVICE = 1004;
    public static final int MSG_CONNECT_DEVICE=1005;
    public static final int MSG_CONNECTING_DEVICE=1006;
    public static final int MSG_STOP_SCAN_DEVICE=1007;

    @Override
    public void onTrimMemory(int level) {
       switch (level){
           case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
               ALog.i(" will be killed ");
               break;
           default:
               break;
       }

        super.onTrimMemory(level);
    }

    public class ServiceHandler extends Handler{
        public ServiceHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_SCAN_DEVICE:
                    // Drops any other queued scan requests, so several triggers arriving close
                    // together start only this one window.
                    removeMessages(MSG_SCAN_DEVICE);
                    startScan();
                    break;
                case MGS_BLE_INIT:
                    startWork();
                    break;
                case MSG_NOTIFY_DEVICE:
                    if(mDeviceListener != null){
                        // Hands over the live copy-on-write list, whose iterators see a snapshot,
                        // so the scan callback can keep adding while the listener reads.
                        mDeviceListener.onDeviceSearched(mScanedDevs);
                    }
                    break;
                case MSG_CONNECTING_DEVICE:
                    // The scan callback puts the matching BraceletDevice in obj.
                    BraceletDevice dev = (BraceletDevice)msg.obj;
                    maybeConnectTo(dev);
                    break;
                case MSG_STOP_SCAN_DEVICE:
                    removeMessages(MSG_STOP_SCAN_DEVICE);
                    stopScan();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Written by the scan callback, read on the service thread and by the listener, and cleared on
     * disconnect.
     */
    private CopyOnWriteArrayList<BraceletDevice> mScanedDevs = new CopyOnWriteArrayList<BraceletDevice>();

    /**
     * Lets a client in the same process get this service instance directly from the binder.
     */
    public class LocalBinder extends Binder {
        public  String info;

        public LocalBinder(){
            info = "just a Local Binder";
        }
        public BLEServer getService() {
            Log.i(TAG, "getService " + BLEServer.this);
            return BLEServer.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        // Every bind queues init. Repeat binds skip the checks in bleInit, but they still queue
        // another scan if the adapter was obtained.
        mServiceHandler.sendEmptyMessage(MGS_BLE_INIT);
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any StepsDataCollection call that follows, including the ones in mHandler and
        // onDestroy.
        StepsDataCollection.SetContext(this);
        mReceiver = new BluetoothConnectServiceReceiver();
        // Its looper serves ServiceHandler until onDestroy quits it.
        HandlerThread thread = new HandlerThread("servie handler thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case MSG_CONNECT_DEVICE:
                        // Relies on maybeConnectTo having called SetCurDevice for this device
                        // first.
                        StepsDataCollection.getInstance().getCurDevice().connected=true;
                        mStatus=STATUS_CONNECTED;
                        // Scanning ends once connected, and startScan refuses to restart while the
                        // status is CONNECTED.
                        mServiceHandler.obtainMessage(MSG_STOP_SCAN_DEVICE).sendToTarget();
                        break;
                    case MSG_DISCONNECT_DEVICE:
                        StepsDataCollection.getInstance().getCurDevice().connected=false;
                        mStatus=STATUS_DISCONNECTED;
                        // Without clearing, isNewBraceletDevice would reject the same bracelet on
                        // the next scan and no reconnect would be queued.
                        mScanedDevs.clear();
                        mServiceHandler.obtainMessage(MSG_SCAN_DEVICE).sendToTarget();
                        break;
                    default:
                        break;
                }
            }
        };
        mBleCallback=new BleCallback(this,mHandler);
        ALog.i("on service create------");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
       return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With no callback, maybeConnectTo no longer connects and disConnect does nothing.
        mBleCallback=null;
        ALog.i("---------------service destroy");
        // Queued scan windows and the pending stop go too. The scan stops and the thread ends on
        // the service thread, after any scan window that is running there.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                stopScan();
                mServiceLooper.quit();
            }
        });
        // Step data and user info are written out as the service ends.
        StepsDataCollection.getInstance().saveStepsDataToLocal();
        StepsDataCollection.getInstance().saveUserInfoData();
    }

    /**
     * Delivers the devices found so far at once, so a listener set after scanning began still sees
     * them.
     */
    public void SetDeviceListener(DeviceFindListener listener){
        mDeviceListener = listener;
        if(mScanedDevs != null && mDeviceListener != null){
            mDeviceListener.onDeviceSearched(mScanedDevs);
        }
    }

  /**
   * Records whether bleInit has already run; the flag is set before any check, so a failed init is
   * not retried.
   */
  private Boolean mBBleInited=new Boolean(false);

  /**
   * A first call that fails returns false. Later calls return false too, because the adapter stays
   * null.
   */
  protected boolean bleInit(){
    ALog.i("ble init");
    synchronized(mBBleInited){
        if(mBBleInited){
            ALog.i("has already inited");
            return mBluetoothAdapter!=null;
        }else{
            mBBleInited=true;
        }
    if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
          {
              ALog.i("can't support ble ");
          return false;
          }

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if(mBluetoothManager==null)
          {
              ALog.i("bluetoothManager is null");
              return false;
          }

        mBluetoothAdapter=mBluetoothManager.getAdapter();
        if(mBluetoothAdapter==null)
          {
              ALog.i("can't supprot ble ");
              return false;
          }
          ALog.i("support ble !");
    return true;
    }
  }

  /**
   * Returns true even when init failed; scanning starts only when bleInit succeeds.
   */
  protected boolean startWork(){
    if(bleInit()){
        mServiceHandler.sendEmptyMessage(MSG_SCAN_DEVICE);
    }
    return true;
  }

  public void startScan(){
      if(!mBluetoothAdapter.isEnabled()){
          mBluetoothAdapter.enable();
      }
      // While connecting or connected, queued scan requests are dropped, which stops the cycle
      // until a disconnect sends MSG_SCAN_DEVICE again.
      if(mStatus==STATUS_CONNECTING||mStatus==STATUS_CONNECTED){
          mServiceHandler.removeMessages(MSG_SCAN_DEVICE);
          return;
      }
      if(mIsScaning)
      stopScan();

      // This timer ends the window after SCAN_TIME and queues the next one SCAN_SLEEP_TIME later,
      // which keeps the cycle going.
      mServiceHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
              stopScan();
              ALog.i("----------------stop scan ");
             mServiceHandler.sendEmptyMessageDelayed(MSG_SCAN_DEVICE, SCAN_SLEEP_TIME);
          }
      },SCAN_TIME);

      mIsScaning = true;
      ALog.i("-----scan device.....");
      // No UUID filter, so every LE advertisement reaches mLeScanCallback, which does the
      // filtering itself.
      mBluetoothAdapter.startLeScan (null,mLeScanCallback);
  }

  /**
   * The null check covers a destroy that comes before init obtained the adapter.
   */
  public void stopScan(){
      if(mBluetoothAdapter!=null)
      mBluetoothAdapter.stopLeScan(mLeScanCallback);
      mIsScaning = false;
  }

  private BluetoothAdapter.LeScanCallback mLeScanCallback=new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord)
        {
            // Needs at least 7 bytes so that indexes 5 and 6 can be read.
            if(device!=null&&scanRecord != null&&scanRecord.length>=7){
                byte[] pre = new byte[2];
                pre[0] = scanRecord[5];
                pre[1] = scanRecord[6];
                // Only records with 0xF0 at index 5 and 0xFF at index 6 go on; the name must then
                // equal "Smart Bracelet", ignoring case.
                if((pre[0]&0xFF) == 0xF0&&(pre[1]&0xFF) == 0xFF) {
                    BraceletDevice dev = BraceletDevice.fromScanData(device, rssi, scanRecord);
                    if( dev!= null && "Smart Bracelet".equalsIgnoreCase(dev.name)){
                        // Devices are matched by address, so repeated advertisements from one
                        // bracelet are added and reported only once per list.
                        if(isNewBraceletDevice(dev)){
                            mScanedDevs.add(dev);
                            mServiceHandler.obtainMessage(MSG_NOTIFY_DEVICE, null).sendToTarget();
                            ALog.i("find the device :"+dev.name+"mac:"+dev.btAddress);
                            String saveMac = StepsDataCollection.getInstance().getConnectDeviceMac(BLEServer.this);
                            // With no saved address, the match screen opens for each new bracelet.
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                            // context.
                            if(saveMac==null){
                               Intent intent = new Intent(BLEServer.this, DeviceMatchActivity.class);
                               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                               startActivity(intent);
                            }else{
                                // Only the saved bracelet gets a connect queued; other bracelets
                                // are only listed.
                                if(dev.btAddress.equals(saveMac)){
                                    mServiceHandler.obtainMessage(BLEServer.MSG_CONNECTING_DEVICE, dev).sendToTarget();
                                }
                            }
                        }

                    }
                }
            }
        }
    };


     /**
      * Linear search that compares by Bluetooth address through isSame.
      */
     private boolean isNewBraceletDevice(BraceletDevice dev){
         for(int i=0;i<mScanedDevs.size();++i){
             if(dev.isSame(mScanedDevs.get(i))){
                 return false;
             }
         }
         return true;
     }


  /**
   * The device becomes current only when BleCallback accepts the connect. The status turns to
   * CONNECTING whenever an attempt was made, and this halts further scan windows.
   */
  public void maybeConnectTo(BraceletDevice device){
        BluetoothDevice btDevice= mBluetoothAdapter.getRemoteDevice(device.btAddress);
        if(btDevice!=null&&mBleCallback!=null){
            ALog.i("bleserver connect to device "+device.btAddress);
            boolean ret= mBleCallback.maybeConnectTo(btDevice);
            if(ret){
                StepsDataCollection.getInstance().SetCurDevice(device,this);
            }
            mStatus=STATUS_CONNECTING;
        }
    }

    /**
     * Disconnects only when BleCallback reports a live connection.
     */
    public void disConnect(){
        if(mBleCallback!=null&&mBleCallback.getBConnected())
        mBleCallback.disConnectDevice();
    }

  public BleCallback getBleCallback(){
      return mBleCallback;
  }

    /**
     * Static helper on the default adapter that sets the PIN and requests a bond through ClsUtils.
     * It returns true when no exception was thrown. An invalid address is only logged, and the
     * code goes on to getRemoteDevice.
     */
    public static boolean pair(String strAddr, String strPsw) {

        boolean result = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        bluetoothAdapter.cancelDiscovery();

        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        if (!BluetoothAdapter.checkBluetoothAddress(strAddr)) { // 检查蓝牙地址是否有效
            Log.d("mylog", "devAdd un effient!");
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strAddr);


        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                Log.d("mylog", "NOT BOND_BONDED");
                ClsUtils.setPin(device.getClass(), device, strPsw); // 手机和蓝牙采集器配对
                ClsUtils.createBond(device.getClass(), device);
                mRemoteDevice = device; // 配对完毕就把这个设备对象传给全局的device
                result = true;
            } catch (Exception e) {
                Log.d("mylog", "setPiN failed!");
                e.printStackTrace();
            }

        } else {
            Log.d("mylog", "HAS BOND_BONDED");
            try {
                ClsUtils.createBond(device.getClass(), device);
                ClsUtils.setPin(device.getClass(), device, strPsw); // 手机和蓝牙采集器配对
                ClsUtils.createBond(device.getClass(), device);
                mRemoteDevice = device; // 如果绑定成功，就直接把这个设备的对象传给全局的device
                result = true;
            } catch (Exception e) {
                ALog.i("mylog", "setPiN failed!");
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Static, so it holds the last device that pair succeeded on across all service instances.
     */
    private static BluetoothDevice mRemoteDevice;

    /**
     * On a pairing request, this answers with the fixed PIN in strPsw, bonds, and then cancels the
     * user prompt.
     */
    public class BluetoothConnectServiceReceiver extends BroadcastReceiver {
        String strPsw = "1234";
        @Override
        public void onReceive(Context context, Intent intent) {
            // This literal is the platform's BluetoothDevice.ACTION_PAIRING_REQUEST action string.
            if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i("tag11111", "ddd");
                try {
                    ClsUtils.setPin(btDevice.getClass(), btDevice, strPsw);// 手机和蓝牙采集器配对
                    ClsUtils.createBond(btDevice.getClass(), btDevice);
                    ClsUtils.cancelPairingUserInput(btDevice.getClass(), btDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

}
