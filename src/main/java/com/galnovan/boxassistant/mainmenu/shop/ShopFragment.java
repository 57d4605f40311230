/*
 * Shows the shop home tab: a sliding banner of ShopInfo entries above a list of Product entries,
 * plus three entry buttons that open TxShopMainActivity on fixed pages. ShopHomeInfoManager loads
 * data on a worker thread and calls onShopInfoPrepared with a status code. That callback copies
 * the list and posts it to mHandler, so the views change on the thread that created the fragment.
 * Status 1 fills the banner, status 2 fills the product list, and status 3 shows a no-network
 * message. A network-recovery report from NetSourceUtil starts a fresh request through the same
 * handler, and the first request starts from lazyLoad once the view exists.
 */
package com.galnovan.boxassistant.mainmenu.shop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.view.EntryImageView;
import com.galnovan.boxassistant.mainmenu.shop.synloadImg.LoaderShopListViewAdapter;
import com.galnovan.boxassistant.mainmenu.shop.synloadImg.cache.ImageLoader;
import com.galnovan.boxassistant.mainmenu.shop.view.AbOnItemClickListener;
import com.galnovan.boxassistant.mainmenu.shop.view.AbSlidingPlayView;
import com.galnovan.boxassistant.shop.TxShopMainActivity;
import com.galnovan.boxassistant.social.shared.view.RegistActivity;
import com.galnovan.boxassistant.statistic.StatisticManager;
import com.galnovan.boxassistant.utils.NetSourceObserver;
import com.galnovan.boxassistant.utils.NetSourceUtil;
import com.galnovan.widget.BaseFragment;

import java.util.ArrayList;

public class ShopFragment extends BaseFragment implements ShopHomeInfoManager.RequestShopInfoListener,View.OnClickListener, NetSourceObserver{

	/**
	 * Wrapper for the loading spinner and no-data text; it is shown while loading or when there is
	 * no network, and hidden once banner or product data arrives.
	 */
	RelativeLayout shop_loading_device_proess_rel;
    /**
     * Codes 1 to 3 match the statuses the manager passes to onShopInfoPrepared; code 4 is used
     * only inside this fragment, for network recovery.
     */
    private static final int MSG_REQUEST_SHOPINFO_READY = 1;
    private static final int MSG_REQUEST_PRODUCTINFO_READY = 2;
    private static final int MSG_REQUEST_NO_WIFI = 3;
    private static final int MSG_REQUEST_HAVE_WIFI = 4;
    private AbSlidingPlayView viewPager;
    /**
     * This Handler uses the looper of the thread that builds the fragment. Every view change
     * caused by a background callback is routed through it.
     */
    private Handler mHandler = new Handler() {

        @SuppressLint("ShowToast")
        public void handleMessage(Message msg) {
        	// Messages can arrive after the fragment has been detached; with no activity, both the
        	// view updates and the getActivity-based request are skipped.
        	if(ShopFragment.this.getActivity()==null)
        	{
        		return ;
        	}
        	
            switch (msg.what) {
                case MSG_REQUEST_SHOPINFO_READY:
                	shop_loading_device_proess_rel.setVisibility(View.GONE);
                	viewPager.setVisibility(View.VISIBLE);
                	// Old pages are cleared first, so that a repeated request, for example after
                	// network recovery, does not append duplicate banner pages.
                	viewPager.removeAllViews();
        			viewPager.addViews((ArrayList<Object>) msg.obj);
        			viewPager.startPlay();
                    break;
                case MSG_REQUEST_PRODUCTINFO_READY:
                	// productInfos is the same list the adapter holds, so it is refilled in place
                	// rather than replaced.
                	productInfos.clear();
                	productInfos.addAll((ArrayList<Object>) msg.obj);
                	shop_loading_device_proess_rel.setVisibility(View.GONE);
                	viewPager.setVisibility(View.VISIBLE);
                    ALog.i("productInfossssss " + productInfos.size());
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_REQUEST_NO_WIFI:
                	// Shows the wrapper with the spinner hidden and a no-network text in place of
                	// the banner.
                	shop_loading_device_proess_rel.setVisibility(View.VISIBLE);
                	viewPager.setVisibility(View.GONE);
                	((ProgressBar)rootView.findViewById(R.id.home_shop_progress)).setVisibility(View.INVISIBLE);
                	((TextView)rootView.findViewById(R.id.home_shop_nodata_txt)).setText("检测到您目前没有连网");
                	break;
                case MSG_REQUEST_HAVE_WIFI:
                	// Re-requests after the network returns; the wrapper stays visible until new
                	// data hides it again.
                	ShopHomeInfoManager.getInstance(getActivity()).requestShopInfos(ShopFragment.this);
                	shop_loading_device_proess_rel.setVisibility(View.VISIBLE);
                	break;
            }
        }
    };


