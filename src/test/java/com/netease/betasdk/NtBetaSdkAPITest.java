/*
 * Robolectric tests that drive the beta SDK's patch flow through its static API. Setup copies the
 * shipped lists, a check fetches an index and its sub-lists, and a download fetches data files,
 * resumes with Range, verifies MD5 and reports through printed callback lines. A local HttpServer
 * serves the files map that serve() fills, records Range headers, list hits and peak concurrency,
 * and can delay one path, hold requests together or stop a response half-way. System.out is teed
 * into a buffer, and the helpers poll that buffer while idling the main looper, so each assertion
 * reads what the SDK printed.
 */
package com.netease.betasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.netease.betasdk.utils.NtBetaUtil;
import com.netease.betasdk.utils.NtStringUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The patch system's jobs, as the game calls them, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class NtBetaSdkAPITest {
	/**
	 * Holds the lists and data folders; JUnit creates it fresh for each test and deletes it
	 * afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Body served for each request path; a path with no entry gets 404, so removing an entry acts
	 * as a missing list.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Last Range header seen per path, so resume tests can read which offset the client asked for.
	 */
	private final Map<String, String> ranges = new ConcurrentHashMap<>();
	private final AtomicInteger listRequests = new AtomicInteger();
	/**
	 * Requests in flight right now; maxRunning keeps the highest value reached, which shows
	 * whether downloads really overlapped.
	 */
	private final AtomicInteger running = new AtomicInteger();
	private final AtomicInteger maxRunning = new AtomicInteger();
	/**
	 * When false the server ignores Range and answers 200 with the whole body.
	 */
	private volatile boolean honourRange = true;
	private volatile String slow;               // this path answers 300 ms late
	private volatile CountDownLatch together; // data requests wait here for each other
	private volatile CountDownLatch hold;      // when set, a data response stops half-way until released
	/**
	 * Opened once a held response has flushed its first half, so the test knows a download is
	 * mid-file.
	 */
	private final CountDownLatch halfDone = new CountDownLatch(1);
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream savedOut;
	private String base, lists, data;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which base reads back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/list/")) listRequests.incrementAndGet();
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null) ranges.put(path, range);
			// Counts this request in and raises maxRunning if more handlers now run at once than
			// ever before.
			maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				if (path.equals(slow)) Thread.sleep(300);
				// With a latch of 2, the first data request blocks until a second one arrives, for
				// up to 3 s, so both are in flight together only if the client downloads in
				// parallel.
				if (together != null && path.startsWith("/data/")) {
					together.countDown();
					together.await(3, TimeUnit.SECONDS);
				}
				byte[] body = files.get(path);
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
				} else if (range != null && honourRange) {
					// Stripping non-digits turns an open-ended header such as bytes=18- into 18;
					// for a 36-byte body the reply is 206 with the last 18 bytes.
					int from = Integer.parseInt(range.replaceAll("\\D", ""));
					ex.sendResponseHeaders(206, body.length - from);
					ex.getResponseBody().write(body, from, body.length - from);
				} else if (hold != null && path.startsWith("/data/")) {
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body, 0, body.length / 2);
					ex.getResponseBody().flush();
					halfDone.countDown();
					hold.await(5, TimeUnit.SECONDS);
					ex.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
				} else {
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body);
				}
			} catch (Exception ignored) {
			} finally {
				// Runs even when the handler fails, so running drops back to 0 once every response
				// ends, which the resume test waits for.
				running.decrementAndGet();
				ex.close();
			}
		});
		// A thread pool lets requests be handled concurrently; the together latch and a peak of 2
		// depend on it.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		savedOut = System.out;
		// Tees every printed byte into out, under its lock, and on to the real stdout, so tests
		// can assert on the SDK's callback lines while they still show in the console.
		System.setOut(new PrintStream(new OutputStream() {
			@Override public void write(int b) {
				synchronized (out) { out.write(b); }
				savedOut.write(b);
			}
		}, true));
		// The product, channel, group and user set here reappear in the recorded stage lines that
		// the two-thread test matches.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		NtBetaSdkAPI.SetMainActivity(activity);
		NtBetaSdkAPI.InitBetaSdk(false);
		NtBetaSdkAPI.SetProductInfo("aoe", "test_channel", "g1");
		NtBetaSdkAPI.SetUserData("u42", "tester");
		// Both end in a slash because paths are built by appending file names.
		lists = tmp.getRoot() + "/lists/";
		data = tmp.getRoot() + "/data/";
	}

	@After
	public void tearDown() {
		// Stops the workers and releases any held response, so no request or download thread
		// outlives the server stopped below.
		NtBetaSdkAPI.StopDownloadPatchs();
		if (hold != null) hold.countDown();
		System.setOut(savedOut);
		server.stop(0);
		// The dev-mode flag and the two test URL properties are process-wide, so they are reset
		// for the next test.
		NtBetaSdk.DEV_MODE = false;
		System.clearProperty("betasdk.test.patchListUrl");
		System.clearProperty("betasdk.test.patchDataUrl");
	}

	private String printed() {
		// Locks out as the tee does, so a read never sees a write half-done.
		synchronized (out) { return out.toString(); }
	}

	private int count(String text) {
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of matches even at the very end: "aXbX" split on X gives three pieces, so 2.
		return printed().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about 10 s, idling the main looper each round so
		// callbacks posted to it run; on failure the assertion shows the whole printed output.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(printed(), done.getAsBoolean());
	}

	/** Serves a sub-list "Base" of the given files (name, content pairs) and the index naming it. */
	private long serve(String... nameAndContent) {
		// Each sub-list line is name,md5,size ending in CRLF, and each file is served at
		// /data/<name>_v<md5>; the index has one line, Base, with the MD5 of all file MD5s joined
		// and the total size. Sizes use String length, which equals the byte count for ASCII:
		// "hello patch" (11) and "second file!" (12) return 23.
		StringBuilder list = new StringBuilder("# name,md5,size\n");
		StringBuilder md5s = new StringBuilder();
		long total = 0;
		for (int i = 0; i < nameAndContent.length; i += 2) {
			String md5 = NtBetaUtil.md5(nameAndContent[i + 1]);
			list.append(nameAndContent[i]).append(',').append(md5).append(',').append(nameAndContent[i + 1].length()).append("\r\n");
			files.put("/data/" + nameAndContent[i] + "_v" + md5, nameAndContent[i + 1].getBytes());
			md5s.append(md5);
			total += nameAndContent[i + 1].length();
		}
		files.put("/list/Base", list.toString().getBytes());
		files.put("/list/mainplist", ("Base," + NtBetaUtil.md5(md5s.toString()) + "," + total + "\n").getBytes());
		return total;
	}

	private void setup(int threads, boolean verifyMd5) {
		// Shipped lists come from the APK's assets folder; threads sets the parallel downloads and
		// verifyMd5 whether downloaded files are checked.
		NtBetaSdkAPI.SetupPatchSystem("jar:file:///app.apk!/assets/patchlist/", lists, data, threads, verifyMd5);
		NtBetaSdkAPI.SetPatchSystemServerUrl(base + "/list/mainplist", base + "/data/");
	}

	private void check(String expected) throws InterruptedException {
		// Only output after this offset counts, because out keeps everything printed during the
		// test.
		int from = printed().length();
		NtBetaSdkAPI.CheckPatchUpdate();
		waitFor(() -> printed().substring(from).contains("CALLBACK_PATCHLIST_CHECK_RESULT"));
		assertTrue(printed(), printed().substring(from).contains("\"data\":\"" + expected + "\""));
	}

	private void download() throws InterruptedException {
		NtBetaSdkAPI.DownloadPatchs();
		waitFor(() -> printed().contains("UPDATE_FINISH") || printed().contains("UPDATE_FAILED"));
	}

	private String read(String path) {
		return NtStringUtil.StringFromFile(path);
	}

	@Test
	public void setupCopiesShippedListsOnNewVersionOnly() throws Exception {
		// Leftovers from an earlier install: a ws folder and a partial download in temp. The first
		// setup, with no saved gameVer, removes them, copies the shipped index (a # header line)
		// and records 1.0.0; a second setup at the same version keeps ws, and a stored 0.9 clears
		// it again.
		new File(data + "ws").mkdirs();
		new File(data + "temp").mkdirs();
		assertTrue(new File(data + "temp/old_vx").createNewFile());
		setup(1, false);
		assertFalse(new File(data + "ws").exists());
		assertFalse(new File(data + "temp/old_vx").exists());
		assertTrue(read(lists + "mainplist").startsWith("#"));
		assertEquals("1.0.0", read(lists + "gameVer"));

		new File(data + "ws").mkdirs();
		setup(1, false);
		assertTrue(new File(data + "ws").exists());

		NtStringUtil.writeToFile("0.9", lists + "gameVer");
		setup(1, false);
		assertFalse(new File(data + "ws").exists());
	}

	@Test
	public void checkThenDownloadOnTwoThreadsRecordsEachStage() throws Exception {
		// total is 11 + 12 = 23, so the check must report true,23,3.
		long total = serve("packdata/a.bin", "hello patch", "packdata/b.bin", "second file!");
		setup(2, true);
		check("true," + total + ",3");
		together = new CountDownLatch(2);  // a data request waits up to 3 s for a second one
		download();
		// Both data requests passed the together latch at once, so two download threads ran side
		// by side.
		assertEquals(2, maxRunning.get());
		assertEquals(1, count("CALLBACK_PATCHSYSTEM_UPDATE_FINISH"));
		// The progress data begins with downloaded and total bytes, both 23 at the end.
		assertTrue(printed().contains("\"data\":\"" + total + "," + total + ","));
		assertEquals("hello patch", read(data + "packdata/a.bin"));
		assertEquals("second file!", read(data + "packdata/b.bin"));
		assertTrue(read(lists + "Base").contains("packdata/b.bin," + NtBetaUtil.md5("second file!") + ",12"));
		assertTrue(read(lists + "mainplist").startsWith("Base,"));
		assertTrue(printed().contains("UnitySendMessage NtBetaSdkMgr OnNtBetaSdkCallback {\"callback\""));
		// each stage recorded with the game's data: list fetched (32), file started (46), finished (36)
		for (String scene : new String[] {"scene=32}", "scene=46}", "scene=36}"}) {
			assertTrue(scene, printed().lines().anyMatch(l -> l.startsWith("unisdkdctool {product=aoe, group_id=g1, "
					+ "channel=test_channel, user_name=tester, user_id=u42") && l.contains(scene)));
		}
	}

	@Test
	public void stopThenContinueResumesWithRange() throws Exception {
		// 36 bytes, so the held response stops after 18.
		String content = "0123456789abcdefghijklmnopqrstuvwxyz";
		serve("ws/big.bin", content);
		setup(1, true);
		check("true,36,3");
		hold = new CountDownLatch(1);
		NtBetaSdkAPI.DownloadPatchs();
		assertTrue(halfDone.await(5, TimeUnit.SECONDS));
		waitFor(() -> printed().contains("UPDATE_PROCESS"));
		// Stopped while the server is paused mid-file; releasing hold then lets the handler end,
		// and the short sleep comes before the file checks.
		NtBetaSdkAPI.StopDownloadPatchs();
		hold.countDown();
		waitFor(() -> running.get() == 0);
		Thread.sleep(200);
		assertFalse(new File(data + "ws/big.bin").exists());
		// Only the first 18 bytes were kept, in temp under name_v<md5>, and the target path does
		// not exist yet.
		assertEquals(18, new File(data + "temp/big.bin_v" + NtBetaUtil.md5(content)).length());
		hold = null;
		NtBetaSdkAPI.ContinueDownloadPatchs();
		waitFor(() -> printed().contains("UPDATE_FINISH"));
		// Continue asks for the rest from byte 18, and the server's 206 tail completes the 36-byte
		// file.
		assertEquals("bytes=18-", ranges.values().iterator().next());
		assertEquals(content, read(data + "ws/big.bin"));
		assertFalse(printed().contains("UPDATE_FAILED"));
	}

	@Test
	public void serverIgnoringRangeGivesWholeFile() throws Exception {
		serve("a.bin", "whole content");
		setup(1, true);
		check("true,13,3");
		// A 4-byte partial file makes the client ask for bytes=4-; the server answers 200 with all
		// 13 bytes, and the result must be exactly the content, not junk followed by the content.
		NtStringUtil.writeToFile("junk", data + "temp/a.bin_v" + NtBetaUtil.md5("whole content"));
		honourRange = false;
		download();
		assertEquals("bytes=4-", ranges.values().iterator().next());
		assertEquals("whole content", read(data + "a.bin"));
	}

	@Test
	public void cleanPatchsResets() throws Exception {
		serve("packdata/a.bin", "abc");
		setup(1, false);
		check("true,3,3");
		download();
		assertTrue(new File(data + "packdata/a.bin").exists());
		// Cleaning removes the downloaded files and restores the shipped lists, so the same update
		// is offered again.
		NtBetaSdkAPI.CleanPatchs();
		assertFalse(new File(data + "packdata").exists());
		assertTrue(read(lists + "mainplist").startsWith("#"));
		assertEquals("1.0.0", read(lists + "gameVer"));
		check("true,3,3");
	}

	@Test
	public void badMd5FailsOnceAndStaysPending() throws Exception {
		long total = serve("a.bin", "good", "b.bin", "fine");
		// Every data body becomes "evil", so both files fail the MD5 check; even with two threads
		// only one FAILED callback may appear, carrying code 1104 for either file, and no file is
		// installed.
		files.replaceAll((k, v) -> k.startsWith("/data/") ? "evil".getBytes() : v);
		setup(2, true);
		check("true," + total + ",3");
		download();
		Thread.sleep(300);
		assertEquals(1, count("CALLBACK_PATCHSYSTEM_UPDATE_FAILED"));
		assertTrue(printed().contains("\"data\":\"a.bin,1104,") || printed().contains("\"data\":\"b.bin,1104,"));
		assertFalse(printed().contains("UPDATE_FINISH"));
		assertFalse(new File(data + "a.bin").exists());
		// The failed update is still reported as pending.
		check("true," + total + ",3");
	}

	@Test
	public void dotDotNameIsRefused() throws Exception {
		// The ../evil.bin entry is left out: the check counts only ok.bin's 1 byte, and nothing is
		// written outside the data folder.
		serve("../evil.bin", "x", "ok.bin", "y");
		setup(1, false);
		check("true,1,3");
		download();
		assertTrue(printed().contains("UPDATE_FINISH"));
		assertFalse(new File(tmp.getRoot(), "evil.bin").exists());
		assertEquals("y", read(data + "ok.bin"));
	}

	@Test
	public void failedChecks() throws Exception {
		serve("a.bin", "x");
		// Adds an index entry whose sub-list is not served, while Base is answered 300 ms late.
		files.put("/list/mainplist", (new String(files.get("/list/mainplist")) + "Gone,00,1\n").getBytes());
		slow = "/list/Base";
		setup(1, false);
		check("false,0,2");                       // a missing sub-list, another one answering later
		// Waits past the slow reply to show that it does not produce a second check result.
		Thread.sleep(600);
		assertEquals(1, count("CALLBACK_PATCHLIST_CHECK_RESULT"));
		files.remove("/list/Base");
		check("false,0,2");                       // a missing sub-list
		NtBetaSdkAPI.SetPatchSystemServerUrl(base + "/list/nothere", base + "/data/");
		check("false,0,2");                       // a missing index list
		server.stop(0);
		check("false,0,2");                       // no server
		// With no active network the failure callback is printed before CheckPatchUpdate returns,
		// so it is asserted without waiting.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NtBetaSdkAPI.CheckPatchUpdate();
		assertTrue(printed().contains("CALLBACK_PATCHSYSTEM_UPDATE_FAILED\",\"data\":\"null,0,no network\""));
	}

	@Test
	public void unchangedListGivesNoChangeAndSavesNothing() throws Exception {
		serve("a.bin", "x");
		setup(1, false);
		check("true,1,3");
		download();
		File[] saved = new File(lists).listFiles();
		// Backdating every saved list lets the second check prove, through unchanged times and
		// file count, that a true,0,1 no-change result rewrites nothing.
		for (File f : saved) assertTrue(f.setLastModified(1000000L));
		check("true,0,1");
		for (File f : new File(lists).listFiles()) assertEquals(f.getName(), 1000000L, f.lastModified());
		assertEquals(saved.length, new File(lists).listFiles().length);
	}

	@Test
	public void devModeDrivesTestFlowWithProgressDialog() throws Exception {
		NtBetaSdk.DEV_MODE = true;
		serve("a.bin", "dev mode file");
		// The dev-mode flow is pointed at the local server through these properties.
		System.setProperty("betasdk.test.patchListUrl", base + "/list/mainplist");
		System.setProperty("betasdk.test.patchDataUrl", base + "/data/");
		setup(1, false);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Saves the real network info, removes it for the first check, then restores it.
		shadowOf(cm).setActiveNetworkInfo(null);
		NtBetaSdkAPI.CheckPatchUpdate();          // fails before any dialog is shown
		shadowOf(cm).setActiveNetworkInfo(network);
		NtBetaSdkAPI.CheckPatchUpdate();
		// index, sub-list, then the index again: the test flow checks once more after finishing
		waitFor(() -> listRequests.get() == 3 && new File(data + "a.bin").exists());
		assertEquals("dev mode file", read(data + "a.bin"));
		// After the test flow ends, its progress dialog is closed at 100, and dev mode records no
		// stage lines.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.isShowing());
		assertEquals(100, dialog.getProgress());
		assertFalse(printed().contains("unisdkdctool"));
	}
}
