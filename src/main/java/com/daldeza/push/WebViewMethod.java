/*
 * Holds the WebView, the JS callback id and the last result array. PushService keeps one of these
 * in a static field, so replies that later arrive on the network thread reach the same page
 * callback.
 */
package com.daldeza.push;

import io.dcloud.DHInterface.IWebview;

import java.io.Serializable;

import org.json.JSONArray;

public class WebViewMethod implements Serializable{


	private static final long serialVersionUID = 3888406787918823991L;
	private String callBackId;
	private JSONArray newArray;
	private IWebview iWebview;
	
	public String getCallBackId() {
		return callBackId;
	}
	public void setCallBackId(String callBackId) {
		this.callBackId = callBackId;
	}
	public JSONArray getNewArray() {
		return newArray;
	}
	public void setNewArray(JSONArray newArray) {
		this.newArray = newArray;
	}
	public IWebview getiWebview() {
		return iWebview;
	}
	public void setiWebview(IWebview iWebview) {
		this.iWebview = iWebview;
	}


}
