package com.galnovan.boxassistant.utils;

import android.content.Context;
import android.widget.Toast;

public class TXToast {
	public static void showShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
