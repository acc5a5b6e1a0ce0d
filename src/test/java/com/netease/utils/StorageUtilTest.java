/*
 * Tests StorageUtil free-space checks by registering ShadowStatFs stats for a folder (300 free
 * blocks) and a file in it, then showing that a file path is measured through its folder.
 */
package com.netease.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void freeSpaceOfAFilesFolder() throws Exception {
        File dir = tmp.newFolder("patch");
        File file = new File(dir, "res.zip");
        ShadowStatFs.registerStats(dir, 1000, 500, 300);
        // The file is given 1 block, so a result equal to the folder's free space shows that the
        // folder was queried.
        ShadowStatFs.registerStats(file, 1, 1, 1);
        long free = 300L * ShadowStatFs.BLOCK_SIZE;

        assertEquals(free, StorageUtil.getFreeSpaceSize(dir.getPath()));
        assertEquals(free, StorageUtil.getFreeSpaceSize(file.getPath()));
        assertTrue(StorageUtil.canStore(file.getPath(), free - 1));
        // canStore needs free space strictly larger than the size: free-1 fits, free does not.
        assertFalse(StorageUtil.canStore(file.getPath(), free));
    }
}
