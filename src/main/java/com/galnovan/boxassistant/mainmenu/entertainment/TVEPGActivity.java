/*
 * Shows the broadcast schedule of one program as a row of day buttons above a ViewPager with one
 * list page per day, today first. onCreate builds the buttons and pages, takes the program from
 * EntertainmentFragment.curEpgProg and requests today's schedule. Choosing a page by swipe or
 * button highlights its button, shows a wait bar, requests that day and scrolls the button row.
 * Each request goes through Program.retrieveSchedEvents, whose listener posts the events to
 * mHandler, which fills the adapter of the currently selected page. selectedDay and
 * selectedEpgPagerIndex are shared between the selection path and the handler, which drops results
 * whose first event falls on another day.
 */
package com.galnovan.boxassistant.mainmenu.entertainment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.view.TitleBarLayout;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.epg.EpgEvent;
import com.galnovan.boxassistant.tv.live.epg.EventListener;
import com.galnovan.boxassistant.tv.live.epg.NetEvent;
import com.galnovan.boxassistant.tv.live.epg.SIRequest;
import com.galnovan.widget.IconTabPageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 预告界面
 */
public class TVEPGActivity extends RootActivity implements View.OnClickListener {

    /**
     * Message code for an EpgEvent array passed from a schedule request to mHandler.
     */
    private final static int CMD_REFRESH_DAYS_EPG = 1001;
    /**
     * Requests cancelled together by clearRequest when the activity stops.
     */
    private Set<SIRequest> allEpgRequest = new HashSet<SIRequest>();
    private TitleBarLayout mEpgTitleBarLayout;
    private LinearLayout mEpgListLayout;
    private HorizontalScrollView mEpgScrollView;
    private ViewPager mEpgListPager;
    private LinearLayout mEpgDayLayout;

    private MyPagerAdapter mEpgPagerAdapter;
    /**
     * Index of the highlighted day button and its page; the handler writes every result into this
     * page.
     */
    private int selectedEpgPagerIndex;

    private ImageView backView;
    private TextView headTitle;
    private ListView list;
    private IconTabPageIndicator parentIndicator;
    private LayoutInflater inflater;

    private int screenWidth, screenHeight;

