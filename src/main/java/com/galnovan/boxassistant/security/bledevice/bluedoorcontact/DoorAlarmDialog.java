/*
 * Activity that lists the pending safety alarm events held by SmartSafetyEventsManager. onCreate
 * copies the manager's current events into groupInfo once and finishes at once if there are none.
 * Tapping any row closes it, and so does onPause, so it never stays open in the background.
 * SafeEventAdapter renders each event with a name, MAC, time, description and an icon chosen from
 * phrases in the event text.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SmartSafetyEventsManager;
import com.galnovan.boxassistant.utils.Utils;

import java.util.ArrayList;

public class DoorAlarmDialog extends Activity {

	private LayoutInflater listContainer;
	private SafeEventAdapter eventAdpter;
	/**
	 * Snapshot copied in onCreate; later changes in SmartSafetyEventsManager do not reach this
	 * list.
	 */
	private ArrayList<SafeAlarmEvent> groupInfo = new ArrayList<SafeAlarmEvent>();
	private Button exitBtn, closeBtn;
	private ListView dEventsList;
	private String mac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout must be set before findViewById, or the lookups return null.
		setContentView(R.layout.door_alarm_notifydialog);

		listContainer = LayoutInflater.from(this);
		dEventsList = (ListView) findViewById(R.id.safe_event_list);
		eventAdpter = new SafeEventAdapter();
		dEventsList.setAdapter(eventAdpter);
		mac = getIntent().getExtras().getString("alarm_door_mac");

		// With no events the activity finishes straight away and the list is never filled.
		if (SmartSafetyEventsManager.getInstance().getGroupInfo().size() > 0) {
			groupInfo.clear();
			groupInfo.addAll(SmartSafetyEventsManager.getInstance()
					.getGroupInfo());
			eventAdpter.notifyDataSetChanged();
		} else {
			this.finish();
		}

		// Any row tap closes the activity; the position is not used.
		dEventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				finish();
			}
		});
		
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Finishing on pause means leaving the screen closes it, and showing the events again needs a
	 * new launch.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Rows are read straight from groupInfo by position; getItem returns null and getItemId 0 for
	 * every row.
	 */
	private class SafeEventAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groupInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated only when there is none to recycle; its holder is stored as
			// the tag so reused rows skip the findViewById lookups.
			if (convertView == null) {

				convertView = listContainer.inflate(R.layout.dialog_event_item,
						null);
				EventHolder holder = new EventHolder();
				convertView.setTag(holder);

				holder.eventDesc = (TextView) convertView
						.findViewById(R.id.dialog_event_desc);
				holder.eventName = (TextView) convertView
						.findViewById(R.id.dialog_event_door_name);
				holder.eventTime = (TextView) convertView
						.findViewById(R.id.dialog_event_time);

				holder.eventMac = (TextView) convertView
						.findViewById(R.id.dialog_event_mac);

				holder.safe_event_icon = (ImageView) convertView
						.findViewById(R.id.dialog_safe_event_icon);
			}

			EventHolder holder = (EventHolder) convertView.getTag();
			SafeAlarmEvent devent = groupInfo.get(position);
			String event;
			// A null entry skips all binding, so a recycled row keeps whatever it last showed.
			if (devent != null) {
				event = devent.getEvent();
				// The icon comes from the first localized phrase found in the event text, so this
				// order decides when the text contains more than one. If none match, the icon is
				// cleared.
				if (event.indexOf(getResources().getString(
						R.string.door_people_enter)) >= 0) {
					holder.safe_event_icon.setImageDrawable(
							getResources()
									.getDrawable(R.drawable.enter_home));
				} else if (event.indexOf(getResources().getString(
						R.string.door_open)) >= 0) {
					holder.safe_event_icon.setImageDrawable(
							getResources()
									.getDrawable(R.drawable.open_door));
				} else if (event.indexOf(getResources().getString(
						R.string.door_people_leave)) >= 0) {
					holder.safe_event_icon.setImageDrawable(
							getResources()
									.getDrawable(R.drawable.leave_home));
				} else if (event.indexOf(getResources().getString(
						R.string.door_close)) >= 0) {
					holder.safe_event_icon.setImageDrawable(
							getResources()
									.getDrawable(R.drawable.close_door));
				} else if (event.indexOf(getResources().getString(
						R.string.door_moved)) >= 0) {
					holder.safe_event_icon.setImageDrawable(getResources()
							.getDrawable(R.drawable.door_people_moved));
				} else {
					holder.safe_event_icon.setImageDrawable(null);
				}
				holder.eventDesc.setText(devent.getEvent());
				holder.eventTime.setText(devent.getEventDate());

				// The normalized MAC is shown wrapped in parentheses next to the name.
				holder.eventMac.setText("(" + Utils.getStringMac(devent.getMac())+ ")");

				holder.eventName.setText(devent.getName());
			}
			return convertView;

		}

		/**
		 * Caches the row's views; the fields are filled once, when the row is first inflated.
		 */
		private class EventHolder {
			TextView eventDesc;
			TextView eventTime;
			TextView eventName;
			TextView eventMac;
			ImageView safe_event_icon;
		}
	}
}
