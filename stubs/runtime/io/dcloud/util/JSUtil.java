// 替身：HTML5运行时（无仓库提供）的工具类，把插件的结果以脚本交给页面
package io.dcloud.util;

import io.dcloud.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
	public static final int OK = 1;

	public static void execCallback(IWebview pWebview, String pCallbackId,
			JSONArray pResult, int pStatus, boolean pKeepCallback) {
		send(pWebview, pCallbackId, String.valueOf(pResult), pStatus,
				pKeepCallback);
	}

	public static void execCallback(IWebview pWebview, String pCallbackId,
			String pResult, int pStatus, boolean pKeepCallback) {
		send(pWebview, pCallbackId, wrapJsVar(pResult, true), pStatus,
				pKeepCallback);
	}

	// 回调脚本：callback(回调ID, 状态, 结果, 是否保留回调)
	private static void send(IWebview pWebview, String pCallbackId,
			String pResult, int pStatus, boolean pKeepCallback) {
		pWebview.executeScript("callback(" + JSONObject.quote(pCallbackId)
				+ ", " + pStatus + ", " + pResult + ", " + pKeepCallback + ");");
	}

	public static String wrapJsVar(JSONObject pValue) {
		return String.valueOf(pValue);
	}

	public static String wrapJsVar(String pValue, boolean pIsString) {
		if (pValue == null) {
			return "null";
		}
		return pIsString ? JSONObject.quote(pValue) : pValue;
	}
}
