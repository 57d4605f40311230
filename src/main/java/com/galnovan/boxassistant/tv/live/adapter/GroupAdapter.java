/*
 * Builds the top menu group rows itself instead of using SimpleAdapter's binding. It inflates
 * top_menu_item only when no recycled view is given and copies each from-key value into the
 * matching to-view. One row at a time gets a highlight background; setCurrentGroupItemFocus stores
 * that position and requests a rebind so the change shows.
 */
package com.galnovan.boxassistant.tv.live.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.List;
import java.util.Map;

public class GroupAdapter extends SimpleAdapter{

    private int[] to;
    private String[] from;
    private LayoutInflater mInflater;
    private Context mContext;
    private List<? extends Map<String,?>> mMapList;
    /**
     * -1 means no row is highlighted until setCurrentGroupItemFocus is called.
     */
    private int mGroupCurrentFocusIndex = -1;

    // get arraylist as data source.
    public GroupAdapter(Context context,
                        List<? extends Map<String,?>> data,
                        int resource,
                        String[] from,
                        int[] to){
        super(context, data, resource, from, to);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMapList = data;
        this.from = from;
        this.to = to;
    }

    /** get the group name in sequence.*/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //  假设没有缓存 从新绘制
        GroupWidget gw = null;
        if(convertView==null){
            // Inflated with a null parent, so layout params from the XML root are not applied.
            convertView = mInflater.inflate(R.layout.top_menu_item, null, false);
            gw = new GroupWidget();
            gw.top_menu_text = (TextView)convertView.findViewById(R.id.top_menu_text);
            gw.top_menu_tag =(ImageView)convertView.findViewById(R.id.top_menu_tag);
            convertView.setTag(gw);//  get a tag
        }
        // Pairs to[i] with from[i] by index, and the loop stops at the shorter array. Text views
        // get the value cast to String; image views get an Integer drawable id.
        Map<String,?> map = mMapList.get(position);
        for(int i = 0;i < to.length;i++){
            View current = convertView.findViewById(to[i]);
            if(from.length <= i)
               break;
            if(current instanceof TextView)
                ((TextView)current).setText((String)map.get(from[i]));
            else if(current instanceof ImageView)
                ((ImageView)current).setImageResource((Integer)map.get(from[i]));
        }
        // Both branches set a background because a recycled view still carries the previous row's
        // background.
        if(position == mGroupCurrentFocusIndex){
            convertView.setBackgroundResource(R.drawable.live_channel_item_list_bindback);
        }else{
            convertView.setBackgroundResource(R.drawable.live_channel_item_list_back);
        }
        return convertView;
    }

    public void setCurrentGroupItemFocus(int position){
        this.mGroupCurrentFocusIndex = position;
        notifyDataSetChanged();
    }

    /**
     * Holds the row's widgets and is stored as the tag, though getView looks views up again
     * through findViewById.
     */
    protected class GroupWidget{
        TextView top_menu_text;
        ImageView top_menu_tag;
    }
}
