/*
 * Tests Util's static helpers against a temporary folder and the Robolectric application. The
 * helpers covered are text file writes and reads, asset and Wi-Fi lookups, tree copy with move,
 * size-limited copy, device ids stored into GlobalParams, and debug-config parsing into
 * NativeInterface values. The debug tests set Rum.sContext first and place their files under the
 * app's external files dir, in ntUniSDK/base.
 */
package com.netease.rum.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.nativeInterface.NativeInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    @Test
    public void writesAndReadsFiles() throws Exception {
        String dir = tmp.getRoot() + File.separator + "new";
        // The three-argument form creates the missing "new" folder and replaces the content, so
        // the second write leaves only "新", read back as UTF-8.
        assertTrue(Util.str2File("long old text", dir, "a"));
        assertTrue(Util.str2File("新", dir, "a"));
        assertEquals("新", read(new File(dir, "a")));

        // With false, each call appends its text plus CRLF; file2Str joins the lines without
        // separators and gives "12".
        Util.str2File("1", dir, "b", false);
        Util.str2File("2", dir, "b", false);
        assertEquals("1\r\n2\r\n", read(new File(dir, "b")));
        assertEquals("12", Util.file2Str(dir, "b"));
        // readFile parses the first line as an int; the default 7 comes back when the line is not
        // a number ("x") or the file is missing.
        assertEquals(1, Util.readFile(dir + File.separator + "b", 7));
        // With true the file is rewritten, so only "x" and CRLF remain.
        Util.str2File("x", dir, "b", true);
        assertEquals("x\r\n", read(new File(dir, "b")));
        assertEquals(7, Util.readFile(dir + File.separator + "b", 7));
        assertEquals(7, Util.readFile(dir + File.separator + "none", 7));
        assertEquals("", Util.file2Str(dir, "none"));

        // With 3 digits the value stays in [0, 1000).
        int r = Util.createRandom(3);
        assertTrue(r >= 0 && r < 1000);
    }

    @Test
    public void readsAssetsAndWifi() {
        // An asset of the framework's, which Robolectric serves through the app's AssetManager.
        assertTrue(Util.getAssetFileContent(context, "geoid_map/README.md").length() > 0);
        // A missing asset gives null, not an exception.
        assertNull(Util.getAssetFileContent(context, "none"));

        // There is no active network by default; once a connected Wi-Fi NetworkInfo is set, the
        // check returns true.
        assertFalse(Util.isConnectedWifi(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Util.isConnectedWifi(context));
    }

    @Test
    public void copiesATree() throws Exception {
        File src = tmp.newFolder("src", "sub");
        Files.write(new File(src, "b.txt").toPath(), "bb".getBytes());
        Files.write(new File(src.getParentFile(), "a.txt").toPath(), "aa".getBytes());
        String dest = tmp.getRoot() + File.separator + "dest";

        // With true the copy is a move: the destination gets the whole tree and the source files
        // are removed.
        assertTrue(Util.copy(src.getParent(), dest, true));
        assertEquals("aa", read(new File(dest, "a.txt")));
        assertEquals("bb", read(new File(dest, "sub/b.txt")));
        assertFalse(new File(src, "b.txt").exists());

        File keep = tmp.newFile("keep");
        // Copying a file onto an existing folder fails, and because it failed the source file is
        // kept.
        assertFalse(Util.copy(keep.getPath(), tmp.newFolder("taken").getPath(), true));
        assertTrue(keep.exists());
    }

    @Test
    public void copyKeepsHeadSixthAndTailAtTheLimitAndAllUnderIt() throws Exception {
        // A seeded Random gives the same 10000 bytes on every run.
        byte[] data = new byte[10000];
        new Random(1).nextBytes(data);
        File big = tmp.newFile("big");
        Files.write(big.toPath(), data);
        File cut = new File(tmp.getRoot(), "cut");
        // The 6144 limit is below the 10000-byte size, so the copy keeps the first 1024 bytes (a
        // sixth of the limit) and then the last 5120, 6144 bytes in all.
        assertTrue(Util.copy(big.getPath(), cut.getPath(), 6144, false));
        byte[] expected = new byte[6144];
        System.arraycopy(data, 0, expected, 0, 1024);
        System.arraycopy(data, 10000 - 5120, expected, 1024, 5120);
        assertArrayEquals(expected, Files.readAllBytes(cut.toPath()));

        File whole = new File(tmp.getRoot(), "whole");
        // The 10001 limit is above the size, so the file is copied byte for byte.
        assertTrue(Util.copy(big.getPath(), whole.getPath(), 10001, false));
        assertArrayEquals(data, Files.readAllBytes(whole.toPath()));
    }

    @Test
    public void getUniqueDataFillsTheIds() {
        // ANDROID_ID is what ends up in GlobalParams.imei.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Util.getUniqueData(context);
        assertEquals("a1b2c3", GlobalParams.imei);
        String transid = GlobalParams.transid;
        String deviceId = GlobalParams.unisdkDeviceId;
        assertFalse(transid.isEmpty() || deviceId.isEmpty());

        // On a second call transid is generated again while unisdkDeviceId keeps its first value.
        Util.getUniqueData(context);
        assertNotEquals(transid, GlobalParams.transid);
        assertEquals(deviceId, GlobalParams.unisdkDeviceId);
    }

    @Test
    public void debugConfigDefaultsAndZipCopyToSd() throws Exception {
        Rum.sContext = context;
        File base = new File(context.getExternalFilesDir(null), "ntUniSDK/base");
        // No config file is written in this test, so the defaults come back: the storage flag is
        // Boolean true and the catch size is Long 512.
        Util.readDebugConfig();
        assertEquals(true, NativeInterface.getInstance().getInfo("native_stack_handle_storage_stack_enbale"));
        assertEquals(512L, NativeInterface.getInstance().getInfo("native_stack_catch_size"));

        File zip = tmp.newFile("1_common_android.zip");
        Files.write(zip.toPath(), "zip".getBytes());
        // The copy happens only while a copy_zip_debug_log file exists in base, so this first call
        // copies nothing.
        Util.copyZipFileToSD(zip);
        assertFalse(new File(base, zip.getName()).exists());
        Util.str2File("1", base.getPath(), "copy_zip_debug_log");
        Util.copyZipFileToSD(zip);
        assertEquals("zip", read(new File(base, zip.getName())));
    }

    @Test
    public void debugConfigKeyTypesAndLagScale() {
        Rum.sContext = context;
        String base = context.getExternalFilesDir(null) + "/ntUniSDK/base";
        // Each key keeps its own type: rum_enable stays boolean, lag_interval 5 becomes 5000L,
        // sleep_time stays int 3, and native_stack_catch_size becomes long.
        Util.str2File("{\"rum_enable\":false,\"lag_interval\":5,\"sleep_time\":3,"
                + "\"native_stack_catch_size\":1024}", base, "debug_config");
        Util.readDebugConfig();
        NativeInterface n = NativeInterface.getInstance();
        assertEquals(Arrays.asList(false, 5000L, 3, 1024L), Arrays.asList(n.getInfo("rum_enable"),
                n.getInfo("lag_interval"), n.getInfo("sleep_time"), n.getInfo("native_stack_catch_size")));
    }
}
