/*
 * Application entry point that, on startup, records the start time, exposes itself through
 * appContext and prepares ALog. It then starts AppService, initialises statistics and crash
 * handling, and starts DoorAlarmService unless the saved alarmNotify flag is false. It also
 * configures the image loader once on demand, checks whether a service is running, and builds a
 * cached device stamp of the form aphone-<id>.
 */
package com.galnovan.boxassistant;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorAlarmService;
import com.galnovan.boxassistant.statistic.StatisticManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.UUID;

public class AssistantApplication extends Application{
	public static Context appContext;

	public static boolean newVersionDownloaded = false;
	public static boolean mAutoJump = false;
	public static String currentActivity=null;
	public static final boolean DEBUG = false;
	public static final boolean TVMODE = false ;
	
    public static long startTime = 0;
    
    public static final int GuideCode = 2;
	@Override
	public void onCreate() {
		super.onCreate();
		startTime = System.currentTimeMillis();
		// appContext must be set before ALog.prepare, which falls back to appContext.getFilesDir()
		// when external storage is not mounted.
		appContext = this;
		ALog.prepare();
		startService(new Intent(this, AppService.class));
		StatisticManager.getInstance().init(this, false);
		CrashHandler.getInstance().init();
		// The flag defaults to true, so the door alarm service starts when nothing has been saved.
		boolean doorAlramNofiy = SaveInstance.getInstance().getBoolean("alarmNotify", true);
		if(doorAlramNofiy)
		{
			startService();
		}
	}
	
	/**
	 * The same Intent is kept so stopService stops what startService started; stopService does
	 * nothing before the first start.
	 */
	private Intent service;
	public void stopService()
	{
		if( service!=null )
			stopService(service);
	}

	public void startService()
	{
		if( service==null )
			service = new Intent(this, DoorAlarmService.class);
		this.startService(service);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	private boolean imageLoaderInited;
	public void initImageLoader() {
		if(!imageLoaderInited){
			imageLoaderInited = true;
			// Uses a 50 MiB disk cache with MD5-named files and five loader threads at two below
			// normal priority, and handles requests first in, first out.
			ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
		    .threadPriority(Thread.NORM_PRIORITY - 2)
		    .denyCacheImageMultipleSizesInMemory()
		    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
		    .diskCacheSize(50 * 1024 * 1024) // 50 Mb
		    .tasksProcessingOrder(QueueProcessingType.FIFO)
		    .writeDebugLogs()
		    .threadPoolSize(5)
		    .build();
			ImageLoader.getInstance().init(configuration);
		}
	}
	
	// check services start or not
	public boolean isServiceWork(Context mContext, String serviceName) {
		
		ALog.i("isServiceWork"+serviceName);
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 40 running services are returned, so a service outside that list reports false.
		List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40);
		if(myList.size()<=0){
			return false;
		}
		for (int i = 0; i < myList.size(); i++) {
			String mName = myList.get(i).service.getClassName();

			ALog.i("isServiceWork mName--"+mName);
			if (mName.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}
	
	private static String stampf ;
	
    public static String getStampf()
    {
    	// Computed once and cached in a static field for the life of the process.
    	if (stampf == null)
    	{ 
    	 String deviceId;
		 deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		 // An empty or null ANDROID_ID falls back to a UUID saved in the app files directory, then
		 // to Build.SERIAL if reading that fails.
		 if (deviceId == null || deviceId.equals("")) {
			 deviceId = getSavedUUID();
			
			 if (deviceId==null)
				 deviceId = Build.SERIAL;
		 }
		 
		 stampf = "aphone-"+deviceId;
		 ALog.i("the stampf is :"+stampf);
    	}
        return stampf;
    }
    private static String getSavedUUID() {
   	 File f = new File(appContext.getFilesDir(), "devid");
   	 String uuid=null;
   	 try {
			// The UUID is written only on first use, so later launches read back the same id; any
			// exception yields null.
			if (!f.exists()) {
				FileOutputStream w = new FileOutputStream(f);
				uuid = UUID.randomUUID().toString();
				w.write(uuid.getBytes());
				w.close();
			}
			RandomAccessFile r = new RandomAccessFile(f, "r");
			byte[] b = new byte[(int) r.length()];
			r.readFully(b);
			r.close();
			uuid = new String(b);
   	 } catch (Exception e) {
   		e.printStackTrace();
   		uuid = null;
   	 }
   	 return uuid;
   }
}
