/*
 * Links an H5 page to a background socket push client. openNoticationPush saves the page's WebView
 * and callback id in a shared static WebViewMethod, collects telephony and build details into
 * deviceInfo, and starts PushClient on its first call. PushClient then uses getDeviceInfo and
 * getDeviceId to build its handshake and replies, and passes server text to the static callback,
 * which answers the saved page callback. All state is static, so every PushService instance and
 * the network thread see the same values, and openNoticationPush must run before any of them. The
 * PluginTest methods are standalone echo calls.
 */
package com.daldeza.push.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daldeza.push.WebViewMethod;
import com.daldeza.push.service.IPushService;
import com.daldeza.push.thread.PushClient;

import io.dcloud.DHInterface.IWebview;
import io.dcloud.DHInterface.StandardFeature;
import io.dcloud.util.JSUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends StandardFeature implements IPushService {
	/**
	 * This is the instance handed to PushClient. It becomes non-null once the push thread has
	 * started, which stops openNoticationPush from starting a second thread.
	 */
	private static PushService mPushService;
	// 定义动作
	private static String ACTION = "com.daldeza.push.plugin.PushService";
	private static String deviceId;
	/**
	 * Entries follow the order in openNoticationPush: 0 is the device id, 1 the doctor id, 2 the
	 * line number, then build and SIM values. It stays null until that method runs.
	 */
	private static JSONArray deviceInfo;
	private static String doctorId;
	private static String TAG = "PushService";
	// 声明WebViewMethod对象
	private static WebViewMethod webViewMethod;

	/**
	 * 构造函数，初始化WebViewMethod
	 */
	public PushService() {
		Log.i(TAG, "构造函数");
		// Only the first construction creates the holder, so the extra PushService made in
		// openNoticationPush shares the page's callback state instead of wiping it.
		if (webViewMethod == null) {
			webViewMethod = new WebViewMethod();
		}
	}

	// 拼接设备信息，以|分隔
	public static String getDeviceInfo(String str) {
		// Without collected info the prefix comes back alone, e.g. "C0".
		if (deviceInfo != null) {
			try {
				// 第3项（本机号码）替换为医生的id
				for (int i = 0; i < deviceInfo.length(); i++) {
					// Index 2 holds the line number, so that number never leaves the device.
					// Because index 1 is already the doctor id, the result reads e.g. "C0|<device
					// id>|<doctor id>|<doctor id>|<model>|...".
					if (i == 2) {
						str += "|" + doctorId;
					} else {
						str += "|" + deviceInfo.optString(i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "转换设备信息失败");
			}
		}
		return str;
	}

	// 拼接发往服务器的消息与设备ID
	public static String getDeviceId(String str) {
		// E.g. "C1" gives "C1|" plus the device id. Before openNoticationPush runs the id is null,
		// and string concatenation appends "null".
		return str + "|" + deviceId;
	}

	/**
	 * 开启消息推送，获取设备信息
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void openNoticationPush(IWebview pWebview, JSONArray array) {
		Log.i(TAG, "开启消息推送openNoticationPush");
		// 配置WebViewMethod对象
		webViewMethod.setiWebview(pWebview);
		// array[0] is the page's callback id and array[1] the doctor id; missing entries become
		// empty strings through optString.
		webViewMethod.setCallBackId(array.optString(0));
		doctorId = array.optString(1);
		// 每次开启都重新收集设备信息
		deviceInfo = new JSONArray();
		Log.i(TAG, "获取手机的信息");
		TelephonyManager tm = (TelephonyManager) mApplicationContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		Log.i(TAG, "获取TM对象");
		tm.getCellLocation();
		// 获取设备ID的值
		deviceId = tm.getDeviceId();

		deviceInfo.put(tm.getDeviceId());
		deviceInfo.put(doctorId);// 使用医生的id
		deviceInfo.put(tm.getLine1Number());// 获取本机号码
		deviceInfo.put(Build.MODEL); // 手机型号
		deviceInfo.put(Build.BRAND);// 手机品牌
		deviceInfo.put(Build.VERSION.RELEASE);// 操作系统版本
		deviceInfo.put(Build.VERSION.SDK_INT);// Android Api
		// 运营商名字
		deviceInfo.put(tm.getSimOperatorName());
		// 获取用户唯一的标识
		deviceInfo.put(tm.getSubscriberId());
		// 返回用户所位于的国家的ISO 国家代码。
		deviceInfo.put(tm.getNetworkCountryIso());
		// 返回用户手机的软件版本号
		deviceInfo.put(tm.getDeviceSoftwareVersion());
		// 返回移动网络运营商代码（MCC+MNC）
		deviceInfo.put(tm.getNetworkOperator());
		// 返回移动网络运营商的名字
		deviceInfo.put(tm.getNetworkOperatorName());
		// 返回网络的类型
		deviceInfo.put(tm.getNetworkType());
		// 返回手机的制式类型
		deviceInfo.put(tm.getPhoneType());
		// 返回手机的sim卡 的国家代码
		deviceInfo.put(tm.getSimCountryIso());
		// 返回sim卡的运营商
		deviceInfo.put(tm.getSimOperator());
		// 返回sim卡的 序列号
		deviceInfo.put(tm.getSimSerialNumber());
		// 返回sim的状态
		deviceInfo.put(tm.getSimState());
		// 获取语音邮件号码
		deviceInfo.put(tm.getVoiceMailNumber());
		// 获取语音邮件的标签
		deviceInfo.put(tm.getVoiceMailAlphaTag());
		// 首次调用时启动推送连接
		if (mPushService == null) {
			// deviceInfo is filled before the thread starts, so the first handshake carries the
			// full info rather than a bare "C0".
			mPushService = new PushService();
			PushClient.start(mPushService);
		}
		Log.i(TAG, "开启消息推送－并传递设备信息");
		JSONArray newArray = new JSONArray();
		// The page gets e.g. "SUCCESS|<device id>". The array is also saved so that
		// callBackNotication can resend it.
		newArray.put("SUCCESS|" + deviceInfo.optString(0));
		webViewMethod.setNewArray(newArray);
		// 调用h5的指定方法
		JSUtil.execCallback(webViewMethod.getiWebview(),
				webViewMethod.getCallBackId(), webViewMethod.getNewArray(),
				JSUtil.OK, true);
	}

	/**
	 * 由HTML5端调用，用已保存的回调再次返回结果
	 * 
	 * @param pWebView
	 * @param array
	 */
	public void callBackNotication(IWebview pWebView, JSONArray array) {
		// Ignores both arguments and resends whatever openNoticationPush saved last, to the saved
		// WebView and callback id.
		Log.i(TAG, "回调消息");
		// 调用h5的指定方法
		JSUtil.execCallback(webViewMethod.getiWebview(),
				webViewMethod.getCallBackId(), webViewMethod.getNewArray(),
				JSUtil.OK, true);
	}

	/**
	 * 向WebView再次发送已保存的结果
	 */
	@Override
	public void callback() {
		// The empty array is never read; this call only replays the saved result.
		callBackNotication(webViewMethod.getiWebview(), new JSONArray());
	}

	/**
	 * 重新启动推送连接
	 */
	@Override
	public void reboot() {
		// Each call starts a new connection thread and stores this instance as PushClient's
		// iPushService.
		PushClient.start(this);
	}

	/**
	 * Scans at most 30 running services and returns true for the first whose class name equals
	 * className; an empty list gives false.
	 */
	private boolean isServiceRuning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * 由android端调用，用于传递回调
	 */
	public static void callback(String javaStr) {
		Log.i(TAG, "回调消息函数callback");
		// Called from the PushClient thread with the raw text of one server read. The page
		// receives [text, device id] through the callback saved by openNoticationPush, which must
		// have run first because deviceInfo is read here.
		JSONArray newArray = new JSONArray();
		newArray.put(javaStr);
		newArray.put(deviceInfo.optString(0));
		Log.i(TAG, "服务端的回调信息:" + javaStr + "|" + deviceInfo.optString(0));
		// 调用h5的指定方法
		JSUtil.execCallback(webViewMethod.getiWebview(),
				webViewMethod.getCallBackId(), newArray, JSUtil.OK, true);
	}

	/**
	 * 
	 * 功能说明：异步函数测试 输入参数： 1、第一个参数异步接口回调 ID 2、其后四个参数为数据。
	 * 
	 * 返回说明： 将输入的值再重复输出回去
	 * 
	 * @param pWebview
	 * @param array
	 */
	public void PluginTestFunction(IWebview pWebview, JSONArray array) {

		Log.i(TAG, "PluginTestFunction");

		// Missing positions become empty strings, so the echo always holds four entries.
		String CallBackID = array.optString(0);
		String inValue1 = array.optString(1);
		String inValue2 = array.optString(2);
		String inValue3 = array.optString(3);
		String inValue4 = array.optString(4);

		JSONArray newArray = new JSONArray();
		newArray.put(inValue1);
		newArray.put(inValue2);
		newArray.put(inValue3);
		newArray.put(inValue4);

		JSUtil.execCallback(pWebview, CallBackID, newArray, JSUtil.OK, false);

	}

	/**
	 * 
	 * 功能说明：测试用异步多个参数的异步方法
	 * 
	 * 返回说明：把输入的值以“-”连接后输出回去，解析失败时返回null
	 * 
	 * @param pWebview
	 * @param array
	 */

	public void PluginTestFunctionArrayArgu(IWebview pWebview, JSONArray array) {

		Log.i(TAG, "PluginTestFunctionArrayArgu");

		String ReturnString = null;
		String CallBackID = array.optString(0);
		JSONArray newArray;
		try {
			// array[1] must be a JSON array string such as ["a","b","c","d"], which gives
			// "a-b-c-d". A parse failure or fewer than four items leaves ReturnString null, and
			// the page receives null.
			newArray = new JSONArray(array.optString(1));
			String inValue1 = newArray.getString(0);
			String inValue2 = newArray.getString(1);
			String inValue3 = newArray.getString(2);
			String inValue4 = newArray.getString(3);
			ReturnString = inValue1 + "-" + inValue2 + "-" + inValue3 + "-"
					+ inValue4;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSUtil.execCallback(pWebview, CallBackID, ReturnString, JSUtil.OK,
				false);

	}

	/**
	 * 
	 * 功能说明：同步返回多个参数的方法
	 * 
	 * 
	 * 
	 * 返回说明：将获取到的参数作为对象的属性进行返回。 返回值解释： RetArgu1 RetArgu1的值1 RetArgu2
	 * RetArgu2的值2 RetArgu3 RetArgu3的值3 RetArgu4 RetArgu4的值4
	 * 
	 * @param pWebview
	 * @param array
	 * @return
	 */

	public String PluginTestFunctionSyncArrayArgu(IWebview pWebview,
			JSONArray array) {

		Log.i(TAG, "PluginTestFunctionSyncArrayArgu");

		JSONArray newArray;
		JSONObject retJSONObj = null;

		try {

			// array[0] must already be a JSON array. The object is created only after all four
			// reads succeed, so with too few items the wrapped value is null.
			newArray = array.optJSONArray(0);

			String inValue1 = newArray.getString(0);
			String inValue2 = newArray.getString(1);
			String inValue3 = newArray.getString(2);
			String inValue4 = newArray.getString(3);

			retJSONObj = new JSONObject();

			retJSONObj.putOpt("RetArgu1", inValue1);
			retJSONObj.putOpt("RetArgu2", inValue2);
			retJSONObj.putOpt("RetArgu3", inValue3);
			retJSONObj.putOpt("RetArgu4", inValue4);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return JSUtil.wrapJsVar(retJSONObj);

	}

	/**
	 * 
	 * 功能说明：同步方法测试
	 * 
	 * 
	 * 
	 * 返回说明：将传入的参数以“-”连接后作为返回值返回
	 * 
	 * @param pWebview
	 * @param array
	 * @return
	 */
	public String PluginTestFunctionSync(IWebview pWebview, JSONArray array) {

		Log.i(TAG, "PluginTestFunctionSync");

		String inValue1 = array.optString(0);
		String inValue2 = array.optString(1);
		String inValue3 = array.optString(2);
		String inValue4 = array.optString(3);

		// Missing arguments become empty strings, so ["a","b"] returns "a-b--".
		String ReturnValue = inValue1 + "-" + inValue2 + "-" + inValue3 + "-"
				+ inValue4;

		return JSUtil.wrapJsVar(ReturnValue, true);

	}

}
