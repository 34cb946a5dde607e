/*
 * Checks the launcher screen that Screen.launcher builds: its rows and switches, the game preset
 * dialog, Reset config, Emergency launch, the normal launch and the restart prompt for a running
 * game. State is shared through the launcher_settings preferences and files under
 * files/.config/eduke32, and after changing either a test builds a fresh launcher. Launches are
 * checked on the files written and on the intent the launcher tried to start, taken from its
 * shadow. Where the engine calls matter, a GameActivity is built from that intent.
 */
package com.obnevio.eduke32;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".config/eduke32");
    /**
     * These are the same preferences the launcher reads and writes, so tests can seed and check
     * its settings directly.
     */
    private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("launcher_settings", 0);

    @Test
    public void opensWithBannerRowsSwitchesAndLaunchDisabled() {
        LauncherActivity launcher = Screen.launcher();
        List<String> texts = Screen.texts(launcher);
        // With no game data, the first three texts are the title, the version line and a prompt to
        // select data.
        assertEquals(Arrays.asList("EDuke32", "Android port · v1.0", "Select game data to get started"), texts.subList(0, 3));
        for (String row : new String[] { "Game preset", "Choose game data", "Game folder & mods", "Arrange controls",
                "Reset config", "Saves & settings folder", "Emergency launch", "Send log",
                "Polymer renderer", "Volume + to fire", "Prefer performance cores" })
            assertTrue(row, texts.contains(row));
        Button launch = (Button) Screen.find(launcher.getWindow().getDecorView(), "▶   Launch Duke Nukem 3D");
        // Launch stays disabled until game data is present.
        assertFalse(launch.isEnabled());
        // The 60x120 game.bmp is turned 90 degrees for the banner.
        android.graphics.Bitmap art = Screen.banner(launcher);
        assertEquals(Arrays.asList(120, 60), Arrays.asList(art.getWidth(), art.getHeight()));
    }

    @Test
    public void presetDialogRebuildsTheLauncherForBloodCmAndBack() {
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Game preset");
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> options = Screen.texts(dialog.getWindow().getDecorView());
        assertTrue(options.containsAll(Arrays.asList("Duke Nukem 3D", "BloodCM", "Blood Crossmatching")));
        Screen.tap(dialog.getWindow().getDecorView(), "BloodCM");
        // Choosing an option closes the dialog and saves the preset's id, bloodcm, under
        // game_preset.
        assertFalse(dialog.isShowing());
        assertEquals("bloodcm", settings.getString("game_preset", null));
        List<String> texts = Screen.texts(launcher);
        // The title and prompt follow the preset. BloodCM drops the Choose game data row and shows
        // a folder prompt instead.
        assertEquals(Arrays.asList("BloodCM", "Android port · v1.0", "Choose the BloodCM folder in Game folder & mods"), texts.subList(0, 3));
        assertFalse(texts.contains("Choose game data"));
        assertTrue(texts.contains("Select the folder containing BloodCM.grp and blcons"));
        assertTrue(texts.contains("▶   Launch BloodCM"));
        Screen.tap(launcher, "Game preset");
        // Picking Duke Nukem 3D brings the row back and stores duke3d.
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Duke Nukem 3D");
        assertTrue(Screen.texts(launcher).contains("Choose game data"));
        assertEquals("duke3d", settings.getString("game_preset", null));
    }

    @Test
    public void switchesFlipOnTapAndSaveUnderTheirKeys() {
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Polymer renderer");
        // The subtitle under the row follows the switch state.
        assertTrue(Screen.texts(launcher).contains("Enhanced lighting · experimental"));
        Screen.tap(launcher, "Volume + to fire");
        Screen.tap(launcher, "Prefer performance cores");
        assertTrue(settings.getBoolean("enable_polymer", false));
        assertTrue(settings.getBoolean("volume_up_fire", false));
        assertTrue(settings.getBoolean("prefer_big_cores", false));
        // A tap on the switch itself flips it too.
        ToggleSwitch volume = findSwitch(launcher.getWindow().getDecorView(), "Volume up button fires in gameplay");
        // Clicking the switch itself turns volume-up fire back off; reading with a default of true
        // proves that false was stored.
        volume.performClick();
        assertFalse(settings.getBoolean("volume_up_fire", true));
        // BloodCM keeps its own renderer choice.
        settings.edit().putString("game_preset", "bloodcm").commit();
        launcher = Screen.launcher();
        assertTrue(Screen.texts(launcher).contains("Classic renderer · best compatibility"));
        Screen.tap(launcher, "Polymer renderer");
        assertTrue(settings.getBoolean("enable_polymer_bloodcm", false));
        Screen.tap(launcher, "Polymer renderer");
        assertFalse(settings.getBoolean("enable_polymer_bloodcm", true));
        // The BloodCM switch writes only enable_polymer_bloodcm. Duke's enable_polymer, set true
        // above, is left alone.
        assertTrue(settings.getBoolean("enable_polymer", false));
        // Flipped while off the screen, the switch still announces its new state.
        ToggleSwitch polymer = findSwitch(launcher.getWindow().getDecorView(), "Enable Polymer renderer");
        assertEquals("Off", polymer.getStateDescription());
        ((android.view.ViewGroup) polymer.getParent()).removeView(polymer);
        polymer.setChecked(true);
        assertEquals("On", polymer.getStateDescription());
    }

    private static ToggleSwitch findSwitch(android.view.View view, String description) {
        // Finds the first ToggleSwitch whose content description equals the text exactly, compared
        // as a CharSequence.
        return (ToggleSwitch) Screen.find(view, candidate -> candidate instanceof ToggleSwitch && description.contentEquals(candidate.getContentDescription()));
    }

    /**
     * Checks the latest alert dialog's title, presses its positive button and idles so work posted
     * by the click runs before the caller checks results.
     */
    private static void confirm(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    @Test
    public void resetConfigDeletesThePresetsConfigFiles() throws Exception {
        File cfg = Screen.write(new File(config, "eduke32.cfg"), "[Setup]"), settingsCfg = Screen.write(new File(config, "settings.cfg"), "bind");
        File blood = Screen.write(new File(config, "presets/bloodcm/bloodcm-android.cfg"), "[Setup]");
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Reset config");
        confirm("Reset game config?");
        // Resetting the Duke preset deletes eduke32.cfg and settings.cfg but leaves BloodCM's
        // config under presets untouched.
        assertFalse(cfg.exists() || settingsCfg.exists());
        assertTrue(blood.exists());
        assertEquals("Game config reset", ShadowToast.getTextOfLatestToast());
        Screen.tap(launcher, "Reset config");
        confirm("Reset game config?");
        // With nothing left to delete, the same action reports that no config was found.
        assertEquals("No saved game config found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emergencyLaunchNeedsDataThenStartsSafeWithConfigUntouched() throws Exception {
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Emergency launch");
        assertEquals("Select game data first", ShadowToast.getTextOfLatestToast());
        // Without data, no intent is recorded at all.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        Screen.write(new File(config, "DUKE3D.GRP"), "grp");
        File cfg = Screen.write(new File(config, "eduke32.cfg"), "[Screen Setup]\nPolymer = 1\n");
        // Performance cores are turned on here, yet the emergency start below sends 0 for them.
        settings.edit().putBoolean("prefer_big_cores", true).commit();
        launcher = Screen.launcher();
        Screen.tap(launcher, "Emergency launch");
        assertEquals("duke3d", Screen.read(new File(config, "android-game-preset.txt")));
        // Unlike a normal launch, emergency launch writes the preset file but leaves eduke32.cfg
        // exactly as it was, Polymer = 1 included.
        assertEquals("[Screen Setup]\nPolymer = 1\n", Screen.read(cfg));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("emergency_start", false));
        ShadowLog.clear();
        Robolectric.buildActivity(GameActivity.class, intent).setup();
        Screen.idle();
        // The filter includes nativeDisplayRefreshRate, so its absence from the expected list
        // shows that the safe start sends none, while SDL_main gets -androidsafe.
        assertEquals(Arrays.asList("nativeRunMain libmain.so SDL_main", "SDL_main app_process -androidsafe", "nativePreferBigCores 0"),
                Screen.engine("nativeRunMain", "SDL_main", "nativePreferBigCores", "nativeDisplayRefreshRate"));
    }

    @Test
    public void launchWritesRendererConfigAndStartsTheGameWithThePreset() throws Exception {
        Screen.write(new File(config, "DUKE3D.GRP"), "grp");
        // Keys match whole and in any case, and a missing key goes in before the next section.
        File cfg = Screen.write(new File(config, "eduke32.cfg"), "[Screen Setup]\npolymer=0\nPolymerX=1\n[Sound]\nMusic=1");
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Polymer renderer");
        Screen.tap(launcher, "▶   Launch Duke Nukem 3D");
        // Worked through: polymer=0 becomes Polymer = 1, PolymerX=1 stays, ScreenBPP = 32 lands at
        // the end of [Screen Setup], and a newline is added after Music=1.
        assertEquals("[Screen Setup]\nPolymer = 1\nPolymerX=1\nScreenBPP = 32\n[Sound]\nMusic=1\n", Screen.read(cfg));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("duke3d", intent.getStringExtra("game_preset"));
        assertFalse(intent.getBooleanExtra("emergency_start", true));

        // BloodCM: its own config with the [Setup] keys, and a bindings file naming the bank.
        File folder = new File(launcher.getFilesDir(), "game-folders/blood");
        Screen.write(new File(folder, "BloodCM.grp"), "KenSilverman and more");
        Screen.write(new File(folder, "blcons/bloodcm.con"), "");
        // android-bloodcm-dir.txt holds the absolute path of the BloodCM folder. With BloodCM.grp
        // and blcons in it, the launcher reports the data ready.
        Screen.write(new File(config, "android-bloodcm-dir.txt"), folder.getAbsolutePath());
        settings.edit().putString("game_preset", "bloodcm").commit();
        launcher = Screen.launcher();
        assertTrue(Screen.texts(launcher).contains("✓  Game data ready · BloodCM"));
        Screen.tap(launcher, "▶   Launch BloodCM");
        File blood = new File(config, "presets/bloodcm");
        assertEquals("\n[Setup]\nForceSetup = 0\nNoAutoLoad = 1\n[Screen Setup]\nPolymer = 0\nScreenBPP = 8\n",
                Screen.read(new File(blood, "bloodcm-android.cfg")).replaceAll("\n+", "\n"));
        // The BloodCM settings file selects music device 4 and the generaluser.sf2 bank.
        assertEquals("mus_device 4\nmus_sf2_bank \"generaluser.sf2\"\n", Screen.read(new File(blood, "bloodcm-android_settings.cfg")));
        assertEquals("bloodcm", Screen.read(new File(config, "android-game-preset.txt")));
        assertEquals("bloodcm", shadowOf(launcher).getNextStartedActivity().getStringExtra("game_preset"));
    }

    @Test
    public void launchAsksToRestartAGameRunningWithOtherSettings() throws Exception {
        Screen.write(new File(config, "DUKE3D.GRP"), "grp");
        // A process with the :game suffix and pid 4242 is reported running, so the launcher sees a
        // game in progress.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.obnevio.eduke32:game", 4242, null);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(game));
        // The stored signature has true where the current settings give false, as the updated
        // value below shows, so the launch prompts instead of starting.
        settings.edit().putString("running_game_signature", "duke3d:true:null:safe=false").commit();
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "▶   Launch Duke Nukem 3D");
        // No intent is recorded until the restart is confirmed.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        confirm("Restart game?");
        // The game starts only after delayed work, which 300 ms of main-looper time covers.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals("duke3d:false:null:safe=false", settings.getString("running_game_signature", null));
        // The same settings again start the game without asking.
        Screen.tap(launcher, "▶   Launch Duke Nukem 3D");
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
    }
}
