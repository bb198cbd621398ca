/*
 * Calls PluginTestFunction and its three variants directly, with JSONArray arguments shaped the
 * way the runtime passes them. The async variants write through the page into scripts, and the
 * assertions made right after the calls show this happens before they return. The sync variants
 * return their result as a string.
 */
package com.daldeza.push.plugin;

import static org.junit.Assert.assertEquals;

import io.dcloud.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 四个PluginTest方法，按运行时的方式调用
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private final List<String> scripts = new ArrayList<>();
	private final IWebview page = scripts::add;
	private final PushService plugin = new PushService();

	@Test
	public void pluginTestFunctionCallsBackWithTheFourValues() throws Exception {
		plugin.PluginTestFunction(page, new JSONArray("[\"cb\", \"a\", \"b\", \"c\", \"d\"]"));
		// JSUtil builds this script from the callback ID, status 1, the four values as a JSON
		// array, and false, so the callback is not kept.
		assertEquals(List.of("callback(\"cb\", 1, [\"a\",\"b\",\"c\",\"d\"], false);"), scripts);
	}

	@Test
	public void pluginTestFunctionArrayArguJoinsTheArrayOrGivesNull() throws Exception {
		plugin.PluginTestFunctionArrayArgu(page, new JSONArray("[\"cb\", [\"a\", \"b\", \"c\", \"d\"]]"));
		// With only two elements the page gets a bare null in place of the joined string.
		plugin.PluginTestFunctionArrayArgu(page, new JSONArray("[\"cb\", [\"a\", \"b\"]]"));
		assertEquals(List.of("callback(\"cb\", 1, \"a-b-c-d\", false);",
				"callback(\"cb\", 1, null, false);"), scripts);
	}

	@Test
	public void pluginTestFunctionSyncArrayArguReturnsAnObject() throws Exception {
		assertEquals("{\"RetArgu1\":\"a\",\"RetArgu2\":\"b\",\"RetArgu3\":\"c\",\"RetArgu4\":\"d\"}",
				plugin.PluginTestFunctionSyncArrayArgu(page, new JSONArray("[[\"a\", \"b\", \"c\", \"d\"]]")));
	}

	@Test
	public void pluginTestFunctionSyncReturnsTheJoinedString() throws Exception {
		// The joined string comes back JSON-quoted, so the quotes are part of the expected value.
		assertEquals("\"a-b-c-d\"",
				plugin.PluginTestFunctionSync(page, new JSONArray("[\"a\", \"b\", \"c\", \"d\"]")));
	}
}
