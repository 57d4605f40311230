/*
 * Writes log messages to Android logcat and, while bLog2File is true, also appends them as "tag/
 * message" lines to one file in a boxasstlogs directory. prepare() must run first. It picks
 * external storage when mounted and the app files directory otherwise, empties the log directory
 * once it reaches 1 MiB, and opens a new file named with the device model and time, headed with
 * device build info. The tagless i and e take the tag, method and line from the call stack, and
 * finish() closes the file.
 */
package com.galnovan.boxassistant;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ALog
{
	static FileOutputStream fos;
	static boolean bLog2File = false;
	static String logpath;
	
	
	static public void prepare()
	{
		File fdir = null;
		try
		{
			 if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
			 {
				 fdir = AssistantApplication.appContext.getFilesDir();
			 }
			 else
				 fdir = Environment.getExternalStorageDirectory();
		}
		catch (Exception e) 
		{
		}
		if( fdir==null)
			bLog2File=false;
		else
		{
			logpath = fdir.getAbsolutePath()+"/boxasstlogs";
			// Pruning runs before the new file is opened, so the file this session writes is never
			// among those deleted.
			delAllIfTotalMoreThanOneMillion();
			if( bLog2File )
			{
				try 
				{
					File fl = new File(logpath);
					if( !fl.exists() )
						fl.mkdir();
					fos = new FileOutputStream(logpath+"/"+makeLogFileName());
					fos.write(DeviceBuildInfo.getInfo().toString().getBytes());
				}
				catch (Exception e) 
				{
					// A failure creating the directory or file turns file logging off, so later
					// calls go to logcat alone.
					bLog2File=false;
				}
			}
		}
	}
	
	static public void finish()
	{
		if( bLog2File&&fos!=null )
		{
			try
			{
				fos.close();
				fos = null;
			}
			catch (Exception e) 
			{
			}	
		}
	}
	
	static public void i(String tag,String log)
	{
		if( bLog2File )
		{
			String infostr = tag+"/  "+log+"\n";
			log2FileBytes(infostr.getBytes());
			Log.i(tag, log);
		}
		else
			Log.i(tag, log);
	}
	
	//默认方法，用类名作tag,自动取行号及log
	static public void i(String log)
	{
		final StackTraceElement invoke = getInvoker();
		final String tag = invoke.getClassName();
		log = "【"+invoke.getMethodName()+":"+invoke.getLineNumber()+"】"+log;
		if( bLog2File )
		{
			String infostr = tag+"/  "+log+"\n";
			log2FileBytes(infostr.getBytes());
			Log.i(tag, log);
		}
		else
			Log.i(tag, log);
	}
	
	static public void e(String log)
	{
		final StackTraceElement invoke = getInvoker();
		final String tag = invoke.getClassName();
		log = "【"+invoke.getMethodName()+":"+invoke.getLineNumber()+"】"+log;
		if( bLog2File )
		{
			String infostr = tag+"/  "+log+"\n";
			log2FileBytes(infostr.getBytes());
			Log.e(tag, log);
		}
		else
			Log.e(tag, log);
	}
	
	// caller of the public logging method
	private static StackTraceElement getInvoker(){
		// Index 4 reaches the caller only when getInvoker is called straight from i(String) or
		// e(String); an extra frame in between shifts the result.
		return Thread.currentThread().getStackTrace()[4];
	}
	
	static public void fmt(String tag,String fmt,Object...args)
	{
		String log = String.format(fmt, args);

		// With file logging on, fmt writes only to the file and not to logcat.
		if( bLog2File )
		{
			String infostr = tag+"/  "+log+"\n";
			log2FileBytes(infostr.getBytes());
		}
		else
			Log.i(tag, log);
	}	
	
	static String makeLogFileName()
	{
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String time = formatter.format(new Date());
		return "boxasst-log-"+Build.MODEL+"-"+time+".txt";
	}
	
	static void log2FileBytes(byte log[])
	{
		try
		{
			// Any exception, including one from fos being null, is caught and dropped, so logging
			// never throws from here.
			fos.write(log);
		}
		catch (Exception e) 
		{ }
	}	
	
	static void delAllIfTotalMoreThanOneMillion()
	{
		File logs = new File(logpath);
		if( logs.exists())
		{
			File fs[] = logs.listFiles();
			if( fs==null )
				return;
			// check total length
			long len = 0;
			for(File f : fs)
			{
				len += f.length();
			}
			// Example: three files of 400 KiB total 1,228,800 bytes, which is at least 1,048,576,
			// so every entry in the directory is deleted.
			if( len>=1024*1024 )
			{
				for(File f : fs)
				{
					f.delete();
				}				
			}
		}
				
	}
	
}
