/*
 * A bottom bar that switches between voice mode, with a long-press button, and text mode, with an
 * input field plus send and delete buttons. Typed text goes to the box through
 * LiveKeyHandler.commitText, and delete sends a "delete" key press. On the first long press it
 * sets up VoiceMatchManager using the Activity given to initVoiceManager. Recognized speech is
 * sent through TextHandler, and this view registers as TextHandler's callback. Match replies
 * therefore arrive in matchResult, which shows tips through one reused Toast and tells the dialog
 * listener to hide. initVoiceManager must be called before any long press.
 */
package com.galnovan.boxassistant.tv.tvremote.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.speech.VoiceMatchManager;
import com.galnovan.boxassistant.tv.live.LiveKeyHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomLayout extends RelativeLayout implements TextHandler.TextHandlerCallback {

    public interface VoiceDialogStateListener {
        public void onShow();
        public void onHide();
    }

    /**
     * These values must match the toggle in changeState; mState starts at 0, which is voice mode.
     */
    private final int INPUT_STATE = 1;
    private final int VOICE_STATE = 0;
    private Activity mContext;

    private ImageButton mDeleteButton;
    private EditText mInputText;
    private AlertDialog mJumpGalnovanNetDialog;
    private ImageButton mKeyBoardButton;
    private Button mLongPressButton;
    /**
     * Static, so it is created once and shared by every BottomLayout; it forwards recognized text
     * to TextHandler, not to this view.
     */
    private static VoiceMatchManager.OnVoiceListener mOnVoiceListener;
    private Button mSendButton;
    private int mState;
    private VoiceDialogStateListener mVoiceDialogListener;
    private Toast mToast;
    VoiceMatchManager mVoiceManager;
    private String showTipString;
    /**
     * Bound to the looper of the thread that constructs the view, so posted tips run on that
     * thread.
     */
    private Handler mUIHandler=new Handler();

    public BottomLayout(Context context) {
        super(context);
        initView();
    }

    public BottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BottomLayout(Context context, AttributeSet attrs, int attrDefStyle) {
        super(context, attrs, attrDefStyle);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.bottom_layout, this);
        mKeyBoardButton = (ImageButton) findViewById(R.id.bottom_keyboard_btn);
        mKeyBoardButton.setOnClickListener(mOnClickListener);
        mLongPressButton = (Button) findViewById(R.id.bottom_long_press_btn);
        mLongPressButton.setOnLongClickListener(mOnLongClickListener);
	// One Toast serves every tip; setText replaces its message instead of creating new toasts.
	mToast = Toast.makeText(getContext(),R.string.coming_soon,Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        
        mInputText = (EditText) findViewById(R.id.bottom_input_edittext);
        mSendButton = (Button) findViewById(R.id.bottom_send_btn);
        mSendButton.setOnClickListener(mOnClickListener);
        mDeleteButton = (ImageButton) findViewById(R.id.bottom_delete_btn);
        mDeleteButton.setOnClickListener(mOnClickListener);
    }

    /**
     * Only stores the Activity; voice setup waits until the first long press, which also calls
     * isFinishing on it.
     */
    public void initVoiceManager(Activity context) {
        mContext = context;
    }

    private void initVoiceManagerWhenNeeded() {
	// Without an Activity nothing is set up and mVoiceManager stays null.
	if(mContext == null){
	   return;
	}
        mVoiceManager = VoiceMatchManager.getInstance();
        mVoiceManager.init(mContext);
        if (mOnVoiceListener == null) {
            mOnVoiceListener = new VoiceMatchManager.OnVoiceListener() {
                public void onResult(String result) {
                    TextHandler.getInstance().send(result);
                }
            };
        }
        mVoiceManager.setOnVoiceListener(mOnVoiceListener);
        // TextHandler keeps a single callback, so the most recently set-up BottomLayout receives
        // match replies.
        TextHandler.getInstance().setTextHandlerCallback(this);
    }

    private void changeState() {
        // & binds tighter than ^, so this is (mState & 1) ^ 1: 0 becomes 1 and 1 becomes 0.
        mState = mState & 1 ^ 1;
        // The input field, send and delete buttons share this parent, so they are shown or hidden
        // as one group.
        View inputLayout = (View)mInputText.getParent();
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.pop_up);
        switch (mState) {
            case VOICE_STATE:
                inputLayout.setVisibility(View.GONE);
                mLongPressButton.setVisibility(View.VISIBLE);
                mKeyBoardButton.setImageResource(R.drawable.keyboard_btn_selector);
                startAnimation(anim);
                break;
            case INPUT_STATE:
                inputLayout.setVisibility(View.VISIBLE);
                mLongPressButton.setVisibility(View.GONE);
                mKeyBoardButton.setImageResource(R.drawable.voice_mode_selector);
                startAnimation(anim);
                break;
        }
    }

    private OnClickListener mOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bottom_keyboard_btn:
                    changeState();
                    return;
                case R.id.bottom_send_btn:
                    String text = mInputText.getText().toString();
                    // Empty input shows the input_empty tip instead of sending; after a send the
                    // field is cleared.
                    if ((text != null) && (!text.isEmpty()))
                    {
                    	LiveKeyHandler.getInstance().commitText(text);
                    	mInputText.setText("");
                    }else{
                    	mToast.setText(R.string.input_empty);
                    	mToast.show();
                    }
                    return;
                case R.id.bottom_delete_btn:
                    LiveKeyHandler.getInstance().keyPress("delete");
                    return;
            }
        }
    };

    private OnLongClickListener mOnLongClickListener = new OnLongClickListener() {

        public boolean onLongClick(View v) {
            boolean result=true;
            // For a live activity, the voice manager is created on the first long press, the
            // dialog listener is told before showing, and true consumes the press. A finishing
            // activity gets an "error" tip and false.
            if (!mContext.isFinishing()) {
                if (mVoiceManager == null) {
                    initVoiceManagerWhenNeeded();
                }

                if (mVoiceDialogListener != null) {
                    mVoiceDialogListener.onShow();
                }

                mVoiceManager.show();
                return result;
            } else {
            	 showTipString="error";
            	 // Removing before posting keeps at most one tip pending; the Runnable reads
            	 // showTipString when it runs, so the latest message wins.
            	 mUIHandler.removeCallbacks(showTipRunnble);
            	 mUIHandler.post(showTipRunnble);
            	 return false;
            }
        }
    };
    
    private Runnable showTipRunnble=new Runnable(){
    	public void run(){
    	     mToast.setText(showTipString);
    	     mToast.show();
    	}
    };

    
    public void setVoiceDialogStateListener(VoiceDialogStateListener l) {
        mVoiceDialogListener = l;
    }

    /**
     * Receives the reply text after TextHandler strips its prefix. "success" shows nothing, the
     * two known failures show tips, and other values stay silent. Bad JSON is only printed, and
     * onHide still runs afterwards.
     */
    public void matchResult(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String result = json.getString("result");
            ALog.i("matchResult:", "result = " + result);

            if(!result.equals("success"))
            {
            	if(result.equals("failed"))
            	{
            		//匹配失败，请重试
            		showTipString=mContext.getResources().getString(R.string.try_again);
            		mUIHandler.removeCallbacks(showTipRunnble);
            		mUIHandler.post(showTipRunnble);
            	}else if(result.equals("dtv_is_not_playing")){
            		//请进入数字电视后再使用该功能
            		showTipString=mContext.getResources().getString(R.string.not_in_dtv);
            		mUIHandler.removeCallbacks(showTipRunnble);
            		mUIHandler.post(showTipRunnble);
            	}
            }
          
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mVoiceDialogListener != null) {
            mVoiceDialogListener.onHide();
        }
    }
}
