/*
 * Robolectric tests that CrashHunter4U3D reports carry the project, version and user info set in
 * setUp. Reports are read back as JSON files named post-<type>-… in the app's crashhunter files
 * folder. An uncaught exception must give one JAVA_CRASH report, postScriptDump one U3D_ERROR and
 * postMessage one OTHER, the last two naming crash.log.
 */
package com.netease.crashhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHunter4U3DTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		CrashHunter4U3D.init(activity);
		CrashHunter4U3D.setProjectInfo("aoe", "key-1");
		CrashHunter4U3D.setVersion("2021.3", "1.0.5");
		CrashHunter4U3D.setUserInfo("u-9", "bob", "s1");
	}

	/** The reports the crash service stand-in wrote, of the given type. */
	private List<JSONObject> posted(String type) throws Exception {
		List<JSONObject> reports = new ArrayList<>();
		// listFiles gives null when the folder is absent, which becomes an empty list so the size
		// assertions fail cleanly.
		File[] files = new File(activity.getFilesDir(), "crashhunter").listFiles((d, n) -> n.startsWith("post-" + type + "-"));
		for (File f : files == null ? new File[0] : files) {
			reports.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")));
		}
		return reports;
	}

	@Test
	public void uncaughtExceptionIsRecordedWithTheParams() throws Exception {
		// The default handler is saved and put back in finally, so whatever start installs does
		// not reach other tests; join waits until the crash has been handled.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			CrashHunter4U3D.start();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			crashing.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		List<JSONObject> reports = posted("JAVA_CRASH");
		assertEquals(1, reports.size());
		assertTrue(reports.get(0).getString("text").contains("IllegalStateException: boom"));
		JSONObject params = reports.get(0).getJSONObject("params");
		assertEquals("aoe", params.getString("project"));
		assertEquals("key-1", params.getString("appkey"));
		// res_version takes the second argument of setVersion.
		assertEquals("1.0.5", params.getString("res_version"));
		assertEquals("bob", params.getString("username"));
		assertEquals("s1", params.getString("server_name"));
	}

	@Test
	public void scriptDumpAndMessagePostCrashLogWithTheirTypes() throws Exception {
		CrashHunter4U3D.postScriptDump("unused", "NullReferenceException at Player.cs:12");
		CrashHunter4U3D.postMessage("unused", "low memory");
		List<JSONObject> dumps = posted("U3D_ERROR");
		List<JSONObject> messages = posted("OTHER");
		// Each call yields one report of its own type, both naming the file crash.log and carrying
		// the user info.
		assertEquals(1, dumps.size());
		assertEquals(1, messages.size());
		assertEquals("NullReferenceException at Player.cs:12", dumps.get(0).getString("text"));
		assertEquals("low memory", messages.get(0).getString("text"));
		assertEquals("crash.log", dumps.get(0).getString("file"));
		assertEquals("crash.log", messages.get(0).getString("file"));
		assertEquals("u-9", messages.get(0).getJSONObject("params").getString("uid"));
	}
}
