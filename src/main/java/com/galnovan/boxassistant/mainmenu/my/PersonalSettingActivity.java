/*
 * onCreate fills the form from the shared account. A picked image is turned into a 200px square
 * JPEG in the portrait directory right away, and only its file name is kept. save checks the form,
 * builds an edited copy and calls setUserInfo; after a successful info save, a new portrait is
 * uploaded through the same listener. The final answer goes through the handler to saved, which
 * copies the edited values into the account only on success.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The signed-in user's own info and portrait (opened from the My tab header). Save sends the
 * info with setUserInfo and a new portrait with uploadPortrait; the account takes the new values
 * only when the cloud accepted them.
 */
public class PersonalSettingActivity extends RootActivity implements View.OnClickListener {
	private static final int REQUEST_PICK_PORTRAIT = 1;
	private static final int MSG_SAVED = 1;
	private static final int PORTRAIT_SIZE = 200;

	private Account account;
	/**
	 * Holds the pending values while the cloud request runs, so a refusal leaves account
	 * unchanged.
	 */
	private Account edited;
	private ImageView portrait;
	private EditText nickName, birthday, height, weight, mail;
	private RadioGroup gender;
	/**
	 * Name of the cropped file already written. It is kept until a save succeeds, so a retry
	 * uploads it again.
	 */
	private String newPortraitName;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_setting_layout);
		account = UserAccountManager.getInstance().getAccount();
		portrait = (ImageView) findViewById(R.id.personal_portrait);
		nickName = (EditText) findViewById(R.id.personal_nickname);
		birthday = (EditText) findViewById(R.id.personal_birthday);
		height = (EditText) findViewById(R.id.personal_height);
		weight = (EditText) findViewById(R.id.personal_weight);
		mail = (EditText) findViewById(R.id.personal_mail);
		gender = (RadioGroup) findViewById(R.id.personal_gender);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.personal_save).setOnClickListener(this);
		portrait.setOnClickListener(this);

		nickName.setText(account.nickName);
		birthday.setText(account.birthday);
		// Zero is shown as empty, and number() turns empty back into 0.
		height.setText(account.height > 0 ? String.valueOf(account.height) : "");
		weight.setText(account.weight > 0 ? String.valueOf(account.weight) : "");
		mail.setText(account.mail);
		// Gender 1 is female, and any other value shows as male.
		gender.check(account.gender == 1 ? R.id.personal_female : R.id.personal_male);
		if (account.portraitName != null && account.portraitName.length() > 0) {
			Bitmap bmp = BitmapFactory.decodeFile(account.getPortraitDirectory() + "/" + account.portraitName);
			if (bmp != null) {
				portrait.setImageBitmap(bmp);
			}
		}

		// Bound to the looper of the thread running onCreate, so saved runs there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_SAVED) {
					saved(msg.arg1, msg.arg2, msg.obj);
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.personal_portrait:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, REQUEST_PICK_PORTRAIT);
			break;
		case R.id.personal_save:
			save();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK_PORTRAIT || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Bounds-only pass: reads the size without pixels. The stream is opened again for the
			// real decode because this pass used it up.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int minSide = Math.min(opts.outWidth, opts.outHeight);
			opts.inSampleSize = 1;
			// Doubles while the shorter side, after sampling, stays at least 200. For 1200x900,
			// 900/2 = 450 and 900/4 = 225 pass but 900/8 = 112 stops, giving sample size 4 and
			// about 300x225.
			while (minSide / (opts.inSampleSize * 2) >= PORTRAIT_SIZE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(data.getData());
			Bitmap picked = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			if (picked == null) {
				showInfo("无法读取这张图片");
				return;
			}
			int side = Math.min(picked.getWidth(), picked.getHeight());
			// Centre square crop: 300x225 gives side 225 at x offset 37.
			Bitmap square = Bitmap.createBitmap(picked, (picked.getWidth() - side) / 2, (picked.getHeight() - side) / 2, side, side);
			Bitmap bmp = Bitmap.createScaledBitmap(square, PORTRAIT_SIZE, PORTRAIT_SIZE, true);
			// The timestamp gives each pick its own file.
			String name = account.userName + "_" + account.role + "_" + System.currentTimeMillis() + ".jpg";
			FileOutputStream out = new FileOutputStream(new File(account.getPortraitDirectory(), name));
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			newPortraitName = name;
			portrait.setImageBitmap(bmp);
		} catch (Exception e) {
			showInfo("无法读取这张图片");
		}
	}

	private void save() {
		String birth = birthday.getText().toString().trim();
		// Only the digit pattern is checked; an empty birthday is allowed.
		if (birth.length() > 0 && !birth.matches("\\d{4}-\\d{2}-\\d{2}")) {
			showInfo("生日格式应为yyyy-MM-dd");
			return;
		}
		String email = mail.getText().toString().trim();
		if (email.length() > 0 && !Utils.isEmail(email)) {
			showInfo("邮箱格式不正确");
			return;
		}
		// Empty gives 0, and non-numeric text gives -1, which the range test rejects.
		int h = number(height), w = number(weight);
		if (h < 0 || h > 300 || w < 0 || w > 500) {
			showInfo("请填写正确的身高和体重");
			return;
		}
		edited = account.copy();
		edited.nickName = nickName.getText().toString().trim();
		edited.birthday = birth;
		edited.height = h;
		edited.weight = w;
		edited.mail = email;
		edited.gender = gender.getCheckedRadioButtonId() == R.id.personal_female ? 1 : 0;
		if (newPortraitName != null) {
			edited.portraitName = newPortraitName;
		}
		// Blocks a second save while a request runs; saved enables it again.
		findViewById(R.id.personal_save).setEnabled(false);
		CloudCommunicateManager.getInstance().setUserInfo(edited, new RemoteProcessListener() {
			@Override
			public void onProcessStatus(int type, int auth, int status, Object result) {
				// The upload's answer arrives at this same method, so it falls through to the
				// handler unless it also reports TYPE_SET_USER_INFO with success. A failed info
				// save never starts the upload.
				if (type == CloudCommunicateManager.TYPE_SET_USER_INFO && auth == 1 && status == 1
						&& newPortraitName != null) {
					CloudCommunicateManager.getInstance().uploadPortrait(edited, this);
					return;
				}
				// auth rides in arg1 and status in arg2.
				handler.obtainMessage(MSG_SAVED, auth, status, result).sendToTarget();
			}
		});
	}

	private void saved(int auth, int status, Object result) {
		findViewById(R.id.personal_save).setEnabled(true);
		// Auth is checked first, and status is read only when auth is 1.
		if (auth != 1) {
			showInfo("用户鉴权失败,请重新登录");
		} else if (status != 1) {
			showInfo("保存失败" + (result != null ? ": " + result : ""));
		} else {
			account.nickName = edited.nickName;
			account.birthday = edited.birthday;
			account.height = edited.height;
			account.weight = edited.weight;
			account.mail = edited.mail;
			account.gender = edited.gender;
			account.portraitName = edited.portraitName;
			// Cleared so the next save does not upload the same portrait again.
			newPortraitName = null;
			showInfo("保存成功");
			finish();
		}
	}

	/**
	 * Empty text gives 0, and any non-integer gives -1.
	 */
	private static int number(EditText field) {
		String s = field.getText().toString().trim();
		try {
			return s.length() == 0 ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void showInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
}
