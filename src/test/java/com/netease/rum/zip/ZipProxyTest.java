/*
 * Tests the ZipProxy singleton, which is set up with an upload folder. zipCommonFiles packs the
 * matching log files in that folder, and zipContextFiles packs a given directory tree. Each
 * returns the archive name, which the tests resolve inside upload, and each deletes what it
 * packed. entries() reads an archive back into a name-sorted map of content, so toString
 * comparisons have a fixed order.
 */
package com.netease.rum.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipProxyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File upload;

    @Before
    public void setUp() throws Exception {
        upload = tmp.newFolder("upload");
        // The singleton is set up again in each test, pointing at that test's new folder.
        ZipProxy.getInstance().init(upload.getPath());
    }

    private File write(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        // Each file's content is its own name, so every map entry reads name=name.
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    private static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> map = new TreeMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // transferTo reads only the current entry, up to the point where getNextEntry
                // moves on.
                in.transferTo(out);
                map.put(entry.getName(), out.toString());
            }
        }
        return map;
    }

    @Test
    public void zipCommonFilesPacksAndDeletesThem() throws Exception {
        // The file has both the _common tag and the .txt suffix that zipCommonFiles selects.
        File log = write(upload, "1_common_a.txt");
        String name = ZipProxy.getInstance().zipCommonFiles();
        assertEquals("{1_common_a.txt=1_common_a.txt}", entries(new File(upload, name)).toString());
        assertFalse(log.exists());
    }

    @Test
    public void zipContextFilesPacksTheTreeAndDeletesIt() throws Exception {
        File ctx = tmp.newFolder("ctx");
        write(ctx, "a.txt");
        write(ctx, "sub/b.log");
        String name = ZipProxy.getInstance().zipContextFiles(ctx.getPath());
        assertEquals("{a.txt=a.txt, sub/b.log=sub/b.log}", entries(new File(upload, name)).toString());
        assertFalse(ctx.exists());
    }

    @Test
    public void filterTakesTaggedTxtOnlyAndDeletesExpired() throws Exception {
        // Only .txt files tagged _common are packed; the .log file and the untagged .txt file
        // stay, while the file aged 30 days is deleted without being packed.
        File wrongSuffix = write(upload, "x_common.log");
        File noTag = write(upload, "other.txt");
        File expired = write(upload, "old_common.txt");
        expired.setLastModified(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        write(upload, "new_common.txt");

        String name = ZipProxy.getInstance().zipCommonFiles();
        assertEquals("{new_common.txt=new_common.txt}", entries(new File(upload, name)).toString());
        assertFalse(expired.exists());
        assertTrue(wrongSuffix.exists() && noTag.exists());
    }

    @Test
    public void nothingToPackWritesNoArchive() throws Exception {
        write(upload, "other.txt");
        String name = ZipProxy.getInstance().zipCommonFiles();
        // A name still comes back, but no archive exists under it when nothing matched or the tree
        // was empty.
        assertFalse(new File(upload, name).exists());
        File empty = tmp.newFolder("empty");
        assertFalse(new File(upload, ZipProxy.getInstance().zipContextFiles(empty.getPath())).exists());
    }
}
