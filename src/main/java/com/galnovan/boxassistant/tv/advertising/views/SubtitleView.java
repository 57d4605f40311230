/*
 * Draws a scrolling text message from an ADRollMessage in a system overlay window and removes it
 * after a set number of passes. show() sets the window, colours, text size and step from the
 * message, fills -1 fields with defaults, scales by density, adds the view and starts a background
 * thread. That thread wakes about every 50 ms and calls postInvalidate(), so each onDraw() moves
 * the text one step in its direction and counts full passes across the screen. When the count
 * reaches the total, onDraw() stops the thread and calls hide(), which removes the window and
 * joins the thread.
 */
package com.galnovan.boxassistant.tv.advertising.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.galnovan.boxassistant.tv.advertising.NotifyType;
import com.galnovan.boxassistant.tv.advertising.ads.AD;
import com.galnovan.boxassistant.tv.advertising.ads.ADRollMessage;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SubtitleView extends View implements ADView {
	private static final String TAG = "SubtitleView";
	
	/**
	 * Right-to-left roll; onDraw() also treats any type it does not recognise as right-to-left.
	 */
	public static final int TYPE_ROLL_MSG = 1;
	/**
	 * Default gap between the screen edge and a horizontal strip (from the top) or a vertical
	 * column (from the left), scaled by density later.
	 */
	final private int ROLL_MSG_TOP_SPACE = 50;
	final private WindowManager wm;
	private int type;
	private Paint paint = null;
	private int screenWidth;
	private int screenHeight;
	private WindowManager.LayoutParams lp;
	private boolean shown = false;

	/** 滚动字幕的参数设置 **/
	/** 滚动字幕的滚动速率 **/
	private int rollmsg_step = 2;
	/** 滚动字幕的延时 **/
	private int rollmsg_tmo = 50000;/** 字幕滚动的时间间隔，单位微妙，默认为50毫妙 **/
	/**
	 * Non-null while the redraw loop runs; startRollMessage() starts a new thread only when it is
	 * null.
	 */
	private PostInvalidateRunnable rollRunnable = null;
	private int rollmsg_x;
	private int rollmsg_y;
	/**
	 * Full passes done in the current show; reset to 0 once the total is reached.
	 */
	private int rollmsg_times = 0;

	private Thread postThread;

	/** 默认滚动字幕的宽度 **/
	private static final int defaultRollWinSize = 30;
    /** 默认滚动字幕的速度 **/
	private static final int defaultRollStep = 2;
    /** 默认的滚动字幕的文字大小 **/
	private static final int defaultRollTextSize = 24;
    /** 默认滚动次数 **/
	private static final int defaultRollTimes = 3;
    /** 默认背影色   白色半透明 #B0ffffff  **/
	private static final int defaultRollBgColor = 0xB0FFFFFF;
    /** 默认字体色 **/
	private static final int defaultRollFgColor = 0xFF000000;

	private float density;
	private float fontScaleDensity;

	// 滚动字幕参数
	private int rollmsg_textsize = defaultRollTextSize;
	private int rollTotalTimes = defaultRollTimes;
	private int rollmsg_bgcolor = defaultRollBgColor; // 背影色 半透明色
	private int rollmsg_fgcolor = defaultRollFgColor;
	private String msg = null;
	private char[] msgs = null;

	public SubtitleView(Context context, int type) {
		super(context);
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        
		// get screen properties
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
        // scaledDensity also includes the user's font scale and is used only for the text size.
        fontScaleDensity = dm.scaledDensity;
        
        lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		lp.format = PixelFormat.TRANSPARENT; 
		
		this.type = type;
	}
	
	/**
	 * Converts window size, position and text size to pixels; for example, at density 2 a 30-high
	 * strip becomes 60 pixels. Runs after recoveryDefault() so the filled-in defaults are scaled
	 * too.
	 */
	private void scaleAttr() {
		lp.width = (int) (lp.width*density);
		lp.height = (int) (lp.height*density);
		lp.x = (int) (lp.x*density);
		lp.y = (int) (lp.y*density);
		rollmsg_textsize = (int) (rollmsg_textsize*fontScaleDensity);
	}
	
	/**
	 * Replaces each -1 left by initSubtileView() with a default: horizontal types get a full-width
	 * strip at y 50, vertical types a 30-wide full-height column at x 50. Other types keep any -1
	 * window size.
	 */
	private void recoveryDefault() {
        if (rollmsg_step == -1) 
        	rollmsg_step = defaultRollStep;
        if (rollmsg_textsize == -1)
        	rollmsg_textsize = defaultRollTextSize;
        if (rollTotalTimes == -1)
        	rollTotalTimes = defaultRollTimes;
        
        if (type == SubtitleView.TYPE_ROLL_MSG || type == NotifyType.LEFT_TO_RIGHT) {
            if (lp.width == -1) lp.width = screenWidth;
            if (lp.height == -1) lp.height = defaultRollWinSize;
            if (lp.x == -1) lp.x = 0;
            if (lp.y == -1) lp.y = ROLL_MSG_TOP_SPACE;	
        } else if (type == NotifyType.TOP_TO_DOWN || type == NotifyType.DOWN_TO_TOP) {
	        if (lp.width == -1) lp.width =defaultRollWinSize;
	        if (lp.height == -1) lp.height = screenHeight;
	        if (lp.x == -1) lp.x = ROLL_MSG_TOP_SPACE;
	        if (lp.y == -1) lp.y = 0;
        }
	}

	private void initSubtileView(ADRollMessage rollMessage) {
        // Type -1 selects a fixed right-to-left preset; this branch skips recoveryDefault() and
        // scaleAttr(), so its sizes are used as raw pixels.
        if (rollMessage.getType() == -1) {
        	rollmsg_step = defaultRollStep;
        	rollmsg_textsize = defaultRollTextSize;
        	rollmsg_bgcolor = defaultRollBgColor;
        	rollmsg_fgcolor = defaultRollFgColor;
        	rollTotalTimes = defaultRollTimes;
        	msg = rollMessage.getMsg();
        	lp.width = screenWidth;
        	lp.height = defaultRollWinSize;			
        	lp.x = 0;
        	lp.y = ROLL_MSG_TOP_SPACE;
        	lp.gravity = Gravity.LEFT | Gravity.TOP;			
        	type = SubtitleView.TYPE_ROLL_MSG;
        } else { 
    		// 通用条幅式字幕：
    		type = rollMessage.getType();
            if (rollMessage.getRate() == -1) {
            	rollmsg_step = -1;
            } else {
            	// The rate is divided by 50 into a per-frame pixel step: rate 120 gives 2, while
            	// rate 30 gives 0 and is raised to 1 so a positive rate still moves.
            	rollmsg_step = rollMessage.getRate() / 50;
            	if (rollMessage.getRate() > 0 && rollmsg_step == 0) {
            		// 滚动速率为正数值
            		rollmsg_step = 1;
            	}
            }

            rollmsg_textsize = rollMessage.getTextSize();
            rollmsg_bgcolor = rollMessage.getBackgroundcolor();
            rollmsg_fgcolor = rollMessage.getTextColor();
            rollTotalTimes = rollMessage.getRollTimes();
            msg = rollMessage.getMsg();
            
            if (type == SubtitleView.TYPE_ROLL_MSG || type == NotifyType.LEFT_TO_RIGHT) {
            	lp.width = screenWidth;
            	if (rollMessage.getTextSize() == -1) {
                	lp.height = -1;
            	} else {
            		lp.height = rollMessage.getTextSize() + 6; // 行间有6个像素空格.
            	}
            	if (type == NotifyType.LEFT_TO_RIGHT) {
    	            StringBuffer msgBuf = new StringBuffer(msg);
    	            msg = msgBuf.reverse().toString();
            	}
            	lp.x = 0;
            	lp.y = rollMessage.getY();
            	lp.gravity = Gravity.LEFT | Gravity.TOP;
            } else if (type == NotifyType.TOP_TO_DOWN || type == NotifyType.DOWN_TO_TOP) {
            	if (rollMessage.getTextSize() == -1) {
                    lp.width = -1;            		
            	} else {
            		lp.width = rollMessage.getTextSize() + 6; // 列间有6个像素空格
            	}
            	
            	// Characters are stacked upward from the moving baseline, so index 0 sits lowest;
            	// reversing puts the last character at the bottom and the column reads top to
            	// bottom in order.
            	if (type == NotifyType.TOP_TO_DOWN) {
    	            StringBuffer msgBuf = new StringBuffer(msg);
    	            msg = msgBuf.reverse().toString();
            	}
            	lp.height = screenHeight;
            	lp.x = rollMessage.getX();
            	lp.y = 0;
            	lp.gravity = Gravity.LEFT | Gravity.TOP; 
            	
            	// msgs is filled only here, for vertical types with non-empty text; the vertical
            	// draw branches draw nothing without it.
            	if (msg != null && !msg.equals(""))  {
            		msgs = msg.toCharArray();
            	}
            }
            
            // 更新默认参数
            recoveryDefault();
            // 坐标属性因屏幕密度值而调整
            scaleAttr();
        }
	}
	
	@Override
	public void show(AD ad) {
		if( ad == null || !(ad instanceof ADRollMessage) )
			return;
		
        ADRollMessage msg = (ADRollMessage) ad;
        // shown is set before the window is added, so a second show() while this message rolls is
        // ignored.
        if (shown)
        	return;
        shown = true;

        initSubtileView(msg);

        System.out.println("type:"+type+" lp.x:"+lp.x +" lp.y"+lp.y+" lp.gravity:"+lp.gravity+" lp.height:"+lp.height+" lp.width:"+lp.width+" msg:"+msg.getMsg());
        wm.addView(this, lp);

        startRollMessage(msg);
	}

	@Override
	public boolean isShow() {
		return shown;
	}

	@Override
	public void hide() {
		if (shown) {
			shown = false;
			// cancel() releases the semaphore so the waiting thread wakes and exits; join() then
			// blocks the caller, including the UI thread when reached from onDraw(), until it has.
			wm.removeView(this);
			
			if (rollRunnable != null) {
				rollRunnable.cancel();
				rollRunnable = null;
			}
			
			if (postThread != null) {
				try {
					postThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The text size is applied only when the Paint is first created; later shows keep that size
	 * even if the message asks for another.
	 */
	private void setupPaint() {
	    if (paint==null) {
	        paint = new Paint();
	        paint.setFlags(paint.getFlags()|Paint.ANTI_ALIAS_FLAG);
	        paint.setTypeface(Typeface.SANS_SERIF);
	        paint.setTextSize(rollmsg_textsize);
	        paint.setStyle(Paint.Style.FILL);
	    }
	}

	public void startRollMessage(ADRollMessage rollMessage) {
		setupPaint();

		System.out.println("start Roll msessage");	
	
		// Width of the unreversed message, which reversal does not change; vertical types use it
		// as the column length.
		int w = (int)paint.measureText(rollMessage.getMsg());

		// add offset=6 to get more space
		if(type == NotifyType.LEFT_TO_RIGHT) {
			// Starts fully off the left edge so the text slides in.
			rollmsg_x = -w;
			// Baseline centres the text in the strip, raised 6 pixels: height 60 with text size 48
			// gives 6 + 48 - 6 = 48.
			rollmsg_y = (lp.height-rollmsg_textsize)/2+rollmsg_textsize - 6; // textsize按像素算
		} else if(type == NotifyType.RIGHT_TO_LEFT) {
			rollmsg_x = screenWidth;
			rollmsg_y = (lp.height-rollmsg_textsize)/2+rollmsg_textsize - 6; // textsize按像素算
		} else if(type == NotifyType.TOP_TO_DOWN) {
			rollmsg_y = 0;
			// Centres the column: width 54 and text size 48 give x 3.
			rollmsg_x = (lp.width-rollmsg_textsize)/2;
		} else if(type == NotifyType.DOWN_TO_TOP) {
			rollmsg_y = screenHeight;
			rollmsg_x = (lp.width-rollmsg_textsize)/2;
		} else {
			rollmsg_x = screenWidth;
			rollmsg_y = (lp.height-rollmsg_textsize)/2+rollmsg_textsize - 6; // textsize按像素算
		}

		System.out.println("rollmsg x:"+rollmsg_x+" rollmsg_y:"+rollmsg_y);	

		// A running thread is reused, so only one redraw loop runs per view.
		if (rollRunnable == null) {
	        rollRunnable = new PostInvalidateRunnable();
	        rollRunnable.runFlag = true;
			postThread = new Thread(rollRunnable);
			postThread.start();
		}	
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown, keyCode="+keyCode);
        // Returns false so key presses are not consumed by the overlay.
        return false;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		// The whole window is refilled with the background colour every frame before the text is
		// drawn at its new position.
		canvas.drawColor(rollmsg_bgcolor);
    
		if (msg != null) {
			int w = (int)paint.measureText(msg);
			if (type == SubtitleView.TYPE_ROLL_MSG) { 
				//right to left
				if (rollmsg_x+w<=0) {
					rollmsg_times++;
					rollmsg_x = screenWidth;
					if (rollmsg_times == rollTotalTimes) {
						rollmsg_times = 0;
						rollRunnable.cancel();
						rollRunnable = null;
						hide();	
						return;
					}
				}
				
				rollmsg_x -= rollmsg_step;
				paint.setColor(rollmsg_fgcolor);
				canvas.drawText(msg, rollmsg_x, rollmsg_y, paint);
			} else if (type == NotifyType.LEFT_TO_RIGHT) {
				// left to right
				if (rollmsg_x>=screenWidth) {
					rollmsg_times++;
					// After the first pass the text restarts at x 0, not off the left edge.
					rollmsg_x = 0;
					if (rollmsg_times == rollTotalTimes) {
						rollmsg_times = 0;
						rollRunnable.cancel();
						rollRunnable = null;
						hide();	
						return;
					}
				}
				rollmsg_x += rollmsg_step;
				paint.setColor(rollmsg_fgcolor);
				canvas.drawText(msg, rollmsg_x, rollmsg_y, paint);
			}else if (type == NotifyType.TOP_TO_DOWN){
				//vertical roll,from up to down	
				if (rollmsg_y-w >= screenHeight) { // w(长度)
					rollmsg_times++;
					rollmsg_y  = 0;
					if (rollmsg_times == rollTotalTimes) {
						rollmsg_times = 0;
						rollRunnable.cancel();
						rollRunnable = null;
						hide();	
						return;
					}
				}
				
				rollmsg_y  += rollmsg_step;
				paint.setColor(rollmsg_fgcolor);
				if (msgs != null && msgs.length>0) {
					for(int i=0; i<msgs.length; i++) {
						// Character i is drawn i text-heights above the moving baseline.
						canvas.drawText(""+msgs[i], rollmsg_x, rollmsg_y-rollmsg_textsize*i, paint);
					}
				}
			}else if (type == NotifyType.DOWN_TO_TOP){
				//vertical roll,from down to up        
				if (rollmsg_y+w<=0) {
					rollmsg_times++;
					rollmsg_y  = screenHeight;
					if (rollmsg_times == rollTotalTimes) {
						rollmsg_times = 0;
						rollRunnable.cancel();
						rollRunnable = null;
						hide();	
						return;
					}
				}
				
				rollmsg_y  -= rollmsg_step;
				paint.setColor(rollmsg_fgcolor);
				if (msgs != null && msgs.length>0) {
					for(int i=0; i<msgs.length; i++) {
						// Character i is drawn i text-heights below the moving top, so the first
						// character leads upward.
						canvas.drawText(""+msgs[i], rollmsg_x, rollmsg_y+rollmsg_textsize*i, paint);
					}
				}
			} else {
				//right to left
				if (rollmsg_x+w<=0) {
					rollmsg_times++;
					rollmsg_x = screenWidth;
					if (rollmsg_times == rollTotalTimes) {
						rollmsg_times = 0;
						rollRunnable.cancel();
						rollRunnable = null;
						hide();	
						return;
					}
				}
				
				rollmsg_x -= rollmsg_step;
				paint.setColor(rollmsg_fgcolor);
				canvas.drawText(msg, rollmsg_x, rollmsg_y, paint);
			}
		} else {
			// With no message there is nothing to roll, so the first frame stops the thread and
			// removes the window.
			Log.i(TAG, "rollmsg draw finished");
			rollRunnable.cancel();
			rollRunnable = null;
			hide();	
		}
	}
	
	/**
	 * Frame timer: the semaphore starts with one permit, so the first wait returns at once and a
	 * frame is posted immediately. After that no permit is left, and each tryAcquire times out
	 * after rollmsg_tmo microseconds (50000, so 50 ms), about 20 frames per second.
	 */
	private class PostInvalidateRunnable implements Runnable {
		Semaphore sem;
        boolean runFlag = true;
        PostInvalidateRunnable() {
        	sem = new Semaphore(1);
        }

		public void cancel() {
			runFlag = false;
			// 唤醒等待中的线程
			sem.release();
		}

		public void run() {
	        while(runFlag) {
	            try {
	            	// 等待特定的时长
	    			sem.tryAcquire(rollmsg_tmo, TimeUnit.MICROSECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The flag is checked again after the wait, since cancel() ends the wait early and
				// no frame should follow.
				if (runFlag) {
	                // 请求重绘当前帧，将在消息队列中处理
	        		postInvalidate();
				}
				else 
					break;
	        }
		}
	}	
}
