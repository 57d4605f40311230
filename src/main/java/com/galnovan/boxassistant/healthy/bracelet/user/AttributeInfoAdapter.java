/*
 * Fills a list with AttributeInfo rows, all inflated from one layout, and shows or hides the icon,
 * title, value, arrow and switch according to each row's nType. Inflated views are recycled, and a
 * Holder stored as the view tag keeps their child lookups. When a switch row is toggled,
 * onCheckedChanged finds its AttributeInfo through the switch's tag and writes bEnable directly,
 * so whoever owns the list sees the new state without any other callback.
 */
package com.galnovan.boxassistant.healthy.bracelet.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.module.AttributeInfo;
import com.galnovan.widget.SwitchButton;

import java.util.ArrayList;

public class AttributeInfoAdapter extends BaseAdapter implements
		CompoundButton.OnCheckedChangeListener {
	private ArrayList<AttributeInfo> mDataList = new ArrayList<AttributeInfo>();
	private LayoutInflater mInflater;
	private Context mContext;

	public AttributeInfoAdapter(Context mContext,
			ArrayList<AttributeInfo> dataList) {
		super();
		this.mContext = mContext;
		// The list is kept by reference, and setDataList swaps it without notifying the view.
		mDataList = dataList;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setDataList(ArrayList<AttributeInfo> list) {
		this.mDataList = list;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end yields null instead of throwing.
		if (mDataList.size() > position) {
			return mDataList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A new row is inflated and its child views cached in a Holder tag; a recycled row reuses
		// the cached views.
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.bracelet_attribute_layout,
					null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			holder.value = (TextView) convertView.findViewById(R.id.value);
			holder.switchBtn = (SwitchButton) convertView
					.findViewById(R.id.check_btn);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		AttributeInfo attributeInfo = mDataList.get(position);
		// The icon file path takes precedence over the resource ID; for example, an empty path
		// with nIconResID -1 hides the icon. The file is decoded again on every bind.
		if (attributeInfo.sIconPath != null && !attributeInfo.sIconPath.isEmpty()) {
			holder.icon.setVisibility(View.VISIBLE);
			Bitmap newbm = BitmapFactory.decodeFile(attributeInfo.sIconPath);
			holder.icon.setImageBitmap(newbm);
		} else if (attributeInfo.nIconResID != -1) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(attributeInfo.nIconResID);
		} else {
			holder.icon.setVisibility(View.GONE);
		}
		if (attributeInfo.nFlagResID == -1) {
			holder.arrow.setImageResource(R.drawable.right_arror_image);
		} else {
			holder.arrow.setImageResource(attributeInfo.nFlagResID);
		}
		// Each case sets the visibility of every child, because a recycled row may carry the
		// previous row's state.
		switch (attributeInfo.nType) {
		case AttributeInfo.ATTRIBUTE_TYPE_CONTENT_EDIT:
			holder.switchBtn.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.VISIBLE);
			holder.value.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(attributeInfo.sTitle);
			holder.value.setText(attributeInfo.sValue);
			break;
		case AttributeInfo.ATTRIBUTE_TYPE_CONTENT_SWITCH:
			holder.switchBtn.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.GONE);
			holder.value.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
			// The tag is set before setChecked, so if the still-attached listener fires it writes
			// to this row's item.
			holder.switchBtn.setTag(attributeInfo);
			holder.switchBtn.setChecked(attributeInfo.bEnable);
			holder.switchBtn.setOnCheckedChangeListener(this);
			holder.title.setText(attributeInfo.sTitle);
			break;
		case AttributeInfo.ATTRIBUTE_TYPE_HEADINFO:
			holder.switchBtn.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.GONE);
			holder.value.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(attributeInfo.sTitle);
			holder.title.setClickable(false);
			break;
		case AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE:
			holder.switchBtn.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.VISIBLE);
			holder.value.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(attributeInfo.sTitle);
			break;
		case AttributeInfo.ATTRIBUTE_TYPE_MARGIN_LINE:
			// INVISIBLE rather than GONE keeps the row's height, so the row acts as a spacer line.
			holder.switchBtn.setVisibility(View.INVISIBLE);
			holder.arrow.setVisibility(View.INVISIBLE);
			holder.value.setVisibility(View.INVISIBLE);
			holder.title.setVisibility(View.INVISIBLE);
			break;
		}
		return convertView;
	}

	class Holder {
		ImageView icon;
		TextView title;
		ImageView arrow;
		TextView value;
		SwitchButton switchBtn;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AttributeInfo attributeInfo = (AttributeInfo) buttonView.getTag();
		// bEnable is written only when the state actually differs from the stored value.
		if (attributeInfo.bEnable != isChecked) {
			attributeInfo.bEnable = isChecked;
		}
	}
}
