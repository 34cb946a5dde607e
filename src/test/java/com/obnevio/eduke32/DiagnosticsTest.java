/*
 * Exercises diagnostics three ways. First, the launcher's Send log share, read back through the
 * content resolver and so through LogProvider. Second, the default uncaught-exception handler that
 * the application installs in onCreate. Third, DiagnosticApp.export on an oversized engine log.
 * The logcat capture and startup log live in the diagnostics folder under the files directory.
 */
package com.obnevio.eduke32;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final File diagnostics = new File(RuntimeEnvironment.getApplication().getFilesDir(), "diagnostics");

    @Test
    public void sendLogSharesTheReportThroughTheAppsProvider() throws Exception {
        LauncherActivity launcher = Screen.launcher();
        Screen.write(new File(launcher.getFilesDir(), ".config/eduke32/eduke32.log"), "engine line");
        File logcat = new File(diagnostics, "android-logcat.txt");
        // Waits for the logcat file before tapping, since the report checked below has to include
        // that capture.
        Screen.await(logcat::isFile);
        Screen.tap(launcher, "Send log");
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without the read-grant flag, the app picked in the chooser could not open the provider
        // URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String report;
        // Opening a stream reaches LogProvider.openFile with mode "r", the only mode it allows.
        try (InputStream in = launcher.getContentResolver().openInputStream(stream)) {
            report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String part : new String[] { "App: 1.0", "Device: ", "Android: 15 SDK 35", "engine line",
                "Application start; process=com.obnevio.eduke32", "logcat stand-in: -b main -b system -b crash",
                "=== Historical process exits ===" })
            assertTrue(part, report.contains(part));
        // An engine log this small is copied whole, with no truncation marker.
        assertFalse(report.contains("[tail truncated]"));
        // A null projection makes the provider return both DISPLAY_NAME and SIZE.
        try (Cursor cursor = launcher.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("eduke32-runtime.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the file length in bytes, so it is compared with the UTF-8 byte count, not
            // the character count.
            assertEquals(report.getBytes(StandardCharsets.UTF_8).length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("text/plain", launcher.getContentResolver().getType(stream));
    }

    @Test
    public void uncaughtExceptionIsLoggedBeforeThePreviousHandlerGetsIt() throws Exception {
        // The previous handler is put back in finally, so a failure here leaves no handler behind
        // for later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<String> seenByPrevious = new ArrayList<>();
        File log = new File(diagnostics, "launcher-startup.txt");
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                // The lambda reads the log at the moment it is called, so its content proves the
                // entry was written before delegation.
                try { seenByPrevious.add(Screen.read(log)); } catch (Exception e) { throw new AssertionError(e); }
            });
            // Running onCreate again installs the application's handler, which keeps the lambda as
            // the one it passes errors to.
            RuntimeEnvironment.getApplication().onCreate();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals(1, seenByPrevious.size());
        assertTrue(seenByPrevious.get(0).contains("UNCAUGHT JAVA " + Thread.currentThread().getName() + "\njava.lang.IllegalStateException: boom"));
    }

    @Test
    public void reportKeepsOnlyTheTailOfALargeLog() throws Exception {
        StringBuilder big = new StringBuilder("HEAD");
        while (big.length() < 600 * 1024) big.append("0123456789");
        File engineLog = Screen.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "eduke32.log"), big + "TAIL");
        String report = Screen.read(DiagnosticApp.export(RuntimeEnvironment.getApplication(), engineLog, null));
        // The marker ends its own line, the end of the log survives and its start is dropped.
        assertTrue(report.contains("[tail truncated]\n"));
        assertTrue(report.contains("TAIL"));
        assertFalse(report.contains("HEAD"));
    }
}
