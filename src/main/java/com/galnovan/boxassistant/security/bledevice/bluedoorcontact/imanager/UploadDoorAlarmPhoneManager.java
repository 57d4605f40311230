/*
 * Builds request URLs for querying, adding, updating and deleting alarm-notification phone
 * contacts, sends them through the inherited uploadMessage, and reports the outcome to an
 * ISendToServerResponseListener. operateAccount is the entry point: on a new thread it stores the
 * account and listener, lets one orginze builder set the inherited actionCmd and message fields,
 * then uploads. The response callback always hands parseResponseData the query command, so the
 * JSON body is parsed only when the current actionCmd is the query; every other action is answered
 * from the numeric "status" header.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.MAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadDoorAlarmPhoneManager extends UploadDoorInfoManager {


    private static UploadDoorAlarmPhoneManager mUploadManager;
    private MAccount currentAccount;

    String AUTH = "auth";
    private ISendToServerResponseListener mListener;

    /**
     * Lazily creates one shared instance on first call, so all callers share currentAccount,
     * mListener and the inherited request fields.
     */
    public static UploadDoorAlarmPhoneManager getInstance() {
        if (mUploadManager == null)
            mUploadManager = new UploadDoorAlarmPhoneManager();
        return mUploadManager;
    }

    public MAccount getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Only an MAccount replaces the current account; null or any other type leaves the previous
     * one in place.
     */
    public void setCurrentAccount(Object currentAccount) {
        if (currentAccount instanceof MAccount)
            this.currentAccount = (MAccount) currentAccount;
    }

    /**
     * Wraps the current account as a one-element JSON array, e.g.
     * phones=[{"phone":"...","name":"..."}], with the name passed through convertDataEncode, after
     * the uname, stampf and token parameters. Requires currentAccount to be set; a JSONException
     * from put is caught in operateAccount.
     */
    private String orginzeAddData() throws JSONException {
        message = new String();
        actionCmd = "action_add_alarm_notify_user";
        JSONArray phones = new JSONArray();
        JSONObject phone = new JSONObject();
        phone.put("phone", currentAccount.getPhone());
        phone.put("name", convertDataEncode(currentAccount.getMemberName()));
        phones.put(phone);
        message = "http://alarm-service.example:9999/houseAction.do" +
                "?method=addAlarmPhone&uname=" + getUnioAccount() +
                "&stampf=" + AssistantApplication.getStampf()
                + "&token=" + getUnioToken() +
                "&phones=" + phones.toString();

        // the request URL carries the token, so only the action is logged
        ALog.i("orginzeData action" + actionCmd);
        return message;
    }

    /**
     * Unlike the add request, phone and name go as separate query parameters rather than a JSON
     * array.
     */
    private String orginzeUpdateData() {
        actionCmd = "action_update_alarm_notify_user";
        message = new String();
        message = "http://alarm-service.example:9999/houseAction.do" +
                "?method=updateAlarmPhone&uname=" + getUnioAccount() +
                "&stampf=" + AssistantApplication.getStampf()
                + "&token=" + getUnioToken() +
                "&phone=" + currentAccount.getPhone() +
                "&name=" + convertDataEncode(currentAccount.getMemberName());
        ALog.i("orginzeUpdateData action" + actionCmd);
        return message;
    }

    private String orginzeDeleteData() {
        actionCmd = "action_del_alarm_nofity_user";
        message = new String();
        message = "http://alarm-service.example:9999/houseAction.do" +
                "?method=deleteAlarmPhone&uname=" + getUnioAccount() +
                "&stampf=" + AssistantApplication.getStampf()
                + "&token=" + getUnioToken() +
                "&phone=" + currentAccount.getPhone();
        ALog.i("orginzeDeleteData action" + actionCmd);
        return message;
    }

    /**
     * Uses only the uname, stampf and token parameters, so it needs no current account.
     */
    private String orginzeQueryData() {
        actionCmd = "action_query_all_alarm_notify_user";
        message = new String();
        message = "http://alarm-service.example:9999/houseAction.do" +
                "?method=queryHouseAlarmPhone&uname=" + getUnioAccount() +
                "&stampf=" + AssistantApplication.getStampf()
                + "&token=" + getUnioToken();
        ALog.i("orginzeQueryData action" + actionCmd);
        return message;
    }

    /**
     * Returns 0 at once; the real result reaches the listener later, on the background thread. A
     * null account keeps the previously stored one, which lets a query call pass null.
     */
    public int operateAccount(final String actionComd, final MAccount account,
                              final ISendToServerResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Holds the instance lock from storing the account and listener through
                // uploadMessage, so another operateAccount call cannot swap currentAccount,
                // mListener or actionCmd in that span.
                synchronized (UploadDoorAlarmPhoneManager.this) {
                    if (account != null)
                        currentAccount = account;
                    mListener = listener;
                    // The command must equal one of the four action strings exactly; each builder
                    // sets actionCmd to the same string it is selected by.
                    if (actionComd.equals("action_query_all_alarm_notify_user")) {
                        orginzeQueryData();

                    } else if (actionComd.equals("action_add_alarm_notify_user")) {
                        try {
                            orginzeAddData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (actionComd.equals("action_update_alarm_notify_user")) {
                        orginzeUpdateData();
                    } else if (actionComd.equals("action_del_alarm_nofity_user")) {
                        orginzeDeleteData();
                    }
                    uploadMessage(new IBuildDoorResponseListener() {
                        @Override
                        public void buildResponseData(HttpURLConnection msg) {

                            parseResponseData("action_query_all_alarm_notify_user", msg);
                        }
                    });
                }
            }
        }).start();
        return 0;
    }

    public void parseResponseData(String cmd, HttpURLConnection conn) {
        try {
            if (actionCmd.equals(cmd)) {
                InputStream reponse = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(reponse, "utf-8"));
                StringBuilder content = new StringBuilder();
                String temp = null;

                // Lines are joined without separators, and the whole body must parse as one JSON
                // array of objects.
                while ((temp = reader.readLine()) != null) {
                    content.append(temp);
                }
                JSONArray array = new JSONArray(content.toString());

                ALog.i("content.toString()" + content.toString());
                ArrayList<Object> accounts = new ArrayList<Object>();
                // A missing hid, name or phone key makes getString throw JSONException, which ends
                // in onSendStatus(0, null) and drops accounts already parsed; a body of "[]" gives
                // SUCCESS with an empty list.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    MAccount account = new MAccount();
                    if (o.getString("hid") != null)
                        account.setHid(o.getString("hid"));
                    ALog.i("o.getString(name)" + o.getString("name"));
                    account.setMemberName(o.getString("name"));
                    account.setPhone(o.getString("phone"));
                    accounts.add(account);
                }
                mListener.onSendStatus(ISendToServerResponseListener.SUCCESS, accounts);
            } else {
                String returnStatus = conn.getHeaderField("status");
                ALog.i("returnStatus" + returnStatus);
                // Example: after a delete, a header "status: 3" is forwarded as onSendStatus(3,
                // null), matching ERROR_HOUSE_PHONE_NOTEXIST; an absent header gives null, and
                // Integer.parseInt then throws NumberFormatException, caught below as status 0.
                int status = Integer.parseInt(returnStatus);
                if (actionCmd.equals("action_add_alarm_notify_user")) {
                    mListener.onSendStatus(status, null);
                } else if (actionCmd.equals("action_update_alarm_notify_user")) {
                    mListener.onSendStatus(status, null);
                } else if (actionCmd.equals("action_del_alarm_nofity_user")) {
                    mListener.onSendStatus(status, null);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            mListener.onSendStatus(
                    0, null);
        } catch (JSONException e) {
            e.printStackTrace();
            mListener.onSendStatus(
                    0, null);
        }
    }


}
