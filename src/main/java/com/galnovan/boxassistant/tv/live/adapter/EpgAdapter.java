/*
 * Binds programme guide rows through SimpleAdapter, then colours each row's text by comparing its
 * position with the current index, and sets a booking button from the row's "status" value.
 * setCurrentIndex sets both the current index and the focused index. setOnFocus reads the holder
 * that an earlier getView stored as the view tag, moves the focus index to it and requests a
 * rebind, so the marquee text runs only on the focused row. The mode set through setMode lives in
 * a static field, so every instance shares it; when it equals 1, statuses 1 and 4 leave the
 * button's visibility unchanged.
 */
package com.galnovan.boxassistant.tv.live.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.widget.FocusMarqueeTextView;

import java.util.HashMap;
import java.util.List;

public class EpgAdapter extends SimpleAdapter{

    private static final String TAG = "EpgItemAdapter";
    private static Context mContext;
    private int[] to;
    private String[] from;
    /**
     * Index of the current programme. The constructor sets it to -1, so until setCurrentIndex is
     * called every row is later than it and gets white text.
     */
    private int mCurrent ;
    private static int mMode = 0;
    /**
     * Position whose marquee text runs; -1 means no row runs it.
     */
    private int mOnFocusIndex = -1;
    private List<HashMap<String,Object>> mData;

    public EpgAdapter(Context context,
                      List<HashMap<String, Object>> epgData,
                      int resource,
                      String[] from,
                      int[] to) {
        super(context, epgData, resource, from, to);
        mContext = context;
        mData = epgData;
        this.from = from;
        this.to = to;
        this.mCurrent = -1;
    }

    public void setMode(int mode){
        this.mMode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // SimpleAdapter inflates or reuses the row and binds the from/to values first, so the
        // holder only has to adjust the text colour and the button.
        View view = super.getView(position, convertView, parent);
        ALog.i("POSITION = "+position);
        // Positions past the end of mData get only the default binding and no holder tag, so
        // setOnFocus ignores them.
        if(mData!=null && mData.size()>position) {
            Integer status = (Integer) mData.get(position).get("status");
            // A new holder is built on each bind, and its constructor recolours the text, so a
            // reused view never keeps an old colour or index.
            ViewHolder holder = new ViewHolder(view,position);
            holder.setStatus(status);
            ALog.i(TAG, "status = " + holder.status + ".current = "+mCurrent+",position = "+position);
            view.setTag(holder);
            // Rows other than the focused one are stopped explicitly, so a recycled view does not
            // keep scrolling text from its earlier row.
            if(position == mOnFocusIndex) {
                ((FocusMarqueeTextView)view.findViewById(R.id.epg_layout_text)).start();
            }else{
                ((FocusMarqueeTextView)view.findViewById(R.id.epg_layout_text)).stop();
            }
        }
        return view;
    }

    /**
     * Also moves the focus so the current programme's text scrolls on the next bind; this method
     * does not request a rebind itself.
     */
    public void setCurrentIndex(int index){
        this.mCurrent = index;
        this.mOnFocusIndex = index;
    }

    public void setOnFocus(View view){
        // Views that were never bound with data carry no tag and are ignored.
        if(view.getTag() != null){
            ViewHolder holder = (ViewHolder) view.getTag();
            mOnFocusIndex = holder.index;
            notifyDataSetChanged();
        }
    }

    public int getCurrnent(){
        return mCurrent;
    }
    private class ViewHolder{

        private View parent;
        private TextView epgContentText;
        private ImageButton bookingBtn;
        private int status;
        private int index;

        /**
         * 根据状态设置预约按钮的可见性和图标
         */
        void setStatus(int status){
            this.status = status;
            // Statuses 2 and 3 always show the button with a fixed icon, 0 removes it from the
            // layout, and MAX_VALUE keeps its space but hides it. Statuses 1 and 4 show the
            // recorded icon only when the mode is not 1. Any other value leaves the button as the
            // recycled view had it.
            switch (status){
                case 1:
                    if(mMode!=1)
                    {
                        bookingBtn.setVisibility(View.VISIBLE);
                        bookingBtn.setImageResource(R.drawable.recorded_focus);
                    }
                    break;
                case 0:
                    bookingBtn.setVisibility(View.GONE);
                    break;
                case 3:
                    bookingBtn.setVisibility(View.VISIBLE);
                    bookingBtn.setImageResource(R.drawable.ordered_normal);
                    break;
                case 4:
                    if(mMode!=1)
                    {
                        bookingBtn.setVisibility(View.VISIBLE);
                        bookingBtn.setImageResource(R.drawable.recorded_focus);
                    }
                    break;
                case 2:
                    bookingBtn.setVisibility(View.VISIBLE);
                    bookingBtn.setImageResource(R.drawable.recorded_focus);
                    break;
                case Integer.MAX_VALUE:
                    bookingBtn.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        public ViewHolder(View view,int index){
            parent = view;
            this.index = index;
            epgContentText = (TextView) parent.findViewById(R.id.epg_layout_text);
            bookingBtn = (ImageButton)parent.findViewById(R.id.epg_layout_record_btn);
            // Earlier rows are dimmed grey, the current row uses the selector colour and later
            // rows are white; for example, with mCurrent 3, row 2 is grey, row 3 uses the selector
            // colour and row 4 is white.
            if(index<mCurrent){
                epgContentText.setTextColor(0xff938192);
            }else if(index==mCurrent){
                epgContentText.setTextColor(mContext.getResources().getColor(R.color.item_selector_color));
            }else{
                epgContentText.setTextColor(Color.WHITE);
            }
        }
    }
}
