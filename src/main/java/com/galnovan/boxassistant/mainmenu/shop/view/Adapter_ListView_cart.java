/*
 * Shows Product items in rows of the shop product layout and lets the owner swap in a new list
 * through mnotifyDataChanged, which triggers a refresh. getView recycles or inflates a row, keeps
 * its views in a HolderView tag and writes the title, price and description.
 */
package com.galnovan.boxassistant.mainmenu.shop.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.shop.Product;

import java.util.ArrayList;

public class Adapter_ListView_cart extends BaseAdapter {

	private Context context;
	private ArrayList<Object> arrayList = new ArrayList<Object>();
	
	/**
	 * Shared by all getView calls; each call reassigns it before use.
	 */
	HolderView holderView = null;
	
	/**
	 * Keeps the empty list created at the field, so getCount returns 0 until mnotifyDataChanged
	 * supplies items.
	 */
	public Adapter_ListView_cart(Context context) {
		this.context = context;
	}

	public Adapter_ListView_cart(Context context,
			ArrayList<Object> arrayList) {
		this.context = context;
		this.arrayList = arrayList;
	}

	@Override
	public int getCount() {
		
	    if (arrayList != null && arrayList.size() == 0)
            return 0;
	    
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Replaces the list reference, then refreshes; returns true in every case.
	 */
	public boolean mnotifyDataChanged(ArrayList<Object> arrayList) {
		
		ALog.i("notify-------");
		this.arrayList = arrayList;
		notifyDataSetChanged();
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
      
		if (convertView == null) {

			holderView = new HolderView();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.home_shop_product_item, null);
			holderView.product_pic = (ImageView) convertView
					.findViewById(R.id.shop_product_adapter_list_pic);
			holderView.product_title = (TextView) convertView
					.findViewById(R.id.shop_product_adapter_list_title);
			holderView.product_subtitle = (TextView) convertView
					.findViewById(R.id.shop_product_adapter_list_subtitle);
			holderView.product_price = (TextView) convertView
					.findViewById(R.id.shop_product_adapter_list_price);
			holderView.product_desc =  (TextView) convertView
					.findViewById(R.id.shop_product_adapter_list_desc);
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		// Each element must be a Product or the cast throws.
		if(arrayList.size() != 0){
			Product pro = (Product) arrayList.get(position);
			ALog.i("pro----" + pro.getCalTitle());
			// The title view gets getProTitle, and the price is shown as the raw string; the
			// picture and subtitle views are not written.
			holderView.product_title.setText(pro.getProTitle());
			holderView.product_price.setText(pro.getPrice());
			holderView.product_desc.setText(pro.getDescrible());
		}
		

		return convertView;
	}

	public class HolderView {
		private ImageView product_pic; // 商品图片
		private TextView product_title; // 商品名
		private TextView product_subtitle; // 商品二级名
		private TextView product_price; // 价格
		private TextView product_desc;  //简要描述
	}
}
