/*
 * Shows one program group's channels in a drag-sort list and lets the user reorder, swipe-remove,
 * bulk-delete or move checked channels to another group. changeData binds a map list for display
 * and the group's Program list, and every edit changes both lists at the same index, so they must
 * stay aligned. An EditionController has to be set before any edit, because the drop, remove, move
 * and delete paths call savedEdition on it. Its onSave callback records the edited lists per group
 * index, onPrepare clears that record, and onSynchronization passes it to LiveCommandHandler.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.LiveCommandHandler;
import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.adapter.EditChannelAdapter;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.edit.dragsort.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditionLayout extends FrameLayout {

	private DragSortListView mDragSortListView;
	private EditChannelAdapter mAdapter;

	private ArrayList<HashMap<String, Object>> mMapList;
	/**
	 * Static, so shared by every instance; holds the Program list of the group being edited,
	 * index-aligned with mMapList.
	 */
	private static List<Program> mTempEditList;
	/**
	 * Program list of the target group chosen in the last move dialog, also static.
	 */
	private static List<Program> mTempMoveChannelList;
	/**
	 * Display maps of removed channels; swipe removal adds to it only in the default group.
	 */
	private List<HashMap<String, Object>> mTempDeleteMapList;

	private final String LOGIC_NUM = "channel_logic_num";
	private final String CHANNEL_NAME = "channel_name";

	private Toast mToast;

	/**
	 * Edited Program lists keyed by group index; stays null until cleanEditedData first runs.
	 */
	private HashMap<Integer, List<Program>> mEditionMapList;

	private int mGroupIndex;
	private int mMoveToIndex;
	private int groupSize;
	/**
	 * Index of the default group, treated as the "all channels" group that is never offered as a
	 * move target.
	 */
	private int mAllIndex;

	/**
	 * Set after a move so that the next onSave also stores the target group's list.
	 */
	private boolean isMoved;

	private EditionController mEditionController;

	public EditionLayout(Context context) {
		super(context);
		if (!isInEditMode()) {
			initView();
		}
	}

	public EditionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			initView();
		}
	}

	public EditionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			initView();
		}
	}

	private void initView() {
		View.inflate(getContext(), R.layout.edit_layout, this);
		mDragSortListView = (DragSortListView) findViewById(R.id.edit_list);
		mDragSortListView.setDropListener(mChannelOnDrop);
		mDragSortListView.setRemoveListener(mChannelOnRemove);
		mDragSortListView.setOnItemLongClickListener(mOnItemLongClickListener);

		// Read once, so later changes to the group count in ProgramManager are not seen here.
		groupSize = ProgramManager.getInstance().getPubGroups().size();
		mAllIndex = ProgramManager.getInstance().getDefaultGroupIndex();
		mToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
		mTempDeleteMapList = new ArrayList<HashMap<String, Object>>();
	}

	public void changeData(ArrayList<HashMap<String, Object>> maplist, int groupid) {
		mMapList = maplist;
		mGroupIndex = groupid;
		if (mAdapter != null) {
			// The adapter is created on the first call and only refreshed with the new list
			// afterwards.
			mAdapter.changeDateSetChanged(mMapList);
		} else {
			mAdapter = new EditChannelAdapter(getContext(), mMapList, R.layout.channel_edit_item, new String[] { LOGIC_NUM, CHANNEL_NAME }, new int[] { R.id.edit_channel_logicnum, R.id.edit_channel_name });
			mDragSortListView.setAdapter(mAdapter);
		}
		// groupid is used directly as an index into the public groups, so it must be within range.
		ProgramGroup group = ProgramManager.getInstance().getPubGroups().get(groupid);
		mTempEditList = group.getPrograms();
		mAdapter.setCheckBoxAvailable(true);
		mAdapter.setAllChecked(false);
	}

	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			mAdapter.setCheckBoxAvailable(true);
			return false;
		}
	};

	private DragSortListView.DropListener mChannelOnDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			ALog.i("from = " + from + ",to = " + to);
			// Equal indices mean the row was dropped where it started, so nothing changes.
			if (from != to) {
				mEditionController.savedEdition();
				HashMap<String, Object> item = mMapList.get(from);
				Program program = mTempEditList.get(from);
				mTempEditList.remove(from);
				// Both lists get the same remove-then-insert; dropping row 2 at 5 moves it to 5
				// and shifts rows 3 to 5 up by one in each list.
				mTempEditList.add(to, program);
				mMapList.remove(from);
				mMapList.add(to, item);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private DragSortListView.RemoveListener mChannelOnRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			if (mGroupIndex == ProgramManager.getInstance().getDefaultGroupIndex()) {
				mTempDeleteMapList.add(mMapList.get(which));
			}
			mEditionController.savedEdition();
			// The message is built before the removal below, while index which still names the
			// removed channel.
			String message = getResources().getString(R.string.delete) + ":" + mMapList.get(which).get(CHANNEL_NAME).toString();
			mMapList.remove(which);
			mTempEditList.remove(which);
			mToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
			mToast.show();
			mAdapter.notifyDataSetChanged();
		}
	};

	public void setEditionController(EditionController controller) {
		mEditionController = controller;
		mEditionController.setOnEditionListener(mOnEditionListener);
		mEditionController.setOnSynchronizedListener(mOnSynchronizedListener);
	}

	/** 对频道列表进行编辑操作的事件监听器 */
	private EditionController.OnEditionListener mOnEditionListener = new EditionController.OnEditionListener() {

		@Override
		public void onSave() {
			// The current group's list is always stored, and putting an existing key replaces the
			// earlier entry.
			if (isMoved)
				mEditionMapList.put(mMoveToIndex, mTempMoveChannelList);

			mEditionMapList.put(mGroupIndex, mTempEditList);

			isMoved = false;
		}

		@Override
		public void onPrepare() {
			cleanEditedData();
		}

		@Override
		public void onMove(View view) {
			String[] list;
			// In the default group only one index is excluded, since it equals mAllIndex;
			// otherwise both the own group and the default group are left out.
			if (mGroupIndex == ProgramManager.getInstance().getDefaultGroupIndex()) {
				list = new String[groupSize - 1];
			} else {
				list = new String[groupSize - 2];
			}

			ALog.i("");
			int j = 0;
			for (int i = 0; i < groupSize; i++) {
				ALog.i("i= " + i);
				if (i != mGroupIndex && i != mAllIndex) {
					ProgramGroup group = ProgramManager.getInstance().getPubGroups().get(i);
					list[j] = group.getName();
					j++;
				}
			}

			AlertDialog dialog = new AlertDialog.Builder(getContext()).setItems(list, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// map the list position back to the group index, skipping the smaller excluded index first
					if (mGroupIndex != mAllIndex && which >= Math.min(mGroupIndex, mAllIndex)) {
						which++;
					}
					// Example with mAllIndex 0 and mGroupIndex 3: position 2 becomes 3 after the
					// first step and 4 here, while position 0 becomes only 1.
					if (which >= Math.max(mGroupIndex, mAllIndex)) {
						which++;
					}

					boolean changed = false;// true:有选中的选项 false:没有选中的选项
					ProgramGroup groupTemp = ProgramManager.getInstance().getPubGroups().get(which);
					mTempMoveChannelList = groupTemp.getPrograms();

					String groupName = groupTemp.getName();

					if (mTempMoveChannelList != null) {
						ALog.i("ChannelList(" + which + ") = " + mTempMoveChannelList.size());
					}

					String group_names = " ";
					int repeatcount = 0;
					// Each checked row is looked up in the target by matching both service id and
					// TS id.
					for (int i = 0; i < mMapList.size(); i++) {
						if ((Boolean) mMapList.get(i).get("checked")) {
							changed = true;
							int j = 0;
							for (j = 0; j < mTempMoveChannelList.size(); j++) {
								Program item = mTempMoveChannelList.get(j);
								if (item.getServiceId() == mTempEditList.get(i).getServiceId() && item.getTsId() == mTempEditList.get(i).getTsId()) {
									break;
								}
							}
							// j reaching the end means no match was found, so the program is
							// appended to the target.
							if (j == mTempMoveChannelList.size()) {
								mTempMoveChannelList.add(mTempEditList.get(i));
								// In the default group the row is kept and only unchecked;
								// elsewhere it is removed from both lists, and i is decremented so
								// the row that shifts into i is not skipped.
								if (mAllIndex == mGroupIndex) {
									mMapList.get(i).put("checked", false);
								} else {
									mMapList.remove(i);
									mTempEditList.remove(i);
									i--;
								}
							} else {
								// Channels already in the target are counted and their names
								// joined with "、" for the toast.
								repeatcount++;
								group_names = group_names + mMapList.get(i).get(CHANNEL_NAME).toString() + "、";
							}
						}
					}

					if (changed) {
						if (repeatcount > 0) {
							if (mToast != null) {
								mToast.cancel();
							}
							// Drops the trailing "、" separator; the text still starts with the
							// initial space.
							group_names = group_names.substring(0, group_names.length() - 1);
							mToast = Toast.makeText(getContext(), groupName + "中已有：" + group_names, Toast.LENGTH_SHORT);
							mToast.show();
						}

						mAdapter.startAnimation(false);

						// Remembered so that onSave can store the target group's list under this
						// index.
						mMoveToIndex = which;
						isMoved = true;

						mEditionController.savedEdition();
						
						if (mTempMoveChannelList != null) {
							
						}
					} else {
						mToast = Toast.makeText(getContext(), R.string.nothing_selected, Toast.LENGTH_SHORT);
						mToast.setGravity(Gravity.CENTER, 0, 0);
						mToast.show();
					}
				}
			}).create();
			ALog.i("");
			dialog.show();
		}

		@Override
		public void onDelete() {
			if (mTempDeleteMapList == null) {
				mTempDeleteMapList = new ArrayList<HashMap<String, Object>>();
			}
			// Clearing here also drops any maps that were recorded earlier by swipe removal.
			mTempDeleteMapList.clear();

			boolean changed = false;
			for (int i = 0; i < mMapList.size(); i++) {
				if ((Boolean) mMapList.get(i).get("checked")) {
					mTempDeleteMapList.add(mMapList.get(i));
					changed = true;
					ALog.i("on delete " + i + "name = " + mMapList.get(i).get("channel_name"));
					mMapList.remove(i);
					// Removing from both lists and stepping i back keeps the two lists aligned and
					// re-examines the shifted row.
					mTempEditList.remove(i);
					i--;
				}
			}

			if (changed) {
				mAdapter.startAnimation(false);
				mEditionController.savedEdition();
			} else {
				mToast = Toast.makeText(getContext(), R.string.nothing_selected, Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
		}

		@Override
		public void onChecked(boolean checked) {

		}
	};

	private EditionController.OnSynchronizedListener mOnSynchronizedListener = new EditionController.OnSynchronizedListener() {
		@Override
		public void onSynchronization() {

			// The map is null when cleanEditedData has never run and empty after onPrepare, so
			// either state is reported as no change.
			if (mEditionMapList == null || mEditionMapList.isEmpty()) {

				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.setText(R.string.data_no_change);
				mToast.show();

			} else {
				List<List<Program>> synchlist = new ArrayList<List<Program>>();
				ALog.i("onSynchronization ::mEditionMapList size" + mEditionMapList.size());
				// The whole per-group map is passed on at once, keyed by group index.
				LiveCommandHandler.getInstance().synchronizationChannel(mEditionMapList);
			}

		}
	};

	/**
	 * Creates the map lazily, empties it, and resets isMoved so that a later save does not store a
	 * stale move target.
	 */
	public void cleanEditedData() {
		if (mEditionMapList == null) {
			mEditionMapList = new HashMap<Integer, List<Program>>();
		}
		mEditionMapList.clear();

		isMoved = false;
	}

}
