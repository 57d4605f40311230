/*
 * Shows a week of electronic programme guide listings, one tab button and one list per day, and
 * lets the user order recordings from them. Tab index i stands for Calendar DAY_OF_WEEK i + 1, so
 * index 0 is Sunday, and each ViewHolder carries its tab's button, list, row maps and date stamp.
 * A load runs DownLoadProgramEpg on a new thread; its listener hands the result to the UI handler,
 * which picks the matching tab and posts loadingListRunnable to turn mCurrentEpgList into rows. An
 * item click remembers its index for orderedSuccess and cancelOrderedSuccess, which later update
 * that row's record status through statusChangeRunnable.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.tv.live.DownLoadProgramEpg;
import com.galnovan.boxassistant.tv.live.adapter.EpgAdapter;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.record.RecordController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class EpgListLayout extends LinearLayout {

    /**
     * Holds the tab buttons in creation order, so child i is the button of mListHolderList entry
     * i.
     */
    private LinearLayout mTagLayout;
    private HorizontalScrollView mTagScrollView;
    private LinearLayout mContentLayout;
    private ImageButton mTagOpenButton;
    /**
     * Index of the selected tab in mListHolderList; the download result, the list rebuild and the
     * item callbacks all act on the holder at this index.
     */
    private int mTagPosition;
    //entity
    ArrayList<ViewHolder> mListHolderList;
    /**
     * One runnable object is reused for every load: each load calls init and setDateInfo on it
     * again and starts a fresh thread running it.
     */
    private DownLoadProgramEpg mDownLoadRunnable;
    private final int TIME_OUT = 5 * 1000;
    /**
     * Channel whose guide is loaded; both start at 0, so the first loadingInfo(tsId, serviceId)
     * call with a nonzero id always starts a download.
     */
    private int mCurrentTsId;
    private int mCurrentServiceId;
    private AbsListView.OnScrollListener mOnScrollListener;

    //after on item click, the index of item
    private int mItemOnclickIndex;

    /**
     * Either a tab's full "yyyy-MM-dd HH:mm:ss" stamp or a bare "yyyy-MM-dd" date, depending on
     * which loadingInfo set it; readers take its first 10 characters when they need the day.
     */
    private String mCurrentDateFormat;
    /**
     * Programmes of the shown tab; after a rebuild, list position i and row i of the shown holder
     * refer to the same EpgService.
     */
    private ArrayList<EpgService> mCurrentEpgList;
    private String mTodayOfDate;
    private int mTodayOfWeek;

    /**
     * Created with the view, so its posts run on the thread that built the view, where list views
     * may be touched.
     */
    private Handler mUIHandler = new Handler();

    /**
     * Stamps each tab's date in ViewHolder.setDateFormat and parses programme start times in
     * loadingListRunnable.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private DownLoadProgramEpg.DownLoadListener mDownLoadListener = new DownLoadProgramEpg.DownLoadListener() {

        @Override
        public void Result(int result, ArrayList<EpgService> list, int mode) {
            // Only result code 1 is applied; any other code leaves the tabs unchanged.
            switch (result) {
                case 1:
                    // Arrives on the download thread and is applied on the UI thread, where the
                    // list and tag position are read. mTagPosition may have been moved since the
                    // request, so the result is only applied while it still names a tag.
                    final ArrayList<EpgService> resultList = list;
                    mUIHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mTagPosition < mListHolderList.size() && mTagPosition >= 0) {
                                mCurrentEpgList = resultList;
                                if (!mCurrentEpgList.isEmpty()) {
                                    // When the result's day differs from the requested string, the
                                    // loop below selects the tab whose date has the same first 10
                                    // characters. A full date-time stamp such as "2020-01-01
                                    // 10:00:00" never equals a bare date, so the search runs
                                    // whenever loadingInfo set a tab stamp.
                                    if (!mCurrentEpgList.get(0).date.equals(mCurrentDateFormat)) {
                                        for (int i = 0; i < mListHolderList.size(); i++) {
                                            ViewHolder holder = mListHolderList.get(i);
                                            if (holder.dateFormat.substring(0, "yyyy-mm-dd".length()).equals(mCurrentEpgList.get(0).date)) {
                                                mTagPosition = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Removing a pending post first means bursts of results rebuild the
                                // list only once.
                                mUIHandler.removeCallbacks(loadingListRunnable);
                                mUIHandler.post(loadingListRunnable);
                                // Also asks the record controller for the ordered programmes of
                                // this channel on the requested day, passed as its first 10
                                // characters.
                                RecordController.getInstance().requestChannelOrderdByDay(mCurrentServiceId, mCurrentTsId, mCurrentDateFormat.substring(0, 10));
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Rebuilds the selected tab's rows from mCurrentEpgList and marks a current index for the
     * adapter. On today's tab that is the first programme whose start is not before now; e.g.
     * starts 09:00, 10:00, 11:00 at 10:30 give index 2.
     */
    private Runnable loadingListRunnable = new Runnable() {

        @Override
        public void run() {
            int currentEpgIndex;
            boolean findcurrent;
            boolean today;
            ViewHolder holder = mListHolderList.get(mTagPosition);
            holder.mMapList.clear();
            // Makes the target list visible and highlights its tab before the rows are filled.
            show(mTagPosition);
            findcurrent = false;
            today = false;
            currentEpgIndex = 0;
            // Taken once, so every programme is compared with the same instant.
            Date current = new Date(System.currentTimeMillis());
            // earlier days of this week: every item is past; later days: none is
            if (mTagPosition == mTodayOfWeek - 1) {
                today = true;
            } else if (mTagPosition > mTodayOfWeek - 1 || mTagPosition == 0) {
                currentEpgIndex = -1;
                findcurrent = true;
            } else {
                currentEpgIndex = 1000;
                findcurrent = true;
            }

            for (int i = 0; i < mCurrentEpgList.size(); i++) {
                EpgService item = mCurrentEpgList.get(i);
                String name = item.show_time + " " + item.eventName_zh;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("name", name);
                map.put("status", item.recordStatus);
                map.put("item", item);
                holder.mMapList.add(map);
                // On today's tab the search stops at the first programme not yet started; later
                // rows are still added but not parsed.
                if (!findcurrent) {
                    try {
                        Date tmpDate = DATE_FORMAT.parse(item.date + " " + item.time);
                        if (current.after(tmpDate)) {
                            // Programmes that started before now are skipped; if every programme
                            // has started, currentEpgIndex stays 0.
                            continue;
                        }
                        findcurrent = true;
                        currentEpgIndex = i;
                    } catch (ParseException e) {
                        // A start time that fails to parse leaves that row unmatched and the
                        // search moves on to the next one.
                        e.printStackTrace();
                    }
                }
            }
            holder.listView.setVisibility(View.VISIBLE);
            if (today) {
                // Today's list scrolls to the first programme not yet started; other days are
                // positioned at row 1.
                holder.listView.setSelection(currentEpgIndex);
            } else {
                holder.listView.setSelection(1);
            }
            holder.adapter.setCurrentIndex(currentEpgIndex);
            holder.adapter.notifyDataSetChanged();
        }
    };

    /**
     * Empties the selected tab's rows, then show() makes the layout visible and switches to
     * today's tab.
     */
    private Runnable clearListRunnable = new Runnable() {

        @Override
        public void run() {
            ViewHolder holder = mListHolderList.get(mTagPosition);
            holder.mMapList.clear();
            holder.listView.setSelection(1);
            holder.adapter.notifyDataSetChanged();
            show();
        }

    };

    /**
     * Copies the clicked programme's record status into its row map so the adapter redraws that
     * row; it relies on mItemOnclickIndex still being within both lists.
     */
    private Runnable statusChangeRunnable = new Runnable() {

        @Override
        public void run() {
            ALog.i("status change = " + mCurrentEpgList.get(mItemOnclickIndex).recordStatus);
            ViewHolder holder = mListHolderList.get(mTagPosition);
            HashMap<String, Object> map = holder.mMapList.get(mItemOnclickIndex);
            map.put("status", mCurrentEpgList.get(mItemOnclickIndex).recordStatus);
            holder.adapter.notifyDataSetChanged();
        }
    };

    /**
     * Handles the open button, which has no tag, and the tab buttons, whose tag is their holder
     * index set in addItem.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                switch (v.getId()) {
                    case R.id.epg_tag_open_button:
                        openTagLayout();
                        // Re-selecting after the strip opens lets show scroll the strip to the
                        // selected tab, which it does only while the strip is shown.
                        show(mTagPosition);
                        break;
                }
            } else {
                int newTagPosition = ((Integer) v.getTag()).intValue();
                if (newTagPosition < mListHolderList.size()) {
                    ViewHolder holder = mListHolderList.get(newTagPosition);
                    show(newTagPosition);
                    // A tab without rows starts a download for its day on the current channel; a
                    // filled tab reuses its rows without a new request.
                    if (holder.mMapList.isEmpty()) {
                        loadingInfo(newTagPosition, mCurrentTsId, mCurrentServiceId);
                    } else {
                        // Rebuilds mCurrentEpgList from the tab's own rows so that item-click
                        // positions index the programmes of the tab now shown.
                        mCurrentEpgList = new ArrayList<EpgService>();
                        for (HashMap<String, Object> map : holder.mMapList) {
                            mCurrentEpgList.add((EpgService) map.get("item"));
                        }
                    }

                }
            }
        }
    };

    /**
     * The clicked position indexes mCurrentEpgList directly, so the list and the rows must be in
     * the same order. The index is kept for orderedSuccess and cancelOrderedSuccess.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            EpgService service = mCurrentEpgList.get(arg2);
            mItemOnclickIndex = arg2;
            RecordController.getInstance().handleOrdering(service);
            ALog.i("mItemOnclickIndex = " + mItemOnclickIndex);
            if (mListHolderList.size() > mTagPosition) {
                ViewHolder holder = mListHolderList.get(mTagPosition);
                holder.adapter.setOnFocus(arg1);
            }
        }
    };

    /**
     * Returning true consumes the long press, so Android does not also deliver an item click for
     * it; the ordering request runs only on a normal click.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (mListHolderList.size() > mTagPosition) {
                ViewHolder holder = mListHolderList.get(mTagPosition);
                holder.adapter.setOnFocus(arg1);
                return true;
            }
            return false;
        }
    };

    public EpgListLayout(Context context) {
        super(context);
        init();
    }

    public EpgListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EpgListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds one tab per string in R.array.epg_tag_list, selects today's tab and hides the whole
     * layout until show() is called.
     */
    private void init() {
        inflate(getContext(), R.layout.epg_list_layout, this);
        setOrientation(LinearLayout.VERTICAL);
        mTagLayout = (LinearLayout) findViewById(R.id.epg_tag_layout);
        mTagScrollView = (HorizontalScrollView) findViewById(R.id.epg_tag_scrolllayout);
        mContentLayout = (LinearLayout) findViewById(R.id.epg_content_layout);
        mTagOpenButton = (ImageButton) findViewById(R.id.epg_tag_open_button);
        mTagOpenButton.setOnClickListener(mOnClickListener);
        mListHolderList = new ArrayList<ViewHolder>();
        mDownLoadRunnable = new DownLoadProgramEpg();
        mDownLoadRunnable.setListener(mDownLoadListener);
        // The saved area code is read only outside the layout editor.
        if (!isInEditMode()) {
            mDownLoadRunnable.setAreaCode(SaveInstance.getInstance().getString("area_code", null));
        }

        String[] taglist = getContext().getResources().getStringArray(R.array.epg_tag_list);
        for (int i = 0; i < taglist.length; i++) {
            addItem(taglist[i]);
        }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so today's tab index is this value minus one.
        mTodayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        show(mTodayOfWeek - 1);

        setVisibility(View.GONE);
    }

    /*
     * set the listener of list item scroll
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        // Applies to lists already built; holders created later pick up mOnScrollListener in their
        // constructor.
        mOnScrollListener = listener;
        for (int i = 0; i < mListHolderList.size(); i++) {
            ViewHolder holder = mListHolderList.get(i);
            holder.listView.setOnScrollListener(mOnScrollListener);
        }
    }

    /**
     * Loads the guide for the day stamped on tab position, on the given channel, in a background
     * thread; the result comes back through mDownLoadListener.
     */
    public synchronized void loadingInfo(int position, int tsId, int serviceId) {

        mCurrentTsId = tsId;
        mCurrentServiceId = serviceId;
        // position must be a valid holder index, or get throws.
        mCurrentDateFormat = mListHolderList.get(position).dateFormat;
        ALog.i("mCurrentDateFormat = " + mCurrentDateFormat);
        mDownLoadRunnable.init(mCurrentServiceId, mCurrentTsId);
        // The downloader takes only the "yyyy-MM-dd" part of the tab stamp.
        mDownLoadRunnable.setDateInfo(mCurrentDateFormat.substring(0, "yyyy-mm-dd".length()));

        Thread thread = new Thread(mDownLoadRunnable);
        thread.setName("epg_download_by_day");
        thread.start();

    }

    /**
     * Loads today's guide only when the channel changed; repeating the same ids does nothing.
     */
    public void loadingInfo(int tsId, int serviceId) {
        //判断条件：tsId 发生切换，serviceId 发生切换
        if (tsId != mCurrentTsId || serviceId != mCurrentServiceId) {
            // Rows are cleared here on the caller's thread; the posted clearListRunnable then
            // redraws the list and returns to today's tab.
            for (ViewHolder holder : mListHolderList) {
                holder.mMapList.clear();
            }
            mUIHandler.removeCallbacks(clearListRunnable);
            mUIHandler.post(clearListRunnable);
            mCurrentTsId = tsId;
            mCurrentServiceId = serviceId;
            Date date = new Date(System.currentTimeMillis());
            // Keeps only "yyyy-MM-dd" of now, e.g. "2020-03-04".
            mCurrentDateFormat = DATE_FORMAT.format(date).substring(0, "yyyy-mm-dd".length());
            mTodayOfDate = mCurrentDateFormat;
            mDownLoadRunnable.init(mCurrentServiceId, mCurrentTsId);
            mDownLoadRunnable.setDateInfo(mCurrentDateFormat.substring(0, "yyyy-mm-dd".length()));

            Thread thread = new Thread(mDownLoadRunnable);
            thread.setName("epg_download_by_day");
            thread.start();
        }
    }

    /*
     * the status of item was change
     */
    public void refreshList(ArrayList<EpgService> list) {
        // Copies the record status of each incoming programme to the programme in mCurrentEpgList
        // with the same eventID, then rebuilds the rows; with no current list nothing happens.
        if (mCurrentEpgList != null && !mCurrentEpgList.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                EpgService tempItem = list.get(i);
                ALog.i("tempItem string = " + tempItem.toString());
                for (EpgService item : mCurrentEpgList) {
                    ALog.i("item string = " + item.toString());
                    if (item.eventID == tempItem.eventID) {
                        ALog.i("find event");
                        item.recordStatus = tempItem.recordStatus;
                        // Only the first programme with a matching eventID is updated.
                        break;
                    }
                }
            }
            // The rebuild writes each programme's recordStatus into its row's "status" entry.
            mUIHandler.removeCallbacks(loadingListRunnable);
            mUIHandler.post(loadingListRunnable);
        }
    }

    /**
     * The new holder's index, its size before the add, is used as the tag on both its button and
     * its list and chooses its date.
     */
    public void addItem(String tag) {
        ViewHolder holder = new ViewHolder();
        mContentLayout.addView(holder.listView);
        holder.tagButton.setText(tag);
        holder.tagButton.setTag(mListHolderList.size());
        holder.listView.setTag(mListHolderList.size());
        holder.setDateFormat(mListHolderList.size());
        mTagLayout.addView(holder.tagButton);
        mListHolderList.add(holder);
    }

    /**
     * Selects tab index: its list is shown and its button coloured, all others are hidden and
     * white. An index past the end leaves everything unchanged.
     */
    public void show(int index) {
        if (index >= mListHolderList.size()) {
            return;
        }
        mTagPosition = index;
        int scrollX = 0;
        boolean findFlag = false;
        for (int i = 0; i < mListHolderList.size(); i++) {
            if (mTagPosition == i) {
                findFlag = true;
                mListHolderList.get(i).listView.setVisibility(View.VISIBLE);
                mListHolderList.get(i).tagButton.setTextColor(getResources().getColor(R.color.item_selector_color));
                ALog.i("ScrollX = ");
                // scrollX is the summed width of the buttons before the selected one; e.g. three
                // 120 px buttons before it give a scroll to 360.
                if (mTagScrollView.isShown()) {
                    mTagScrollView.smoothScrollTo(scrollX, 0);
                }
            } else {
                mListHolderList.get(i).listView.setVisibility(View.GONE);
                mListHolderList.get(i).tagButton.setTextColor(Color.WHITE);
            }
            // Widths are measured only while the strip is shown, and stop once the selected tab
            // has been passed.
            if (!findFlag && mTagScrollView.isShown()) {
                mListHolderList.get(i).tagButton.measure(0, 0);
                scrollX += mListHolderList.get(i).tagButton.getMeasuredWidth();
            }
        }
    }

    /**
     * Makes the layout visible and selects the tab of today's weekday as read from the calendar
     * now.
     */
    public void show() {
        if (!isShown()) {
            setVisibility(View.VISIBLE);
        }
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        show(today);
    }

    /**
     * Swaps the open button for the scrollable tab strip.
     */
    private void openTagLayout() {
        if (mTagOpenButton.isShown()) {
            mTagOpenButton.setVisibility(View.GONE);
        }
        if (!mTagScrollView.isShown()) {
            mTagScrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the tab strip and brings back the open button.
     */
    private void closeTagLayout() {
        if (!mTagOpenButton.isShown()) {
            mTagOpenButton.setVisibility(View.VISIBLE);
        }
        if (mTagScrollView.isShown()) {
            mTagScrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the last clicked programme with record status 0 and redraws its row, but only when
     * that index is still valid in both mCurrentEpgList and the shown rows.
     */
    public void cancelOrderedSuccess() {
        if (mCurrentEpgList != null && mCurrentEpgList.size() > mItemOnclickIndex) {
            if (mListHolderList.size() > mTagPosition && mListHolderList.get(mTagPosition) != null) {
                if (mListHolderList.get(mTagPosition).mMapList.size() > mItemOnclickIndex) {
                    EpgService item = mCurrentEpgList.get(mItemOnclickIndex);
                    item.setRecordStatus(0);
                    mCurrentEpgList.set(mItemOnclickIndex, item);
                    mUIHandler.removeCallbacks(statusChangeRunnable);
                    mUIHandler.post(statusChangeRunnable);
                }
            }
        }
    }

    /**
     * Marks the last clicked programme as ordered: status 2 if it sits at the adapter's current
     * index, status 3 otherwise, and redraws its row.
     */
    public void orderedSuccess() {
        if (mCurrentEpgList != null && mCurrentEpgList.size() > mItemOnclickIndex) {
            if (mListHolderList.size() > mTagPosition && mListHolderList.get(mTagPosition) != null) {
                if (mListHolderList.get(mTagPosition).mMapList.size() > mItemOnclickIndex) {
                    int changeIndex = mItemOnclickIndex;
                    ALog.i("after mItemOnclickIndex = " + mItemOnclickIndex);
                    EpgService item = mCurrentEpgList.get(mItemOnclickIndex);
                    // changeIndex becomes the first programme with the same eventID, which may
                    // precede the clicked one.
                    for (int i = 0; i < mCurrentEpgList.size(); i++) {
                        if (item.getEventID() == mCurrentEpgList.get(i).getEventID()) {
                            changeIndex = i;
                            break;
                        }
                    }
                    item.setRecordStatus(3);
                    ViewHolder holder = mListHolderList.get(mTagPosition);
                    // The current index is the one loadingListRunnable set: the first programme of
                    // today not yet started.
                    if (changeIndex == holder.adapter.getCurrnent()) {
                        item.setRecordStatus(2);
                    }
                    ALog.i("after setStatus = " + mCurrentEpgList.get(mItemOnclickIndex).recordStatus);
                    mUIHandler.removeCallbacks(statusChangeRunnable);
                    mUIHandler.post(statusChangeRunnable);
                    if (changeIndex == holder.adapter.getCurrnent()) {
                        // For that programme the current recording is requested again after 5
                        // seconds, on the Timer's own thread.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                RecordController.getInstance().requestCurrentRecording();
                            }
                        }, 5 * 1000);
                    }
                }
            }
        }
    }


    /**
     * Per-tab state: the list, its tab button, the row maps the adapter shows and the tab's date
     * stamp.
     */
    private class ViewHolder {
        /**
         * Each row map holds "name" (start time and event name), "status" (record status) and
         * "item" (the EpgService). The adapter is built over this list, so changes show after
         * notifyDataSetChanged.
         */
        ArrayList<HashMap<String, Object>> mMapList;
        EpgAdapter adapter;
        ListView listView = new ListView(getContext());
        Button tagButton;
        BufferView headView;
        String dateFormat;

        public ViewHolder() {
            // Colour 0 is fully transparent, used for the background, cache hint and divider.
            listView.setBackgroundColor(0);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            listView.setLayoutParams(params);
            listView.setCacheColorHint(0);
            listView.setDivider(new ColorDrawable(0));
            listView.setSelector(R.drawable.channel_item_selector);
            headView = new BufferView(getContext());
            tagButton = new Button(getContext());
            tagButton.setTextAppearance(getContext(), R.style.third_text_style);
            tagButton.setBackgroundResource(R.drawable.channel_item_selector);
            LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tagButton.setLayoutParams(params1);
            tagButton.setOnClickListener(mOnClickListener);
            mMapList = new ArrayList<HashMap<String, Object>>();
            // Binds each row's "name" value to the epg_layout_text view of R.layout.epg_item.
            adapter = new EpgAdapter(getContext(), mMapList,
                    R.layout.epg_item, new String[]{"name"},
                    new int[]{R.id.epg_layout_text});
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(mOnItemClickListener);
            listView.setOnScrollListener(mOnScrollListener);
            listView.setOnItemLongClickListener(mOnItemLongClickListener);
        }

        /**
         * Stamps the tab with the date of its weekday, measured from today. Index 0 (Sunday) is
         * moved to 8, after Saturday. E.g. on a Wednesday (4) index 2 gives 3 - 4 = -1, yesterday,
         * and index 0 gives 8 - 4 = 4 days ahead.
         */
        void setDateFormat(int setDay) {
            int setSelectDay = setDay + 1;
            if (setSelectDay == 1) {
                setSelectDay += 7;
            }
            Calendar calendar = Calendar.getInstance();
            long current = System.currentTimeMillis();
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            // The day difference ranges from -5 to 7, so the millisecond offset stays below int's
            // limit.
            long addday = (setSelectDay - currentDay) * 1000 * 60 * 60 * 24;
            current += addday;
            Date date = new Date(current);
            dateFormat = DATE_FORMAT.format(date);
            // Records today's full stamp when this tab is today's weekday.
            if (setDay == mTodayOfWeek - 1) {
                mTodayOfDate = dateFormat;
            }
        }
    }

}
