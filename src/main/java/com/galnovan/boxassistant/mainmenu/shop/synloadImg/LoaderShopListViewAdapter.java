/*
 * Binds a list of Product objects to rows of the shop list, reusing each row's views through a
 * HolderView stored as the view tag. getView recycles or inflates a row, resets its picture, fills
 * the text fields from the Product at that position and hands the image URL to the ImageLoader
 * created in the constructor. The list is kept by reference, so the owner changes it and then
 * calls notifyDataSetChanged.
 */
package com.galnovan.boxassistant.mainmenu.shop.synloadImg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.shop.Product;
import com.galnovan.boxassistant.mainmenu.shop.synloadImg.cache.ImageLoader;

import java.util.ArrayList;

/**
 * Function:用于商品链表的适配器
 */
public class LoaderShopListViewAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<Object> arrayList = new ArrayList<Object>();
	private ImageLoader mImageLoader;

	private boolean mBusy = false;

	public void setFlagBusy(boolean busy)
	{
		mBusy = busy;
	}

	public ImageLoader getImageLoader()
	{
		return mImageLoader;
	}

	public LoaderShopListViewAdapter(Context mContext, ArrayList<Object> arrayList)
	{
		this.mContext = mContext;
		this.arrayList = arrayList;
		mImageLoader = new ImageLoader(mContext);
	}

	@Override
	public int getCount()
	{
		if (arrayList != null && arrayList.size() == 0)
			return 0;
		return arrayList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, not the Product; getItemId does the same.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		HolderView holderView = null;
		if (convertView == null)
		{
			// Inflated with a null parent, so the root's layout parameters from the XML are not
			// applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.home_shop_product_item, null);
			holderView = new HolderView();
			holderView.product_pic = (ImageView) convertView.findViewById(R.id.shop_product_adapter_list_pic);
			holderView.product_title = (TextView) convertView.findViewById(R.id.shop_product_adapter_list_title);
			holderView.product_subtitle = (TextView) convertView
					.findViewById(R.id.shop_product_adapter_list_subtitle);
			holderView.product_price = (TextView) convertView.findViewById(R.id.shop_product_adapter_list_price);
			holderView.product_desc = (TextView) convertView.findViewById(R.id.shop_product_adapter_list_desc);
			// Storing the holder as the tag lets a recycled row skip the findViewById lookups on
			// the else branch.
			convertView.setTag(holderView);
		} else
		{
			holderView = (HolderView) convertView.getTag();
		}
		// 设置默认的图片，解决图片重用问题
		holderView.product_pic.setImageResource(R.drawable.ic_device_pjt);
		// Each element is cast to Product, so a list holding anything else throws
		// ClassCastException here.
		if (arrayList.size() != 0)
		{
			Product pro = (Product) arrayList.get(position);
			holderView.product_title.setText(pro.getCalTitle());
			// The subtitle is shown only for a non-null, non-empty value; otherwise GONE removes
			// it, so a recycled row neither leaves a gap nor keeps old text.
			if (pro.getProTitle() != null && !pro.getProTitle().isEmpty())
			{
				holderView.product_subtitle.setVisibility(View.VISIBLE);
				holderView.product_subtitle.setText(pro.getProTitle());
			}
			else
				holderView.product_subtitle.setVisibility(View.GONE);
			// The match is on the string, so "0.00" and "0" show the coming-soon text, "12.50"
			// becomes "￥12.50", and "0.0" becomes "￥0.0".
			if (pro.getPrice().equals("0.00") || pro.getPrice().equals("0"))
				holderView.product_price.setText("即将上市，敬请期待");
			else
				holderView.product_price.setText("￥" + pro.getPrice());
			holderView.product_desc.setText(pro.getDescrible());
			// The default drawable set above stays in the row unless the loader replaces it.
			mImageLoader.DisplayImage(pro.getImageUrl(), holderView.product_pic, false);

		}

		return convertView;
	}

	public class HolderView
	{
		private ImageView product_pic; // 商品图片
		private TextView product_title; // 商品名
		private TextView product_subtitle; // 商品二级名
		private TextView product_price; // 价格
		private TextView product_desc; // 简要描述
	}
}
