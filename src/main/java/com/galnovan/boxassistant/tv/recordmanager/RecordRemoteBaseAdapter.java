/*
 * Turns a list of recordings into rows showing the channel, the programme name, a readable size,
 * date and time, and an optional check marker. changeData swaps the list and requests a redraw.
 * setBShowFlag turns the marker on or off for all rows, but it only takes effect at the next
 * getView, so callers must refresh after calling it. Rows reuse their child views through a Holder
 * stored as the view tag.
 */
package com.galnovan.boxassistant.tv.recordmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.bean.EpgService;

import java.util.List;

public class RecordRemoteBaseAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<EpgService> mList;
    /**
     * Whether rows show the check marker; false by default, so the markers start hidden.
     */
    private boolean mBShowFlag = false;
    
    public RecordRemoteBaseAdapter(Context context, List<EpgService> list) {
        mContext = context;
        mList = list;
        mInflater = LayoutInflater.from(mContext);
    }
    
    public void setBShowFlag(boolean flag){
        mBShowFlag = flag;
    }
    
    public void changeData(List<EpgService> list){
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null or the position is at or past the end.
        return (mList != null && position < mList.size()) ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // The Holder caches the row's child views in the tag, so recycled rows skip the
            // findViewById lookups.
            convertView = mInflater.inflate(R.layout.live_recorded_item, null);
            holder = new Holder();
            holder.channelNameView = (TextView) convertView.findViewById(R.id.recorded_channel_name);
            holder.eventNameView = (TextView) convertView.findViewById(R.id.recorded_channel_epg);
            holder.sizeView = (TextView) convertView.findViewById(R.id.recorded_file_storage);
            holder.dateView = (TextView) convertView.findViewById(R.id.recorded_time);
            holder.checkView = (ImageButton)convertView.findViewById(R.id.selectButton);
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }
        
        // Unlike getItem, this reads mList directly, so it relies on the list view asking only for
        // positions below getCount.
        EpgService epgItem = mList.get(position);
        holder.channelNameView.setText(epgItem.serviceName);
        holder.eventNameView.setText(epgItem.eventName_zh);
        // Size is shown in whole, truncated units: MB from 1 MiB up, KB from 1 KiB up, otherwise
        // bytes. For example, 5,000,000 >>> 20 = 4 gives 4MB, and 3,000 >>> 10 = 2 gives 2KB.
        long length = epgItem.fileLength;
        String length_mode = "B";
        if((epgItem.fileLength >>> 20) > 0){
            length = epgItem.fileLength >>> 20;
            length_mode = "MB";
        }else if((epgItem.fileLength >> 10) > 0){
            length = epgItem.fileLength >>> 10;
            length_mode = "KB";
        }
        holder.sizeView.setText(length + length_mode);
        holder.dateView.setText(epgItem.date + " " + epgItem.time);
        // Each row sets visibility again, so a recycled view never shows the marker state of the
        // row it was last used for.
        if(mBShowFlag){
            holder.checkView.setVisibility(View.VISIBLE);
            if(epgItem.bChecked){
                holder.checkView.setBackgroundResource(R.drawable.skyblue_platform_checked);
            }else{
                holder.checkView.setBackgroundResource(R.drawable.skyblue_platform_checked_disabled);
            }
        }else{
            holder.checkView.setVisibility(View.GONE);
        }
        return convertView;
    }

    class Holder {
        TextView channelNameView;
        TextView eventNameView;
        TextView sizeView;
        TextView dateView;
        ImageButton checkView;
    }

}
