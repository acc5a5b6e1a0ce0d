/*
 * Stand-in for the crash SDK's file attached to a report
 * (com.netease.androidcrashhandler.other.NTAssociatedFile), which can't be had here: a named text
 * file written on the device, posted by NTCrashHunterKit.postFile.
 */
package com.netease.androidcrashhandler.other;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class NTAssociatedFile {
	private final File file;
	private final String text;

	public NTAssociatedFile(File file, String text, String charset) throws IOException {
		this.file = file;
		this.text = text;
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(Charset.forName(charset != null ? charset : "UTF-8")));
		}
	}

	public String getName() {
		return file.getName();
	}

	public String getText() {
		return text;
	}
}