	/**
	 * Backing list shared with the adapter. It only receives status-2 lists, which is why the item
	 * click handler casts its entries to Product.
	 */
	ArrayList<Object> productInfos = new ArrayList<Object>();
	private LoaderShopListViewAdapter adapter;
	private ListView listView_cart;
	int i = 0;
	/**
	 * Set in onCreateView; until then lazyLoad does nothing, because views and listeners are not
	 * yet in place.
	 */
	private boolean isPrepared;

    /**
     * 	懒加载
     * */
    @Override
    protected void lazyLoad()
    {
        // A request needs both the created view and the isVisible flag; if either is missing, this
        // call is a no-op.
        if (!isPrepared || !isVisible)
        {
            return;
        }
        ShopHomeInfoManager.getInstance(getActivity()).requestShopInfos(this);
    }

	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Retaining the instance across configuration changes keeps fields such as productInfos;
    	// onCreateView still runs again for the new activity.
    	setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}
    
	
    private View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		isPrepared = true;
		rootView = inflater.inflate(R.layout.home_tab_txshop_main, container,
                false);
		
		NetSourceUtil.getInstance().init();
		// Registers this fragment so that network state changes reach netSourceValidChanged.
		NetSourceUtil.getInstance().addNetSourceObserver(this,
				3);
		// Views are looked up before the request starts, so that handler messages find viewPager
		// and the adapter already set.
		initView(); 
		lazyLoad();		 
		 
		return rootView;
	}

	/**
	 * Each entry has a background layout and an image, and both get the same listener. The banner
	 * and the product list are also wired to open linked pages.
	 */
	private void initView() {

		mShopBack = (RelativeLayout) rootView.findViewById(R.id.shop_back);
		mShop = (EntryImageView) rootView.findViewById(R.id.shop_img);
		mShopBack.setOnClickListener(this);
		mShop.setOnClickListener(this);
		mShop.setbPressColorFiler(true);

		mSocialServiceBack = (RelativeLayout) rootView
				.findViewById(R.id.social_service_back);
		mSocialService = (EntryImageView) rootView
				.findViewById(R.id.social_service_img);
		mSocialServiceBack.setOnClickListener(this);
		mSocialService.setOnClickListener(this);
		mSocialService.setbPressColorFiler(true);
		
		mInformationBack = (RelativeLayout) rootView.findViewById(R.id.information_back);
		mInformation = (EntryImageView) rootView.findViewById(R.id.information_img);
		mInformationBack.setOnClickListener(this);
		mInformation.setOnClickListener(this);
		mInformation.setbPressColorFiler(true);
		
		shop_loading_device_proess_rel = (RelativeLayout) rootView.findViewById(R.id.shop_loading_device_proess_rel);
    	viewPager = (AbSlidingPlayView) rootView.findViewById(R.id.home_shop_info_flipper); 
    	viewPager.setPlayType(2);
    	viewPager.setOnItemClickListener(new AbOnItemClickListener(){

			@Override
			public void onClick(int position,Object obj) {
				// Banner items are ShopInfo; only an entry with a non-empty link opens a page and
				// records a statistics click with its title.
				if(obj instanceof ShopInfo)
				{
					ShopInfo info = (ShopInfo) obj;
					if(info.getLinkUrl()!=null && !info.getLinkUrl().isEmpty())
					{
						startGalnovanShopActivity(info.getLinkUrl());
						StatisticManager.getInstance().onClickActivity(info.getTitle());
					}
					
				}
			}
    		
    	});	

		listView_cart = (ListView) rootView.findViewById(R.id.home_product_list);
		// The adapter reads productInfos directly, so refilling that list and calling
		// notifyDataSetChanged refreshes the rows.
		adapter = new LoaderShopListViewAdapter(getActivity(), productInfos);
		listView_cart.setAdapter(adapter);
		listView_cart.setOnScrollListener(mScrollListener);
		listView_cart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked position. An entry with a null or empty link is ignored.
				Product p = (Product) productInfos.get(arg2);
				if(p.getLinkedUrl()!=null && !p.getLinkedUrl().equals(""))
				{

					startGalnovanShopActivity(p.getLinkedUrl());
					StatisticManager.getInstance().onClickProduct(p.getCalTitle());
				}
				
			}
		});
	}

    /**
     * The busy flag is true only during a fling and false on idle or touch scroll. Each state
     * change ends with notifyDataSetChanged, so the visible rows rebind under the new flag.
     */
    AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {

			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				adapter.setFlagBusy(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				adapter.setFlagBusy(false);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adapter.setFlagBusy(false);
				break;
			default:
				break;
			}
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	@Override
	public void onShopInfoPrepared(int status,final ArrayList<Object> infos) {
		if(status==1)
		{
			ALog.i("status==1 infos"+infos.size());
			if(infos!=null && infos.size()>0)
			{ 
				ArrayList<Object> tmp = new ArrayList<Object>();
				tmp.addAll(infos);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST_SHOPINFO_READY, tmp));
			}
		} 
		else if(status==2)
		{
			ALog.i("status==2"+infos.size());
			if(infos!=null && infos.size()>0)
			{
				ALog.i("productInfos "+productInfos.size());
				ArrayList<Object> tmp =new ArrayList<Object> ();
				tmp.addAll(infos);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST_PRODUCTINFO_READY, tmp));
			}
		}
		else if(status==3)
		{
			// Status 3 carries no list; the handler switches to the no-network message.
			mHandler.sendEmptyMessage(MSG_REQUEST_NO_WIFI);
		}
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Banner autoplay resumes only if the banner is shown, has pages and is not already
		// playing; onPause stops it.
		if(viewPager.getVisibility() == View.VISIBLE && viewPager.getCount()>0 && !viewPager.getPlayStatus()){
			viewPager.startPlay();
		}
		StatisticManager.getInstance().trackBeginPage(getActivity(), this.getClass().getName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(viewPager!=null)
			viewPager.stopPlay();
		StatisticManager.getInstance().trackEndPage(getActivity(), this.getClass().getName());
	}

	@Override
	public void onDestroy() {
		// Clears the adapter's image cache when the fragment is destroyed.
		ImageLoader imageLoader = adapter.getImageLoader();
		if (imageLoader != null)
			imageLoader.clearCache();
		super.onDestroy();
	}

    /**
     * 按钮点击事件监听
     */
    @Override
    public void onClick(View arg0) {
        // The background layout and the image of each entry share a case, so a tap on either opens
        // the same page.
        switch (arg0.getId()) {
            case R.id.shop_back:
            case R.id.shop_img:
            	startGalnovanShopActivity("https://www.shop.example/m/shop/index.aspx");
            	break;
            case R.id.social_service_back:
            case R.id.social_service_img:
              	// The forum and information entries pass a page title, while the shop entry opens
              	// its page without one.
              	startGalnovanForumActivity("https://www.shop.example/bbs/forum.php","示例论坛");
            	break;
            case R.id.information_back:
            case R.id.information_img:
            	startGalnovanForumActivity("http://info.example","示例资讯");
            	break;
        }
    }
    
    /**
     * Unlike startGalnovanShopActivity, this passes a title under "show_param"/"title_name" for the
     * opened page.
     */
    private void startGalnovanForumActivity(String url,String name) {
		// The page URL travels as the intent's data URI.
		Intent intent = new Intent(getActivity(), TxShopMainActivity.class);
		intent.setData(Uri.parse(url));
		
		Bundle args = new Bundle();
		args.putString("title_name", name);
		intent.putExtra("show_param", args);
		getActivity().startActivity(intent);
	}
    
    /**
     * Opens a URL in TxShopMainActivity with no title bundle. It is used by the shop entry, banner
     * clicks and product clicks.
     */
    private void startGalnovanShopActivity(String url){
    	
		Intent intent = new Intent(getActivity(), TxShopMainActivity.class);
		intent.setData(Uri.parse(url));
		getActivity().startActivity(intent);
    }
    
	private void startSocialSharedActivity(){ 
		Intent intent = new Intent(getActivity(), RegistActivity.class);
		getActivity().startActivity(intent);
	}

    private EntryImageView mShop;
    private RelativeLayout mShopBack;
    private EntryImageView mSocialService;
    private RelativeLayout mSocialServiceBack;
    private EntryImageView mInformation;
    private RelativeLayout mInformationBack;
	@Override
	public void netSourceValidChanged(int status) {
		// Only NET_VALID triggers a re-request. It goes through mHandler so the request starts on
		// the main thread.
		if(status==NetSourceUtil.NET_VALID)
		{
			// The handler then re-requests and shows the loading wrapper.
			mHandler.sendEmptyMessage(MSG_REQUEST_HAVE_WIFI);
		}
	}
}
