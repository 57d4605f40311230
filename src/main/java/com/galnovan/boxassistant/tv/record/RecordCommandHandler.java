package com.galnovan.boxassistant.tv.record;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;

/**
 * Speaks the box's recording module "pvr" (commands pvr_record, pvr_undo, ...). Creating the
 * singleton registers it with ProtocolHub; replies go to the one OnRecordListener on the
 * receiving thread.
 */
public class RecordCommandHandler implements RecordHandler, ProtocolHandler {
	public static final String MODULE = "pvr";

	private static RecordCommandHandler sInstance;
	private volatile OnRecordListener mListener;

	private RecordCommandHandler() {
		ProtocolHub.getInstance().setModuleHandler(MODULE, this);
	}

	public static synchronized RecordCommandHandler getInstance() {
		if (sInstance == null) {
			sInstance = new RecordCommandHandler();
		}
		return sInstance;
	}

	public void setOnRecordListener(OnRecordListener listener) {
		mListener = listener;
	}

	@Override
	public void send(String msg) {
		ALog.i("pvr send " + msg);
		ProtocolHub.getInstance().send(MODULE, msg);
	}

	@Override
	public void OnProtocolCome(String cmdAndData) {
		// Only the first ':' separates, so the JSON after it keeps its own colons.
		int colon = cmdAndData.indexOf(':');
		String cmd = (colon < 0 ? cmdAndData : cmdAndData.substring(0, colon)).trim();
		String data = colon < 0 ? "" : cmdAndData.substring(colon + 1);
		OnRecordListener listener = mListener;
		if (listener != null && cmd.length() > 0) {
			listener.processMessage(cmd, data);
		}
	}
}
