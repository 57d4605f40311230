/*
 * Shows a screen that lists 3D programs from the program manager's public "3D" group in a
 * two-group expandable list. The first group is a VR notice with no children, and the second holds
 * the 3D programs. Tapping a program marks it current in that group and starts the player with a
 * bundle of ids, unless the link is P2P over a relay, in which case a dialog is shown instead.
 * Drawing a row requests any missing EPG events or logo. Their callbacks post messages to a
 * Handler that only calls notifyDataSetChanged, so the adapter re-reads the program data on the
 * main thread.
 */
package com.galnovan.boxassistant.mainmenu.entertainment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SessionInfo;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.shop.TxShopMainActivity;
import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.boxassistant.tv.live.epg.EpgEvent;
import com.galnovan.boxassistant.tv.live.epg.EventListener;
import com.galnovan.boxassistant.tv.live.logo.NetLogoManager;
import com.galnovan.boxassistant.tv.live.logo.ProgramLogo;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;
import com.galnovan.widget.SystemBarTintManager;

import java.io.File;
import com.galnovan.p2p.IceNegoHelper;

public class ThreeDimenVirtualReality extends RootActivity implements View.OnClickListener{


    /**
     * Message codes posted by the EPG and logo callbacks; the handler treats all three the same
     * and just redraws the list.
     */
    private static final int CMD_CUREPG_UPDATE 		 = 1001;
    private static final int CMD_NEXTEPG_UPDATE 	 = 1002;
    private static final int CMD_REFRESH_PROG_LOGO 	 = 1003;
    private TextView notifyToBuy;
    private ExpandableListView mList;
    private ThreeDimensionAdapter mAdapter;
    private ImageView back;
    /**
     * Loaded in onResume and null until then or when no "3D" group exists; the adapter checks for
     * null only in getChildrenCount.
     */
    private ProgramGroup m3DGroup;
    private String[] mTitleGroups;

