/*
 * Lists recorded programmes in SlideView rows that wrap live_recorded_item, each with a delete
 * action and a play action sharing one click listener. setDataChange rebuilds the backing list
 * from EpgService entries and adds a readable file size plus the local and http paths; deleteItem
 * removes a row and getItem returns the map or null. Listeners must be set before rows are first
 * created, because getView attaches them only when it builds a holder. Both action views carry the
 * row position as their tag, so the listener can tell which row was pressed and, from the view
 * itself, which action.
 */
package com.galnovan.boxassistant.tv.live.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.live.widget.SlideView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordedAdapter extends SimpleAdapter {
    private Context mContext;
    private List<HashMap<String ,Object>> mMapList;
    private int[] to;
    private String[] from;
    private View.OnClickListener mOnClickListener;
    private SlideView.OnSlideListener mSlideListener;
    public RecordedAdapter(Context context,
                           List<? extends Map<String, ?>> data,
                           int resource,
                           String[] from,
                           int[] to) {
        super(context, data, resource, from, to);
        // The given list is kept and changed in place, so the caller shares the same data and the
        // list must be modifiable.
        this.mMapList = (List<HashMap<String ,Object>>)data;
        this.mContext = context;
        this.from = from;
        this.to = to;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SlideView v = null;
        if (convertView == null) {
            v = new SlideView(mContext);
            View viewContent = LayoutInflater.from(mContext).inflate(R.layout.live_recorded_item, null, true);
            v.setContentView(viewContent);
            v.setOnSlideListener(mSlideListener);
        } else {
            v = (SlideView) convertView;
        }
        ALog.i("position = " + position);
        ViewHolder tag = (ViewHolder)v.getTag();
        // The holder is built once per SlideView, along with its labels and listeners.
        if (v.getTag() == null) {
            ViewHolder holder = new ViewHolder();
            holder.deleteView = v.findViewById(R.id.move_view);
            ((TextView)holder.deleteView).setText(R.string.delete);
            holder.playView = v.findViewById(R.id.epg_view);
            ((TextView)holder.playView).setText(R.string.play);
            if(mOnClickListener!=null)
            {
                holder.deleteView.setOnClickListener(mOnClickListener);
                holder.playView.setOnClickListener(mOnClickListener);
            }
            v.setTag(holder);
            // Pointing tag at the new holder lets the code below update the position in the same
            // way on a first bind and on a rebind.
            tag = holder;
        }
        tag.position = position;
        // Both action tags are refreshed on every bind because a recycled row may now show a
        // different position.
        tag.deleteView.setTag(position);
        tag.playView.setTag(position);

        // Each from-key must be present with a non-null value, since toString is called on it for
        // every bound view.
        for(int i = 0;i < to.length;i++) {
            View child = v.findViewById(to[i]);
            if (child instanceof TextView) {
                ((TextView) child).setText(mMapList.get(position).get(from[i]).toString());
            } else if (child instanceof ImageView) {
                ((ImageView) child).setImageResource(Integer.parseInt(mMapList.get(position).get(from[i]).toString()));
            } else if (child instanceof Button) {
                ((ImageButton) child).setImageResource(Integer.parseInt(mMapList.get(position).get(from[i]).toString()));
            }
        }
        return v;
    }
    public void setDataChange(ArrayList<EpgService> list){

        if(list!=null)
        {
            mMapList.clear();
            for(int i=0;i<list.size();i++)
            {
                EpgService epgItem = list.get(i);
                HashMap<String ,Object> item = new HashMap<>();
                item.put("channel_name",epgItem.serviceName);
                item.put("epg",epgItem.eventName_zh);
                item.put("time",epgItem.date +" "+epgItem.time);
                // The size is shown in the largest unit that fits, truncated to a whole number.
                // For example, 3,500,000 bytes shifted right by 20 gives 3, shown as "3MB", and
                // 5000 bytes shifted right by 10 gives 4, shown as "4KB"; anything under 1024
                // stays in bytes.
                long length = epgItem.fileLength;
                String length_mode = "B";
                if ((epgItem.fileLength >>> 20) > 0) {
                    length = epgItem.fileLength >>> 20;
                    length_mode = "MB";
                } else if ((epgItem.fileLength >> 10) > 0) {
                    length = epgItem.fileLength >>> 10;
                    length_mode = "KB";
                }
                // The number and unit are joined with no space, for example "3MB".
                item.put("file_length", length + length_mode);
                item.put("local_path", epgItem.localPath);
                item.put("http_path", epgItem.httpPath);
                // Keeps the source object under "item" so a click handler can reach it through
                // getItem.
                item.put("item",epgItem);
                mMapList.add(item);
            }

            notifyDataSetChanged();
        }
    }

    public void setOnClickListener(View.OnClickListener l){
        this.mOnClickListener = l;
    }
    public void setOnSlideListenter(SlideView.OnSlideListener l){
        this.mSlideListener = l;
    }

    public void deleteItem(int position){
        // Positions outside the list are ignored without an error.
        if(position>=0 && position<mMapList.size())
        {
            mMapList.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        // Returns null instead of throwing for positions outside the list.
        return mMapList.size() > position && position >= 0? mMapList.get(position) : null ;
    }

    private class ViewHolder{
        View deleteView;
        View playView;
        int position;
    }
}
