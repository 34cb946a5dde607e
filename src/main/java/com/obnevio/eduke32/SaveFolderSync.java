/*
 * Backs up the game's save and config files from app-private storage to a user-chosen Storage
 * Access Framework folder as zip archives, and restores the newest complete archive. bind resolves
 * a subfolder under the granted tree and stores the tree URI and folder document ID in a
 * per-preset properties file. start watches the profile directory, and qualifying file events
 * reach schedule, which debounces them onto a single worker thread that runs snapshot. snapshot
 * zips the files in the cache, uploads the zip, writes a ".complete" marker and prunes old
 * archives, while restore unpacks the newest marked archive back into the profile. The static
 * observer and pending task are shared across all presets and are changed only inside the
 * synchronized start and schedule.
 */
package com.obnevio.eduke32;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class SaveFolderSync {
    /**
     * Caps the total uncompressed bytes, both when building a snapshot and when extracting one in
     * restore.
     */
    private static final long LIMIT = 256L * 1024 * 1024;
    private static final String PREFIX = "eduke32-state-";
    /**
     * With one thread, a newly scheduled snapshot never runs at the same time as another snapshot.
     */
    private static final ScheduledExecutorService worker = Executors
            .newSingleThreadScheduledExecutor();
    /**
     * A single watcher for the whole process, so calling start for another preset replaces the
     * previous one.
     */
    private static FileObserver observer;
    /**
     * The most recently queued snapshot, which the next schedule call cancels to debounce bursts
     * of writes.
     */
    private static ScheduledFuture<?> pending;

    /**
     * Only the preset "bloodcm" gets its own subdirectory ".config/eduke32/presets/bloodcm". Every
     * other preset shares ".config/eduke32".
     */
    private static File profile(Context context, String preset) {
        return new File(context.getFilesDir(), ".config/eduke32" +
                ("bloodcm".equals(preset) ? "/presets/bloodcm" : ""));
    }

    /**
     * Acts as a whitelist for snapshot, the observer and restore. The regex must match the whole
     * name, so "save.esv" and "save_a-1.sav" pass but "save1.esv.bak" does not. Because '/' cannot
     * match, restore rejects any zip entry whose name has a directory part.
     */
    private static boolean allowed(String name) {
        return name.matches("save[0-9A-Za-z_-]*\\.(esv|sav)") ||
                name.equals("settings.cfg") ||
                name.equals("eduke32.cfg") ||
                name.equals("bloodcm-android.cfg") ||
                name.equals("bloodcm-android_settings.cfg") ||
                name.equals("eduke32_settings.cfg");
    }

    /**
     * Holds the keys "tree" (the granted tree URI) and "root" (the document ID of the chosen
     * subfolder).
     */
    private static File location(Context context, String preset) {
        return new File(context.getFilesDir(), "save-folder-" + preset + ".properties");
    }

    /**
     * A missing or unreadable file yields empty Properties, so callers see no "tree" and treat the
     * preset as unconfigured.
     */
    private static Properties readLocation(Context context, String preset) {
        Properties value = new Properties();
        File file = location(context, preset);
        if (file.isFile()) try (InputStream input = new FileInputStream(file)) {
            value.load(input);
        } catch (Exception error) {
            DiagnosticApp.stage("Cannot read save folder mapping: " + error);
        }
        return value;
    }

    /**
     * Re-reads the mapping file on every call, so a bind takes effect on the next schedule without
     * a restart.
     */
    static boolean configured(Context context, String preset) {
        return readLocation(context, preset).getProperty("tree") != null;
    }

    private static Uri tree(Context context, String preset) {
        String value = readLocation(context, preset).getProperty("tree");
        return value == null ? null : Uri.parse(value);
    }

    /**
     * Fetches only the document ID column. A null cursor becomes an IOException, while an empty
     * folder returns an empty list.
     */
    private static List<Uri> children(Context context, Uri tree, String parent) throws IOException {
        List<Uri> result = new ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        try (Cursor cursor = context.getContentResolver().query(children,
                new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null,
                null)) {
            if (cursor == null) throw new IOException("Folder provider unavailable");
            while (cursor.moveToNext()) {
                result.add(DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)));
            }
        }
        return result;
    }

    /**
     * Throws when the provider returns no row, so a vanished document aborts the calling
     * operation.
     */
    private static String name(Context context, Uri document) throws IOException {
        try (Cursor cursor = context.getContentResolver().query(document,
                new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        throw new IOException("Cannot read document name");
    }

    /**
     * Scans linearly with one name query per child and returns the first match, or null when
     * nothing matches.
     */
    private static Uri find(Context context, Uri tree, String parent, String name) throws IOException {
        for (Uri child : children(context, tree, parent)) {
            if (name.equals(name(context, child))) return child;
        }
        return null;
    }

    /**
     * Walks each path component downward from the tree root. For example, "games\duke" becomes
     * "games/duke": the code first finds "games" under the root and then "duke" inside it. An
     * empty path keeps the tree root itself.
     */
    static void bind(Context context, String preset, Uri selected, String relativePath) throws Exception {
        String root = DocumentsContract.getTreeDocumentId(selected);
        String[] parts = relativePath.replace('\\', '/').split("/");
        for (String part : parts) {
            // Skips the empty components produced by leading, trailing or doubled slashes.
            if (part.isEmpty()) continue;
            Uri child = find(context, selected, root, part);
            if (child == null) throw new IOException("Cannot locate game subfolder");
            root = DocumentsContract.getDocumentId(child);
        }
        Properties value = new Properties();
        value.setProperty("tree", selected.toString());
        value.setProperty("root", root);
        File destination = location(context, preset);
        // Writing and syncing a temporary file before renaming it means readLocation never loads a
        // partly written mapping.
        File temporary = new File(destination.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            value.store(output, "Selected game/save folder");
            output.getFD().sync();
        }
        if (!temporary.renameTo(destination)) throw new IOException("Cannot retain save folder mapping");
    }

    /**
     * Uses the stored root, or the tree's own root when no root was stored. restore passes
     * create=false and gets null when no backup folder exists yet.
     */
    private static Uri storage(Context context, String preset, Uri tree, boolean create)
            throws Exception {
        Properties value = readLocation(context, preset);
        String root = value.getProperty("root", DocumentsContract.getTreeDocumentId(tree));
        String name = "eduke32-android-" + preset;
        Uri existing = find(context, tree, root, name);
        if (existing != null || !create) return existing;
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, root);
        Uri created = DocumentsContract.createDocument(context.getContentResolver(), parent,
                DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (created == null) throw new IOException("Game folder is not writable");
        return created;
    }

    /**
     * Stops any previous watcher first, so an unconfigured preset leaves nothing watching. The
     * directory is created so there is a path to watch.
     */
    static synchronized void start(Context context, String preset) {
        if (observer != null) observer.stopWatching();
        if (!configured(context, preset)) return;
        Context app = context.getApplicationContext();
        File directory = profile(app, preset);
        directory.mkdirs();
        observer = new FileObserver(directory.getAbsolutePath(),
                FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
            @Override public void onEvent(int event, String path) {
                // path is a bare name inside the watched directory, and subdirectories are not
                // watched. CLOSE_WRITE covers direct writes and MOVED_TO covers files renamed into
                // place.
                if (path != null && allowed(path)) schedule(app, preset);
            }
        };
        observer.startWatching();
    }

    /**
     * Each call cancels the queued task without interrupting one already running and queues a
     * fresh one 800 ms later. Ten writes within 800 ms therefore produce one snapshot.
     */
    static synchronized void schedule(Context context, String preset) {
        if (!configured(context, preset)) return;
        if (pending != null) pending.cancel(false);
        Context app = context.getApplicationContext();
        pending = worker.schedule(() -> {
            try {
                snapshot(app, preset);
            } catch (Exception error) {
                DiagnosticApp.stage("Save folder sync failed: " + error);
                // The Toast is posted to the main looper because the worker thread has no looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app,
                        "Save backup failed. Re-select a writable game folder; details in Send log.",
                        Toast.LENGTH_LONG).show());
            }
        }, 800, TimeUnit.MILLISECONDS);
    }

    private static void snapshot(Context context, String preset) throws Exception {
        Uri tree = tree(context, preset);
        if (tree == null) return;
        // Returns null if the profile directory does not exist, which is handled just below like
        // an empty result.
        File[] files = profile(context, preset)
                .listFiles((directory, name) -> allowed(name));
        if (files == null || files.length == 0) return;
        File archive = File.createTempFile("save-snapshot-", ".zip", context.getCacheDir());
        long total = 0;
        try {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
                byte[] buffer = new byte[65536];
                for (File file : files) {
                    if (!file.isFile()) continue;
                    long before = file.length();
                    long modified = file.lastModified();
                    total += before;
                    // The running total is checked before a file is copied, so an oversized set
                    // fails without writing that file.
                    if (total > LIMIT) throw new IOException("Save snapshot exceeds 256 MiB");
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream input = new FileInputStream(file)) {
                        int read;
                        while ((read = input.read(buffer)) > 0) zip.write(buffer, 0, read);
                    }
                    zip.closeEntry();
                    // A change in size or modification time during copying aborts the whole
                    // snapshot. The game's next save triggers another schedule.
                    if (file.length() != before || file.lastModified() != modified) {
                        throw new IOException("File changed during snapshot; retry on next save");
                    }
                }
            }
            // The zip is finished in the cache before anything is created in the tree, so a local
            // failure leaves the folder untouched.
            Uri storage = storage(context, preset, tree, true);
            // The timestamp goes first so that names order by time as strings while the
            // millisecond counts keep the same digit count. The UUID keeps two snapshots in one
            // millisecond from colliding.
            String name = PREFIX + System.currentTimeMillis() + "-" + UUID.randomUUID() + ".zip";
            Uri output = DocumentsContract.createDocument(context.getContentResolver(), storage,
                    "application/zip", name);
            if (output == null) throw new IOException("Cannot create save archive");
            try (InputStream input = new FileInputStream(archive);
                    OutputStream stream = context.getContentResolver().openOutputStream(output, "wt")) {
                if (stream == null) throw new IOException("Cannot open save archive");
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) stream.write(buffer, 0, read);
            }
            // The marker file signals that the archive was written completely.
            Uri marker = DocumentsContract.createDocument(context.getContentResolver(), storage,
                    "text/plain", name + ".complete");
            if (marker == null) throw new IOException("Cannot commit save archive");
            DiagnosticApp.stage("Saves/settings synchronized to selected game folder: " + name);

            // Keep only the three newest completed archives.
            List<Uri> all = children(context, tree, DocumentsContract.getDocumentId(storage));
            List<String> complete = new ArrayList<>();
            for (Uri child : all) {
                String documentName = name(context, child);
                // Archives are identified by their markers, so an upload cut off before its marker
                // is written is neither counted nor deleted here.
                if (documentName.startsWith(PREFIX) && documentName.endsWith(".zip.complete")) {
                    complete.add(documentName.substring(0, documentName.length() - ".complete".length()));
                }
            }
            // Newest first, so indexes 0 to 2 survive. Each older archive is deleted together with
            // its marker; each child's name is read once, before any deletion could remove it.
            Collections.sort(complete, Collections.reverseOrder());
            for (Uri child : all) {
                String documentName = name(context, child);
                // With five complete archives, indexes 3 and 4 are the two oldest, and each is
                // deleted along with its marker.
                for (int index = 3; index < complete.size(); ++index) {
                    if (documentName.equals(complete.get(index)) ||
                            documentName.equals(complete.get(index) + ".complete")) {
                        DocumentsContract.deleteDocument(context.getContentResolver(), child);
                    }
                }
            }
        } finally {
            // The local zip is removed whether the upload succeeded or not.
            archive.delete();
        }
    }

    /**
     * The profile is overwritten only after the whole archive has been extracted and checked, so a
     * bad archive leaves the current files unchanged.
     */
    static void restore(Context context, String preset) throws Exception {
        Uri tree = tree(context, preset);
        if (tree == null) return;
        Uri storage = storage(context, preset, tree, false);
        if (storage == null) return;
        List<Uri> all = children(context, tree, DocumentsContract.getDocumentId(storage));
        // Reverse order makes iteration newest first. Duplicate display names keep the last child
        // put.
        Map<String, Uri> byName = new TreeMap<>(Collections.reverseOrder());
        for (Uri child : all) byName.put(name(context, child), child);
        Uri archive = null;
        // Takes the first ".zip" that has a matching marker, which means an unmarked newer upload
        // is skipped for an older complete one.
        for (String name : byName.keySet()) {
            if (!name.startsWith(PREFIX) || !name.endsWith(".zip") ||
                    !byName.containsKey(name + ".complete")) continue;
            archive = byName.get(name);
            break;
        }
        if (archive == null) return;

        // A random directory name keeps concurrent or leftover restores from sharing files.
        File staging = new File(context.getCacheDir(), "save-restore-" + UUID.randomUUID());
        if (!staging.mkdirs()) throw new IOException("Cannot stage save restore");
        List<File> staged = new ArrayList<>();
        try {
            long total = 0;
            int entries = 0;
            try (InputStream raw = context.getContentResolver().openInputStream(archive);
                    ZipInputStream input = new ZipInputStream(raw)) {
                byte[] buffer = new byte[65536];
                ZipEntry entry;
                while ((entry = input.getNextEntry()) != null) {
                    // More than 128 entries, or any name outside the whitelist, rejects the whole
                    // archive.
                    if (++entries > 128 || !allowed(entry.getName())) {
                        throw new IOException("Invalid save archive entry");
                    }
                    File output = new File(staging, entry.getName());
                    try (OutputStream stream = new FileOutputStream(output)) {
                        int read;
                        while ((read = input.read(buffer)) > 0) {
                            total += read;
                            // Counts the bytes actually decompressed rather than the sizes the
                            // entries declare.
                            if (total > LIMIT) throw new IOException("Save archive too large");
                            stream.write(buffer, 0, read);
                        }
                    }
                    staged.add(output);
                    input.closeEntry();
                }
            }
            File profile = profile(context, preset);
            profile.mkdirs();
            // Files with the same name are overwritten, and profile files that are absent from the
            // archive are left in place.
            for (File file : staged) {
                try (InputStream input = new FileInputStream(file);
                        OutputStream output = new FileOutputStream(new File(profile, file.getName()))) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                }
            }
            DiagnosticApp.stage("Restored saves/settings from selected game folder");
        } finally {
            // Deletes every staged file and anything left over from a failed entry, then the
            // staging directory itself.
            for (File file : staged) file.delete();
            File[] remaining = staging.listFiles();
            if (remaining != null) for (File file : remaining) file.delete();
            staging.delete();
        }
    }
}
