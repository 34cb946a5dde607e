package com.obnevio.eduke32;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs that go through the system's document picker, answered by the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private File storage, config;

    @Before
    public void setUp() {
        storage = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "storage");
        config = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".config/eduke32");
        LocalDocumentsProvider.register(storage);
    }

    private static void answer(LauncherActivity launcher, String action, Uri uri) {
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK, LocalDocumentsProvider.pick(uri));
    }

    /** Zeros of the given length whose last four bytes give the CRC32 wanted (a version's length and CRC). */
    private static byte[] withCrc(int length, long crc) {
        int[] table = new int[256], reverse = new int[256];
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k) c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            table[n] = c;
            reverse[c >>> 24] = n;
        }
        byte[] data = new byte[length];
        java.util.zip.CRC32 prefix = new java.util.zip.CRC32();
        prefix.update(data, 0, length - 4);
        int register = ~(int) crc;
        for (int k = 0; k < 4; ++k) {
            int index = reverse[register >>> 24];
            register = ((register ^ table[index]) << 8) | index;
        }
        register ^= ~(int) prefix.getValue();
        for (int k = 0; k < 4; ++k) data[length - 4 + k] = (byte) (register >>> (8 * k));
        return data;
    }

    @Test
    public void chooseGameDataCopiesAGrpAndRefusesOtherFiles() throws Exception {
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Choose game data");
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT, LocalDocumentsProvider.document(Screen.write(new File(storage, "notes.txt"), "text")));
        assertEquals("Select a .GRP game data file", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(config, "DUKE3D.GRP").exists());
        Screen.tap(launcher, "Choose game data");
        File grp = new File(storage, "x.grp");
        try (FileOutputStream out = new FileOutputStream(grp)) { out.write(withCrc(9690241, 49383680L)); }
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT, LocalDocumentsProvider.document(grp));
        assertEquals(9690241, new File(config, "DUKE3D.GRP").length());
        assertTrue(Screen.texts(launcher).contains("✓  Game data ready · Shareware"));
        assertTrue(Screen.find(launcher.getWindow().getDecorView(), "▶   Launch Duke Nukem 3D").isEnabled());
    }

    @Test
    public void gameFolderIsCopiedWithItsRootFoundAndSavesBound() throws Exception {
        File tree = new File(storage, "games");
        Screen.write(new File(tree, "readme.txt"), "read me");
        Screen.write(new File(tree, "duke/DUKE3D.GRP"), "grp");
        Screen.write(new File(tree, "duke/GAME.CON"), "con");
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Game folder & mods");
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT_TREE, LocalDocumentsProvider.tree(tree));
        // The copy runs off the main thread, so the launcher answers before it reports.
        assertNull(ShadowToast.getTextOfLatestToast());
        Screen.await(() -> "Game files copied. Using folder: duke".equals(ShadowToast.getTextOfLatestToast()));
        File root = new File(Screen.read(new File(config, "android-game-dir.txt")));
        assertEquals("duke", root.getName());
        assertEquals(new File(launcher.getFilesDir(), "game-folders"), root.getParentFile().getParentFile());
        assertEquals("con", Screen.read(new File(root, "GAME.CON")));
        assertEquals("read me", Screen.read(new File(root.getParentFile(), "readme.txt")));
        List<String> texts = Screen.texts(launcher);
        assertTrue(texts.contains("✓  Game data ready · GRP version unknown"));
        assertTrue(texts.contains("Folder selected · automatic save backups"));
        assertTrue(Screen.read(new File(launcher.getFilesDir(), "save-folder-duke3d.properties"))
                .contains("root=" + new File(tree, "duke").getAbsolutePath()));

        // A tree with no .grp is refused and its copy removed.
        File empty = new File(storage, "empty");
        Screen.write(new File(empty, "a.txt"), "a");
        Screen.tap(launcher, "Game folder & mods");
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT_TREE, LocalDocumentsProvider.tree(empty));
        Screen.await(() -> "Selected folder must contain at least one .GRP file".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new File(launcher.getFilesDir(), "game-folders").list().length);
    }

    /** A GRP holding PALETTE.DAT (index 1 is red) and an ART whose tile 7166 is 4x2 pixels of index 1. */
    private static byte[] bloodGrp() {
        byte[] palette = new byte[768];
        palette[3] = 63;
        ByteBuffer art = ByteBuffer.allocate(16 + 8 + 8).order(ByteOrder.LITTLE_ENDIAN);
        art.putInt(1).putInt(1).putInt(7166).putInt(7166).putShort((short) 4).putShort((short) 2).putInt(0);
        for (int i = 0; i < 8; ++i) art.put((byte) 1);
        ByteBuffer grp = ByteBuffer.allocate(16 + 32 + 768 + 32).order(ByteOrder.LITTLE_ENDIAN);
        grp.put("KenSilverman".getBytes()).putInt(2);
        grp.put(Arrays.copyOf("PALETTE.DAT".getBytes(), 12)).putInt(768);
        grp.put(Arrays.copyOf("TILES023.ART".getBytes(), 12)).putInt(32);
        grp.put(palette).put(art.array());
        return grp.array();
    }

    @Test
    public void bloodCmFolderNeedsItsGrpAndConAndShowsTheMenuTile() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher_settings", 0).edit().putString("game_preset", "bloodcm").commit();
        File tree = new File(storage, "blood");
        tree.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(tree, "BloodCM.grp"))) { out.write(bloodGrp()); }
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Game folder & mods");
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT_TREE, LocalDocumentsProvider.tree(tree));
        Screen.await(() -> "BloodCM.grp and blcons/bloodcm.con were not found in the selected folder".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Screen.banner(launcher));
        Screen.write(new File(tree, "blcons/bloodcm.con"), "con");
        Screen.tap(launcher, "Game folder & mods");
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT_TREE, LocalDocumentsProvider.tree(tree));
        Screen.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Game files copied"));
        assertTrue(new File(Screen.read(new File(config, "android-bloodcm-dir.txt")), "blcons/bloodcm.con").isFile());
        assertTrue(Screen.texts(launcher).contains("✓  Game data ready · BloodCM"));
        Bitmap tile = Screen.banner(launcher);
        assertEquals(Arrays.asList(4, 2, 0xFFFC0000), Arrays.asList(tile.getWidth(), tile.getHeight(), tile.getPixel(3, 1)));
        assertTrue(new File(launcher.getCacheDir(), "bloodcm-banner/header.png").isFile());
    }

    private static void zip(File file, String... namesAndTexts) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes());
            }
        }
        new File(file.getPath() + ".complete").createNewFile();
    }

    private static List<String> entries(File file) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        names.sort(null);
        return names;
    }

    private static File newest(File backups) {
        String[] names = backups.list((dir, name) -> name.endsWith(".zip"));
        if (names == null || names.length == 0) return null;
        Arrays.sort(names);
        return new File(backups, names[names.length - 1]);
    }

    @Test
    public void savesFolderRestoresTheNewestBackupThenKeepsThreeNewest() throws Exception {
        Screen.write(new File(config, "eduke32.cfg"), "mine");
        Screen.write(new File(config, "save0000.esv"), "save 0");
        File backups = new File(storage, "saves/eduke32-android-duke3d");
        for (int i = 1; i <= 4; ++i)
            zip(new File(backups, "eduke32-state-000000000000" + i + "-a.zip"), "save0001.esv", "restored " + i);
        // An archive cut off before its marker is passed over.
        new File(backups, "eduke32-state-0000000000009-a.zip").createNewFile();
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Saves & settings folder");
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT_TREE, LocalDocumentsProvider.tree(new File(storage, "saves")));
        Screen.await(() -> Screen.texts(launcher).contains("Folder selected · automatic save backups"));
        assertEquals("restored 4", Screen.read(new File(config, "save0001.esv")));
        assertEquals("mine", Screen.read(new File(config, "eduke32.cfg")));
        Screen.await(() -> !new File(backups, "eduke32-state-0000000000001-a.zip.complete").exists()
                || ShadowToast.getTextOfLatestToast().startsWith("Save backup failed"));
        File made = newest(backups);
        assertEquals(Arrays.asList("eduke32.cfg", "save0000.esv", "save0001.esv"), entries(made));
        List<String> left = new ArrayList<>(Arrays.asList(backups.list()));
        left.sort(null);
        assertEquals(Arrays.asList("eduke32-state-0000000000003-a.zip", "eduke32-state-0000000000003-a.zip.complete",
                "eduke32-state-0000000000004-a.zip", "eduke32-state-0000000000004-a.zip.complete",
                "eduke32-state-0000000000009-a.zip", made.getName(), made.getName() + ".complete"), left);
    }

    @Test
    public void savesFolderRefusesAnArchiveWithADisallowedName() throws Exception {
        zip(new File(storage, "saves/eduke32-android-duke3d/eduke32-state-0000000000001-a.zip"),
                "save0001.esv", "restored", "../notes.txt", "bad");
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Saves & settings folder");
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT_TREE, LocalDocumentsProvider.tree(new File(storage, "saves")));
        Screen.await(() -> "Save folder error: Invalid save archive entry".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(config, "save0001.esv").exists());
    }

    @Test
    public void aSaveWrittenWhileTheGameRunsIsBackedUp() throws Exception {
        Screen.write(new File(config, "DUKE3D.GRP"), "grp");
        new File(storage, "saves").mkdirs();
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Saves & settings folder");
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT_TREE, LocalDocumentsProvider.tree(new File(storage, "saves")));
        Screen.await(() -> Screen.texts(launcher).contains("Folder selected · automatic save backups"));
        Screen.tap(launcher, "▶   Launch Duke Nukem 3D");
        Robolectric.buildActivity(GameActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        Screen.write(new File(config, "save0002.esv"), "saved in game");
        File backups = new File(storage, "saves/eduke32-android-duke3d");
        Screen.await(() -> newest(backups) != null && new File(newest(backups).getPath() + ".complete").exists());
        // Launch wrote eduke32.cfg before the game started.
        assertEquals(Arrays.asList("eduke32.cfg", "save0002.esv"), entries(newest(backups)));
    }
}