    private ProgramManager mProgramManager;
    private NetLogoManager mLogoManager;
    /**
     * When either flag is true, the matching request method below returns without doing anything.
     */
    private boolean progLogoRequestLock = false;
    private boolean epgRequestLock = false;
    private Handler mHandler;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.three_dimension_virtual_reality_layout);
        //provide for netLogo
        mLogoManager = NetLogoManager.getInstance();
        mProgramManager = ProgramManager.getInstance();
        // Created in onCreate, so its messages are handled on the main thread. arg1, arg2 and obj
        // (the decoded bitmap or EPG event) are not read; the redraw fetches fresh data from each
        // Program and from the logo manager.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CMD_CUREPG_UPDATE:
                    case CMD_NEXTEPG_UPDATE:
                    case CMD_REFRESH_PROG_LOGO:
                        mAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // The order matters: initContents sets the adapter on mList, which initViews looks up.
        initViews();
        initContents();
    }

    private void initViews(){
        // On KitKat and later the status bar is made translucent, and the tint manager below
        // paints it with the header color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS; // KITKAT的值是0x04000000 //translucent status bar.
            winParams.flags |= bits;
            win.setAttributes(winParams);
        }
        // create our manager instance after the content view is set
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
         tintManager.setStatusBarTintResource(R.color.tab_head_back);

        mList = (ExpandableListView) findViewById(R.id.my_3d_prog);
        // The default arrow is removed; getGroupView draws its own up/down indicator in the header
        // layout.
        mList.setGroupIndicator(null);
        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Playback goes ahead on a local connection or a non-relay P2P link; only P2P
                // through a relay gets the dialog.
                if(!(ConnectionManager.getInstance().isConnectedByP2P() && isPlayP2PNotSupported())){
                    // childPosition indexes the 3D group directly without checking groupPosition;
                    // that works because only group 1 has children.
                    Program program = m3DGroup.get(childPosition);
                    if (program != null) {
                        // The group and the program are recorded as current before the player
                        // starts, so getChildView highlights this row when the screen is shown
                        // again.
                        mProgramManager.setCurrentPubGroup(m3DGroup);
                        m3DGroup.setCurrent(program);
                        playVideo(program);
                    }
                }else{
                    popLivePlayNotSupportedDialog();//此时p2p不支持播放3D节目
                }
                // Returning true consumes the click so the list does no default handling.
                return true;
            }
        });
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        notifyToBuy = (TextView) findViewById(R.id.notify_to_buy);
        String info = "如果还没有3D/VR头盔可以到示例商城 <a href='https://shop.example/m/shop/showproduct.aspx?id=39'>购买 </a>.";
        // Html.fromHtml turns the anchor into a URLSpan, and LinkMovementMethod makes spans in the
        // text respond to touches.
        notifyToBuy.setText(Html.fromHtml(info));
        notifyToBuy.setMovementMethod(LinkMovementMethod.getInstance());
        //把TextView 里url的点击转到应用内商城页面
        CharSequence text = notifyToBuy.getText();
        int end = text.length();
        // The cast depends on the TextView holding spannable text, which setting a movement method
        // brings about.
        Spannable sp = (Spannable) notifyToBuy.getText();
        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

        // The text is copied and all its spans are cleared, then each URLSpan's range gets a
        // MyURLSpan. A tap on the link then opens the in-app shop instead of the default URL
        // handling. Any other span in the text is dropped as well.
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        style.clearSpans();
        for(URLSpan url : urls){
            MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        notifyToBuy.setText(style);
    }

    /**
     *
     * @param url 商城购买的链接
     */
    private void openShopUrl(String url){
        // The shop link is handed over as the intent's data URI.
        Intent intent = new Intent(this, TxShopMainActivity.class);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void playVideo(Program prog){
        Intent intent = new Intent(this, TvProgramPlayActivity.class);
        Bundle bundle = new Bundle();
        // The player reads these values from the "play_param" bundle; the mode constant marks this
        // as a 3D-program play.
        bundle.putInt("play_type", TvProgramPlayActivity.PLAY_MODE_BY_3DPROGRAM);
        bundle.putInt("ts_id", prog.getTsId());
        bundle.putInt("service_id", prog.getServiceId());
        bundle.putString("program_name", prog.getName());
        intent.putExtra("play_param", bundle);
        startActivity(intent);
    }


    /**
     * Returns true only on a P2P connection where either the target box's NAT type or the current
     * session's NAT type equals the relay type. For example, a direct box type with a relay
     * session type still returns true.
     */
    private boolean isPlayP2PNotSupported() {
        boolean p2p = ConnectionManager.getInstance().isConnectedByP2P();
        if (p2p) {
            BoxInfo box = ConnectionManager.getInstance().getTarget();
            if (box.natType == IceNegoHelper.P2P_TYPE_RELAY) {
                return true;
            } else {
                SessionInfo session = ProtocolHub.getInstance().getSessionInfo();
                if (session.getNatType() == IceNegoHelper.P2P_TYPE_RELAY) {
                    return true;
                }
            }
        }
        return false;
    }

    private void popLivePlayNotSupportedDialog(){
        // Any open dialog is dismissed first so only this one shows; the OK button dismisses it
        // again, and touches outside it do not close it.
        DialogUtil.dissMissDialog();
        DialogUtil.popOkDialog(ThreeDimenVirtualReality.this, "当前网络不支持远程模式观看,请切换手机或盒子网络再试.3D节目最好在局域网下并把机顶盒设置为以太网连接模式,以保证带宽需求.", "抱歉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.dissMissDialog();
            }
        }).setCanceledOnTouchOutside(false);
    }

    private void initContents() {
        // The array length sets the group count; the adapter hard-codes index 0 as the child-less
        // VR notice and index 1 as the 3D list.
        mTitleGroups = new String[2];
        mTitleGroups[0] = "VR功能 \n  该功能正在内部研发测试,敬请期待!";
        mTitleGroups[1] = "3D节目 \n  目前仅支持左右格式的3D节目,3D节目默认按照原始码率进行传输,为达到更好的播放效果,请把网线插入机顶盒设置好以太网连接.";
        mAdapter = new ThreeDimensionAdapter();
        mList.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        // The group is re-fetched on every resume so changes in the program manager appear. Group
        // 1 is expanded with animation only when it has programs; otherwise the list is left as it
        // is.
        m3DGroup = mProgramManager.getPubGroup("3D");
        if (m3DGroup != null && m3DGroup.size() > 0) {
            mList.expandGroup(1, true);
            mList.setEnabled(true);
            mAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 界面按钮点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 3dp at density 1.5 gives
     * 4.5 + 0.5 = 5.0, so 5px.
     */
    protected int dp2px(float dp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float scale = dm.density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Synchronized on the activity. getChildView calls this each time it binds a row whose logo
     * file is missing. The callback decodes the first returned logo and posts
     * CMD_REFRESH_PROG_LOGO; the redraw then loads the logo from its file again.
     */
    private synchronized void doReqeustProgramLogo(Program prog) {
        if (!progLogoRequestLock) {
            mLogoManager.requestProgramLogo(prog.getServiceId(), new NetLogoManager.RequestProgramLogoListener() {
                @Override
                public void onProgramLogoPrepared(ProgramLogo[] progLogo) {
                    if (progLogo != null && progLogo.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeFile(mLogoManager.getFullPathForName(progLogo[0].getName()));
                        mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_PROG_LOGO, progLogo[0].getTsId(), progLogo[0].getServiceId(), bitmap));
                    }
                }
            });
        }
    }

    /**
     * The present and following events are handled separately. A cached event is posted at once
     * only when the other event is cached too, and a missing one is retrieved with the 5000 argument.
     */
    private synchronized void doRequestPFEpgForProg(Program prog) {
        if (!epgRequestLock) {
            EpgEvent epg = prog.getPresentEvent();
            if (epg != null) {
                // A cached present event is posted only if the following one is cached too.
                // Example: present cached and following missing, so nothing is posted here, the
                // following event is retrieved, and its arrival posts CMD_NEXTEPG_UPDATE, whose
                // redraw shows both.
                if (prog.getFollowingEvent() != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(CMD_CUREPG_UPDATE, epg));
                }
            } else {
                prog.retrievePresentEvent(new EventListener() {
                    @Override
                    public void postEvent(EpgEvent[] events) {
                        if (events != null && events.length > 0) {
                            mHandler.sendMessage(mHandler.obtainMessage(CMD_CUREPG_UPDATE, events[0]));
                        }
                    }
                }, 5000);
            }
            epg = prog.getFollowingEvent();
            if (epg != null) {
                if (prog.getPresentEvent() != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(CMD_NEXTEPG_UPDATE, epg));
                }
            } else {
                prog.retrieveFollowingEvent(new EventListener() {
                    @Override
                    public void postEvent(EpgEvent[] events) {
                        if (events != null && events.length > 0) {
                            mHandler.sendMessage(mHandler.obtainMessage(CMD_NEXTEPG_UPDATE, events[0]));
                        }
                    }
                }, 5000);
            }
        }
    }

    /**
     * Reads the activity's mTitleGroups and m3DGroup directly, so a notifyDataSetChanged after
     * either changes is enough to refresh it.
     */
    class ThreeDimensionAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;


        public ThreeDimensionAdapter() {
            mInflater = LayoutInflater.from(ThreeDimenVirtualReality.this);
        }

        @Override
        public int getGroupCount() {
            return mTitleGroups.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) {
                return 0;
            } else {
                // The null check covers the time before onResume and a missing "3D" group.
                return m3DGroup == null ? 0 : m3DGroup.size();
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mTitleGroups[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition == 0) {
                return null;
            } else {
                // No null check here; this assumes getChildrenCount returned a non-zero count,
                // which needs a loaded group.
                return m3DGroup.get(childPosition);
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they are not stable across data changes.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (mTitleGroups == null || mTitleGroups.length == 0)
                return null;
            HeadHolder holder;
            if (convertView == null) {
                holder = new HeadHolder();
                // The holder is stored as the view's tag so recycled headers skip the findViewById
                // lookups.
                convertView = mInflater.inflate(R.layout.home_tab_3dvr_head_adaper_layout, null);
                holder.headInfo = (TextView) convertView.findViewById(R.id.head_info);

                holder.indicatorView = (ImageView) convertView.findViewById(R.id.extend_flag);

                convertView.setTag(holder);
            } else {
                holder = (HeadHolder) convertView.getTag();
            }
            holder.headInfo.setText(mTitleGroups[groupPosition]);
            // Group 0 has no children, so its arrow is hidden; group 1 shows up when expanded and
            // down when collapsed.
            if (groupPosition == 0) {
                holder.indicatorView.setVisibility(View.GONE);
            } else {
                holder.indicatorView.setVisibility(View.VISIBLE);
                if (isExpanded) {
                    holder.indicatorView.setImageResource(R.drawable.home_tab_indicator_up);
                } else {
                    holder.indicatorView.setImageResource(R.drawable.home_tab_indicator_down);
                }
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Group 0 reports no children, so this branch is only a guard.
            if(groupPosition == 0){
                return null;
            }
            ProgramHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tv_list_prog_item, null);
                holder = new ProgramHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ProgramHolder) convertView.getTag();
            }
            Program prog = m3DGroup.get(childPosition);
            holder.titleText.setText(prog.getName());
            holder.prog = prog;

            EpgEvent curEvent = prog.getPresentEvent();
            EpgEvent nextEvent = prog.getFollowingEvent();
            // If either event is missing, both lines show placeholders and a fetch is started; the
            // message posted afterwards triggers a redraw that fills them in.
            if (curEvent == null || nextEvent == null) {
                holder.contentText.setText("暂时没有当前节目信息");
                holder.scontentText.setText("暂时没有下一节目信息");
                doRequestPFEpgForProg(prog);
            } else {
                holder.contentText.setText(curEvent.getName_zh());
                holder.scontentText.setText(nextEvent.getName_zh());
            }

            // A logo is used only when the manager has an entry for the service id and its file
            // exists on disk. Otherwise the default image is shown and a download is requested.
            File logoFile = null;
            ProgramLogo logo = mLogoManager.getProgramLogo(prog.getServiceId());
            if (logo != null) {
                logoFile = new File(mLogoManager.getFullPathForName(logo.getName()));
            }
            if (logoFile != null && logoFile.exists()) {
                // The bitmap is decoded from file on the main thread on every bind, not cached.
                Bitmap bitmap = BitmapFactory.decodeFile(mLogoManager.getFullPathForName(logo.getName()));
                holder.imageView.setImageBitmap(bitmap);
            } else {
                holder.imageView.setImageResource(R.drawable.tv_list_prog_item_default_chlogo);
                doReqeustProgramLogo(prog);
            }

            // Identity comparison against the program set as current in onChildClick.
            if (m3DGroup.getCurrentProgram() == prog) {
                convertView.setBackgroundResource(R.drawable.tv_list_prog_item_selected_background);
            } else {
                convertView.setBackgroundResource(R.drawable.tv_list_prog_item_status_background);
            }
            // The play button stays hidden; playback is started by tapping the row itself.
            holder.playButton.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Caches the header's text and indicator views for reuse.
     */
    class HeadHolder {
        public TextView headInfo;
        public ImageView indicatorView;
    }

    /**
     * Caches the views of one program row; prog is the Program last bound to it.
     */
    class ProgramHolder {
        public Program prog;
        public Button epgButton;
        public TextView contentText;
        public TextView titleText;
        public TextView scontentText;
        public ImageView imageView;
        public RelativeLayout nameAndLogoLayout;
        public Button playButton;
        private View parent;

        public ProgramHolder(View view) {
            parent = view;
            epgButton = (Button) parent.findViewById(R.id.progepg_btn);
            contentText = (TextView) parent.findViewById(R.id.progepgcur_text);
            titleText = (TextView) parent.findViewById(R.id.progname_text);
            scontentText = (TextView) parent.findViewById(R.id.progepgnext_text);
            imageView = (ImageView) parent.findViewById(R.id.proglogo_img);
            nameAndLogoLayout = (RelativeLayout) parent.findViewById(R.id.progTitle_root);
            playButton = (Button) parent.findViewById(R.id.progplay_btn);
            // The buttons and the title area carry this holder as their tag, and both buttons
            // start hidden.
            playButton.setTag(this);
            playButton.setVisibility(View.GONE);
            epgButton.setTag(this);
            epgButton.setVisibility(View.GONE);
            nameAndLogoLayout.setTag(this);
        }
    }

    /**
     * Replaces a URLSpan so that a tap passes the link to openShopUrl.
     */
    private class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url){
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            openShopUrl(mUrl);
        }
    }
}
