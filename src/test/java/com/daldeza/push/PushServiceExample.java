/*
 * Drives PushService by hand against a running push server. It gives the Robolectric phone an
 * identity, hands the plugin the application context, then calls each plugin method by name
 * through reflection, as the runtime would; the page lambda prints every callback script. The
 * identity and the context must be in place before the first call, since the device ID in the
 * plugin's replies comes from this phone. The final sleep keeps the process alive so that messages
 * typed into the server can still reach the page.
 */
package com.daldeza.push;

import android.telephony.TelephonyManager;

import com.daldeza.push.plugin.PushService;

import io.dcloud.DHInterface.IWebview;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * 示例：代替HTML5运行时加载插件，按方法名调用，页面打印收到的每个回调。
 * 先启动替身服务器：java stubs/pushserver/PushServer.java 8088
 * 再运行：mvn -B test -Dtest=PushServiceExample -Dpush.host=127.0.0.1 -Dpush.port=8088
 * 保持运行的秒数由push.seconds设置（默认60）。
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceExample {
	private final PushService plugin = new PushService();
	private final IWebview page = script -> System.out.println("页面: " + script);

	// 给手机设置完整的身份信息
	public static void givePhoneIdentity(String deviceId) {
		// Robolectric gives each test a fresh application, so these shadow values hold only for
		// the current test. PushConnectionTest therefore calls this method again in its @Before.
		// The device ID set here is the one the plugin reports back, as in its SUCCESS| callback.
		ShadowTelephonyManager phone = Shadows.shadowOf(RuntimeEnvironment
				.getApplication().getSystemService(TelephonyManager.class));
		phone.setDeviceId(deviceId);
		phone.setLine1Number("13800000000");
		phone.setSimOperatorName("Example Mobile");
		phone.setSubscriberId("460001234567890");
		phone.setNetworkCountryIso("cn");
		phone.setDeviceSoftwareVersion("01");
		phone.setNetworkOperator("46000");
		phone.setNetworkOperatorName("Example Mobile");
		phone.setSimCountryIso("cn");
		phone.setSimOperator("46000");
		phone.setSimSerialNumber("89860000000000000001");
		phone.setVoiceMailNumber("13800000001");
		phone.setVoiceMailAlphaTag("Voice mail");
	}

	// 像运行时一样按名称调用插件的方法，打印同步方法的返回值
	private void call(String method, String arguments) throws Exception {
		// getMethod needs a public method with exactly the (IWebview, JSONArray) signature, or it
		// throws NoSuchMethodException. Exceptions thrown inside the plugin come back wrapped in
		// InvocationTargetException. Void methods return null, so only the sync methods print.
		Object result = PushService.class
				.getMethod(method, IWebview.class, JSONArray.class)
				.invoke(plugin, page, new JSONArray(arguments));
		if (result != null) {
			System.out.println(method + " 返回: " + result);
		}
	}

	@Test
	public void run() throws Exception {
		givePhoneIdentity("867530900000001");
		plugin.mApplicationContext = RuntimeEnvironment.getApplication();
		call("openNoticationPush", "[\"push\", \"doctor7\"]");
		call("callBackNotication", "[]");
		call("PluginTestFunction", "[\"test\", \"a\", \"b\", \"c\", \"d\"]");
		call("PluginTestFunctionArrayArgu", "[\"testArray\", [\"a\", \"b\", \"c\", \"d\"]]");
		call("PluginTestFunctionSyncArrayArgu", "[[\"a\", \"b\", \"c\", \"d\"]]");
		call("PluginTestFunctionSync", "[\"a\", \"b\", \"c\", \"d\"]");
		// Long.getLong gives 60 when push.seconds is unset, which is 60,000 ms here; without this
		// wait the test would end before the server could send anything.
		Thread.sleep(Long.getLong("push.seconds", 60) * 1000);
	}
}