    private Program curEpgProg;
    private Scroller mScroller;
    /**
     * The one outstanding schedule request; starting a new one cancels it.
     */
    private SIRequest schRequest;
    /**
     * Day of year of the latest requested schedule, compared against each result to drop late
     * replies.
     */
    private int selectedDay;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_list_epg_layout);

        inflater = this.getLayoutInflater();
        initViews();

        // The program comes from a static field of EntertainmentFragment, and epgLayoutShown reads
        // its name, so it must be non-null here; initViews must run first because epgLayoutShown
        // uses the title, the pager and the day buttons.
        curEpgProg = EntertainmentFragment.curEpgProg;
        epgLayoutShown(curEpgProg);

        DisplayMetrics DM = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(DM);
        screenWidth = DM.widthPixels;
        screenHeight = DM.heightPixels;

        mScroller = new Scroller(this);

        ALog.i("######################## screen width:" + screenWidth + "  height:" + screenHeight
                + " denti:" + DM.density + " scaleDensity:" + DM.scaledDensity);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        // Created on the main thread, so results posted by the listener in doRequestScheduleEpg
        // are handled there; the listener reads mHandler only when it fires, so the field must be
        // set by then.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CMD_REFRESH_DAYS_EPG:
                        EpgEvent[] epgs = (EpgEvent[]) msg.obj;
                        Date startDate;
                        if (epgs != null && epgs.length > 0) {
                            startDate = new Date(epgs[0].getStartTime());
                            Calendar c = Calendar.getInstance();
                            c.setTime(startDate);
                            // A non-empty result counts only if its first event starts on
                            // selectedDay; for example, with the page for three days ahead
                            // selected, a late reply for today has another day of year and is
                            // dropped so it cannot overwrite the new page.
                            if (selectedDay != c.get(Calendar.DAY_OF_YEAR))
                                break; // 失效的数据，不需要显示
                        } else {
                            // An empty or null result skips the day check and becomes one
                            // placeholder event with service id -1, which getView shows without
                            // time or booking button and onPageSelected treats as not loaded.
                            NetEvent temp = new NetEvent();
                            temp.setServiceId(-1); // 给EPG一个标签，表示没有获得EPG事件
                            temp.setName_zh("暂无预告信息");
                            epgs = new EpgEvent[] {
                                temp
                            };
                        }

                        // The result goes to the currently selected page, whose wait bar is hidden
                        // and list shown.
                        FrameLayout layout =
                                (FrameLayout) mEpgPagerAdapter.mListViews
                                        .get(selectedEpgPagerIndex);
                        ListView listView = (ListView) layout.findViewById(R.id.prog_list_view);
                        View waitbarLayout = layout.findViewById(R.id.waitbar_layout);
                        waitbarLayout.setVisibility(View.INVISIBLE);
                        listView.setVisibility(View.VISIBLE);

                        EpgItemAdapter adapter = (EpgItemAdapter) listView.getAdapter();
                        // Replacing the array and notifying redraws the list with the new day's
                        // events.
                        adapter.epgEvents = epgs;
                        adapter.notifyDataSetChanged();

                        break;

                }
                super.handleMessage(msg);
            }

        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void initViews() {

        backView = (ImageView) findViewById(R.id.back);
        backView.setOnClickListener(this);
        headTitle = (TextView) findViewById(R.id.headTitle);

        mEpgListLayout = (LinearLayout) findViewById(R.id.epg_layout_root);
        mEpgScrollView = (HorizontalScrollView) findViewById(R.id.epg_scrolllayout);
        mEpgDayLayout = (LinearLayout) findViewById(R.id.epg_days_layout);
        mEpgListPager = (ViewPager) findViewById(R.id.epg_list_pager);

        // One button and one page are built per entry; labels index this array by DAY_OF_WEEK - 1,
        // Sunday 0 through Saturday 6, so it needs at least seven entries.
        final String dayWeekStr[] =
                getResources().getStringArray(R.array.epg_tag_list);
      
        mEpgDayLayout.removeAllViews();
        mEpgListPager.removeAllViews();
        
        ArrayList<View> listViews = new ArrayList<View>();
        Date now = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        for (int i = 0; i < dayWeekStr.length; i++) {
            Button vbGroup = new Button(TVEPGActivity.this);
            vbGroup.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(
                    R.dimen.GroupBtnTextSize));
            vbGroup.setTextColor(getResources().getColor(R.color.black));
            vbGroup.setBackgroundResource(R.drawable.group_item_selector);
            vbGroup.setOnClickListener(epgDayItemBtnClickListener);
            if (i == 0)
                vbGroup.setText(R.string.epg_today);
            else {
                // c moves one day per pass, so button i names the weekday i days after today;
                // button 0 reads as today instead.
                c.add(Calendar.DAY_OF_MONTH, 1);
                int weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
                vbGroup.setText(dayWeekStr[weekDay]);
            }
            // The tag carries the page index that epgDayItemBtnClickListener selects.
            vbGroup.setTag(Integer.valueOf(i));
            ViewGroup.LayoutParams lp =
                    new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(
                            R.dimen.GroupItemLayoutWidth), getResources()
                            .getDimensionPixelOffset(R.dimen.GroupItemLayoutHeight));
            mEpgDayLayout.addView(vbGroup, lp);

            View pagerView = inflater.inflate(R.layout.tv_list_pager_item_layout, null);
            ListView epgListView = (ListView) pagerView.findViewById(R.id.prog_list_view);
            // Each page keeps its own adapter, starting empty, so a day's events stay when the
            // user pages away and back.
            epgListView.setAdapter(new EpgItemAdapter());
            listViews.add(pagerView);
        }
        
         
         mEpgPagerAdapter = new MyPagerAdapter(listViews);
         mEpgListPager.setAdapter(mEpgPagerAdapter);
         mEpgListPager.setOnPageChangeListener(epgPagerChangerListener); 

    }

    @Override
    protected void onStop() {

        // Pending requests are cancelled once the activity leaves the screen.
        clearRequest();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the request and removing queued messages keeps the handler from updating
        // pages after destruction.
        if (schRequest != null) {
            schRequest.cancelRequest();
            schRequest = null;
        }
        mHandler.removeMessages(CMD_REFRESH_DAYS_EPG);
        super.onDestroy();
    }

    /**
     * Cancels each collected request and empties the set; an empty set is left untouched.
     */
    private void clearRequest() {
        if (allEpgRequest.size() > 0) {
            SIRequest temp = null;
            for (Iterator<SIRequest> iterator = allEpgRequest.iterator(); iterator.hasNext();) {
                temp = iterator.next();
                temp.cancelRequest();
            }
            allEpgRequest.clear();
        }
    }

    private void epgLayoutShown(Program relateProg) {

        curEpgProg = relateProg;

        headTitle.setText(relateProg.getName());
        // 锁定为当日EPG内容
        Date now = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        // Selection is reset to today, matching page 0.
        selectedDay = c.get(Calendar.DAY_OF_YEAR);
        // 默认选中当前天的节目预告
        selectedEpgPagerIndex = mEpgListPager.getCurrentItem();
        // If the pager already shows page 0, setting it to 0 raises no onPageSelected, so today's
        // request and the highlight are done here; otherwise moving to page 0 lets onPageSelected
        // do both.
        if (selectedEpgPagerIndex == 0) {
            doRequestScheduleEpg(relateProg, new Date());
            // 初始化时将第一个GRoup Item高亮
            ((Button) mEpgDayLayout.getChildAt(0)).setBackgroundResource(
                    R.drawable.group_item_select);
        } else {
            mEpgListPager.setCurrentItem(0, false);
        }
    }

    // 滑动Group Item列表，使选中项处于可见区域
    private void tryScrollGroupLayoutSuit(HorizontalScrollView scrollView, int itemLen,
            int itemCount, int selectIndex) {
        // Uses screenWidth as the visible width and itemLen, which must be nonzero. Example:
        // itemLen 100, screenWidth 350, curX 150 give firstKeepOff 1 with offset 50, and
        // lastKeepOff 4 (500 / 100 = 5, less one since 500 is an exact multiple) with offset 0.
        int curX = scrollView.getScrollX();
        int layoutLen = screenWidth;

        // 左边保持不消失的个数以及偏移值
        int firstKeepOff = curX / itemLen;
        int fisrtKeepOffOffset = curX - firstKeepOff * itemLen;

        // 右边保持不消失的个数以及偏移值
        int lastKeepOff = (curX + layoutLen) / itemLen;
        lastKeepOff -= (((curX + layoutLen) % itemLen) == 0 ? 1 : 0);
        int lastKeepOffOffset = (lastKeepOff + 1) * itemLen - (curX + layoutLen);

        // With those numbers, index 1 scrolls by -(1 * 100 + 50) = -150 to x 0, leaving button 0
        // visible at its left; index 4 scrolls by 1 * 100 + 0 = 100 to x 250, so button 5 shows
        // past it; indexes 2 and 3 cause no scroll.
        if (selectIndex <= firstKeepOff) {
            // 选择的Button在可显示区域之左，只须向左滑动
        	scrollView.smoothScrollBy(-((firstKeepOff - selectIndex + 1) * itemLen + fisrtKeepOffOffset), 0);
        } else if (selectIndex >= lastKeepOff) {
            // 选择的Button在可显示区域之右，只须向右滑动
        	scrollView.smoothScrollBy((selectIndex - lastKeepOff + 1) * itemLen + lastKeepOffOffset, 0);
        }
    }

    private synchronized void doRequestScheduleEpg(Program prog, Date date) {
        // Only the newest request should deliver, so the previous one is cancelled first.
        if (schRequest != null)
            schRequest.cancelRequest();
        schRequest = prog.retrieveSchedEvents(new EventListener() {

            @Override
            public void postEvent(EpgEvent[] event) {
                // Posting hands the events to handleMessage on the thread that created mHandler,
                // where views may be changed.
                mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_DAYS_EPG, event));
            }
        }, date, 5000L);
    }

    private ViewPager.OnPageChangeListener epgPagerChangerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int index) {

            ((Button) mEpgDayLayout.getChildAt(selectedEpgPagerIndex))
                    .setBackgroundResource(R.drawable.group_item_selector);
            // The old button gets its normal background before the index moves, so one button
            // stays highlighted.
            selectedEpgPagerIndex = index;
            ((Button) mEpgDayLayout.getChildAt(selectedEpgPagerIndex))
                    .setBackgroundResource(R.drawable.group_item_select);

            
            View mainView = mEpgPagerAdapter.mListViews.get(selectedEpgPagerIndex);
             ListView listView = (ListView) mainView.findViewById(R.id.prog_list_view);
             EpgItemAdapter adapter = (EpgItemAdapter) listView.getAdapter();
             
             // A page with no events yet, or only the placeholder, shows the wait bar until the
             // handler fills it; a page with real events keeps them visible while the new request
             // runs.
             if (adapter.epgEvents == null ||
                            (adapter.epgEvents != null && adapter.epgEvents.length > 0 && 
                                adapter.epgEvents[0].getServiceId() == -1))
             {

                 View waitbarLayout = mainView.findViewById(R.id.waitbar_layout);
                 waitbarLayout.setVisibility(View.VISIBLE);
                 listView.setVisibility(View.INVISIBLE);
             }

            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // The page index is an offset from today, so index 3 requests three days ahead,
            // matching the labels built in initViews.
            c.add(Calendar.DAY_OF_MONTH, index);
            Date requestDate = c.getTime();

            // 请求当前选中日期的节目预告
            doRequestScheduleEpg(curEpgProg, requestDate);

            // selectedDay is set after the request starts; the reply is handled on the main
            // thread, which is running this method, so its day check cannot run before this
            // assignment.
            c = Calendar.getInstance();
            c.setTime(requestDate);
            selectedDay = c.get(Calendar.DAY_OF_YEAR);

            int GroupItemLayoutWidth = getResources().getDimensionPixelOffset(
                    R.dimen.GroupItemLayoutWidth);
            
            // Scrolls the button row so the chosen day stays in view, passing 7 as the item count.
            tryScrollGroupLayoutSuit(mEpgScrollView, GroupItemLayoutWidth, 7, selectedEpgPagerIndex);      
        }
    };

    private View.OnClickListener epgDayItemBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Clicking the current day does nothing; otherwise the pager jumps without animation
            // and onPageSelected does the rest.
            int index = (Integer) v.getTag();
            if (index != selectedEpgPagerIndex) {
                mEpgListPager.setCurrentItem(index, false);
            }
        }
    };

    private void initData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; the arrow and enter keys fall through to the default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                break;
            case KeyEvent.KEYCODE_ENTER:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            default:
                break;
        }

    }

    private class EpgItemViewHolder {

        private TextView epgTimeText;
        private TextView epgContentText;
        private Button bookingBtn;

        public EpgItemViewHolder(View view) {

            this.epgTimeText = (TextView) view.findViewById(R.id.epg_time_text);
            this.epgContentText = (TextView) view.findViewById(R.id.epg_content);
            this.bookingBtn = (Button) view.findViewById(R.id.epg_remind_btn);
        }
    }

    private class EpgItemAdapter extends BaseAdapter {

        EpgEvent[] epgEvents;

        public EpgItemAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // An adapter that has not received a result yet reports no rows.
            return epgEvents == null ? 0 : epgEvents.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EpgItemViewHolder holder = null;
            // Each row is inflated once and reused through the holder stored in its tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(TVEPGActivity.this)
                        .inflate(R.layout.tv_list_epg_item, null);
                holder = new EpgItemViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (EpgItemViewHolder) convertView.getTag();

            // A real event shows its start as two-digit hours and minutes in local time, so 9:05
            // reads 09:05; the placeholder clears the time and hides the button, INVISIBLE keeping
            // its space in the row.
            if (epgEvents[position].getServiceId() != -1) {
                holder.bookingBtn.setVisibility(View.VISIBLE);
                Date startTime = new Date(epgEvents[position].getStartTime());
                holder.epgTimeText.setText(String.format("%02d:%02d",
                        startTime.getHours(), startTime.getMinutes()));
            } else {
                holder.epgTimeText.setText("");
                holder.bookingBtn.setVisibility(View.INVISIBLE);
            }
            holder.epgContentText.setText(epgEvents[position].getName_zh());

            return convertView;
        }

    }

    public class MyPagerAdapter extends PagerAdapter {

        /**
         * Fixed list of pages built in initViews; the same views are returned each time a page is
         * instantiated.
         */
        List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the page from the pager but keeps it in mListViews, so its list and adapter
         * survive.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
        	((ViewPager) container).addView(mListViews.get(position));
            // The page view itself serves as the key, which isViewFromObject compares by identity.
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }
    }
}
