/*
 * Sets up app-wide diagnostics when each process starts. It writes a timestamped per-process log
 * under files/diagnostics and records uncaught Java exceptions there before passing them on.
 * Outside the ":game" process it also runs a logcat child process that writes into the same
 * folder. export later gathers device facts, the tails of those logs and Android's recent exit
 * records into one text report.
 */
package com.obnevio.eduke32;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class DiagnosticApp extends Application {
    /**
     * Static state shared by stage, the crash handler and the collector; stage skips file writes
     * until onCreate sets directory.
     */
    private static File directory;
    private static String process = "unknown";
    private static Process collector;
    /**
     * Used both as the rotation threshold for startup logs and as the tail size copied into
     * exported reports.
     */
    private static final int MAX_LOG_BYTES = 512 * 1024;
    private static final int MAX_TRACE_BYTES = 256 * 1024;

    @Override public void onCreate() {
        super.onCreate();
        directory = new File(getFilesDir(), "diagnostics");
        directory.mkdirs();
        // The package name stays as the fallback if the process-name lookup fails or finds no
        // match.
        process = getPackageName();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) process = Application.getProcessName();
            else {
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> apps = manager.getRunningAppProcesses();
                // Before Android P, the name is taken from the running-process entry whose pid
                // matches this process.
                if (apps != null) for (ActivityManager.RunningAppProcessInfo app : apps)
                    if (app.pid == android.os.Process.myPid()) process = app.processName;
            }
        } catch (Exception ignored) {}
        // The existing handler is captured before replacement so crashes still reach it after
        // being logged.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // The stack trace is written first; without a previous handler the process kills
            // itself and exits with status 10.
            stage("UNCAUGHT JAVA " + thread.getName() + "\n" + Log.getStackTraceString(error));
            if (previous != null) previous.uncaughtException(thread, error);
            else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
        stage("Application start; process=" + process + " pid=" + android.os.Process.myPid());
        // The game process skips the collector, so only the other processes start logcat.
        if (!process.endsWith(":game")) startCollector();
    }

    /** Appends a timestamped line to this process's startup log, rotating it once it exceeds 512 KiB. */
    static synchronized void stage(String text) {
        // The synchronized method keeps threads from interleaving lines or rotating the same file
        // twice, and the Android log entry is written even before directory exists.
        Log.i("EDuke32Diag", text);
        if (directory == null) return;
        // Processes whose name ends in ":game" write game-startup.txt and all others share
        // launcher-startup.txt.
        File file = new File(directory, process.endsWith(":game") ? "game-startup.txt" : "launcher-startup.txt");
        try {
            // Rotation is checked before appending, so a file can pass 512 KiB by one line, and
            // only one ".previous" copy is kept.
            if (file.length() > MAX_LOG_BYTES) {
                File previous = new File(file.getPath() + ".previous");
                if (previous.exists()) previous.delete();
                file.renameTo(previous);
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write((System.currentTimeMillis() + " " + text + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    private void startCollector() {
        try {
            File log = new File(directory, "android-logcat.txt");
            // logcat writes directly to the file with -f, rotating at 512 KiB with -r and keeping
            // two old files with -n; --uid limits output to this app.
            collector = new ProcessBuilder("logcat", "-b", "main", "-b", "system",
                    "-b", "crash", "--uid=" + android.os.Process.myUid(), "-v", "threadtime",
                    "-f", log.getAbsolutePath(), "-r", "512", "-n", "2").redirectErrorStream(true).start();
            // The thread captures a local reference rather than reading the static field.
            Process child = collector;
            new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(child.getInputStream()))) {
                    String line; int seen = 0;
                    // At most the first 20 output lines are mirrored into the startup log; after
                    // that the thread stops reading and waits in waitFor.
                    while ((line = reader.readLine()) != null && seen++ < 20)
                        stage("logcat: " + line);
                    stage("Logcat collector exited: " + child.waitFor());
                } catch (Exception e) { stage("Logcat collector unavailable: " + e); }
            }, "diagnostic-logcat").start();
        } catch (Exception e) { stage("Cannot start logcat: " + e); }
    }

    /**
     * Overwrites files/shared-logs/eduke32-runtime.txt on every call and returns it. It throws
     * IOException if the folder cannot be made or if the writer recorded a failure.
     */
    static File export(Context context, File... extraFiles) throws IOException {
        File results = new File(context.getFilesDir(), "shared-logs");
        if (!results.isDirectory() && !results.mkdirs()) throw new IOException("Cannot create export folder");
        File target = new File(results, "eduke32-runtime.txt");
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(target), StandardCharsets.UTF_8))) {
            out.println("EDuke32 extended diagnostics; local report, no automatic upload");
            try {
                android.content.pm.PackageInfo pkg = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                out.println("App: " + pkg.versionName);
            } catch (Exception ignored) {}
            out.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + " / " + Build.DEVICE);
            out.println("Android: " + Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT);
            out.println("ABIs: " + Arrays.toString(Build.SUPPORTED_ABIS));
            out.println("Fingerprint: " + Build.FINGERPRINT);
            try { out.println("Page size: " + Os.sysconf(OsConstants._SC_PAGESIZE)); }
            catch (Exception e) { out.println("Page size unavailable: " + e); }
            out.println("Native library dir: " + context.getApplicationInfo().nativeLibraryDir);
            // Extra files come first and null entries are skipped; each file contributes at most
            // its last 512 KiB.
            for (File file : extraFiles) if (file != null) append(out, file, MAX_LOG_BYTES);
            File dir = new File(context.getFilesDir(), "diagnostics");
            File[] logs = dir.listFiles();
            if (logs != null) {
                // Sorting by name gives a stable order across the startup logs, their ".previous"
                // copies and the logcat files.
                Arrays.sort(logs, Comparator.comparing(File::getName));
                for (File log : logs) if (log.isFile()) append(out, log, MAX_LOG_BYTES);
            }
            out.println("\n=== Historical process exits ===");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) appendExitHistory(context, out);
            else out.println("Android < 11: ApplicationExitInfo unavailable; inspect Java/logcat sections.");
            // PrintWriter swallows write errors, so checkError is the only way a failed write
            // becomes an exception.
            if (out.checkError()) throw new IOException("Report write failed");
        }
        return target;
    }

    private static void append(PrintWriter out, File file, int bytes) {
        out.println("\n=== " + file.getPath() + " ===");
        // A path that is not a regular file gets a note instead of content.
        if (!file.isFile()) { out.println("Not created (process may have failed before engine logging)."); return; }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Only the tail is copied: a 600 KiB file with a 512 KiB limit starts at 88 KiB, while
            // a smaller file is read whole.
            long start = Math.max(0, in.length() - bytes); in.seek(start);
            byte[] data = new byte[(int) Math.min(bytes, in.length() - start)]; in.readFully(data);
            if (start > 0) out.println("[tail truncated]");
            out.println(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) { out.println("Cannot read: " + e); }
    }

    private static void appendExitHistory(Context context, PrintWriter out) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            // This asks for at most the six most recent exit records for this package; pid 0
            // matches any process.
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 6);
            for (ApplicationExitInfo exit : exits) {
                out.println("time=" + exit.getTimestamp() + " process=" + exit.getProcessName() +
                        " pid=" + exit.getPid() + " reason=" + exit.getReason() +
                        " status=" + exit.getStatus() + " description=" + exit.getDescription() +
                        " PSS=" + exit.getPss() + " RSS=" + exit.getRss());
                try (InputStream trace = exit.getTraceInputStream()) {
                    // Android may return no trace stream for an exit, which is reported instead of
                    // failing.
                    if (trace == null) out.println("No trace supplied by Android.");
                    else {
                        ByteArrayOutputStream copy = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192]; int read;
                        // Each read is limited to the space left under 256 KiB, and the loop stops
                        // when that limit is reached or read returns 0 or less.
                        while (copy.size() < MAX_TRACE_BYTES &&
                                (read = trace.read(buffer, 0, Math.min(buffer.length,
                                        MAX_TRACE_BYTES - copy.size()))) > 0) copy.write(buffer, 0, read);
                        out.println("TRACE_BASE64_BEGIN (up to 256 KiB; may be protobuf)");
                        // NO_WRAP keeps the whole binary trace on one line between the BEGIN and
                        // END markers.
                        out.println(Base64.encodeToString(copy.toByteArray(), Base64.NO_WRAP));
                        out.println("TRACE_BASE64_END");
                    }
                } catch (Exception e) { out.println("Trace unavailable: " + e); }
            }
        } catch (Exception e) { out.println("Exit history unavailable: " + e); }
    }
}
