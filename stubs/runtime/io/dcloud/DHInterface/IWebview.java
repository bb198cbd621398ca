// 替身：HTML5运行时（无仓库提供）的页面，插件的回调脚本交给它执行
package io.dcloud.DHInterface;

public interface IWebview {
	// 页面收到并执行的回调脚本
	void executeScript(String script);
}
