/*
 * Holds one advertisement: id, type code (see ADType), parameter strings, display mode, end time
 * and the identities of related programs. Each program identity is a long that packs two 32-bit
 * values. toString splits them into a comma-separated string of ts ids (high half) and one of
 * service ids (low half), and puts these with the other fields into one JSON object.
 */
package com.galnovan.boxassistant.tv.advertising;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertising {

    // 该广告对应的id
    protected int id;

    // 广告类型，请参见ADType
    protected int mType;

    // 广告的参数
    protected String param;

    // 显示方式
    protected int showType;

    // 结束时间
    protected String endTime = "0:0:0";
    //相关节目的标识
    protected ArrayList<Long> relatedProgIdentity = new ArrayList<Long>();
	protected String mparam;

    public int getId() {
        return id;
    }

    /**
     * @return Returns the param.
     */
    public String getParam() {
        return param;
    }
    
    public String getMparam()
    {
    	return mparam;
    }
    
    /**
     * @return Returns the mType.
     */
    public int getMType() {
        return mType;
    }

    /**
     * @return Returns the showType.
     */
    public int getShowType() {
        return showType;
    }

    /**
     * @return Returns the endTime.
     */
    public String getEndTime() {
        return endTime;
    }
    
    //得到相关节目的标识
    public ArrayList<Long> getRelateProgIds() {
        // Returns the list object itself, so adding to it changes this ad and what toString
        // outputs.
        return relatedProgIdentity;
    }
    
    //得到所有相关节目的Ts_id
    private String getAllTsId(){
    	// An empty list gives "" rather than an empty JSON array.
    	if(relatedProgIdentity.size() == 0)
    		return "";
    	StringBuilder sb = new StringBuilder();
    	// The high 32 bits become the ts id. The mask keeps the result in the unsigned 32-bit
    	// range: 0x0000000500000007 gives 5 here and 7 in getAllServiceId. Two entries join as
    	// "5,9".
    	sb.append((relatedProgIdentity.get(0).longValue()>>32)&0xFFFFFFFFL);
    	for(int i=1; i<relatedProgIdentity.size(); i++){
    		sb.append(","+((relatedProgIdentity.get(i).longValue()>>32)&0xFFFFFFFFL));
    	}
    	return sb.toString();
    }

    //得到相关节目所有的ServiceId
    private String getAllServiceId(){
    	if(relatedProgIdentity.size()==0)
    		return "";
    	StringBuilder sb = new StringBuilder();
    	// The low 32 bits become the service id, with no shift.
    	sb.append((relatedProgIdentity.get(0).longValue())&0xFFFFFFFFL);
    	for(int i=1; i<relatedProgIdentity.size(); i++){
    		sb.append(","+((relatedProgIdentity.get(i).longValue())&0xFFFFFFFFL));
    	}
    	return sb.toString();
    }
    
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        // If a put throws JSONException, result stays "", so toString returns an empty string, not
        // partial JSON.
        try {
        	jsonObject.put("id",id);
        	jsonObject.put("mType", mType);
            jsonObject.put("param",param);
            jsonObject.put("showType", showType);
            jsonObject.put("mparam", mparam);
            jsonObject.put("endTime",endTime);
            jsonObject.put("tsIds",getAllTsId());
            jsonObject.put("serviceIds", getAllServiceId());
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }
}
