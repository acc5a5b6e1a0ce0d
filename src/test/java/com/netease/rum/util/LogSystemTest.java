/*
 * Tests LogSystem's queued file writer. A null context makes init return 0, while the application
 * context returns 1 and starts writing to the prefix plus "cat". Four threads add 2000 lines each
 * at the same time, then finish() must let every new thread end. The test then checks that the old
 * content was replaced, that at least 1000 lines were written, and that each thread's lines keep
 * their order.
 */
package com.netease.rum.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogSystemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesQueuedLinesInOrderThenStopsEvenWhenFull() throws Exception {
        // The output file is pre-filled with "old" so the test can show that init and the writer
        // replace its content instead of appending to it.
        String prefix = tmp.getRoot() + File.separator + "rum_";
        File cat = new File(prefix + "cat");
        Files.write(cat.toPath(), "old\n".getBytes());
        final LogSystem log = new LogSystem();
        // A null context is refused with 0, and the file is left for the real init below.
        assertEquals(0, log.init(null, 1000, prefix));

        // Snapshot of the live threads, so the thread or threads that init starts can be told
        // apart and joined after finish().
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        assertEquals(1, log.init(RuntimeEnvironment.getApplication(), 1000, prefix));
        Thread[] adders = new Thread[4];
        for (int t = 0; t < adders.length; t++) {
            final int id = t;
            adders[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    log.add(id + ":" + i);
                }
            });
            adders[t].start();
        }
        for (Thread t : adders) {
            t.join();
        }
        log.finish();
        // Every thread that appeared after the snapshot must end within 20 s of finish(), even
        // though the adders filled the queue.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) {
                t.join(20000);
                assertFalse("writer still running", t.isAlive());
            }
        }

        List<String> lines = Files.readAllLines(cat.toPath());
        // More lines came than the queue holds: the overflow is dropped, a full queue is written.
        assertTrue(lines.size() >= 1000);
        assertFalse(lines.contains("old"));
        // The last index seen for each thread id; indices must keep rising within each id, so
        // lines may be dropped but never reordered.
        int[] last = {-1, -1, -1, -1};
        for (String line : lines) {
            String[] parts = line.split(":");
            int id = Integer.parseInt(parts[0]);
            int i = Integer.parseInt(parts[1]);
            assertTrue(line, i > last[id]);
            last[id] = i;
        }
    }
}
