/*
 * Contract for restarting the push connection and re-sending WebView results.
 */
package com.daldeza.push.service;

public interface IPushService {
	// 用于设备复位
	public void reboot();

	// 向WebView发送消息
	public void callback();
}
