/*
 * Shows the screen reached after registration or a query. It reads a JSON payload from the
 * launching Intent and fills in a share link, an expiry date highlighted in red and, in query
 * mode, a table of contacts. It offers copying, SMS and ShareSDK sharing of that link. onCreate
 * prepares the window, ShareSDK and the layout before getAllComponents wires the views, and the
 * content field keeps the raw JSON so later clicks can pass it to showShare.
 */
package com.galnovan.boxassistant.social.shared.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.cn.sharesdk.onekeyshare.OnekeyShare;
import com.galnovan.boxassistant.home.view.TitleBarLayout;
import com.galnovan.boxassistant.home.view.TitleBarLayout.OnTitleClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocielSharedActivity extends Activity {
    private TextView registExpire,shared_link,sociel_status;
    private ImageButton btnCopy;
    private Button btnShare;
    private TitleBarLayout mTitleBarLayout;
    private TextView mTextView;
    /**
     * Raw JSON from the "content" extra, kept so the share button and the long-press dialog can
     * hand it to showShare after setup.
     */
    String content;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        ShareSDK.initSDK(this);
        setContentView(R.layout.sociel_shared);
        getAllComponents();
    }

    private void getAllComponents() {
        Intent intent = getIntent();
        registExpire = (TextView)findViewById(R.id.regist_expire);
        btnCopy = (ImageButton)findViewById(R.id.btn_copy);
        shared_link = (TextView)findViewById(R.id.shared_link_content);
        sociel_status = (TextView)findViewById(R.id.status);
        
        
        shared_link.setOnLongClickListener(new textLongClickListener());
        btnCopy.setOnClickListener(new btnCopyListener());
        
        /*将标题导航条的Back按钮换成自己的按钮*/        
        mTitleBarLayout = (TitleBarLayout) findViewById(R.id.sociel_title_bar);
        mTitleBarLayout.setImageResource(R.drawable.back_btn_selector);
        // Any click on the bar other than on the title view closes the screen, so the replaced
        // image acts as Back.
        mTitleBarLayout.setOnTitleClickListener(new OnTitleClickListener() {
			@Override
			public void onItemClick(View v) {
				if (v.getId() != R.id.title) {
					finish();
				}
			}
        });
        
        // The "mode" extra is dereferenced without a null check, so the Intent must carry it. "r"
        // picks the registration title, "q" also builds the contacts table, and any other value
        // gets only the generic title.
        String type =  intent.getStringExtra("mode");
        content = intent.getStringExtra("content");
        btnShare = (Button) findViewById(R.id.btn_share);
        if(type.equals("r")){
        	mTitleBarLayout.setTitle(getString(R.string.regist_success));
        }else{
        	mTitleBarLayout.setTitle(getString(R.string.dear_mengyou));
        }
        
        btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showShare(content);
			}
        });
        
        String phone = "";
        String expireDate = "";
        String url = "";
        // expireDate and url are read first. If either key is missing, the JSONException skips all
        // status handling and both stay empty strings, which still flow into the link and expiry
        // text below.
        try {
			JSONObject json = new JSONObject(content);
			expireDate = json.getString("expireDate");
			url = json.getString("url");
			
			if(type.equals("q")){
				JSONObject jsonObject = new JSONObject(content);
				// totallist holds a JSON array serialized as a string, so it is parsed a second
				// time.
				String totallist = jsonObject.getString("totallist");
	
				if(totallist != null && !totallist.equals("")){
					JSONArray orders = new JSONArray(totallist);
					TableLayout tabletitle = (TableLayout) findViewById(R.id.status_table);
					if(orders != null && orders.length() > 0){
						tabletitle.setVisibility(View.VISIBLE);
						sociel_status.setText(getString(R.string.fee_status));
						// Each order needs both "phone" and "lxr". A missing key throws out of the
						// loop, so rows already added stay and the remaining orders are not shown.
						for(int i = 0; i< orders.length(); i++) {
							tabletitle.setBackgroundResource(R.color.black);
							JSONObject item = (JSONObject) orders.opt(i);
						    phone = item.getString("phone");
						    String itemTitle = item.getString("lxr");
						    
						    ALog.i("count:"+ phone);
						    // A row is added only when phone and lxr are both non-empty; it holds
						    // two white cells, lxr first, then phone.
						    if(!phone.equals("") && phone != null) {
							    if(!itemTitle.equals("")){
							    	TableRow rowTitle = new TableRow(this);		
									rowTitle.setBackgroundResource(R.color.gray);
									rowTitle.setPadding(2, 2, 2, 1);
									TableRow rowTitle1 = new TableRow(this);
									TextView txitem = new TextView(this);
									txitem.setTextSize(14);
									txitem.setBackgroundResource(R.color.white);
									txitem.setText(itemTitle);
									txitem.setGravity(Gravity.CENTER);
									rowTitle1.addView(txitem);
									TextView num = new TextView(this);
									num.setTextSize(14);
									num.setText(phone);
									num.setBackgroundResource(R.color.white);
									rowTitle1.addView(num);
									tabletitle.addView(rowTitle1,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
							    }
						    }
						   
					    }
					}else{
						sociel_status.setText(getString(R.string.no_orders));
					}
					ALog.i("hpone--count :" + phone);
				}else{
					sociel_status.setText(getString(R.string.no_orders));
				}
			}else{
				sociel_status.setText(getString(R.string.no_orders));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        
        // Runs even when parsing failed, in which case the link shows as empty.
        shared_link.setText(url);
        String[] expireParts = getResources().getStringArray(R.array.shared_expire);
        // shared_expire must hold at least two strings, and the date sits between them. With a
        // 5-character prefix and a 10-character date, the red span covers indices 5 to 15. The
        // inclusive end means text inserted right after the date would also turn red.
        String text = expireParts[0] + expireDate + expireParts[1];
        SpannableStringBuilder style = new SpannableStringBuilder(text); 
        style.setSpan(new ForegroundColorSpan(Color.RED), expireParts[0].length(), expireParts[0].length() + expireDate.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
        registExpire.setText(style);
		registExpire.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private class textLongClickListener implements OnLongClickListener{

		/**
		 * Returning true consumes the long press, so no further long-click handling runs once the
		 * dialog opens.
		 */
		@Override
		public boolean onLongClick(View v) {
			//弹出上下文菜单
			new AlertDialog.Builder(SocielSharedActivity.this)
			.setTitle("操作")
			.setItems(R.array.arrcontent, new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					String[] menuItems = getResources().getStringArray(R.array.arrcontent);
					// Items are matched by their literal text, so these strings must equal the
					// entries of arrcontent exactly; an entry with any other text does nothing.
					if(menuItems[which].equals("通过短信发送")){
						//跳到手动发短信界面去了
						Uri uri = Uri.parse("smsto:");
						// "smsto:" with no number opens the messaging app with only the trimmed
						// link filled in as the body.
						Intent intentMessage = new Intent(Intent.ACTION_SENDTO, uri);
						intentMessage.putExtra("sms_body", shared_link.getText().toString().trim());
						startActivity(intentMessage);
					}
					if(menuItems[which].equals("复制")){
						ClipboardManager copy = (ClipboardManager)SocielSharedActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);  
						copy.setText(shared_link.getText().toString().trim());
					}
					if(menuItems[which].equals("分享")){
						//分享
						showShare(content);
					}
				}
				
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
				}
			}).show();
			return true;
		}
    }
    
    private class btnCopyListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Copies the same trimmed link as the dialog's copy item, but also confirms it with a
			// toast.
			ClipboardManager copy = (ClipboardManager)SocielSharedActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);  
			copy.setText(shared_link.getText().toString().trim());  
			toastInfo("复制成功");
		}
    }
    
    private void toastInfo(String string) {
    	Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}
    
    /**
     * 分享功能
     * @param context 包含url、picurl、title、comment的JSON字符串
     */
	protected void showShare(String context) {
		String url = null;
		String picurl = null;
		String title = null;
		String comment = null;
		
		try {
			JSONObject jsonObject = new JSONObject(context);
			
			url = jsonObject.getString("url");
			picurl = jsonObject.getString("picurl");
			title = jsonObject.getString("title");
			comment = jsonObject.getString("comment");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		OnekeyShare oks = new OnekeyShare();
		oks.setTitleUrl(url);
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setDialogMode();

		oks.setTitle(title);
		// This is the same file UpdateImage writes its download to, so the local image exists only
		// after that download has finished.
		oks.setImagePath("/sdcard/red.png");
		oks.setTitleUrl(url);
		// The shared text is the comment with the url appended directly, with no separator.
		oks.setText(comment + url);
		
		oks.setImageUrl(picurl);
		oks.setUrl(url);
		oks.setComment(comment);
		oks.setSite(getString(R.string.app_name));

		// 启动分享GUI
		oks.show(this);
	}
}
