// 替身：HTML5运行时（无仓库提供）所加载插件的基类
package io.dcloud.DHInterface;

import android.content.Context;

public class StandardFeature {
	// 由运行时在加载插件时设置
	public Context mApplicationContext;
}
