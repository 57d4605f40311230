/*
 * Keeps one BluetoothGatt per device MAC address and sends GATT operations through a single
 * background handler thread, so that discovery, reads, writes and descriptor writes run one at a
 * time. Callers call init once, then connect, which stores their BleGattCallback and opens the
 * connection. A single shared BluetoothGattCallback receives the stack events, looks up the
 * caller's callback by device address and forwards the event to it. After issuing a queued command
 * the handler thread waits on mHandler, and the stack callbacks call notifyAll on it so the next
 * command can start; writeKey and readRssi call the BluetoothGatt directly instead.
 */
package com.galnovan.boxassistant.healthy.blebase;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.healthy.bpm.updateFw.Conversion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleGattManager {
	
	/**
	 * Created lazily by getInstance; this one instance serves every device.
	 */
	private static BleGattManager bleGattManager;
	/**
	 * Message codes for the handler queue; handleMessage switches on them to choose which GATT
	 * call to make.
	 */
	private static final int PUSH_BLE_CMD_READ = 0;
	private static final int PUSH_BLE_CMD_WRITE = 1;
	private static final int PUSH_BLE_CMD_DISCOVERY = 2;
	private static final int PUSH_BLE_CMD_DESCRIPTOR = 3;
	private HandlerThread mHandlerThread;
	private Handler mHandler;
	private boolean inited;
	/**
	 * Size of each packet that writeKey sends; a key frame is padded up to a whole multiple of
	 * this.
	 */
	private static final int WRITE_LENGTH = 17;
	/**
	 * Standard Client Characteristic Configuration descriptor; writing it turns peer notifications
	 * on or off.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * One queued GATT command; characteristic and value stay null for discovery, and value stays
	 * null for reads.
	 */
	private class PushBleCmd {
		public BluetoothGatt bluetoothGatt;
		public BluetoothGattCharacteristic characteristic;
		public byte[] value;
	}
	
	private BleGattManager() {
	}
    /**
     * Keyed by BluetoothDevice.getAddress(); while an entry exists, connect returns without
     * opening a second connection.
     */
    private HashMap<String, BluetoothGatt> mMacWithGatt = new HashMap<String, BluetoothGatt>();
    /**
     * Same keys as mMacWithGatt; the shared stack callback uses it to route each event to the
     * caller that connected that device.
     */
    private HashMap<String, BleGattCallback> mMacWithCallback = new HashMap<String, BleGattCallback>();
    
    /**
     * The instance is created on the first call and reused after that.
     */
    public static BleGattManager getInstance() {
        if (bleGattManager == null) {
            bleGattManager = new BleGattManager();
        }

        return bleGattManager;
    }
    
    /**
     * Must run before startDiscoverServices, readValue, setCharacteristicNotification or
     * writeValue, because these post to mHandler. Repeated calls do nothing once inited is set.
     */
    public synchronized void init() {
    	if (!this.inited) {
    		if(this.mHandlerThread == null) {
    			this.mHandlerThread = new HandlerThread("ble_cmd_processor");
    			this.mHandlerThread.start();
    		}
    		if (this.mHandler == null) {
    			this.mHandler = new Handler(this.mHandlerThread.getLooper()) {

    				public void handleMessage(Message msg) {
    					// Here this is the Handler itself, the same object as mHandler, so holding
    					// its monitor lets mHandler.wait below release it until a stack callback
    					// calls notifyAll on mHandler.
    					synchronized(this) {
    						switch(msg.what) {
    						case PUSH_BLE_CMD_DISCOVERY: {
    							PushBleCmd pushBleCmd = (PushBleCmd)msg.obj;
    							pushBleCmd.bluetoothGatt.discoverServices();
    						}break;
    						case PUSH_BLE_CMD_READ: {
    							PushBleCmd pushBleCmd = (PushBleCmd)msg.obj;
    							pushBleCmd.bluetoothGatt.readCharacteristic(pushBleCmd.characteristic);
    						}break;
    						case PUSH_BLE_CMD_WRITE: {
    							PushBleCmd pushBleCmd = (PushBleCmd)msg.obj;
    							pushBleCmd.characteristic.setValue(pushBleCmd.value);
    							pushBleCmd.bluetoothGatt.writeCharacteristic(pushBleCmd.characteristic);
    						}break;
    						case PUSH_BLE_CMD_DESCRIPTOR: {
    							PushBleCmd pushBleCmd = (PushBleCmd)msg.obj;
    							// The descriptor value is applied here, at dequeue time, from the
    							// copy captured when the command was queued.
    							BluetoothGattDescriptor clientConfig = pushBleCmd.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
    							clientConfig.setValue(pushBleCmd.value);
    							pushBleCmd.bluetoothGatt.writeDescriptor(clientConfig);
    						}break;
    						}
    						try {
    							// Holds the handler thread for up to 2000 ms or until a read,
    							// write, descriptor or discovery callback notifies; on timeout the
    							// next queued command is sent anyway.
    							mHandler.wait(2000);
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
							return;
    					}
    				}
    			};
    		}
    		this.inited = true;
		}
	}
    
    private synchronized BluetoothGatt getBluetoothGatt(BluetoothDevice bluetoothDevice) {
    	return mMacWithGatt.get(bluetoothDevice.getAddress());
    }
    private synchronized BleGattCallback getCallback(String mac) {
    	return mMacWithCallback.get(mac);
    }
    /**
     * Read once, when the singleton is built, and used as the context for connectGatt.
     */
    private Context mContext = AssistantApplication.appContext;
    
    /**
     * Closes every open connection and empties both maps, so later connect calls start fresh.
     */
    public synchronized void disconnect() {
    	if ((mMacWithGatt.size() > 0) ) {
    		Iterator<BluetoothGatt> itBluetoothGatt = mMacWithGatt.values().iterator();
    		while(itBluetoothGatt.hasNext()) {
    			BluetoothGatt bluetoothGatt = itBluetoothGatt.next();
    			bluetoothGatt.close();
    		}
        }
    	mMacWithGatt.clear();
    	mMacWithCallback.clear();
    }
    
    /**
     * Used by the stack callback on disconnection or failure; it closes the connection and removes
     * both map entries, and does nothing for an unknown address.
     */
    private synchronized void disconnect(String mac) {
    	BluetoothGatt gatt = mMacWithGatt.get(mac);
		if(gatt != null) {
			gatt.close();
			mMacWithGatt.remove(mac);
			mMacWithCallback.remove(mac);
		}
	}
    /**
     * Only asks the stack to disconnect and leaves the maps unchanged; the resulting
     * STATE_DISCONNECTED event calls disconnect(mac), which closes the connection and removes it.
     */
    public synchronized void disconnect(BluetoothDevice bleDevice) {
    	BluetoothGatt bluetoothGatt = mMacWithGatt.get(bleDevice.getAddress());
        if (bluetoothGatt != null) {
        	bluetoothGatt.disconnect();
        }
    }

    /**
     * 获取远端的service、characteristics等
     * @param device
     * 
     * @return List<BluetoothGattService>
     */
    public List<BluetoothGattService> getSupportedGattServices(BluetoothDevice device) {
    	// Returns null for an unknown device; before discovery has completed the list may not yet
    	// hold the peer's services.
    	BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
        if (bluetoothGatt == null) {
        	ALog.i("the bluetoothGatt is null");
            return null;
        }
        return bluetoothGatt.getServices();
    }

    /**
     * 连接到远程蓝牙设备
     * 
     * @param bluetoothDevice
     * 
     * @return boolean
     */
    public synchronized boolean connect(final BluetoothDevice bluetoothDevice, BleGattCallback callback){
    	// Always returns true. If the device already has a connection, the new callback is not
    	// stored and the old one keeps receiving events.
    	BluetoothGatt connectedBluetoothGatt = getBluetoothGatt(bluetoothDevice);
        if(connectedBluetoothGatt != null) {
        	ALog.i("connectedBluetoothGatt is not null ");
        	return true;
        } else {
        	// Stored before connectGatt so that events arriving right after the connection starts
        	// can already find this callback.
        	mMacWithCallback.put(bluetoothDevice.getAddress(), callback);
        	ALog.i("blegattmanager", "blegattmanager connect mac:" + bluetoothDevice.getAddress());
            // autoConnect is false, so a single direct connection attempt is made; every
            // connection shares bleGattCallback.
            BluetoothGatt bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, bleGattCallback);
            mMacWithGatt.put(bluetoothDevice.getAddress(), bluetoothGatt);
            return true;
        }
    }

    /**
     * Always returns true; discovery itself runs later on the handler thread.
     */
    public boolean startDiscoverServices(BluetoothGatt bluetoothGatt) {
    	PushBleCmd pushBleCmd = new PushBleCmd();
    	pushBleCmd.bluetoothGatt = bluetoothGatt;
    	mHandler.sendMessage(mHandler.obtainMessage(PUSH_BLE_CMD_DISCOVERY, pushBleCmd));
    	
    	return true;
    }
    
    /**
     * 刷新远程设备的Rssi
     * @param bluetoothDevice
     * 
     */
    public void readRssi(BluetoothDevice bluetoothDevice){
    	// Sent directly rather than queued; the result comes back through onReadRemoteRssi.
    	BluetoothGatt bluetoothGatt = getBluetoothGatt(bluetoothDevice);
    	if (bluetoothGatt != null) {
    	  bluetoothGatt.readRemoteRssi();
    	}
    }

    /**
     * 读取remote蓝牙设备特征的值
     * 
     * @param bluetoothDevice
     * @param bluetoothGattCharacteristic
     */
    public void readValue(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic){
    	// Does nothing for an unknown device; the value arrives later through
    	// onCharacteristicRead.
    	BluetoothGatt bluetoothGatt = getBluetoothGatt(bluetoothDevice);
        if (bluetoothGatt != null) {
        	PushBleCmd pushBleCmd = new PushBleCmd();
        	pushBleCmd.bluetoothGatt = bluetoothGatt;
        	pushBleCmd.characteristic = bluetoothGattCharacteristic;
        	mHandler.sendMessage(mHandler.obtainMessage(PUSH_BLE_CMD_READ, pushBleCmd));
        }
    }
    
    /**
     * Enabling locally only routes incoming notifications. The peer starts sending only after the
     * descriptor write. That write is queued behind earlier operations, as the stack takes one at a
     * time.
     */
    public void setCharacteristicNotification(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean enabled){
    	BluetoothGatt bluetoothGatt = getBluetoothGatt(bluetoothDevice);
        if (bluetoothGatt != null) {
        	bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled);
        	BluetoothGattDescriptor clientConfig = bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        	  // device specific implementation to enable notification
        	if (clientConfig != null) {
                if (enabled) {
                	clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                	clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
        	  PushBleCmd pushBleCmd = new PushBleCmd();
        	  pushBleCmd.bluetoothGatt = bluetoothGatt;
        	  pushBleCmd.characteristic = bluetoothGattCharacteristic;
        	  // The queued command carries this value so the handler writes the matching enable or
        	  // disable bytes.
        	  pushBleCmd.value = clientConfig.getValue();
        	  mHandler.sendMessage(mHandler.obtainMessage(PUSH_BLE_CMD_DESCRIPTOR, pushBleCmd));
        	}
        }
    }
    
    /**
     * 设置remote 设备的特征值
     * @param bluetoothDevice
     * @param bluetoothGattCharacteristic
     */
    public void writeValue(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic){
        BluetoothGatt bluetoothGatt = getBluetoothGatt(bluetoothDevice);
        // Skips the write if nothing has been set on the characteristic; the caller must call
        // setValue before this method.
        if ((bluetoothGatt != null) && (bluetoothGattCharacteristic.getValue() != null)){
        	PushBleCmd pushBleCmd = new PushBleCmd();
        	pushBleCmd.bluetoothGatt = bluetoothGatt;
        	pushBleCmd.characteristic = bluetoothGattCharacteristic;
        	// The copy keeps the bytes fixed even if the caller changes the characteristic's value
        	// before the queued write runs; the handler sets them back on the characteristic just
        	// before writing.
        	pushBleCmd.value = bluetoothGattCharacteristic.getValue().clone();
        	mHandler.sendMessage(mHandler.obtainMessage(PUSH_BLE_CMD_WRITE, pushBleCmd));
        }
      }
    
    /**
     * length gives the key size in bytes and key the text passed with the buffer to
     * Conversion.hexStringtoByte; a non-numeric length makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void writeKey(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic mWriteCharacteristic, String length, String key) {
    	
    	BluetoothGatt bluetoothGatt = getBluetoothGatt(bluetoothDevice);
    	if (bluetoothGatt != null) {
    		int len = Integer.parseInt(length);
    		byte[] value = new byte[len];
    		Conversion.hexStringtoByte(key, value);
    		if (mWriteCharacteristic != null) {
    			int packetCount;
    			// The frame holds the key, one length byte and two trailing marker bytes. For
    			// len=16: 19 bytes, remain=2, packetCount becomes 2, frame=34 bytes. For len=14:
    			// 17 bytes, remain=0, one 17-byte packet.
    			int remain = (len + 3) % WRITE_LENGTH;
    			packetCount = (len + 3)/WRITE_LENGTH;
    			byte[] frame;
    			if (remain > 0) {
    				frame = new byte[(packetCount + 1) * WRITE_LENGTH];
    				packetCount ++;
    			} else {
    				frame = new byte[packetCount * WRITE_LENGTH];
    			}
    			// The frame is always at least len+3 bytes, so the key, the length byte at index
    			// len and the two markers never overlap.
    			System.arraycopy(value, 0, frame, 0, len);
    			frame[len] = (byte)(len & 0xff);
    			frame[frame.length - 2] = 0x56;
    			frame[frame.length - 1] = 0x78;
    			for (int i = 0; i < packetCount; i++) {
    				byte[] packet = new byte[WRITE_LENGTH];
    				System.arraycopy(frame, i * WRITE_LENGTH, packet, 0, WRITE_LENGTH);
    				// Packets are written directly, bypassing the queue, and spaced 32 ms apart.
    				// The calling thread blocks for about packetCount × 32 ms.
    				mWriteCharacteristic.setValue(packet);
    				bluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    				// Counts every packet sent; callers can read or reset the total through
    				// getmSendCount and setmSendCount.
    				mSendCount++;
    				try {
						Thread.sleep(32);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
	}
    
    private int mSendCount = 0;
    
    public int getmSendCount() {
		return mSendCount;
	}
    
    public void setmSendCount(int mSendCount) {
		this.mSendCount = mSendCount;
	}
    
    /**
     * Shared by every connection; each handler finds the target BleGattCallback by
     * gatt.getDevice().getAddress().
     */
    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        	BluetoothDevice device = gatt.getDevice();
        	BleGattCallback callback = getCallback(device.getAddress());
            if(callback != null) {
            	callback.onCharacteristicChanged(characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	BluetoothDevice device = gatt.getDevice();
            	BleGattCallback callback = getCallback(device.getAddress());
                if(callback != null) {
                	callback.onCharacteristicRead(characteristic, status);
                }
            }
            // A read releases the queue's wait whether it succeeded or not.
            synchronized(mHandler) {
            	mHandler.notifyAll();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	BluetoothDevice device = gatt.getDevice();
            	BleGattCallback callback = getCallback(device.getAddress());
                if(callback != null) {
                	callback.onCharacteristicWrite(characteristic, status);
                }
            }
            // A write releases the queue's wait whether or not it succeeded.
            synchronized(mHandler) {
        		mHandler.notifyAll();
        	}
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	String deviceMac = gatt.getDevice().getAddress();
        	BleGattCallback callback = getCallback(deviceMac);
        	ALog.i("RFTempp", "onConnectionStateChange mac:" + deviceMac);
            // A non-success status, whatever newState is, tears the connection down and reports
            // onDisconnected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                	// Discovery is only queued here, so onConnected usually reaches the caller
                	// before onServicesDiscovered.
                	boolean result = startDiscoverServices(gatt);
                	if (result) {
                	} else {
                		synchronized(BleGattManager.this) {
                			mMacWithGatt.remove(deviceMac);
                		}
                	}
                	if(callback != null) {
                		callback.onConnected();
                		ALog.i("-----------connected ");
                	}
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                	// The callback was fetched before this removal, so onDisconnected still
                	// reaches the caller.
                	disconnect(deviceMac);
                	if(callback != null) {
                		callback.onDisconnected();
                		ALog.i("----------disconnected");
                	}
                }
            } else {
            	disconnect(deviceMac);
            	if(callback != null) {
            		callback.onDisconnected();
            	}
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        	if (status == BluetoothGatt.GATT_SUCCESS) {
        		BluetoothDevice device = gatt.getDevice();
                BleGattCallback callback = getCallback(device.getAddress());
                if (callback != null) {
                	callback.onReadRemoteRssi(rssi, status);
                }
        	}
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	BluetoothDevice device = gatt.getDevice();
                ALog.i("RFTempp", "onServicesDiscovered mac:" + device.getAddress());
            	BleGattCallback callback = getCallback(device.getAddress());
                if(callback != null) {
                	callback.onServicesDiscovered(status);
                }
                // Only a successful discovery notifies; after a failed one the queue waits the
                // full 2000 ms before the next command.
                synchronized(mHandler) {
            		mHandler.notifyAll();
            	}
            }
        }

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothDevice device = gatt.getDevice();
                BleGattCallback callback = getCallback(device.getAddress());
                if(callback != null) {
                	callback.onDescriptorWrite(descriptor, status);
                }
			}
			// A descriptor write releases the queue's wait whether it succeeded or not.
			synchronized(mHandler) {
				mHandler.notifyAll();
			}
		}
        
    };
    
    /**
     * The boolean results of these methods are not used by the dispatch code above.
     */
    public interface BleGattCallback {
    	public void onConnected();
    	public void onDisconnected();
    	public void onReadRemoteRssi(int rssi, int status);
        public boolean onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
        public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status);
        public boolean onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);
        public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);
        public void onServicesDiscovered(int status);
    }
}
