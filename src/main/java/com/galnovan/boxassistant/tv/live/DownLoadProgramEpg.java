package com.galnovan.boxassistant.tv.live;

import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.live.epg.NetEpgListener;
import com.galnovan.boxassistant.tv.live.epg.NetEpgManager;
import com.galnovan.boxassistant.tv.live.epg.NetEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fetches one day's schedule of a channel through NetEpgManager (queryDayChannel) and hands it
 * to the listener as EpgService items. The values set by init/setDateInfo are read when run()
 * starts, so the same runnable can be reused for the next request.
 */
public class DownLoadProgramEpg implements Runnable {

	public interface DownLoadListener {
		/** result 1 = loaded (the list may be empty), 0 = bad request. Called on a worker thread. */
		void Result(int result, ArrayList<EpgService> list, int mode);
	}

	private DownLoadListener mListener;
	private String mAreaCode;
	private int mServiceId;
	private int mTsId;
	private String mDate;

	public void setListener(DownLoadListener listener) {
		mListener = listener;
	}

	public void setAreaCode(String areaCode) {
		mAreaCode = areaCode;
	}

	public synchronized void init(int serviceId, int tsId) {
		mServiceId = serviceId;
		mTsId = tsId;
	}

	/** @param date "yyyy-MM-dd" */
	public synchronized void setDateInfo(String date) {
		mDate = date;
	}

	@Override
	public void run() {
		int tsId, serviceId;
		String day;
		synchronized (this) {
			tsId = mTsId;
			serviceId = mServiceId;
			day = mDate;
		}
		final DownLoadListener listener = mListener;
		Date date = null;
		try {
			if (day != null)
				date = new SimpleDateFormat("yyyy-MM-dd").parse(day);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date == null) {
			if (listener != null)
				listener.Result(0, null, 0);
			return;
		}
		String area = mAreaCode != null ? mAreaCode : RuntimingConfig.getAreaCode();
		NetEpgManager.getInstance().retrieveScheEventsByDate(tsId, serviceId, area, date, new NetEpgListener() {
			@Override
			public void postEvent(ArrayList<NetEvent> events, Object appData) {
				if (listener != null)
					listener.Result(1, toEpgServices(events), 0);
			}
		}, null);
	}

	private static ArrayList<EpgService> toEpgServices(ArrayList<NetEvent> events) {
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		ArrayList<EpgService> list = new ArrayList<EpgService>();
		for (NetEvent e : events) {
			EpgService item = new EpgService();
			Date start = new Date(e.getStartTime());
			item.tsID = e.getTsId();
			item.serviceID = e.getServiceId();
			item.serviceName = ProgramManager.getInstance().getProgramNameById(item.tsID, item.serviceID);
			item.eventID = e.getEventId();
			item.eventName_zh = e.getName_zh();
			item.duration = (int) e.getDuration();
			item.date = dayFormat.format(start);
			item.time = timeFormat.format(start);
			item.show_time = item.time.substring(0, 5);
			list.add(item);
		}
		return list;
	}
}
