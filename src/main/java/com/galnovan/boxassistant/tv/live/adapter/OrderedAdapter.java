/*
 * Lists booked programmes in swipeable rows. Each row is a SlideView that wraps live_ordered_item,
 * with one action on the right labelled with the platform cancel string. setDataChange replaces
 * the backing list with maps built from EpgService entries, deleteItem removes one entry, and
 * getItem returns the map or null. The click and slide listeners must be set before rows are first
 * created, because getView attaches them only to new rows.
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

public class OrderedAdapter extends SimpleAdapter{
    private Context mContext;
    private List<HashMap<String ,Object>> mMapList;
    private int[] to;
    private String[] from;
    private View.OnClickListener mOnClickListener;
    private SlideView.OnSlideListener mSlideListener;
    public OrderedAdapter(Context context,
                          List<? extends Map<String, ?>> data,
                          int resource,
                          String[] from,
                          int[] to) {
        super(context, data, resource, from, to);
        // The given list is kept and changed in place, so it must be modifiable and hold
        // HashMap<String,Object> entries; the caller and this adapter share the same data.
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
            // Reserves one slot on the right for the cancel action.
            v.setHolderCountInRight(1);
            View viewContent = LayoutInflater.from(mContext).inflate(R.layout.live_ordered_item, null, true);
            v.setContentView(viewContent);
            v.setOnSlideListener(mSlideListener);
        } else {
            v = (SlideView) convertView;
        }
        ALog.i("position = " + position);
        ViewHolder tag = (ViewHolder)v.getTag();
        // The holder is built once per SlideView, so a reused view keeps the listener that was set
        // when it was first built.
        if (v.getTag() == null) {
            ViewHolder holder = new ViewHolder();
            holder.deleteView = v.findViewById(R.id.move_view);
            ((TextView)holder.deleteView).setText(android.R.string.cancel);
            if(mOnClickListener!=null)
            {
                holder.deleteView.setOnClickListener(mOnClickListener);
            }
            v.setTag(holder);
        }
        ViewHolder bound = (ViewHolder) v.getTag();
        bound.position = position;
        // The cancel view's tag carries the current position, so the shared click listener can
        // tell which row was pressed, for example to pass it to deleteItem.
        bound.deleteView.setTag(position);

        // Each from-key must be present with a non-null value because toString is called on it,
        // and ImageView values must parse as int resource ids.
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

        // A null list leaves the data untouched; an empty list clears every row.
        if(list!=null)
        {
            mMapList.clear();
            for(int i=0;i<list.size();i++)
            {
                EpgService epgItem = list.get(i);
                HashMap<String ,Object> item = new HashMap<>();
                item.put("channel_name",epgItem.serviceName);
                item.put("epg",epgItem.eventName_zh);
                // Date and time are joined by one space into a single string.
                item.put("time",epgItem.date +" "+epgItem.time);
                // Keeps the source object under "item" for callers that read it through getItem.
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
        int position;
    }
}
