/*
 * Wraps an Android BLE GATT connection to one device behind the ITg open/read/write interface.
 * open gets the adapter and starts a connection, and the outcome reaches the IFinish callback
 * later: 0 on connect, -1 on failure or disconnect. Callers register characteristic UUID strings
 * through the RegUUIDFor methods. GATT callbacks then either copy receive-characteristic
 * notifications into the buffer that a pending read is polling, or rebroadcast other values as
 * intents. write frames a payload into 17-byte chunks after checking signal strength. The receive
 * buffer, its fill index and RSSI are shared between caller threads and the GATT callback thread.
 */
package et.song.jni.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;
import et.song.tool.ETTool;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class ETBleClient implements ITg
{
	/**
	 * Actions sent through mContext.sendBroadcast; the READ, TH and BATT actions carry the
	 * characteristic's UUID string and value bytes as the "UUID" and "DATA" extras.
	 */
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "ET.SONG.JNI.BLE.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_DESCRIPTOR_WRITE = "ET.SONG.JNI.BLE.ACTION_GATT_DESCRIPTOR_WRITE";
	public final static String ACTION_GATT_READ = "ET.SONG.JNI.BLE.ACTION_GATT_READ";
	public final static String ACTION_GATT_TH = "ET.SONG.JNI.BLE.ACTION_GATT_TH";
	public final static String ACTION_GATT_BATT = "ET.SONG.JNI.BLE.ACTION_GATT_BATT";
	public final static String ACTION_DATA_AVAILABLE = "ET.SONG.JNI.BLE.ACTION_DATA_AVAILABLE";

	private static final String TAG = "ETBleClient";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice mBlueDevice;
	
	private Context mContext = null;
	private String mDeviceAddress = null;
	/**
	 * Last RSSI stored by onReadRemoteRssi; write compares against it right after requesting a new
	 * reading, so the check sees whichever reading completed last.
	 */
	public int RSSI = 0;
	
	public final static String EXTRA_DATA = "ET.SONG.JNI.BLE.EXTRA_DATA";
	public final static String COMMAND_STUDY_TIMEOUT = "1";

	/**
	 * Size of every chunk that write sends, padding included.
	 */
	private static final int WRITE_LENGTH = 17;
	
	/**
	 * mRecvData, mRecvLen and mIndex describe the read in progress: caller buffer, wanted length
	 * and bytes filled so far; null mRecvData means no read is waiting and incoming data is
	 * dropped.
	 */
	private byte[] mRecvData = null;
	private int mRecvLen = 0;
	/**
	 * Volatile because read polls it while Recv advances it from the GATT callback thread.
	 */
	private volatile int mIndex = 0;
	/**
	 * Address last passed to connectGatt; connect reuses mBluetoothGatt only while this matches
	 * and the handle is still open.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * True until read has enabled the receive characteristic; reset on disconnect so the next read
	 * enables it again.
	 */
	private boolean mIsFirst = true;
	
	private String UUID_SEND = ""; // 要写的UUID
	private String UUID_RECV = ""; // 收取数据的UUID
	private String UUID_ENABLE = "";
	private String UUID_COMMAND = "";
	private String UUID_TH = "";
	private String UUID_BATT = "";
	/**
	 * Registered UUID string to characteristic; registering two roles under the same string leaves
	 * only the later characteristic.
	 */
	private HashMap<String, BluetoothGattCharacteristic> mHashMap = new HashMap<String, BluetoothGattCharacteristic>();
	
	public ETBleClient(Context context, String deviceAddress) 
	{
		this.mContext = context;
		this.mDeviceAddress = deviceAddress;
	}
	
	/**
	 * Set by open; the connection callbacks report through it, so open must run before any
	 * connection event arrives.
	 */
	private IFinish mFinish;
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
		{
            int mStatus;
            Log.d("ETBleClient", "newState:" + newState);
            if(mBlueDevice != null)
            {
            	mStatus = mBluetoothManager.getConnectionState(mBlueDevice, BluetoothProfile.GATT);
            	Log.d("ETBleClient", "mStatus:" + mStatus);
            }
            
            // A connection with no gatt handle is reported as failure; otherwise success is
            // reported and service discovery starts, finishing in onServicesDiscovered.
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
            	if(mBluetoothGatt == null)
            	{
            		mFinish.OpenCallbk(-1);
            	}
            	else
            	{
            		mFinish.OpenCallbk(0);
	                mBluetoothGatt.discoverServices();
	                Log.i(TAG, "connect");
            	}
            } 
            else if(newState == BluetoothProfile.STATE_DISCONNECTED) 
            {
            	// Closing here nulls mBluetoothGatt, so the next connect builds a new gatt instead
            	// of taking the reconnect path.
            	mFinish.OpenCallbk(-1);
                Log.i(TAG, "disconnect");
                mIsFirst = true;
                gattClose();
            }
        }
		
		@Override 
        public void onServicesDiscovered(BluetoothGatt gatt, int status) 
		{
            // Only successful discovery is broadcast; a failed discovery sends no intent.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }
		
		@Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		{
			Log.i("ETBleClient", "onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) 
            {
                broadcastUpdate(characteristic, ACTION_GATT_READ);
            }
        }
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) 
		{
			Log.d("ETBleClient", "onCharacteristicWrite");
			
		}
		
		@Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
       	{
			// Exact string match against the registered UUIDs; UUID.toString yields lowercase, so
			// registered strings must use that form to match.
			String uuid = characteristic.getUuid().toString();
			if(uuid.equals(UUID_RECV))
			{
				// Receive data goes to the pending read buffer rather than to a broadcast.
				Recv(characteristic);
			}
			else if(uuid.equals(UUID_TH))
			{
				Log.i(TAG, "onCharacteristicChanged--UUID_TH");
                broadcastUpdate(characteristic, ACTION_GATT_TH);
			}
			else if(uuid.equals(UUID_BATT))
			{
				Log.i(TAG, "onCharacteristicChanged--UUID_BATT");
                broadcastUpdate(characteristic, ACTION_GATT_BATT);
			}
        }
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) 
	    {
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
                // 此处对设备的连接信号强度进行监控
				Log.i(TAG, Integer.valueOf(rssi).toString());
				// Kept for write's signal check.
				RSSI = rssi;
		    }
		};
		
		@Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
       	{
        	
        }
		
		@Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
       	{
        	Log.i(TAG, "--onDescriptorWrite--: "+status);
        	// Broadcast whatever the status, so listeners cannot tell success from failure by this
        	// intent alone.
        	broadcastUpdate(ACTION_GATT_DESCRIPTOR_WRITE);
        }
		
		@Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
       	{
			Log.i(TAG, "----onDescriptorRead status: " + status);
        	byte[] desc = descriptor.getValue();
        	if(desc != null)
        	{
        		Log.i(TAG, "----onDescriptorRead value: " + new String(desc));
        	}
        }
	};
	
	private void broadcastUpdate(String action)
	{
        Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }
	
	private void broadcastUpdate(BluetoothGattCharacteristic characteristic, String action)
	{
        Intent intent = new Intent(action);
        intent.putExtra("UUID", characteristic.getUuid().toString());
        intent.putExtra("DATA", characteristic.getValue());
        mContext.sendBroadcast(intent);
    }
	
	/**
	 * Copies one notification into the pending buffer at mIndex, clipped to mRecvLen. Example:
	 * mRecvLen 20, mIndex 17, a 5-byte packet gives 22 > 20, so only 3 bytes are copied and mIndex
	 * becomes 20, which ends read's wait. Synchronized with read's setup and teardown so no packet
	 * lands after the buffer is released.
	 */
	private synchronized void Recv(BluetoothGattCharacteristic characteristic)
	{	
		Log.i(TAG, String.valueOf((characteristic.getValue().length)));
		if(mRecvData != null && mIndex < mRecvData.length)
		{
			if((mIndex + characteristic.getValue().length) > mRecvLen)
			{
				System.arraycopy(characteristic.getValue(), 0, mRecvData, mIndex, (mRecvLen - mIndex));
				mIndex += (mRecvLen - mIndex);
			}
			else 
			{
				System.arraycopy(characteristic.getValue(), 0, mRecvData, mIndex, characteristic.getValue().length);
				mIndex += characteristic.getValue().length;
			}
		}
	}
	
	/**
	 * True means a connection attempt started, not that the device is connected; the result
	 * arrives in onConnectionStateChange.
	 */
	public boolean connect(final String address) 
	{	
		boolean ret = false;
		BluetoothDevice device = null;
		Log.i(TAG, "address:" + address);
		Log.i(TAG, "mBluetoothAdapter:" + mBluetoothAdapter);
        if (mBluetoothAdapter == null || address == null) 
        {
            return false;
        }
        
        Log.i(TAG, "mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
        Log.i(TAG, "mBluetoothGatt:" + mBluetoothGatt);
        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null)
        {
            return mBluetoothGatt.connect();
        }
        
        device = mBluetoothAdapter.getRemoteDevice(address);
        mBlueDevice = device;
        Log.i(TAG, "device:" + device);
        if (device == null) 
        {
            ret = false;
        }
        else
        {
			Log.i(TAG, "pre-mBluetoothGatt:" + mBluetoothGatt);
			// autoConnect false makes a direct attempt; the callback receives all later events for
			// this gatt.
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
			Log.i(TAG, "mBluetoothGatt:" + mBluetoothGatt);
			mBluetoothDeviceAddress = address;
			ret = true;
        }
        
        return ret;
    }
	
	/**
	 * Only requests the disconnect; the handle is closed later by the disconnected callback.
	 */
	public void disconnect() 
	{
		Log.d("ETBleClient", "Method-->disconnect");
        if (mBluetoothAdapter != null && mBluetoothGatt != null)
        {
            mBluetoothGatt.disconnect();
        }
    }
	
	/**
	 * Same as disconnect; resources are released by gattClose once the disconnected state is
	 * reported.
	 */
	@Override
	public void close() 
	{
		Log.d("ETBleClient", "Method-->disconnect-close");
        if (mBluetoothAdapter != null && mBluetoothGatt != null)
        {
            mBluetoothGatt.disconnect();
        }
    }
	
	/**
	 * Releases the handle and nulls it so later calls see no connection.
	 */
	private void gattClose()
	{
        Log.d("ETBleClient", "Method-->close");
        if (mBluetoothGatt == null) 
        {
            return;
        }
        
        mBluetoothGatt.close();
        mBluetoothGatt = null;
	}
	
	/**
	 * Returns whether the request started; the value arrives later in onReadRemoteRssi.
	 */
	public boolean readRemoteRssi()
	{
		return (mBluetoothGatt == null) ? false : mBluetoothGatt.readRemoteRssi();
	}
	
	public String getDeviceName()
	{
		return (mBlueDevice == null) ? null : mBlueDevice.getName();
	}
	
	/**
	 * Requires a live gatt from connect; mBluetoothGatt is not checked here.
	 */
	public void discoverServices()
	{
		mBluetoothGatt.discoverServices();
	}
	
	/**
	 * False when not opened or connected, or when the stack refuses the write.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) 
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			return false;
		}
		
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}
	
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) 
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			return;
		}
		
		Log.i(TAG, "read uuid:" + characteristic.getUuid().toString());
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Blocks the caller for 500 ms, enables local delivery, then writes the enable value to the
	 * client configuration descriptor so the device starts sending; the descriptor write completes
	 * in onDescriptorWrite.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) 
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null) 
		{
			return;
		}
		
		try 
		{
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	
		final BluetoothGattDescriptor clientConfig  = characteristic
				.getDescriptor(UUID
						.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(clientConfig);
	}
	
	/**
	 * Null before a connection or after the gatt is closed.
	 */
	public List<BluetoothGattService> getSupportedGattServices() 
	{
        return (mBluetoothGatt == null) ? null : mBluetoothGatt.getServices();
    }
	
	/**
	 * write sends through the characteristic stored under this string.
	 */
	public void RegUUIDForSend(String uuid, BluetoothGattCharacteristic characteristic)
	{
		UUID_SEND = uuid;
		mHashMap.put(UUID_SEND, characteristic);
	}
	
	/**
	 * Notifications from this UUID feed read instead of being broadcast.
	 */
	public void RegUUIDForRecv(String uuid, BluetoothGattCharacteristic characteristic)
	{
		UUID_RECV = uuid;
		mHashMap.put(UUID_RECV, characteristic);
	}
	
	/**
	 * Registers and immediately writes the single byte 0x01 to the characteristic; the write's
	 * result is ignored, so it needs a live connection to take effect.
	 */
	public void RegUUIDForEnable(String uuid, BluetoothGattCharacteristic characteristic)
	{
		UUID_ENABLE = uuid;
		mHashMap.put(UUID_ENABLE, characteristic);
		if(UUID_ENABLE != null)
		{
			BluetoothGattCharacteristic enableChar = mHashMap.get(UUID_ENABLE);
			if(enableChar != null)
			{
				byte[] b = new byte[1];
				b[0] = 0x01;
				enableChar.setValue(b);
				this.writeCharacteristic(enableChar);
				Log.i("ETBleClient", "ENABLE");
			}
		}
	}
	
	public void RegUUIDForCmd(String uuid, BluetoothGattCharacteristic characteristic)
	{
		UUID_COMMAND = uuid;
		mHashMap.put(UUID_COMMAND, characteristic);
	}
	
	/**
	 * TH and BATT store only the UUID; their notifications are rebroadcast as ACTION_GATT_TH and
	 * ACTION_GATT_BATT.
	 */
	public void RegUUIDForTH(String uuid)
	{
		UUID_TH = uuid;
	}
	
	public void RegUUIDForBATT(String uuid)
	{
		UUID_BATT = uuid;
	}
	
	/**
	 * Parses cmd as a decimal integer and writes it as one unsigned byte at offset 0, so
	 * COMMAND_STUDY_TIMEOUT "1" becomes byte 0x01; non-numeric text throws NumberFormatException.
	 */
	public void SendCmdToDevice(String cmd)
	{
		if(UUID_COMMAND != null)
		{
			BluetoothGattCharacteristic commandChar = mHashMap.get(UUID_COMMAND);
			if(commandChar != null)
			{
				int c = Integer.parseInt(cmd);
				commandChar.setValue(c, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				this.writeCharacteristic(commandChar);
			}
		}
	}
	
    /**
     * Starts a descriptor read; the value is only logged in onDescriptorRead.
     */
    public void getCharacteristicDescriptor(BluetoothGattDescriptor descritpor) 
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) 
        {
            return;
        }

        mBluetoothGatt.readDescriptor(descritpor); 
    }
	
	/**
	 * No commands are handled.
	 */
	@Override
	public void ioctl(int cmd) throws Exception 
	{

	}
	
	/**
	 * Reports -1 at once when no manager or adapter is available or a connect attempt cannot
	 * start; otherwise success or failure arrives later from the connection callback. The manager
	 * is kept across opens.
	 */
	@Override
	public void open(IFinish finish) throws Exception 
	{
		Log.d("ETBleClient", "ETBleClient-->open");
		mFinish = finish;
		if(mBluetoothManager == null)
		{
	    	mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
	    	if(mBluetoothManager == null)
	    	{
	    		mFinish.OpenCallbk(-1);
	    		return;
	    	}
		}
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if(mBluetoothAdapter == null)
        {
        	mFinish.OpenCallbk(-1);
        	return;
        }
        
        if(!connect(mDeviceAddress))
        {
        	mFinish.OpenCallbk(-1);
        }
	}
	
	/**
	 * Returns the bytes copied, from 0 to len; a null buf throws a plain Exception.
	 */
	@Override
	public int read(byte[] buf, int len) throws Exception 
	{	
		int ret = 0;
		if(buf == null)
		{
			throw new Exception();
		}
		
		if(UUID_RECV != null)
		{
			Log.i("ETBleClient", "Read");
			// First read enables the receive characteristic: notification if supported, else a
			// single read whose value is broadcast as ACTION_GATT_READ. mIsFirst is cleared even
			// when nothing is registered.
			if(mIsFirst)
			{
				Log.i("ETBleClient", "Read 2");
					if(UUID_RECV != null)
					{
						mIsFirst = false;
						BluetoothGattCharacteristic ch = mHashMap.get(UUID_RECV);
						if(ch != null)
						{
							int permission = ch.getPermissions();
							int properties = ch.getProperties();
							Log.i("getProperties", String.valueOf(properties) + " " + String.valueOf(permission));
							if((BluetoothGattCharacteristic.PROPERTY_NOTIFY & properties) > 0)
							{
								setCharacteristicNotification(ch, true);
							}
							else if((BluetoothGattCharacteristic.PROPERTY_READ & properties) > 0)
							{
								readCharacteristic(ch);
							}
						}
					}
			}
			// Publishing buffer, length and index together under the lock keeps Recv from seeing a
			// half-set state.
			synchronized(this)
			{
				mRecvData = buf;
				mRecvLen = len;
				mIndex = 0;
			}
			// Wait up to 5 seconds for Recv() to fill the buffer
			long time = ETTool.T();
			// Busy-polls until mIndex reaches len or 5000 elapse on ETTool.T's clock, occupying
			// the calling thread throughout.
			while(((ETTool.T() - time) < 5 * 1000)
					&& (mIndex < len));
			// Clearing mRecvData under the lock stops Recv from writing into the caller's buffer
			// after return.
			synchronized(this)
			{
				ret = mIndex;
				mRecvData = null;
			}
		}
		
		return ret;
	}

	@Override
	public int write(byte[] buf, int len) throws Exception 
	{
		Log.i("ETBleClient", "SEND--->write");
		// Connection state is only logged; this needs mBluetoothManager from open.
		int status = mBluetoothManager.getConnectionState(mBlueDevice, BluetoothProfile.GATT);
		Log.d("ETBleClient", "status:" + status);
		// Requests a fresh RSSI, but the reading arrives later, so the check below uses the stored
		// RSSI.
		boolean val = readRemoteRssi();
		if(val)
		{
			// Example: stored RSSI -105 is below -102, so nothing is sent and 0 is returned; -90
			// proceeds to send.
			if(RSSI < 0 && RSSI < -102)
			{
				len = 0;
			}
			else
			{
			    // With no send characteristic registered, nothing is sent and len is still
			    // returned.
			    if(UUID_SEND != null)
			    {
			    	BluetoothGattCharacteristic ch = mHashMap.get(UUID_SEND);
			    	if(ch != null)
			    	{
			    		// Packet: payload, 2-byte little-endian length, trailer 0x56 0x78,
			    		// padded and sent in WRITE_LENGTH-byte chunks
			    		int dataLen = len;
						// Example with len 20: 24 / 17 is 1, remainder 7, so 2 chunks and 34
						// bytes. The payload fills bytes 0 to 19, the length goes in 20 and 21,
						// then zero padding, then 0x56 0x78 at 32 and 33.
						int times = (dataLen + 4) / WRITE_LENGTH;
			    			// Example with len 30: 34 % 17 is 0, so exactly 2 chunks; the length
			    			// goes in 30 and 31 and the trailer directly follows at 32 and 33.
			    			int m = (dataLen + 4) % WRITE_LENGTH;
			    			byte[] data = null;
			    			if(m > 0)
			    			{
			    				data = new byte[WRITE_LENGTH * (times + 1)];
			    				times += 1;
			    			}
			    			else
			    			{
			    				data = new byte[WRITE_LENGTH * times];
			    			}
			    			
			    			// buf must hold at least len bytes.
			    			System.arraycopy(buf, 0, data, 0, dataLen);
			    			// Length is stored low byte first, so payloads above 65535 bytes lose
			    			// their upper bits.
			    			data[dataLen] = (byte) (dataLen & 0xFF);
			    			data[dataLen + 1] = (byte) ((dataLen >> 8) & 0xFF);
			    			
			    			// The trailer always occupies the last two bytes of the padded buffer,
			    			// not the bytes right after the length.
			    			data[data.length - 2] = (byte)0x56;
			    			data[data.length - 1] = (byte)0x78;
			    			for(int i = 0; i < times; i++)
			    			{
			    				byte[] subData = new byte[WRITE_LENGTH];
			    				System.arraycopy(data, i * WRITE_LENGTH, subData, 0, subData.length);
			    				ch.setValue(subData);
			    				// Stops at the first refused chunk; chunks already written have
			    				// been sent.
			    				if(!this.writeCharacteristic(ch))
			    				{
			    					len = -1;
			    					break;
			    				}
			    				// Each chunk is followed by a 32 ms pause before the next
			    				// setValue.
			    				Thread.sleep(32);
			    			}
			    	}
			    }
			}
		}
		else 
		{
			len = -1;
		}
		// Returns len once chunks were sent, 0 when the signal was too weak, and -1 when the RSSI
		// read could not start or a chunk write was not accepted.
		return len;
	}
}
