/*
 * Collects one feedback report in a process-wide singleton: the problem type, the selected phone
 * or set-top-box problem indexes, an optional title and description, and screenshot paths.
 * SendJsonData copies the box and client ids from ProtocolHub, stores the listener and starts a
 * worker thread that runs runnable. runnable checks that something is selected, then
 * PackJsonString builds the request URL with a JSON "pro" parameter and zips the screenshots into
 * temZipPath, and sendJsonToServer POSTs that zip. The result code reaches the listener on that
 * worker thread. All fields are shared between the caller's thread and the worker, and only
 * sendJsonToServer is synchronized.
 */
package com.galnovan.boxassistant.feedback;

import android.os.Environment;
import android.text.TextUtils;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.utils.FileZipAndUnzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SendFeedbackManager {

	/**
	 * Codes reported to the listener when nothing is selected (5) or when the URL, connection or
	 * status header fails (6); they follow the server codes 1 to 4 in
	 * SendFeedbackToServerListener.
	 */
	public static int SEND_DATA_EMPTY = 5;
	public static int NET_ERROR = 6;

	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	public static SendFeedbackManager mSendFeedbackInfo;
	private ProtocolHub mProtocolHub;
	public SendFeedbackToServerListener mListenser;

	/**
	 * Default ids, replaced in SendJsonData whenever ProtocolHub returns a BoxInfo.
	 */
	private String phoneID = "0001";
	private String boxID = "0002";

	public int getProblemType() {
		return problemType;
	}

	public void setProblemType(int problemType) {
		// Changing the type drops the other type's selections and the title, description and
		// screenshots, while setting the same type keeps everything; e.g. going from 1 to 2 clears
		// phoneInfoList but keeps stbInfoList.
		if (this.problemType != problemType) {
			if (problemType == 1) {
				stbInfoList.clear();
			} else {
				phoneInfoList.clear();
			}

			problemTitle = "";
			problemContent = "";
			picPathList.clear();
			this.problemType = problemType;

		} else {
			this.problemType = problemType;
		}
	}

	public String getProblemTitle() {
		return problemTitle;
	}

	public void setProblemTitle(String problemTitle) {
		this.problemTitle = problemTitle;
	}

	public String getProblemContent() {
		return problemContent;
	}

	public void setProblemContent(String problemContent) {
		this.problemContent = problemContent;
	}

	/**
	 * 1 selects phoneInfoList and 2 selects stbInfoList; for any other value runnable reports
	 * SEND_DATA_EMPTY.
	 */
	int problemType = 1;

	/**
	 * Both lists hold zero-based indexes, and PackJsonString adds one to each before sending.
	 */
	final ArrayList<Integer> phoneInfoList = new ArrayList<Integer>();
	final ArrayList<Integer> stbInfoList = new ArrayList<Integer>();
	String problemTitle;
	String problemContent;
	int pic;
	String jsonData;
	boolean bHavaOtherProblem = false;
	ArrayList<String> picPathList = new ArrayList<String>();

	/**
	 * Set only by getPicZip and reset by PackJsonString; sendJsonToServer uploads this file as the
	 * body and then deletes it.
	 */
	String temZipPath;
	String STATUS = "status";

	public static synchronized SendFeedbackManager getInstance() {
		if (null == mSendFeedbackInfo) {
			mSendFeedbackInfo = new SendFeedbackManager();
		}
		return mSendFeedbackInfo;
	}

	public void ClearData() {
		phoneInfoList.clear();
		stbInfoList.clear();
		picPathList.clear();
	}

	public boolean GetBEmptyStatus() {
		// The title and description are not considered, so text without any selection or picture
		// still counts as empty.
		if ((phoneInfoList.size() <= 0) && (stbInfoList.size() <= 0) && (picPathList.size() <= 0)) {
			return true;
		} else {
			return false;
		}
	}

	public void clearPicPathList() {
		picPathList.clear();
	}

	public int getPicPathListCount() {
		return picPathList.size();
	}

	public void addPicPathList(String picPath) {
		picPathList.add(picPath);
	}

	public String getPicPathByIndex(int index) {
		if (picPathList.size() > 0) {
			if (index >= 0 && index < picPathList.size()) {
				return picPathList.get(index);
			}
		}

		return null;
	}

	/**
	 * 打包Json字符串
	 */
	public void PackJsonString() {
		jsonData = new String();
		// Example: type 1 with phoneInfoList [0, 2] gives
		// ...&pro={"boxID":"0002","imei":"0001","proKind":1,"proLists":"1,3"}, before the optional
		// "other" object is added.
		jsonData = "http://feedback.example:9999/uploadFileAction.do?method=reportProblem" + "&pro={\"boxID\":" + "\"" + boxID + "\"" + ","
				+ "\"imei\":" + "\"" + phoneID + "\"" + ","
				+ "\"proKind\":" + problemType + "," + "\"proLists\":" + "\"";

		String infoList = "";
		if (problemType == 1) {
			if (phoneInfoList.size() > 0) {
				for (int i = 0; i < phoneInfoList.size(); i++) {
					int id = phoneInfoList.get(i) + 1;
					if (i == phoneInfoList.size() - 1) {
						infoList += id;
					} else {
						infoList += id + ",";
					}
				}
			}
		} else if (problemType == 2) {
			if (stbInfoList.size() > 0) {
				for (int i = 0; i < stbInfoList.size(); i++) {
					int id = stbInfoList.get(i) + 1;
					if (i == stbInfoList.size() - 1) {
						infoList += id;
					} else {
						infoList += id + ",";
					}
				}
			}
		}

		jsonData += infoList + "\"";

		// Cleared so that a zip from an earlier call is not uploaded again unless getPicZip runs
		// this time.
		temZipPath = null;

		checkBHaveOtherProblem();
		configurePicData();

		// The screenshots are zipped only inside this branch, so if the title or description is
		// missing, temZipPath stays null and the POST has no body.
		if (bHavaOtherProblem) {
			jsonData += "," + "\"other\":" + "{" + "\"proType\":" + "\"" + escapeJson(problemTitle) + "\",";
			jsonData += "\"proDesc\":" + "\"" + escapeJson(problemContent) + "\",";
			jsonData += "\"pic\":" + pic;
			if (pic == 0) {
				jsonData += "}";
			} else if (pic == 1) {
				jsonData += ",\"picPath\":";
				String path = getPicZip();
				jsonData += "\"" + (path != null ? path : "") + "\"" + "}";

			}
		}

		jsonData += "}";
	}

	/**
	 * 转义用户输入的文字，使其能安全地放入Json字符串中
	 */
	private static String escapeJson(String value) {
		// The backslash is replaced first so that the backslashes added for quotes and line breaks
		// are not doubled.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * 判断是否包含问题描述（包括问题标题和问题描述）
	 */
	public void checkBHaveOtherProblem() {

		// A null or empty title or description each count as having no description.
		if (problemTitle != null && problemContent != null) {
			if (!problemTitle.isEmpty() && !problemContent.isEmpty()) {
				bHavaOtherProblem = true;
			} else {
				bHavaOtherProblem = false;
			}
		} else {
			bHavaOtherProblem = false;
		}
	}

	/**
	 * 判断是否包含截屏图片
	 */
	public void configurePicData() {
		if (picPathList.size() > 0) {
			pic = 1;
		} else {
			pic = 0;
		}
	}

	/**
	 * 打包截图文件，并获得截图文件路径
	 * 
	 * @return
	 */
	public String getPicZip() {
		if (picPathList.size() <= 0) {
			return null;
		} else {
			File[] filelist = new File[picPathList.size()];
			ArrayList<InputStream> inputlist = new ArrayList<InputStream>();
			for (int i = 0; i < picPathList.size(); i++) {
				File file = new File(picPathList.get(i));
				filelist[i] = file;

			}

			File file = null;

			try {
				// Uses external storage when it is mounted and the app's files directory
				// otherwise; an exception leaves file null and the method returns null.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 可以读取
					file = Environment.getExternalStorageDirectory();
				} else {
					// 不可以读取
					file = AssistantApplication.appContext.getFilesDir();
				}
			} catch (Exception e) {
			}

			String picZipPath = null;
			if (file == null) {
				ALog.i("can't find zip file path");
				return picZipPath;
			} else {
				File outZipFile = null;
				// A fixed name, so each call writes over the previous feedback.zip.
				picZipPath = file.getAbsolutePath() + "/" + "feedback.zip";
				outZipFile = new File(picZipPath);
				FileZipAndUnzip.zipFiles(filelist, outZipFile);

				temZipPath = picZipPath;
				return picZipPath;
			}
		}
	}

	/**
	 * 发送Json数据
	 * 
	 * @param listener
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public int SendJsonData(SendFeedbackToServerListener listener) throws UnsupportedEncodingException,
			IllegalStateException, IOException {
		// Returns 0 at once; the real outcome comes later through listener.onSendStatus on the new
		// thread.
		mProtocolHub = ProtocolHub.getInstance();
		BoxInfo info = mProtocolHub.getBoxInfo();
		if (info != null) {
			this.boxID = info.stbId;
			this.phoneID = info.clientId;
		}

		mListenser = listener;

		Thread thread = new Thread(runnable);
		thread.setName("SendJsonDataToServer");
		thread.start();
		ALog.i("send thread start");

		return 0;
	}

	/**
	 * Runnable 负责在后台运行联网操作，如果发送Json数据失败会提示错误信息
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// A send needs either a selection in the current type's list or at least one
			// screenshot, and text alone is not enough.
			if (problemType == 1) {
				if (phoneInfoList.size() > 0 || picPathList.size() > 0) {
					PackJsonString();
					sendJsonToServer();
					ALog.i("send phone problem to server");
				} else {
					mListenser.onSendStatus(SendFeedbackManager.SEND_DATA_EMPTY);
					ALog.i(" not send data to server ,becaluse nothing select");
				}
			} else if (problemType == 2) {
				if (stbInfoList.size() > 0 || picPathList.size() > 0) {
					PackJsonString();
					sendJsonToServer();
					ALog.i("send stb problem to server");
				} else {
					mListenser.onSendStatus(SendFeedbackManager.SEND_DATA_EMPTY);
					ALog.i(" not send data to server ,becaluse nothing select");
				}
			} else {
				mListenser.onSendStatus(SendFeedbackManager.SEND_DATA_EMPTY);
				ALog.i(" not send data to server ,becaluse nothing select");
			}

		}
	};

	/**
	 * 将服务器返回的数据转为String类型
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public String inputStream2String(InputStream in) throws IOException {
		StringBuffer out = new StringBuffer();
		byte[] b = new byte[4096];
		// Reads 4096-byte chunks until read returns -1 and decodes each chunk with the platform
		// default charset.
		for (int n; (n = in.read(b)) != -1;) {
			out.append(new String(b, 0, n));
		}
		return out.toString();
	}

	/**
	 * 打包手机部分内容
	 */
	public void packPhoneInfo() {
		PackJsonString();
	}

	/**
	 * 打包机顶盒部分内容
	 */
	public void packSTBInfo() {
		PackJsonString();
	}

	/**
	 * 对问题描述中文进行转码
	 */
	public String convertDataFormat(String info) {

		// Keeps the base URL plus the five characters "&pro=" and URL-encodes the JSON after them,
		// e.g. {"boxID"... becomes %7B%22boxID%22...; the input must begin with that URL, as
		// jsonData from PackJsonString does.
		String headInfo = info.substring(0, "http://feedback.example:9999/uploadFileAction.do?method=reportProblem".length() + 5);

		String contentInfo = info.substring("http://feedback.example:9999/uploadFileAction.do?method=reportProblem".length() + 5,
				info.length());

		String newContentInfo = "";
		try {
			newContentInfo = URLEncoder.encode(contentInfo, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return headInfo + newContentInfo;
	}

	/**
	 * Send Json to server
	 */
	synchronized public void sendJsonToServer() {
		try {
			// jsonData must already have been built by PackJsonString.
			String temInfo = convertDataFormat(jsonData);
			URL url = new URL(temInfo);
			ALog.i("the send json data is :" + jsonData);
			HttpURLConnection conn = null;

			conn = (HttpURLConnection) url.openConnection();
			try {
				// http请求头设置
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Cache-Control", "no-cache");
				// The body is the raw zip bytes, and the JSON travels in the encoded query string.
				conn.setRequestProperty("Content-Type", "application/zip");

				conn.setRequestProperty("Charsert", "UTF-8");
				conn.connect();

				// With no zip the request is sent with an empty body.
				if (temZipPath != null) {
					FileInputStream fis = new FileInputStream(temZipPath);
					try {
						OutputStream os = conn.getOutputStream();
						byte[] bt = new byte[2048];
						int len = 0;

						while ((len = fis.read(bt)) != -1) {
							os.write(bt, 0, len);
						}

						os.flush();
						os.close();
					} finally {
						fis.close();
					}
				}

				// The result comes from the "status" response header, not the body; for HTTP error
				// responses getInputStream throws IOException, which is reported as NET_ERROR.
				InputStream returnIpStream = conn.getInputStream();
				String returnInfo = conn.getHeaderField(STATUS);
				returnIpStream.close();
				int status = Integer.parseInt(returnInfo);

				ALog.i("the return Info is :" + returnInfo + "status is :" + status);
				mListenser.onSendStatus(status);
				// The zip is deleted only after a status has been parsed and reported, so a failed
				// send leaves feedback.zip on disk.
				if (!TextUtils.isEmpty(temZipPath)) {
					File temFile = new File(temZipPath);
					if (temFile != null && temFile.exists()) {
						temFile.delete();
					}
				}

			} finally {
				// Runs whether the exchange succeeded or threw.
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mListenser.onSendStatus(NET_ERROR);
		} catch (IOException | NumberFormatException e) {
			// A reply without a numeric "status" header counts as a failed send too.
			e.printStackTrace();
			mListenser.onSendStatus(NET_ERROR);
		}

	}

}
