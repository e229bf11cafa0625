/*
 * These tests check what the application sets up at start under Robolectric: its Koin bindings and
 * the log files it writes under the logs folder of the external files directory. They also check
 * the pruning rule of LogFileManager. logText gathers every applog_*.log file into one string, so
 * a test can search the log without knowing which file is current. The pruning test turns the
 * manager off and empties the directory first, so the only files present are the ones it creates.
 */
package com.talvirel.unimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.typeface.TypefaceUtils;
import app.vpn.VpnPermissionChecker;
import app.vpn.config.VpnConfigController;
import service.VpnServiceInterface;
import y2.LogFileManager;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * Concatenates the contents of every file named applog_*.log in dir, in whatever order
     * listFiles returns them. A missing or unreadable directory makes listFiles return null, which
     * is read as no files, so a polling caller keeps waiting instead of failing.
     */
    private static String logText(File dir) throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = dir.listFiles((d, name) -> name.startsWith("applog_") && name.endsWith(".log"));
        for (File file : files == null ? new File[0] : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    @Test
    public void startLogsToTheLogFileAndStartsKoin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Koin resolves Context to the running Application and resolves VpnServiceInterface to the
        // very object it gives for VpnConfigController.
        assertSame(app, KoinJavaComponent.get(Context.class));
        assertSame(KoinJavaComponent.get(VpnConfigController.class), KoinJavaComponent.get(VpnServiceInterface.class));
        assertSame(app, ((VpnPermissionChecker) KoinJavaComponent.get(VpnPermissionChecker.class)).context);

        // Logs with this test object as the source. The expected line below shows the class name
        // padded inside brackets after the WARN level, and the exception's message after " -
        // Error: ".
        TypefaceUtils.logWarning(this, "disk almost full", new IllegalStateException("93%"));
        File dir = new File(app.getExternalFilesDir(null), "logs");
        String text = "";
        // Polls up to 200 times at 25 ms, about five seconds in all, until the warning appears.
        // The assertions then pass the text read so far as their message, so a failure prints the
        // file contents.
        for (int i = 0; i < 200 && !text.contains("disk almost full"); i++) {
            Thread.sleep(25);
            text = logText(dir);
        }
        assertTrue(text, text.contains("Application initialized"));
        assertTrue(text, text.contains("] WARN  [MainApplicationTest ] disk almost full - Error: 93%"));
    }

    @Test
    public void pruningKeepsTheFiveNewestLogFiles() throws Exception {
        LogFileManager manager = LogFileManager.cache.getInstance(RuntimeEnvironment.getApplication());
        // With logging off, the manager does not add its own file to the directory while the test
        // fills and prunes it.
        manager.enabled = false;
        File dir = manager.getLogDirectory();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // Seven applog files get modification times one second apart, so the first one created is
        // the oldest. Keeping five means exactly the first two are deleted.
        for (int i = 0; i < 7; i++) {
            File file = new File(dir, "applog_2026-01-0" + (i + 1) + "_00-00-00.log");
            file.createNewFile();
            file.setLastModified(1_000_000_000_000L + i * 1000L);
        }
        // A .log file without the applog_ prefix falls outside the pruning and must still be there
        // afterwards.
        new File(dir, "other.log").createNewFile();
        manager.deleteOldLogs();
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("applog_2026-01-03_00-00-00.log", "applog_2026-01-04_00-00-00.log",
                "applog_2026-01-05_00-00-00.log", "applog_2026-01-06_00-00-00.log", "applog_2026-01-07_00-00-00.log",
                "other.log"), Arrays.asList(left));
    }
}
