/*
 * Fetches the shop home JSON, parses it into ShopInfo banner entries and Product entries, and
 * reports them to a single listener. requestShopInfos stores the listener and starts a worker
 * thread. With no network, that thread replays the file cached under SHOP_INFO_URL. Otherwise it
 * downloads the JSON with HttpConnectTemplate, writes the body to that cache file and parses it.
 * parseJson reports status 1 for the banner and status 2 for the products, each only when the list
 * is non-empty, and status 3 signals that no usable data was found. The instance is a lazily
 * created static singleton, and each request replaces the stored listener.
 */
package com.galnovan.boxassistant.mainmenu.shop;

import android.content.Context;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.mainmenu.shop.synloadImg.cache.FileCache;
import com.galnovan.boxassistant.mainmenu.shop.synloadImg.util.CommonUtil;
import com.galnovan.boxassistant.mainmenu.shop.synloadImg.util.FileHelper;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.IBuildDoorResponseListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorInfoManager;
import com.galnovan.boxassistant.tv.live.util.HttpConnectTemplate;
import com.galnovan.boxassistant.tv.live.util.ResponseCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商店首页模块
 * */
public class ShopHomeInfoManager extends UploadDoorInfoManager implements IBuildDoorResponseListener{
	/**
	 * These values are passed as the status argument of onShopInfoPrepared and match the codes
	 * ShopFragment's handler switches on.
	 */
	private static final int MSG_REQUEST_SHOPINFO_READY = 1;
    private static final int MSG_REQUEST_PRODUCTINFO_READY = 2;
    private static final int MSG_REQUEST_NO_WIFI = 3;
    /**
     * A system property can override the endpoint. The URL also serves as the key for the cache
     * file, through fileCache.getSavePath and getFile.
     */
    private static final String SHOP_INFO_URL = System.getProperty("boxassistant.shopInfoUrl", "https://www.shop.example/m/shopInfo.aspx");

    private static ShopHomeInfoManager shophomeInfoManager;
    /**
     * Both lists are reused across parses, and listeners receive these very instances, which is
     * why ShopFragment copies them before posting.
     */
    private ArrayList<Object> shopInfos = new ArrayList<Object>();
    private ArrayList<Object> products = new ArrayList<Object>();
    private FileCache fileCache;
    private Context ctx;
    public static ShopHomeInfoManager getInstance(Context context)
    {
    	// The first Context passed in is kept by the static instance; later contexts are ignored.
    	if(shophomeInfoManager ==null)
    	{
    		shophomeInfoManager = new ShopHomeInfoManager(context);
    	}
    	return shophomeInfoManager;
    }
    
    public ShopHomeInfoManager(Context context){
    	this.ctx = context;
    	fileCache = new FileCache(ctx);
    }
    
