package com.galnovan.boxassistant.healthy.scale.home;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.scale.BTCommunicateManager;
import com.galnovan.boxassistant.healthy.scale.history.HistoryFragment;
import com.galnovan.boxassistant.healthy.scale.info.ScalInfoFragment;
import com.galnovan.boxassistant.healthy.scale.setting.SettingFragment;
import com.galnovan.boxassistant.healthy.scale.user.view.UserHomeFragment;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.utils.WindowUtils;
import com.galnovan.widget.BaseFragment;
import com.galnovan.widget.FragmentAdapter;
import com.galnovan.widget.IconTabPageIndicator;
import com.galnovan.widget.XViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Home of the body-fat scale: weighing, history chart, reference tables and settings as tabs.
 * The boolean extra "jumpInScaleHistory" opens it on the history tab.
 */
public class ScaleMainFragActivity extends FragmentActivity {

	public static Speech mSpeech;

	private static final int TAB_HISTORY = 1;

	private Speech mOwnSpeech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scale_main_frag_layout);
		WindowUtils.setImmserseHead(this);
		// The history tab reads the weighing member before the weighing tab has resumed, so the
		// logged-in account is the default, as UserHomeFragment.onResume sets it.
		if (BTCommunicateManager.getInstance().getAccount() == null) {
			BTCommunicateManager.getInstance().setAccount(UserAccountManager.getInstance().getAccount());
		}
		mOwnSpeech = new Speech(this);
		mSpeech = mOwnSpeech;

		List<BaseFragment> fragments = new ArrayList<BaseFragment>();
		fragments.add(tab(new UserHomeFragment(), R.string.scale_tab_weigh));
		fragments.add(tab(new HistoryFragment(), R.string.scale_tab_history));
		fragments.add(tab(new ScalInfoFragment(), R.string.scale_tab_reference));
		fragments.add(tab(new SettingFragment(), R.string.setting));

		XViewPager viewPager = (XViewPager) findViewById(R.id.view_pager);
		// Pages change through the tabs only, so the history chart keeps its drag gesture.
		viewPager.setCanScroll(false);
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.setAdapter(new FragmentAdapter(fragments, getSupportFragmentManager()));
		if (getIntent().getBooleanExtra("jumpInScaleHistory", false)) {
			viewPager.setCurrentItem(TAB_HISTORY);
		}
		((IconTabPageIndicator) findViewById(R.id.indicator)).setViewPager(viewPager);
	}

	private BaseFragment tab(BaseFragment fragment, int titleRes) {
		fragment.setTitle(getString(titleRes));
		return fragment;
	}

	@Override
	protected void onDestroy() {
		if (mOwnSpeech != null) {
			mOwnSpeech.shutdown();
			if (mSpeech == mOwnSpeech) {
				mSpeech = null;
			}
			mOwnSpeech = null;
		}
		super.onDestroy();
	}

	/** Reads texts aloud through the platform text-to-speech engine once it is ready. */
	public static class Speech implements TextToSpeech.OnInitListener {
		private final TextToSpeech mTts;
		private boolean mReady;

		Speech(Context context) {
			mTts = new TextToSpeech(context.getApplicationContext(), this);
		}

		@Override
		public void onInit(int status) {
			mReady = status == TextToSpeech.SUCCESS;
		}

		@SuppressWarnings("deprecation")
		public void speech(String text) {
			if (mReady && text != null) {
				mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			}
		}

		void shutdown() {
			mTts.shutdown();
		}
	}
}
