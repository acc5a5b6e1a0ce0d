/*
 * Stand-in for the crash-report SDK (com.netease.androidcrashhandler.NTCrashHunterKit) and its
 * crash server, which can't be had here. The kit keeps the params; once started it catches
 * uncaught exceptions and records them, then hands them on. Posting is plain: what would be sent
 * (type, params, file name and text) is written as JSON to files/crashhunter/ and printed.
 */
package com.netease.androidcrashhandler;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.netease.androidcrashhandler.other.NTAssociatedFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class NTCrashHunterKit implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "NTCrashHunterKit";
	private static final NTCrashHunterKit kit = new NTCrashHunterKit();

	private final Map<String, String> params = new LinkedHashMap<>();
	private Context context;
	private Thread.UncaughtExceptionHandler previous;

	public static NTCrashHunterKit sharedKit() {
		return kit;
	}

	public void init(Activity activity) {
		context = activity.getApplicationContext();
	}

	public void setParam(String key, String value) {
		params.put(key, value);
	}

	public void startHuntingCrash() {
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter stack = new StringWriter();
		e.printStackTrace(new PrintWriter(stack));
		postFile(initWithFile("java_crash.log", stack.toString(), null, null), null, "JAVA_CRASH");
		if (previous != null) {
			previous.uncaughtException(thread, e);
		}
	}

	/** Writes the text to a file named fileName in dirPath (null: files/crashhunter/), in charset (null: UTF-8). */
	public NTAssociatedFile initWithFile(String fileName, String text, String dirPath, String charset) {
		File dir = dirPath != null ? new File(dirPath) : reportDir();
		try {
			return new NTAssociatedFile(new File(dir, fileName), text, charset);
		} catch (IOException e) {
			Log.e(TAG, "initWithFile: " + e);
			return null;
		}
	}

	/** Posts the file with the kit's params (plus extraParams, if any) as a report of the given type. */
	public void postFile(NTAssociatedFile file, Map<String, String> extraParams, String type) {
		Map<String, String> all = new LinkedHashMap<>(params);
		if (extraParams != null) {
			all.putAll(extraParams);
		}
		File dir = reportDir();
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(File.createTempFile("post-" + type + "-", ".json", dir))) {
			String report = new JSONObject().put("type", type).put("params", new JSONObject(all))
					.put("file", file.getName()).put("text", file.getText()).toString();
			out.write(report.getBytes(StandardCharsets.UTF_8));
			System.out.println("CrashHunter post " + report);
		} catch (IOException | JSONException e) {
			Log.e(TAG, "postFile: " + e);
		}
	}

	/** files/crashhunter/: where attached files and posted reports go. */
	private File reportDir() {
		return new File(context.getFilesDir(), "crashhunter");
	}
}