    /**
     * 请求商店首页信息，包括轮播图和商品信息
     * */
    public synchronized void requestShopInfos(RequestShopInfoListener listener){
    	// Only the latest listener is kept. A worker still running from an earlier call reports to
    	// the newer listener, because every callback reads this field at the moment it fires.
    	listeners = listener;
    	// With a null context no thread starts, and the listener never hears back.
    	if (ctx != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 无网络时从本地缓存读取
					if (!CommonUtil.checkNetState(ctx))
					{
						// Offline path: the last downloaded body is parsed. Status 3 follows only
						// if that parse does not yield both lists.
						boolean fisexist = getFromFile(SHOP_INFO_URL);
						if(!fisexist)
						{
							listeners.onShopInfoPrepared(MSG_REQUEST_NO_WIFI, null);
						}
						ALog.i("fisexist"+(fisexist?"yes":"no"));
						return;
					}
					
					
					ALog.i("");
					actionCmd = "action_query_all_shopinfos";
					message = SHOP_INFO_URL;
					
					HttpConnectTemplate hct = new HttpConnectTemplate(message);				
					hct.setTimeOut(4000);
					hct.setConnectTimeOut(1000);
					
					// When execute returns false, the cache file is tried before status 3 is
					// reported.
					boolean responded = hct.execute(new ResponseCallback(){

						@Override
						public void execute(HttpResponse response) {

							BufferedReader reader = null;
							try
							{
								reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
								
								StringBuffer sb = new StringBuffer("");
								String temp;
								while ((temp = reader.readLine()) != null)
								{
									sb.append(temp);
								}
								ALog.i("");
								// The raw body is cached before parsing, so later offline requests
								// replay whatever the server last returned.
								FileHelper.writeFile(fileCache.getSavePath(SHOP_INFO_URL),sb.toString());
								
								String result = sb.toString();

								// A blank or whitespace-only body is logged and reported as no data.
								if(result != null && !"".equals(result.trim()))
								{
									// parseJson has already reported any list that came out
									// non-empty. Status 3 is sent only when both lists are empty.
									// For example, 2 banner entries and an empty productList make
									// parseJson return false, but shopInfos is non-empty, so no
									// status 3 is sent.
									if (!parseJson(result) && shopInfos.isEmpty() && products.isEmpty())
									{
										listeners.onShopInfoPrepared(MSG_REQUEST_NO_WIFI, null);
									}
								}
								else
								{
									ALog.i("request shopinfos return null! ");	
									listeners.onShopInfoPrepared(MSG_REQUEST_NO_WIFI, null);
								}
								
							}
							catch (IllegalStateException e1)
							{
								e1.printStackTrace();
								// If reading the body fails, the cached copy from an earlier
								// download is parsed instead.
								if (!getFromFile(SHOP_INFO_URL))
								{
									listeners.onShopInfoPrepared(MSG_REQUEST_NO_WIFI, null);
								}
							}
							catch (IOException e1)
							{
								e1.printStackTrace();
								if (!getFromFile(SHOP_INFO_URL))
								{
									listeners.onShopInfoPrepared(MSG_REQUEST_NO_WIFI, null);
								}
							}
							finally
							{ 
								if (reader != null )
								{
									try
									{
										reader.close();
									}
									catch (IOException e)
									{
										e.printStackTrace();
									}
								}
							}						 
							
						}
						
					});
					if(!responded && !getFromFile(SHOP_INFO_URL))
					{
						listeners.onShopInfoPrepared(MSG_REQUEST_NO_WIFI, null);
					}
				}
			}).start();
		}
    }
    
    /**
     * Parses the cached file for the given key, read as UTF-8. It returns true only when both
     * lists parse non-empty; a missing file returns false without parsing. After a read exception
     * there is nothing to parse, so the JSON parse fails and the result is false.
     */
    private boolean getFromFile(String file){
    	boolean success = false;
    	File f = fileCache.getFile(file);
    	String content = "";
    	if(f!=null && f.exists())
    	{
    		InputStream is;
    		try {
    			is = FileHelper.readFile(fileCache
    					.getSavePath(file));
    			content = EncodingUtils.getString(
    					FileHelper.readAll(is),
    					"UTF-8");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		success = parseJson(content);
    	}
    	return success;
    }
    
    
    /**
     * Callbacks fire during parsing, one per list, so the banner can be reported even when the
     * product part then fails. Example: a calList with 3 items and no productList key makes
     * optString return an empty string, the JSONArray constructor throws, and the method returns
     * false after status 1 was already sent.
     */
    private synchronized boolean parseJson(String content) {
    	boolean shopready=false,proready = false;
    	// Both lists are cleared and refilled on every parse, and listeners receive these same
    	// instances; synchronized, as two requests' workers may parse at once.
    	shopInfos.clear();
    	products.clear();
        try {
        	JSONObject json = new JSONObject(content);
			// A missing calList key, or any item without title, img or link, throws JSONException
			// before any callback fires.
			String calList = json.optString("calList");
			JSONArray infojsonObjs = new JSONArray(calList);
       
            ALog.i("status" + calList + "lengh" + infojsonObjs.length());

            for (int i = 0; i < infojsonObjs.length(); i++) {
                JSONObject object = (JSONObject) infojsonObjs.opt(i);
                ShopInfo info = new ShopInfo();
                info.setTitle(object.getString("title"));
                info.setImageUrl(object.getString("img"));
                info.setLinkUrl(object.getString("link"));
                shopInfos.add(info);
            }
            ALog.i("shopInfos.size()" + shopInfos.size());
            if (shopInfos.size() > 0) {
            	shopready = true;
                listeners.onShopInfoPrepared(MSG_REQUEST_SHOPINFO_READY, shopInfos);
            }
            JSONArray projsonObjs = new JSONArray(json.optString("productList"));
            for (int i = 0; i < projsonObjs.length(); i++) {
                JSONObject object = (JSONObject) projsonObjs.opt(i);
                Product product = new Product();
                product.setpID(object.getString("pid"));
                product.setCalTitle(object.getString("title"));
                product.setProTitle(object.getString("subTitle"));
                product.setImageUrl(object.getString("img"));
                product.setPrice(object.getString("price"));
                product.setDescrible(object.getString("desc"));
                product.setLinkedUrl(object.getString("link"));
                products.add(product);
            }
            ALog.i("products.size()" + products.size());
            if (products.size() > 0) { 
            	proready = true;
                ALog.i("" + products.size());
                listeners.onShopInfoPrepared(MSG_REQUEST_PRODUCTINFO_READY, products);
            }
            // true only if both lists were reported.
            return shopready & proready;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }  

    /**
     * Parses the same calList and productList format from an HttpURLConnection body read as UTF-8.
     * It reports statuses 1 and 2 to the stored listener and only prints any exception.
     */
    @Override
    public void buildResponseData(HttpURLConnection conn)
    {
        InputStream reponse;
        try {
            reponse = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(reponse, "utf-8"));
            StringBuilder content = new StringBuilder();
            String temp;
            while ((temp = reader.readLine()) != null) {
                content.append(temp);
            }
            ALog.i("content.toString()" + content.toString());
            // Same shared lists as parseJson, cleared before refilling.
            shopInfos.clear();
            products.clear();
            JSONObject json = new JSONObject(content.toString());
            String calList = json.optString("calList");
            ALog.i("status"+calList);
            JSONArray infojsonObjs, projsonObjs;
            infojsonObjs = new JSONArray(calList);

            for (int i = 0; i < infojsonObjs.length(); i++) {
                JSONObject object = (JSONObject) infojsonObjs.opt(i);
                ShopInfo info = new ShopInfo();
                info.setTitle(object.getString("title"));
                info.setImageUrl(object.getString("img"));
                info.setLinkUrl(object.getString("link"));
                shopInfos.add(info);
            }
            if (shopInfos.size() > 0) {
            	listeners.onShopInfoPrepared(MSG_REQUEST_SHOPINFO_READY, shopInfos);
            }
            projsonObjs = new JSONArray(json.optString("productList"));
            for (int i = 0; i < projsonObjs.length(); i++) {
                JSONObject object = (JSONObject) projsonObjs.opt(i);
                Product product = new Product();
                product.setpID(object.getString("pid"));
                product.setCalTitle(object.getString("title"));
                product.setProTitle(object.getString("subTitle"));
                product.setImageUrl(object.getString("img"));
                product.setPrice(object.getString("price"));
                product.setDescrible(object.getString("desc"));
                products.add(product);
            }
            if (products.size() > 0) {
                ALog.i("" + products.size());
                listeners.onShopInfoPrepared(MSG_REQUEST_PRODUCTINFO_READY, products);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Statuses: 1 carries the banner list, 2 carries the product list, and 3 comes with a null
     * list. Calls come from worker threads, and the list passed may be cleared by a later parse.
     */
    public interface RequestShopInfoListener{
    	public void onShopInfoPrepared(int status,ArrayList<Object> infos);
    }

	/**
	 * Assigned by requestShopInfos and null before the first request; both parsers call it.
	 */
	private RequestShopInfoListener listeners;
}
