/*
 * Shows the current user's weight and BMI history as a two-line chart for a chosen year or month.
 * The year and month spinners, and lazyLoad, save the chosen period in SaveInstance and call
 * requestScaleData. That method puts the time range on the current scale device and asks
 * BTCommunicateManager to load records. The answer comes back in onProcessStatus, which fills
 * scaleResultList in reverse order and posts a message to mHandler; the handler then rebuilds the
 * chart data and redraws. currentRequestType carries the mode from the request to the callback,
 * and tapping a point opens a detail dialog for the record at that x index.
 */
package com.galnovan.boxassistant.healthy.scale.history;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Highlight;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.healthy.scale.BTCommunicateManager;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleDevice;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleManager;
import com.galnovan.boxassistant.healthy.scale.ble.ScaleResult;
import com.galnovan.boxassistant.healthy.scale.user.services.UserSessionFactory;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.boxassistant.healthy.scale.widget.MonthSpinnerAdapter;
import com.galnovan.boxassistant.healthy.scale.widget.ShowDetailResultDialog;
import com.galnovan.boxassistant.healthy.scale.widget.YearSpinnerAdapter;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.widget.BaseFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryFragment extends BaseFragment implements RemoteProcessListener{

	private LineChart mScaleWeightChart;
	private TextView YearsTxt,MonthsTxt,WeeksTxt;
	private TextView historyDescrigbleTxt,currentDateTxt;
	private ImageButton leftDateBtn,rightDateBtn;
	private HandlerThread getScaleResultThread;
	private BTScaleDevice mScaleDevice;
	
	private ShowDetailResultDialog detailDialog;
	
	private LineData mWeightResultChartData;
	
	private Spinner scaleSpinnerMonth;
	private Spinner scaleSpinnerYear;

	private static final int MODE_YEAR_TYPE = 1;
	private static final int MODE_MONTH_TYPE = 2;
	private static final int MODE_WEEK_TYPE = 3;
	
	/**
	 * Written by requestScaleData and read in onProcessStatus to choose which handler message to
	 * post.
	 */
	private int currentRequestType = MODE_MONTH_TYPE;
	
	private LineDataSet weightDataSet,bmiDataSet;

	public  String[] xmonthvalue = { "一月", "二月", "三月", "四月", "五月", "六月",
			"七月", "八月", "九月", "十月", "十一月", "十二月" };// 分别对应12个月

	/**
	 * Built in initChartView as the strings "0" to "31".
	 */
	private String[] xDayvalue;
	
	private final int MSG_GET_SDATA_BY_YEAR = 101;
	private final int MSG_GET_SDATA_BY_MONTH = 102;
	private final int MSG_GET_SDATA_BY_WEEK = 103;
	private final int MSG_NO_SCALE_DATA = 104;

	private ArrayList<ScaleResult> yearResults = new ArrayList<ScaleResult>();
	private ArrayList<ScaleResult> monthResults = new ArrayList<ScaleResult>();
	private ArrayList<ScaleResult> dayResults = new ArrayList<ScaleResult>();
	
	/**
	 * Source of both the chart entries and the detail dialog; chart x index i is record i of this
	 * list.
	 */
	private ArrayList<ScaleResult> scaleResultList = new ArrayList<ScaleResult>();
	
	private ArrayList<LineDataSet> historyDataSet=new ArrayList<LineDataSet>(); 
	private ArrayList<Entry> yweightValues = new ArrayList<Entry>();
	private ArrayList<Entry> ybmiValues = new ArrayList<Entry>();
	private List<String> mYears = new ArrayList<String>();
	
	/**
	 * currentYearIndex is the spinner position, so the year is currentYearIndex + 2016.
	 * currentMonthIndex 0 is the whole-year entry, and position p from 1 up is passed on as month
	 * p - 1.
	 */
	private int currentYearIndex=0;
	private int currentMonthIndex=0;
	
	/**
	 * First year in the year spinner: position i shows year i + 2016.
	 */
	private final int YEAR_OFFSET=2016;
	/**
	 * Built without a Looper argument, so it runs on the looper of the thread that creates the
	 * fragment, and chart updates happen there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ALog.i("msg.what" + msg.what);
			switch (msg.what) {
			case MSG_GET_SDATA_BY_YEAR:
				initScaleChartData(xmonthvalue);// 得到的数据按年展示
				refreshChart(null);
				break;
			case MSG_GET_SDATA_BY_MONTH:
				initScaleChartData(xDayvalue);
				refreshChart(null);
				break;
			// obj is the text shown as the chart's no-data description; the chart is still rebuilt
			// from whatever scaleResultList holds at that moment.
			case MSG_NO_SCALE_DATA:
				String result = (String) msg.obj;
				initScaleChartData(xDayvalue);
				refreshChart(result);
				break;
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.scale_history_fragment, container, false);
		initViews(view);
		return view;
	}

	/**
	 * Spinners are set up first, then initChartView configures the chart and builds xDayvalue, and
	 * last an initial chart data set is built from the list.
	 */
	private void initViews(View rootView) {
		leftDateBtn = (ImageButton)rootView.findViewById(R.id.date_dec);
		rightDateBtn = (ImageButton)rootView.findViewById(R.id.date_add);
		mScaleWeightChart = (LineChart)rootView.findViewById(R.id.weight_chart);
		mScaleWeightChart.setFocusable(true);
		mScaleWeightChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
					@Override
					public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
						// Entries are created with x equal to the list index, so the highlighted x
						// index selects the matching record in scaleResultList.
						detailDialog = initDialog(h.getXIndex());
						detailDialog.show();
					}

					@Override
					public void onNothingSelected() {
					}
				});
		
		
		YearsTxt = (TextView)rootView.findViewById(R.id.year);
		MonthsTxt = (TextView)rootView.findViewById(R.id.month);
		MonthsTxt.requestFocus();
		WeeksTxt = (TextView)rootView.findViewById(R.id.week);
		historyDescrigbleTxt = (TextView)rootView.findViewById(R.id.history_describle);
		currentDateTxt = (TextView)rootView.findViewById(R.id.history_selected_date);

		scaleSpinnerMonth=(Spinner)rootView.findViewById(R.id.scale_spinner_month);
		scaleSpinnerYear=(Spinner)rootView.findViewById(R.id.scale_spinner_year);
		initSpinner();
		initChartView();
		initScaleChartData(xmonthvalue);
   }

	/**
	 * Fills the year list from 2016 to the current year; in 2019, for example, initYears is 3 and
	 * the loop adds "2016" to "2019". If the current year were before 2016 the loop adds nothing,
	 * and the single current year is added instead.
	 */
	private void initSpinner() {
		int initYears=Utils.getCurentYear()-YEAR_OFFSET;
		for(int i=0;i<=initYears;i++){
			mYears.add(""+(i+YEAR_OFFSET));
		}
		if(mYears.size()<=0){
			mYears.add(""+Utils.getCurentYear());
		}
		YearSpinnerAdapter yearAapter = new YearSpinnerAdapter(getActivity(), mYears);
		scaleSpinnerYear.setAdapter(yearAapter);
		
		MonthSpinnerAdapter monthAapter = new MonthSpinnerAdapter(getActivity(),getResources().getStringArray(R.array.months));
		scaleSpinnerMonth.setAdapter(monthAapter);
		
		scaleSpinnerYear.setSaveEnabled(true);
		// The spinners show the saved period that lazyLoad requests: the saved year (as there,
		// the current year when none is saved or it is below 2015) and the saved month.
		int savedYear=SaveInstance.getInstance().getInt("scale_his_year",Utils.getCurentYear());
		if(savedYear<2015){
			savedYear=Utils.getCurentYear();
		}
		// Clamped to the list: a saved 2015 gives index -1, which becomes 0 and shows 2016.
		currentYearIndex=Math.max(0,Math.min(mYears.size()-1,savedYear-YEAR_OFFSET));
		// A saved month of -1 (whole year) maps to position 0, and a saved month m maps to
		// position m + 1.
		currentMonthIndex=SaveInstance.getInstance().getInt("scale_his_month",-1)+1;
		scaleSpinnerYear.setSelection(currentYearIndex);
		ALog.i("你选择的是(mYears.size()-1"+(mYears.size()-1));
		
		
		// Both listeners act only while the fragment's isVisible flag is set; a selection made
		// while hidden only updates the index fields.
		scaleSpinnerMonth.setSelection(currentMonthIndex);
		scaleSpinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				
				currentMonthIndex=pos;
				String[] months=getResources().getStringArray(R.array.months);
				ALog.i("你选择的是months[pos]" + months[pos]);
				if(HistoryFragment.this.isVisible){
					Toast.makeText(getActivity(), "你选择的是:" + months[pos], 2000).show();
					// Saves position - 1, so the whole-year entry is stored as -1, the value
					// lazyLoad reads as year mode.
					SaveInstance.getInstance().putInt("scale_his_month",currentMonthIndex-1);
					// In year mode the month argument (here -1) is not read by requestScaleData.
					requestScaleData(currentMonthIndex==0?MODE_YEAR_TYPE:MODE_MONTH_TYPE,currentYearIndex+YEAR_OFFSET,currentMonthIndex-1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		scaleSpinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				currentYearIndex=pos;
				if(HistoryFragment.this.isVisible){
					// Stores the actual year, not the spinner position, matching what lazyLoad and
					// initSpinner read back.
					SaveInstance.getInstance().putInt("scale_his_year", currentYearIndex+YEAR_OFFSET);
					if(currentMonthIndex==0){
						requestScaleData(MODE_YEAR_TYPE,currentYearIndex+YEAR_OFFSET, 0);
					}
					else{
						requestScaleData(MODE_MONTH_TYPE,currentYearIndex+YEAR_OFFSET,currentMonthIndex-1);
					}
					Toast.makeText(getActivity(), "你选择的是:" +mYears.get(pos), 2000).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		currentDateTxt.setText(xmonthvalue[Utils.getCurentMonth()]);
		if(UserSessionFactory.getInstance().getCurrentUser()!=null){
			// Ideal weight is (height - 100) × 0.9 - 2.5, shown as that value ±10% and rounded.
			// For height 170 it is 60.5, giving the range 54 to 67.
			double standardWeight=(UserSessionFactory.getInstance().getCurrentUser().getUserHeight()-100)*0.9-2.5;
			long lowWeight = Math.round(standardWeight-standardWeight*0.1);
			long highWeight=Math.round(standardWeight+standardWeight*0.1);
			historyDescrigbleTxt.setText("您的理想体重"+lowWeight+"-"+highWeight);
		}
	}
	
	/**
	 * Only the record at index is read; an index outside the list yields an empty list.
	 * Body-composition lines are added only when the record's fat value is above zero.
	 */
	private List<String> getData(int index) {
		List<String> data = new ArrayList<String>();
		ALog.i("index" + index);
		for (int i = 0; i < scaleResultList.size(); i++) {
			if (i == index) {
				data.add("测量时间:" + scaleResultList.get(i).getScaleTime());
				data.add("体重：" + scaleResultList.get(i).getWeight());
				data.add("BMI:" + scaleResultList.get(i).getBmi());
				
					if (scaleResultList.get(i).getFat() > 0) {
						data.add("骨骼：" + scaleResultList.get(i).getBone());
						data.add("卡路里：" + scaleResultList.get(i).getCalorie());
						data.add("脂肪:" + scaleResultList.get(i).getFat());
						data.add("肌肉:" + scaleResultList.get(i).getMuscle());
						data.add("内脏脂肪:" + scaleResultList.get(i).getVisceralFat());
						data.add("水分:" +scaleResultList.get(i).getWater());
					}
				}
        	}
		return data;
	}
	
	private ShowDetailResultDialog initDialog(int index){
		return new ShowDetailResultDialog(getActivity(),getData(index));
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The thread's looper is quit and joined before the references are dropped; mHandler is
		// set to null only inside this branch.
		if (getScaleResultThread != null) {
			getScaleResultThread.quit();
			try {
				getScaleResultThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			getScaleResultThread = null;
			mHandler = null;
		}
	}
	
	
	/**
	 * Clears the old values and builds one weight entry and one BMI entry per record, with x equal
	 * to the list index. The x labels are the records' scale times; the array argument is only
	 * logged.
	 */
	public  void initScaleChartData(String[] xDatevalue) {
		ALog.i("xDatevalue"+xDatevalue.length);
		if (mWeightResultChartData != null) 
			mWeightResultChartData.clearValues();
		historyDataSet.clear();// 将这句代码放在需要更新的时候
		yweightValues.clear();// 用于每次更新数据的时候都清空以前的数据
		ybmiValues.clear();
		
		
		ArrayList<String> dateTimeList = new ArrayList<String>();
		for (int i = 0; i < scaleResultList.size(); i++) {
			yweightValues.add(new Entry(scaleResultList.get(i).getWeight(), i));
			dateTimeList.add(scaleResultList.get(i).getScaleTime() );
		}
		for (int i = 0; i < scaleResultList.size(); i++) {
			ybmiValues.add(new Entry(scaleResultList.get(i).getBmi(), i));
		}
		weightDataSet = new LineDataSet(yweightValues, "体重历史记录");
		weightDataSet.setLineWidth(1.5f);
		weightDataSet.setCircleSize(2.5f);
		weightDataSet.setDrawValues(false);
		weightDataSet.setHighLightColor(Color.rgb(170, 202, 113));
		
		bmiDataSet = new LineDataSet(ybmiValues, "BMI趋势");
		bmiDataSet.setLineWidth(1.5f);
		bmiDataSet.setCircleSize(2.5f);
		bmiDataSet.setDrawValues(false);
		bmiDataSet.setColor(ColorTemplate.VORDIPLOM_COLORS[0]);
		bmiDataSet.setCircleColor(ColorTemplate.VORDIPLOM_COLORS[0]);
		bmiDataSet.setHighLightColor(ColorTemplate.VORDIPLOM_COLORS[0]);
		
		historyDataSet.add(weightDataSet);
		historyDataSet.add(bmiDataSet);
		
		// Data set 0 is weight and data set 1 is BMI, sharing the time-string labels.
		mWeightResultChartData = new LineData(dateTimeList, historyDataSet);
		
	}
	
	public  void initChartView(){
		mScaleWeightChart.setDescription("");
		mScaleWeightChart.setNoDataText("请稍等");
		mScaleWeightChart.setNoDataTextDescription("数据加载中...");
		mScaleWeightChart.setDrawGridBackground(false);
		mScaleWeightChart.setGridBackgroundColor(0x70FFFFFF);
		mScaleWeightChart.setTouchEnabled(true);
		mScaleWeightChart.setDragEnabled(true);
		mScaleWeightChart.setScaleEnabled(true);

		Legend legend = mScaleWeightChart.getLegend();
		legend.setForm(Legend.LegendForm.CIRCLE);
		legend.setFormSize(6f);
		legend.setTextColor(Color.GRAY);

		XAxis xAxis = mScaleWeightChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setAdjustXLabels(true);
		xAxis.setDrawGridLines(true);
		xAxis.setDrawAxisLine(true);
		xAxis.setTextColor(Color.GRAY);
		
		YAxis leftAxis = mScaleWeightChart.getAxisLeft();
		leftAxis.setLabelCount(10);
		// Both axes are fixed to the range 0 to 300 by setting the fields directly, so weight and
		// BMI are drawn on one scale.
		leftAxis.mAxisMaximum = 300f;
		leftAxis.mAxisMinimum = 0f;
		leftAxis.setDrawGridLines(true);
		leftAxis.setTextColor(Color.GRAY);

		YAxis rightAxis = mScaleWeightChart.getAxisRight();
		rightAxis.setLabelCount(10);
		rightAxis.mAxisMaximum = 300f;
		rightAxis.mAxisMinimum = 0f;
		rightAxis.setDrawGridLines(true);
		rightAxis.setTextColor(Color.GRAY);
		xDayvalue = new String[32]; 
		for(int i=0;i<32;i++){
			xDayvalue[i]=String.valueOf(i);
		}
	}

	
	/**
	 * Sets the new data every time. The no-data text and description are replaced only when either
	 * entry list is empty, and result becomes the description.
	 */
	private void refreshChart(String result){
		mScaleWeightChart.setData(mWeightResultChartData);
		mScaleWeightChart.animateX(750);
		if(ybmiValues.size()<=0 || yweightValues.size()<=0){
			refreshNoData(result);
		}
	}
	
	private void refreshNoData(String result){
		mScaleWeightChart.setNoDataText("Oh,抱歉");
		mScaleWeightChart.setNoDataTextDescription(result);
	}

	@Override
	protected void lazyLoad() {
		int scale_his_year=SaveInstance.getInstance().getInt("scale_his_year",Utils.getCurentYear());
		int scale_his_month=SaveInstance.getInstance().getInt("scale_his_month",-1);

		// A saved month of -1 (the whole-year entry), which is also the default, selects year
		// mode. Any other value selects month mode.
		int requestType=scale_his_month==-1?MODE_YEAR_TYPE:MODE_MONTH_TYPE;
		ALog.i("scale_his_year:"+scale_his_year+"month :"+scale_his_month);
		// A saved year below 2015 is replaced by the current year, for example a stored 2014.
		if(scale_his_year<2015){
			scale_his_year=Utils.getCurentYear();
		}
		
		requestScaleData(requestType,scale_his_year,scale_his_month);
	}
	
	/**
	 * Stores the mode for the callback and puts the account role, a reset messageNum and the begin
	 * and end times on the current scale device. It then hands that device to BTCommunicateManager
	 * with this fragment as the listener. With no current scale, a no-data message is posted at
	 * once instead.
	 */
	private void requestScaleData(int requestType,int year,int month){
		currentRequestType=requestType;
		Account acnt=BTCommunicateManager.getInstance().getAccount();
		mScaleDevice = BTScaleManager.getInstance().getmCurrentScale();
		if(mScaleDevice!=null){
			mScaleDevice.id=acnt.role;
			mScaleDevice.messageNum=0;
			if(requestType==MODE_MONTH_TYPE){
				mScaleDevice.beginTime=Utils.formatDate(Utils.getMonthFirst(year, month));
				mScaleDevice.endTime=Utils.formatDate(Utils.getMonthLast(year, month));
			}else{
				mScaleDevice.beginTime=Utils.formatDate(Utils.getYearFirst(year));
				mScaleDevice.endTime=Utils.formatDate(Utils.getYearLast(year));
			}
			ALog.e("the role is :"+acnt.role + "name is :"+acnt.roleName);
			ALog.e("begin time is:"+mScaleDevice.beginTime+"end time is:"+mScaleDevice.endTime);
			BTCommunicateManager.getInstance().loadData(mScaleDevice,HistoryFragment.this);
		}else{
			mHandler.obtainMessage(MSG_NO_SCALE_DATA, "未获取到相关历史记录，请先连接体重秤，测量体重").sendToTarget();
		}
	}

	/**
	 * All four lists are cleared first, so a failed or empty load leaves no old records behind.
	 * When the device's result list is null, no message is posted and the chart is not redrawn.
	 */
	@Override
	public void onProcessStatus(final int type, final int auth, int status, Object result) {
		ALog.i("下载脂肪秤测量结果:"+type+" auth:"+auth+" status:"+status);
		scaleResultList.clear();
		dayResults.clear();
		yearResults.clear();
		monthResults.clear();
		if(status==1){
			// Reads the results from the same device object that requestScaleData set up for this
			// load.
			ArrayList<ScaleResult> tempList=mScaleDevice.getmScaleResultList();
			if(tempList!=null){
				ArrayList<ScaleResult> scaleDataList=new ArrayList<ScaleResult>();
				for(int i=0;i<tempList.size();i++){
					// Inserting each record at the front reverses the order: [a, b, c] becomes [c,
					// b, a].
					scaleDataList.add(0,tempList.get(i));
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				for (int i = 0; i < scaleDataList.size(); i++) {
					try {
						// The parsed time is not used further; a parse failure is only logged, and
						// the record is still added.
						cal.setTime(sdf.parse(scaleDataList.get(i).getScaleTime()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					dayResults.add(scaleDataList.get(i));
					monthResults.add(scaleDataList.get(i));
					yearResults.add(scaleDataList.get(i));
				}
				int sendMsg;
				// All three lists hold the same records, so both branches copy the same data; only
				// the message code differs.
				if (currentRequestType==MODE_MONTH_TYPE) {
					scaleResultList.addAll(dayResults);
					sendMsg = MSG_GET_SDATA_BY_MONTH;
				} else {
					scaleResultList.addAll(monthResults);
					sendMsg = MSG_GET_SDATA_BY_YEAR;
				}
				if(scaleResultList.size()>0){
					mHandler.obtainMessage(sendMsg).sendToTarget();
				}else{
					mHandler.obtainMessage(MSG_NO_SCALE_DATA, "还未上传任何记录，赶紧上秤去秤秤吧").sendToTarget();
				}
			}
		}else{
			// Any status other than 1 posts result as the no-data text, and the handler casts it
			// to String.
			mHandler.obtainMessage(MSG_NO_SCALE_DATA, result).sendToTarget();
		}
		
	}

}
