/*
 * Builds the launcher screen in code and turns the user's choices into files and preferences that
 * the game activity reads when it starts. Each rebuild of the screen reads the current preset from
 * the "launcher_settings" preferences, works out whether game data is ready, and builds action
 * rows whose callbacks open pickers, dialogs or other activities. Picker results come back through
 * onActivityResult. A single GRP is copied straight into the config folder, while a picked folder
 * tree is copied on a worker thread, searched for the game root, and recorded as an absolute path
 * in a per-preset marker file. Launching writes the preset and renderer settings into the engine's
 * config files. If a game process is running with a different preset, folder or renderer, it is
 * killed before the game activity starts again.
 */
package com.obnevio.eduke32;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Holds the state of the current screen only: the two file fields and the preset are recomputed on
 * each call to showLauncher. Picker callbacks, dialogs and import threads all read them.
 */
public final class LauncherActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to route the
     * returned Uri, and the two folder codes share the permission-keeping step.
     */
    private static final int PICK_GAME_DATA = 1001;
    private static final int PICK_GAME_FOLDER = 1002;
    private static final int PICK_SAVE_FOLDER = 1003;
    /**
     * Always DUKE3D.GRP inside the base config folder. importGameData writes it, and the ready
     * check and detectGrpVersion fall back to it when no game folder is recorded.
     */
    private java.io.File gameData;
    /**
     * A per-preset file whose content is the absolute path of an imported game root. showLauncher
     * points it at the current preset's marker, so every reader sees the preset chosen last.
     */
    private java.io.File gameDirMarker;
    private GamePreset preset;

    /**
     * Every preset shares this engine config root inside app-private storage. The preset marker
     * files and android-game-preset.txt are kept here.
     */
    private java.io.File baseConfigDir() { return new java.io.File(getFilesDir(), ".config/eduke32"); }
    /**
     * BLOODCM gets its own subfolder for config, bindings and logs, so resetting or rewriting one
     * preset leaves the other's settings alone.
     */
    private java.io.File presetConfigDir() { return preset == GamePreset.BLOODCM ? new java.io.File(baseConfigDir(), "presets/bloodcm") : baseConfigDir(); }

    /**
     * Builds a card dialog with one row per GamePreset value. Picking a row stores the preset id,
     * closes the dialog and rebuilds the launcher, which then reads that id back.
     */
    private void choosePreset() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sizes throughout are dp values multiplied by the screen density. For example, 20 dp at
        // density 2.0 gives 40 px of padding.
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (20 * d);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF101216);
        cardBg.setCornerRadius(24 * d);
        card.setBackground(cardBg);
        TextView title = new TextView(this);
        title.setText("Game preset");
        title.setTextColor(0xFFF4F6F8);
        title.setTextSize(23);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView subtitle = new TextView(this);
        subtitle.setText("Choose a game. Select its files in Game folder & mods.");
        subtitle.setTextColor(0xFFADB5C0);
        subtitle.setTextSize(13);
        subtitle.setPadding(0, (int) (6 * d), 0, (int) (16 * d));
        card.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
        for (GamePreset option : GamePreset.values()) {
            // The current preset shows a check mark and a highlighted card colour, and its
            // subtitle is prefixed with "Selected".
            boolean selected = option == preset;
            String description = option == GamePreset.BLOODCM ? "Blood Crossmatching" : "Original game & Duke mods";
            String visual = selected ? "✓" : (option == GamePreset.BLOODCM ? "BCM" : "D3D");
            addLauncherAction(card, visual, option.title, selected ? "Selected · " + description : description, () -> {
                // apply() writes asynchronously, but the in-memory preferences change at once, so
                // the showLauncher call just after it already reads the new id.
                getSharedPreferences("launcher_settings", MODE_PRIVATE).edit().putString("game_preset", option.id).apply();
                dialog.dismiss();
                showLauncher();
            }, selected ? 0xFF153049 : 0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);
        }
        Button close = new Button(this);
        close.setText("Close");
        styleLauncherButton(close, 0xFF1A222D, 0xFFF4F6F8, d);
        close.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-1, (int) (48 * d));
        closeParams.topMargin = (int) (12 * d);
        card.addView(close, closeParams);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(card);
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) {
            // The window background is made transparent so only the rounded card shows. A dimmed
            // backdrop gives the modal look instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.65f);
        }
        dialog.show();
        // Sizing is done after show(), once the dialog window exists and has its default layout.
        if (window != null) {
            // Width is the screen width minus 24 dp, capped at 520 dp. At density 2.0 on a 1080 px
            // screen this is min(1032, 1040) = 1032 px.
            int screenWidth = getResources().getDisplayMetrics().widthPixels - (int) (24 * d);
            int dialogWidth = Math.min(screenWidth, (int) (520 * d));
            int maxHeight = getResources().getDisplayMetrics().heightPixels - (int) (48 * d);
            // The card is measured at that exact width with unbounded height. The window then gets
            // the smaller of its natural height and the screen height minus 48 dp, so a short list
            // stays compact and a long one scrolls.
            card.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.setLayout(dialogWidth, Math.min(card.getMeasuredHeight(), maxHeight));
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Tries the exact name first, then takes the first child whose name matches ignoring case, in
     * listFiles order. A null parent returns null, which lets calls be nested as in
     * isBloodCmFolder.
     */
    private static java.io.File childIgnoringCase(java.io.File parent, String name) {
        if (parent == null) return null;
        java.io.File exact = new java.io.File(parent, name);
        if (exact.exists()) return exact;
        java.io.File[] children = parent.listFiles();
        if (children != null) for (java.io.File child : children) if (child.getName().equalsIgnoreCase(name)) return child;
        return null;
    }

    /**
     * A folder counts as BLOODCM game data only if BloodCM.grp is a regular file larger than 16
     * bytes and blcons/bloodcm.con exists as a file. Either name may differ in case.
     */
    private static boolean isBloodCmFolder(java.io.File folder) {
        java.io.File grp = childIgnoringCase(folder, "BloodCM.grp");
        // The inner lookup may return null when blcons is missing. The outer call then returns
        // null instead of throwing.
        java.io.File con = childIgnoringCase(childIgnoringCase(folder, "blcons"), "bloodcm.con");
        return grp != null && grp.isFile() && grp.length() > 16 && con != null && con.isFile();
    }


    /**
     * Normal launch from the Launch button: the renderer config is written and the emergency flag
     * is off.
     */
    private void launchPreset(boolean polymerEnabled) { launchPreset(polymerEnabled, false); }

    /**
     * Prepares config files, builds a signature of the requested settings, and either starts
     * GameActivity at once or first offers to kill a game process that runs with other settings.
     * Any failure while writing files shows a toast and cancels the launch.
     */
    private void launchPreset(boolean polymerEnabled, boolean emergencyStart) {
        DiagnosticApp.stage("Launch requested: preset=" + preset.id + " polymer=" + polymerEnabled
                + " emergency=" + emergencyStart);
        try {
            // The base folder must exist before the preset file is written. mkdirs failing on a
            // missing folder aborts the launch.
            java.io.File base = baseConfigDir(); if (!base.isDirectory() && !base.mkdirs()) throw new java.io.IOException("Cannot create config folder");
            // Records the preset id as UTF-8 text in the shared base folder, outside any preset
            // subfolder, so it can be found before the preset is known.
            try (FileOutputStream out = new FileOutputStream(new java.io.File(base, "android-game-preset.txt"))) { out.write(preset.id.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
            // An emergency start skips rewriting the renderer config, so whatever config files
            // already exist are left untouched.
            if (!emergencyStart && !writeRendererConfig(polymerEnabled)) throw new java.io.IOException("Could not save renderer settings");
        } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); return; }
        // Signature of the requested run, for example "duke3d:false:<game root path or
        // null>:safe=false". readGameDir contributes "null" when no folder is recorded.
        String requestedState = preset.id + ":" + polymerEnabled + ":" + readGameDir() + ":safe=" + emergencyStart;
        SharedPreferences preferences = getSharedPreferences("launcher_settings", MODE_PRIVATE);
        // Looks for this app's own process named "<package>:game". If several match, the last
        // listed pid is kept, and 0 means none is running.
        android.app.ActivityManager activityManager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int runningPid = 0;
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> runningApps =
                activityManager.getRunningAppProcesses();
        if (runningApps != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo app : runningApps)
                if ((getPackageName() + ":game").equals(app.processName)) runningPid = app.pid;
        }
        final int gamePid = runningPid;
        // Stores the signature before starting the game, so the next launch can tell whether the
        // running process already has these settings.
        Runnable launch = () -> {
            preferences.edit().putString("running_game_signature", requestedState).apply();
            Intent intent = new Intent(LauncherActivity.this, GameActivity.class);
            intent.putExtra("game_preset", preset.id);
            intent.putExtra("emergency_start", emergencyStart);
            startActivity(intent);
        };
        // A game process started with other settings has to be killed before the new ones take effect.
        if (gamePid != 0 && !requestedState.equals(preferences.getString("running_game_signature", ""))) {
            new AlertDialog.Builder(this)
                    .setTitle("Restart game?")
                    .setMessage("Apply the selected preset, folder and renderer by restarting the game. Unsaved progress will be lost.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Restart", (dialog, which) -> {
                        android.os.Process.killProcess(gamePid);
                        // The short delay gives the killed process time to go away before
                        // GameActivity is started in a fresh game process.
                        new android.os.Handler(getMainLooper()).postDelayed(launch, 300);
                    })
                    .show();
        } else {
            launch.run();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up both file fields once. showLauncher then replaces the marker with the preset's
        // own marker each time it runs.
        java.io.File configDir = baseConfigDir();
        gameData = new java.io.File(configDir, "DUKE3D.GRP");
        gameDirMarker = new java.io.File(configDir, GamePreset.DUKE3D.directoryMarker);
        showLauncher();
    }

    /**
     * Rebuilds the whole content view from scratch. It runs on create, after choosing a preset and
     * after each import, so every row and label reflects the current files and preferences.
     */
    private void showLauncher() {
        // An unknown or missing preference falls back to the "duke3d" id, handled by
        // GamePreset.fromId.
        preset = GamePreset.fromId(getSharedPreferences("launcher_settings", MODE_PRIVATE).getString("game_preset", "duke3d"));
        gameDirMarker = new java.io.File(baseConfigDir(), preset.directoryMarker);
        // Read once per rebuild. It is null when there is no marker or when the stored path is no
        // longer a directory.
        String selectedGameDir = readGameDir();
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (20 * d);
        // Draws the content edge to edge behind a transparent status bar, while keeping a solid
        // navigation bar in the launcher colour.
        Window launcherWindow = getWindow(); launcherWindow.setStatusBarColor(0); launcherWindow.setNavigationBarColor(0xFF101216); launcherWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF101216);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(0xFF101216);
        scrollView.addView(content);
        // The scroll area takes all the height left above the bottom bar, so the Launch button
        // stays visible while the rows scroll.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));
        ImageView banner = new ImageView(this);
        banner.setAdjustViewBounds(true);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // BLOODCM banner art comes from BloodCmArtwork using the BloodCM.grp in the recorded game
        // folder, with a cache folder. Without art the banner is hidden entirely.
        if (preset == GamePreset.BLOODCM) {
            java.io.File selectedGrp = selectedGameDir == null ? null : childIgnoringCase(new java.io.File(selectedGameDir), "BloodCM.grp");
            android.graphics.Bitmap bloodArt = BloodCmArtwork.load(selectedGrp, new java.io.File(getCacheDir(), "bloodcm-banner"));
            if (bloodArt != null) banner.setImageBitmap(bloodArt); else banner.setVisibility(android.view.View.GONE);
        } else {
            try (InputStream input = getAssets().open("game.bmp")) {
                android.graphics.Bitmap artwork = android.graphics.BitmapFactory.decodeStream(input);
                if (artwork != null) {
                    // The bundled bitmap is rotated 90 degrees before display. The rotated copy is
                    // a new bitmap, so the source can be recycled right after.
                    android.graphics.Matrix rotation = new android.graphics.Matrix(); rotation.postRotate(90);
                    android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(artwork, 0, 0,
                            artwork.getWidth(), artwork.getHeight(), rotation, true);
                    banner.setImageBitmap(rotated); artwork.recycle();
                }
            } catch (Exception ignored) {}
        }
        content.addView(banner, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout payload = new LinearLayout(this);
        payload.setOrientation(LinearLayout.VERTICAL);
        payload.setPadding(pad, (int) (15 * d), pad, pad);
        content.addView(payload, new LinearLayout.LayoutParams(-1, -2));

        TextView label = new TextView(this);
        label.setText(preset == GamePreset.BLOODCM ? "BloodCM" : "EDuke32");
        label.setTextSize(27);
        label.setTextColor(0xFFF4F6F8);
        label.setTypeface(null, android.graphics.Typeface.BOLD);
        payload.addView(label, new LinearLayout.LayoutParams(-1, -2));

        TextView version = new TextView(this);
        // Stays "unknown" if the package lookup throws.
        String appVersion = "unknown";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        version.setText("Android port · v" + appVersion);
        version.setTextSize(12);
        version.setTextColor(0xFFADB5C0);
        payload.addView(version, new LinearLayout.LayoutParams(-1, -2));

        // BLOODCM is ready only when the recorded folder passes isBloodCmFolder. The other preset
        // is ready with either the imported DUKE3D.GRP or any recorded game folder. The same flag
        // gates both the Launch button and the emergency launch.
        boolean ready = preset == GamePreset.BLOODCM
                ? selectedGameDir != null && isBloodCmFolder(new java.io.File(selectedGameDir))
                : gameData.isFile() || selectedGameDir != null;
        // When ready, the other preset also shows the GRP edition found by detectGrpVersion. This
        // hashes the whole GRP on the main thread during each rebuild.
        TextView readyText = new TextView(this); readyText.setText(ready ? "✓  Game data ready · "
                + (preset == GamePreset.BLOODCM ? "BloodCM" : detectGrpVersion(selectedGameDir)) : (preset == GamePreset.BLOODCM
                ? "Choose the BloodCM folder in Game folder & mods" : "Select game data to get started"));
        readyText.setTextSize(14); readyText.setTextColor(ready ? 0xFFB7C4D3 : 0xFFADB5C0);
        readyText.setPadding(0, (int)(5*d), 0, (int)(9*d)); payload.addView(readyText, new LinearLayout.LayoutParams(-1, -2));
        addLauncherAction(payload, "GAME", "Game preset", preset.title, () -> choosePreset(), 0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);
        // The single-file GRP picker is only offered for DUKE3D, because importGameData always
        // writes DUKE3D.GRP.
        if (preset == GamePreset.DUKE3D) addLauncherAction(payload, "GRP", "Choose game data", "Select your DUKE3D.GRP",
                () -> chooseGameData(), 0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);
        addLauncherAction(payload, "MOD", "Game folder & mods", preset == GamePreset.BLOODCM
                ? "Select the folder containing BloodCM.grp and blcons"
                : "Manage game files and custom content", () -> chooseGameFolder(), 0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);
        addLauncherAction(payload, "PAD", "Arrange controls", "Customize touch controls and layout",
                () -> startActivity(new Intent(this, ControlLayoutActivity.class)), 0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);
        addLauncherAction(payload, "CFG", "Reset config", "Restore default game settings", () -> confirmResetConfig(),
                0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);
        // The subtitle shows whether SaveFolderSync already has a folder for this preset id.
        addLauncherAction(payload, "SAVE", "Saves & settings folder",
                SaveFolderSync.configured(this, preset.id)
                        ? "Folder selected · automatic save backups"
                        : "Choose a persistent folder before reinstalling",
                () -> { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    startActivityForResult(intent, PICK_SAVE_FOLDER); },
                0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);
        // Starts with the Polymer renderer off and the emergency flag on, which skips the renderer
        // config write in launchPreset.
        addLauncherAction(payload, "DIAG", "Emergency launch", "Classic · fresh config · audio disabled", () -> {
            if (ready) launchPreset(false, true);
            else Toast.makeText(this, "Select game data first", Toast.LENGTH_LONG).show();
        }, 0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);

        addLauncherAction(payload, "LOG", "Send log", "Share engine, Android and crash diagnostics",
                () -> shareLog(), 0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);

        // The toggles below write straight to launcher_settings whenever they change. Only the
        // Polymer value is passed into launchPreset, and the config write there reads it from the
        // switch state.
        SharedPreferences settings = getSharedPreferences("launcher_settings", MODE_PRIVATE);
        LinearLayout rendererRow = new LinearLayout(this);
        rendererRow.setOrientation(LinearLayout.HORIZONTAL);
        rendererRow.setGravity(Gravity.CENTER_VERTICAL);
        int rendererHorizontalPad = (int) (14 * d);
        int rendererVerticalPad = (int) (11 * d);
        rendererRow.setPadding(rendererHorizontalPad, rendererVerticalPad, rendererHorizontalPad, rendererVerticalPad);
        GradientDrawable rowBg = new GradientDrawable(); rowBg.setColor(0xFF1A222D); rowBg.setCornerRadius(16 * d);
        rendererRow.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x22FFFFFF), rowBg, null));
        rendererRow.setClickable(true); rendererRow.setFocusable(true);
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        TextView rendererTitle = new TextView(this); rendererTitle.setText("Polymer renderer");
        rendererTitle.setTextSize(15); rendererTitle.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0));
        rendererTitle.setTextColor(0xFFF4F6F8); text.addView(rendererTitle, new LinearLayout.LayoutParams(-1, -2));
        TextView rendererSubtitle = new TextView(this); rendererSubtitle.setTextSize(12);
        rendererSubtitle.setTextColor(0xFFADB5C0); text.addView(rendererSubtitle, new LinearLayout.LayoutParams(-1, -2));
        rendererRow.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        ToggleSwitch rendererToggle = new ToggleSwitch(this);
        rendererToggle.setContentDescription("Enable Polymer renderer");
        // The Polymer choice is stored per preset under preset.rendererKey, so each preset keeps
        // its own renderer setting.
        rendererToggle.setChecked(settings.getBoolean(preset.rendererKey, false));
        Runnable refreshRendererText = () -> rendererSubtitle.setText(rendererToggle.isChecked()
                ? "Enhanced lighting · experimental" : "Classic renderer · best compatibility");
        refreshRendererText.run();
        rendererToggle.setOnCheckedChangeListener((button, checked) -> {
            settings.edit().putBoolean(preset.rendererKey, checked).apply(); refreshRendererText.run();
        });
        rendererRow.addView(rendererToggle, new LinearLayout.LayoutParams(-2, -2));
        // Tapping anywhere on the row flips the switch. The switch's listener then saves the value
        // and refreshes the subtitle, so there is one code path for both taps.
        rendererRow.setOnClickListener(buttonView -> rendererToggle.setChecked(!rendererToggle.isChecked()));
        LinearLayout.LayoutParams rendererParams = new LinearLayout.LayoutParams(-1, -2);
        rendererParams.topMargin = (int) (10 * d); payload.addView(rendererRow, rendererParams);

        LinearLayout volumeFireRow = new LinearLayout(this);
        volumeFireRow.setGravity(Gravity.CENTER_VERTICAL);
        volumeFireRow.setPadding(rendererHorizontalPad, (int) (12 * d), rendererHorizontalPad, (int) (12 * d));
        GradientDrawable volumeFireBg = new GradientDrawable(); volumeFireBg.setColor(0xFF1A222D); volumeFireBg.setCornerRadius(16 * d);
        volumeFireRow.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x22FFFFFF), volumeFireBg, null));
        LinearLayout volumeFireText = new LinearLayout(this); volumeFireText.setOrientation(LinearLayout.VERTICAL);
        TextView volumeFireTitle = new TextView(this); volumeFireTitle.setText("Volume + to fire"); volumeFireTitle.setTextColor(0xFFF4F6F8); volumeFireTitle.setTextSize(15); volumeFireTitle.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0)); volumeFireText.addView(volumeFireTitle);
        TextView volumeFireSubtitle = new TextView(this); volumeFireSubtitle.setText("Hold to shoot · gameplay only"); volumeFireSubtitle.setTextColor(0xFFADB5C0); volumeFireSubtitle.setTextSize(12); volumeFireText.addView(volumeFireSubtitle);
        volumeFireRow.addView(volumeFireText, new LinearLayout.LayoutParams(0, -2, 1));
        ToggleSwitch volumeFireToggle = new ToggleSwitch(this); volumeFireToggle.setContentDescription("Volume up button fires in gameplay");
        // "volume_up_fire" is a single key shared by all presets. This class only stores it.
        volumeFireToggle.setChecked(settings.getBoolean("volume_up_fire", false));
        volumeFireToggle.setOnCheckedChangeListener((button, checked) ->
                settings.edit().putBoolean("volume_up_fire", checked).apply());
        volumeFireRow.addView(volumeFireToggle);
        volumeFireRow.setOnClickListener(view -> volumeFireToggle.setChecked(!volumeFireToggle.isChecked()));
        LinearLayout.LayoutParams volumeFireParams = new LinearLayout.LayoutParams(-1, -2);
        volumeFireParams.topMargin = (int) (10 * d); payload.addView(volumeFireRow, volumeFireParams);

        // The performance-core row is built like the other toggle rows, in a helper that stores
        // "prefer_big_cores".
        addPerformanceToggle(payload, settings, 0xFF1A222D, 0xFFF4F6F8, 0xFFADB5C0, 0xFF70B3FF, d);

        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setPadding(pad, (int) (10 * d), pad, (int) (12 * d));
        bottomBar.setBackgroundColor(0xFF101216);
        Button start = new Button(this);
        start.setText("▶   Launch " + preset.title);
        // The enabled state must be set before styleLauncherButton, which reads isEnabled once to
        // choose full or 45% opacity.
        start.setEnabled(ready);
        // Reads the Polymer switch at the moment of the click, not when the screen was built.
        start.setOnClickListener(v -> launchPreset(rendererToggle.isChecked()));
        styleLauncherButton(start, 0xFF0878FF, 0xFFF4F6F8, d);
        bottomBar.addView(start, new LinearLayout.LayoutParams(-1, (int)(58*d)));
        root.addView(bottomBar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    /**
     * A tap on the card or on the switch changes "prefer_big_cores", a single key for all presets.
     * The accent parameter is accepted for symmetry with addLauncherAction but is not used here.
     */
    private void addPerformanceToggle(LinearLayout parent, SharedPreferences settings, int cardColor, int titleColor, int hintColor, int accent, float d) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (14 * d);
        row.setPadding(pad, (int) (12 * d), pad, (int) (12 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cardColor);
        bg.setCornerRadius(16 * d);
        row.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x22FFFFFF), bg, null));

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Prefer performance cores");
        title.setTextColor(titleColor);
        title.setTextSize(15);
        title.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0));
        text.addView(title);
        TextView hint = new TextView(this);
        hint.setText("Experimental - Polymer render thread");
        hint.setTextColor(hintColor);
        hint.setTextSize(12);
        text.addView(hint);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        ToggleSwitch toggle = new ToggleSwitch(this);
        toggle.setContentDescription("Prefer performance CPU cores");
        toggle.setChecked(settings.getBoolean("prefer_big_cores", false));
        toggle.setOnCheckedChangeListener((buttonView, isChecked) ->
                settings.edit().putBoolean("prefer_big_cores", isChecked).apply());
        row.addView(toggle);
        row.setOnClickListener(v -> toggle.setChecked(!toggle.isChecked()));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = (int) (10 * d);
        parent.addView(row, params);
    }

    /**
     * Brings the current preset's main config file up to date before a launch and returns false if
     * any read or write fails. launchPreset turns that into an error toast and does not start the
     * game.
     */
    private boolean writeRendererConfig(boolean enabled) {
        java.io.File configDir = presetConfigDir();
        // The preset folder is created on demand. Without it, the config write below would fail.
        if (!configDir.isDirectory() && !configDir.mkdirs()) return false;
        java.io.File cfg = new java.io.File(configDir, preset.configName);
        String config = "";
        try (java.io.FileInputStream in = new java.io.FileInputStream(cfg)) {
            // At most 1 MiB is read, with a single read call. A missing file leaves the config
            // empty, so the keys below are written into a new file.
            byte[] data = new byte[(int) Math.min(cfg.length(), 1048576)];
            int read = in.read(data);
            if (read > 0) config = new String(data, 0, read, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.FileNotFoundException ignored) {
        } catch (Exception ignored) { return false; }

        // For BLOODCM the setup keys are pinned to ForceSetup 0 and NoAutoLoad 1 before the
        // renderer keys are set.
        if (preset == GamePreset.BLOODCM) {
            config = setConfigValue(config, "Setup", "ForceSetup", "0");
            config = setConfigValue(config, "Setup", "NoAutoLoad", "1");
            java.io.File bindings = new java.io.File(configDir, "bloodcm-android_settings.cfg");
            if (bindings.isFile() && bindings.length() < 1024 * 1024) {
                try {
                    byte[] data = new byte[(int) bindings.length()];
                    try (java.io.DataInputStream in = new java.io.DataInputStream(
                            new java.io.FileInputStream(bindings))) {
                        in.readFully(data);
                    }
                    String value = new String(data, java.nio.charset.StandardCharsets.UTF_8);
                    // Rewrites an absolute soundfont path under the base config folder to the
                    // plain name generaluser.sf2. The bindings file is only rewritten when that
                    // replacement changes something.
                    String oldBank = new java.io.File(baseConfigDir(), "GeneralUser GS SoftSynth v1.44.sf2")
                            .getAbsolutePath();
                    String fixed = value.replace("mus_sf2_bank \"" + oldBank + "\"", "mus_sf2_bank \"generaluser.sf2\"");
                    if (!value.equals(fixed)) {
                        try (java.io.FileOutputStream out = new java.io.FileOutputStream(bindings)) {
                            out.write(fixed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        }
                    }
                } catch (Exception ignored) {
                    return false;
                }
            }
            // A bindings file that does not exist yet is created holding only the music device and
            // the relative soundfont name.
            if (!bindings.exists()) {
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(bindings)) {
                    out.write(("mus_device 4\nmus_sf2_bank \"" + "generaluser.sf2"
                            + "\"\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                catch (Exception ignored) { return false; }
            }
        }
        // Polymer on goes with 32-bit ScreenBPP, off with 8-bit. Both keys are always written
        // together so they never disagree.
        config = setConfigValue(config, "Screen Setup", "Polymer", enabled ? "1" : "0");
        config = setConfigValue(config, "Screen Setup", "ScreenBPP", enabled ? "32" : "8");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cfg)) {
            out.write(config.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception ignored) { return false; }
        return true;
    }

    /**
     * Sets key = value inside an INI-style section and returns the whole text with "\n" endings.
     * For example, "[Screen Setup]\nPolymer = 0\n[Other]" with Polymer set to 1 becomes "[Screen
     * Setup]\nPolymer = 1\n[Other]\n".
     */
    private String setConfigValue(String config, String section, String key, String value) {
        // Splitting drops trailing empty lines. Empty input yields one empty line, which comes
        // back as a single newline.
        String[] lines = config.split("\\r?\\n"); StringBuilder out = new StringBuilder();
        boolean inSection = false, done = false, sectionDone = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // Reaching a new header while the target section is open and the key has not been
                // written yet inserts the key at the end of that section, before the next header.
                if (inSection && !done) { out.append(key).append(" = ").append(value).append('\n'); done = true; }
                inSection = trimmed.substring(1, trimmed.length() - 1).equalsIgnoreCase(section);
                // Remembers whether the target section appeared anywhere. Header names are
                // compared ignoring case after the brackets are stripped.
                sectionDone |= inSection;
            }
            // A line matches when it starts with the key, ignoring case, and the next character is
            // '=' or whitespace. "Polymer=1" matches, "PolymerX = 1" does not, and every matching
            // line in the section is replaced.
            if (inSection && trimmed.regionMatches(true, 0, key, 0, key.length())
                    && trimmed.length() > key.length()
                    && (trimmed.charAt(key.length()) == '='
                    || Character.isWhitespace(trimmed.charAt(key.length())))) {
                out.append(key).append(" = ").append(value).append('\n'); done = true;
            } else out.append(line).append('\n');
        }
        // With no such section, a new header is appended and the key line follows. If the section
        // ended the file, the key is appended after its last line.
        if (!sectionDone) out.append("\n[").append(section).append("]\n");
        if (!done) out.append(key).append(" = ").append(value).append('\n');
        return out.toString();
    }

    /**
     * Finds which GRP to identify and names its edition by matching its CRC32 and byte length
     * against known pairs, or returns "GRP version unknown".
     */
    private String detectGrpVersion(String selectedGameDir) {
        java.io.File grp = null;
        if (selectedGameDir != null) {
            java.io.File folder = new java.io.File(selectedGameDir);
            // Only DUKE3D.GRP directly inside the recorded folder counts, and it must be larger
            // than 1024 bytes. Otherwise the imported single-file GRP is used.
            java.io.File[] children = folder.listFiles((dir, name) ->
                    name.toLowerCase(java.util.Locale.ROOT).endsWith(".grp"));
            if (children != null) for (java.io.File child : children)
                if (child.getName().equalsIgnoreCase("DUKE3D.GRP") && child.length() > 1024) {
                    grp = child; break;
                }
        }
        if (grp == null && gameData.isFile()) grp = gameData;
        if (grp == null || !grp.isFile()) return "GRP version unknown";
        long length = grp.length();
        // The CRC32 runs over the whole file in 64 KiB chunks. A read error gives the unknown
        // label instead of a partial checksum.
        java.util.zip.CRC32 checksum = new java.util.zip.CRC32();
        try (java.io.InputStream in = new java.io.FileInputStream(grp)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = in.read(buffer)) != -1) checksum.update(buffer, 0, read);
        } catch (Exception ignored) { return "GRP version unknown"; }
        long crc = checksum.getValue();
        // Each check needs both the checksum and the exact length to match. The first matching
        // group in this order decides the label.
        if (isGrpVersion(crc, length, 49383680L, 9690241L)
                || isGrpVersion(crc, length, 2726995337L, 10429258L)
                || isGrpVersion(crc, length, 2435718797L, 10442980L)
                || isGrpVersion(crc, length, 2553993507L, 11035779L)
                || isGrpVersion(crc, length, 3321304417L, 10444391L)
                || isGrpVersion(crc, length, 1939955431L, 10628573L)) return "Shareware";
        if (isGrpVersion(crc, length, 3150564932L, 26524524L)) return "v1.3D";
        if (isGrpVersion(crc, length, 2857331264L, 26385383L)) return "v1.3D (Korean)";
        if (isGrpVersion(crc, length, 4248686577L, 44356548L)) return "Atomic Edition";
        if (isGrpVersion(crc, length, 2552954442L, 44356548L)) return "Atomic Edition (WT)";
        if (isGrpVersion(crc, length, 4111771308L, 44348015L)) return "Plutonium Pak";
        return "GRP version unknown";
    }

    /**
     * Both values must be equal. Two files with the same CRC32 but different sizes are not treated
     * as the same edition.
     */
    private boolean isGrpVersion(long actualCrc, long actualLength, long expectedCrc, long expectedLength) {
        return actualCrc == expectedCrc && actualLength == expectedLength;
    }

    /**
     * Builds one tappable card: a round badge, a title and hint column that takes the spare width,
     * and a chevron. The whole row runs action on click.
     */
    private void addLauncherAction(LinearLayout parent, String badge, String title, String subtitle, Runnable action, int cardColor, int titleColor, int hintColor, int accent, float d) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int)(13*d); row.setPadding(pad, (int)(10*d), pad, (int)(10*d));
        GradientDrawable background = new GradientDrawable(); background.setColor(cardColor); background.setCornerRadius(15*d);
        row.setBackground(new android.graphics.drawable.RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), background, null));
        row.setClickable(true); row.setFocusable(true); row.setOnClickListener(v -> action.run());
        TextView token = new TextView(this); token.setText(badge); token.setTextColor(accent); token.setTextSize(13); token.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0)); token.setGravity(Gravity.CENTER); GradientDrawable tokenBg = new GradientDrawable(); tokenBg.setColor(0xFF102A48); tokenBg.setShape(GradientDrawable.OVAL); token.setBackground(tokenBg); row.addView(token, new LinearLayout.LayoutParams((int)(48*d), (int)(48*d)));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setPadding((int)(14*d), 0, (int)(7*d), 0);
        TextView titleView = new TextView(this); titleView.setText(title); titleView.setTextColor(titleColor); titleView.setTextSize(15); titleView.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0)); text.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        TextView help = new TextView(this); help.setText(subtitle); help.setTextColor(hintColor); help.setTextSize(12); LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2); subtitleParams.topMargin = (int)(3*d); text.addView(help, subtitleParams); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView chevron = new TextView(this); chevron.setText("›"); chevron.setTextColor(hintColor); chevron.setTextSize(28); chevron.setGravity(Gravity.CENTER); row.addView(chevron, new LinearLayout.LayoutParams((int)(24*d), -2));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); rowParams.topMargin = (int)(5*d); rowParams.bottomMargin = (int)(5*d); parent.addView(row, rowParams);
    }

    /**
     * Gives a Button a flat rounded look with a ripple, removing the default elevation and press
     * animation. Opacity reflects the enabled state at the time of the call only.
     */
    private void styleLauncherButton(Button button, int color, int textColor, float d) {
        button.setAllCaps(false); button.setTextSize(16); button.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0)); button.setTextColor(textColor); button.setPadding((int)(18*d), 0, (int)(18*d), 0); button.setElevation(0); button.setStateListAnimator(null); button.setAlpha(button.isEnabled() ? 1f : 0.45f);
        GradientDrawable background = new GradientDrawable(); background.setColor(color); background.setCornerRadius(15*d);
        button.setBackground(new android.graphics.drawable.RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), background, null));
    }

    /**
     * Deletes the main config, settings.cfg and eduke32_settings.cfg in the preset's config
     * folder, plus the bindings file for BLOODCM. Game files, the preset marker and the imported
     * GRP are not touched.
     */
    private void confirmResetConfig() { new AlertDialog.Builder(this)
            .setTitle("Reset game config?")
            .setMessage("This removes settings and key bindings for the selected game preset. Your game files and touch-control layout stay intact.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Reset", (dialog, which) -> {
                java.io.File configDir = presetConfigDir();
                boolean deleted = new java.io.File(configDir, preset.configName).delete();
                // The flags are combined with |=, so every delete still runs and the message says
                // reset if at least one file was removed.
                deleted |= new java.io.File(configDir, "settings.cfg").delete();
                deleted |= new java.io.File(configDir, "eduke32_settings.cfg").delete();
                if (preset == GamePreset.BLOODCM) deleted |= new java.io.File(configDir, "bloodcm-android_settings.cfg").delete();
                Toast.makeText(this, deleted ? "Game config reset" : "No saved game config found", Toast.LENGTH_LONG).show();
            }).show(); }

    /**
     * Collects the preset's engine log and, if a game folder is recorded, the log in that folder,
     * through DiagnosticApp.export. It then offers the exported text to a share chooser through
     * the app's log provider Uri.
     */
    private void shareLog() {
        java.io.File log = new java.io.File(presetConfigDir(), "eduke32.log"); String gameDir = readGameDir(); java.io.File gameLog = gameDir == null ? null : new java.io.File(gameDir, "eduke32.log");
        try {
            DiagnosticApp.export(this, log, gameLog);
            Uri uri = Uri.parse("content://com.obnevio.eduke32.logprovider/eduke32-runtime.txt");
            Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "EDuke32 Android log");
            send.putExtra(Intent.EXTRA_TEXT, "EDuke32 Android runtime log attached as eduke32-runtime.txt");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The Uri is also put in ClipData because read grants from
            // FLAG_GRANT_READ_URI_PERMISSION apply to the intent's data and ClipData, not to
            // EXTRA_STREAM alone.
            send.setClipData(android.content.ClipData.newUri(getContentResolver(), "EDuke32 runtime log", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Send EDuke32 log"));
        } catch (Exception e) { Toast.makeText(this, "Could not read log: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    private void chooseGameData() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted because GRP files usually have no registered type. The .grp
        // check on the display name happens in importGameData.
        intent.setType("*/*");
        startActivityForResult(intent, PICK_GAME_DATA);
    }

    private void chooseGameFolder() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_GAME_FOLDER);
    }

    /**
     * Ignores cancelled picks and results without a Uri, then routes by request code. Both folder
     * picks first keep a persistable grant, and the heavy work runs on named worker threads that
     * report back with runOnUiThread.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == PICK_GAME_DATA) importGameData(uri);
        else if (request == PICK_GAME_FOLDER || request == PICK_SAVE_FOLDER) {
            try {
                // Only the read and write bits that the picker actually granted are asked for.
                // Failing to keep the grant stops both folder flows with a toast.
                getContentResolver().takePersistableUriPermission(uri,
                        data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            } catch (Exception e) { Toast.makeText(this, "Cannot retain folder access: " + e.getMessage(), Toast.LENGTH_LONG).show(); return; }
            // The tree copy can be large, so it runs off the main thread like the save folder below.
            if (request == PICK_GAME_FOLDER) new Thread(() -> importGameFolder(uri), "game-folder-import").start();
            else {
                // The preset id is captured on the main thread, so the worker binds the preset
                // chosen at pick time even if the field changes later.
                String selectedPreset = preset.id;
                new Thread(() -> { try {
                    // An empty relative root binds the save folder at the picked tree itself. A
                    // game folder import instead passes the path of the game root inside the
                    // copied tree.
                    SaveFolderSync.bind(this, selectedPreset, uri, "");
                    SaveFolderSync.restore(this, selectedPreset);
                    SaveFolderSync.schedule(this, selectedPreset);
                    runOnUiThread(() -> { showLauncher(); Toast.makeText(this,
                            "Save folder selected; existing backup restored if present", Toast.LENGTH_LONG).show(); });
                } catch (Exception e) { DiagnosticApp.stage("Save folder selection failed: " + e);
                    runOnUiThread(() -> Toast.makeText(this, "Save folder error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show()); }
                }, "save-folder-select").start();
            }
        }
    }

    /**
     * Copies a single picked GRP over the fixed DUKE3D.GRP and deletes the current preset's folder
     * marker, so readGameDir returns null and the imported file is what counts as ready. This runs
     * on the main thread.
     */
    private void importGameData(Uri uri) {
        String name = getDisplayName(uri);
        // Only the provider's display name is checked for a .grp ending. A provider that returns
        // no name is rejected like a wrong extension.
        if (name == null || !name.toLowerCase(java.util.Locale.ROOT).endsWith(".grp")) {
            Toast.makeText(this, "Select a .GRP game data file", Toast.LENGTH_LONG).show();
            return;
        }
        java.io.File configDir = gameData.getParentFile();
        if (!configDir.isDirectory() && !configDir.mkdirs()) {
            Toast.makeText(this, "Could not create game data folder", Toast.LENGTH_LONG).show();
            return;
        }

        try (InputStream input = getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(gameData)) {
            // Thrown inside the try, so the failure reaches the same toast as copy errors.
            if (input == null) throw new IllegalStateException("Cannot open selected file");
            copy(input, output);
            gameDirMarker.delete();
            showLauncher();
        } catch (Exception e) {
            Toast.makeText(this, "Could not copy GRP: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on a worker thread. It copies the picked tree into a new timestamped private folder,
     * finds the game root, records it, and binds save syncing. Every failure path deletes the
     * partial copy and reports through runOnUiThread.
     */
    private void importGameFolder(Uri tree) {
        java.io.File targetDir = new java.io.File(getFilesDir(),
                "game-folders/game-" + System.currentTimeMillis());
        try {
            // The folder name includes the current time, so each import gets a new folder and
            // mkdirs returning false means it could not be created.
            if (!targetDir.mkdirs())
                throw new IllegalStateException("Could not create local game folder");
            String rootDoc = android.provider.DocumentsContract.getTreeDocumentId(tree);
            // Only whether any GRP was found matters here. The returned relative path itself is
            // not used further.
            String grpPath = copyTree(tree, rootDoc, targetDir, "");
            if (grpPath == null) {
                deleteTree(targetDir);
                runOnUiThread(() -> Toast.makeText(this, "Selected folder must contain at least one .GRP file",
                        Toast.LENGTH_LONG).show());
                return;
            }
            // Search rules depend on the current preset, so a tree that has GRP files can still be
            // rejected for BLOODCM.
            java.io.File gameRoot = findGameRoot(targetDir);
            if (gameRoot == null) {
                deleteTree(targetDir);
                runOnUiThread(() -> Toast.makeText(this, preset == GamePreset.BLOODCM
                        ? "BloodCM.grp and blcons/bloodcm.con were not found in the selected folder"
                        : "Could not locate the game content folder",
                        Toast.LENGTH_LONG).show());
                return;
            }
            // The marker is a file in the base config folder, whose parent may not exist yet on a
            // fresh install.
            java.io.File markerParent = gameDirMarker.getParentFile();
            if (!markerParent.isDirectory() && !markerParent.mkdirs())
                throw new IllegalStateException("Could not save game folder setting");
            try (FileOutputStream output = new FileOutputStream(gameDirMarker)) {
                output.write(gameRoot.getAbsolutePath().getBytes("UTF-8"));
            }
            // Path of the game root relative to the copy. For example, target ".../game-123/" and
            // root ".../game-123/Duke/" give "Duke/", and a root equal to the target gives "".
            String relativeRoot = targetDir.toURI().relativize(gameRoot.toURI()).getPath();
            SaveFolderSync.bind(this, preset.id, tree, relativeRoot);
            SaveFolderSync.restore(this, preset.id); SaveFolderSync.schedule(this, preset.id);
            runOnUiThread(() -> { showLauncher();
                Toast.makeText(this, "Game files copied. Using folder: " + gameRoot.getName(),
                    Toast.LENGTH_LONG).show(); });
        } catch (Exception e) {
            deleteTree(targetDir);
            runOnUiThread(() -> Toast.makeText(this, "Could not copy game folder: " + e.getMessage(),
                    Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Recursively copies the children of one document into target and returns the relative path of
     * a GRP. DUKE3D.GRP at this level wins; otherwise it is the first GRP seen in listing order,
     * either a file here or one returned from a subfolder. A null result means none was found.
     */
    private String copyTree(Uri tree, String documentId, java.io.File target, String relativePrefix) throws Exception {
        Uri children = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        String[] projection = new String[]{
                android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE};
        String firstGrp = null, duke3dGrp = null;
        try (Cursor cursor = getContentResolver().query(children, projection, null, null, null)) {
            if (cursor == null) throw new IllegalStateException("Cannot read selected folder");
            while (cursor.moveToNext()) {
                String id = cursor.getString(0), name = cursor.getString(1), mime = cursor.getString(2);
                // Skips dot entries and names with path separators, so each child file is created
                // directly inside target.
                if (name == null || name.equals(".") || name.equals("..")
                        || name.contains("/") || name.contains("\\")) continue;
                java.io.File child = new java.io.File(target, name);
                if (android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    // Folders whose names start with "eduke32-android-" are not copied.
                    if (name.startsWith("eduke32-android-")) continue;
                    // An existing folder is reused, so two children that differ only in case, on a
                    // case-insensitive store, are merged rather than failing.
                    if (!child.isDirectory() && !child.mkdir()) throw new IllegalStateException("Cannot create " + name);
                    // The prefix grows by one "name/" per level, so a nested result reads like
                    // "Mods/Extra/DUKE3D.GRP".
                    String nested = copyTree(tree, id, child, relativePrefix + name + "/");
                    if (nested != null && firstGrp == null) firstGrp = nested;
                } else {
                    Uri file = android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, id);
                    try (InputStream input = getContentResolver().openInputStream(file);
                         FileOutputStream output = new FileOutputStream(child)) {
                        if (input == null) throw new IllegalStateException("Cannot read " + name);
                        copy(input, output);
                    }
                    if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".grp")) {
                        if (firstGrp == null) firstGrp = relativePrefix + name;
                        if (name.equalsIgnoreCase("DUKE3D.GRP")) duke3dGrp = relativePrefix + name;
                    }
                }
            }
        }
        // A DUKE3D.GRP from a subfolder is only kept as firstGrp, so a GRP directly at this level
        // takes priority over it.
        return duke3dGrp != null ? duke3dGrp : firstGrp;
    }

    /**
     * Depth-first search for the folder to run the game from, returning null when nothing fits or
     * a folder cannot be listed. BLOODCM takes the first folder that passes isBloodCmFolder.
     */
    private java.io.File findGameRoot(java.io.File directory) {
        java.io.File[] children = directory.listFiles(); if (children == null) return null;
        if (preset == GamePreset.BLOODCM) {
            if (isBloodCmFolder(directory)) return directory;
            for (java.io.File child : children) {
                if (!child.isDirectory()) continue;
                java.io.File match = findGameRoot(child); if (match != null) return match;
            }
            return null;
        }
        // For the other preset the order is: this folder if it holds GAME.CON and a GRP, then a
        // subfolder result that holds both, then this folder if it has any GRP, then the first
        // subfolder with any match.
        boolean hasGameCon = false, hasGrp = false;
        for (java.io.File child : children) if (child.isFile()) {
            String name = child.getName();
            if (name.equalsIgnoreCase("GAME.CON")) hasGameCon = true;
            if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".grp")) hasGrp = true;
        }
        if (hasGameCon && hasGrp) return directory;
        for (java.io.File child : children) if (child.isDirectory()) {
            java.io.File match = findGameRoot(child);
            // The recursive result must itself contain both files. A deeper GRP-only folder does
            // not beat a GRP in this folder.
            if (match != null && containsGameConAndGroup(match)) return match;
        }
        // The final pass over subfolders only runs when this folder has no GRP, and it takes the
        // first match in listing order.
        if (hasGrp) return directory;
        for (java.io.File child : children) {
            if (!child.isDirectory()) continue;
            java.io.File match = findGameRoot(child); if (match != null) return match;
        }
        return null;
    }

    /**
     * Checks only the files directly inside directory, with names compared ignoring case. An
     * unlistable folder counts as not matching.
     */
    private boolean containsGameConAndGroup(java.io.File directory) {
        java.io.File[] files = directory.listFiles(); if (files == null) return false;
        boolean con = false, grp = false;
        for (java.io.File file : files) if (file.isFile()) {
            String name = file.getName();
            if (name.equalsIgnoreCase("GAME.CON")) con = true;
            if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".grp")) grp = true;
        }
        return con && grp;
    }

    /**
     * Streams in 64 KiB chunks until end of stream. Both streams are closed by the callers' try
     * blocks.
     */
    private void copy(InputStream input, FileOutputStream output) throws Exception {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }

    /**
     * Deletes depth first, because File.delete only removes empty folders. A null or missing
     * target is a no-op.
     */
    private void deleteTree(java.io.File target) {
        if (target == null || !target.exists()) return;
        java.io.File[] children = target.listFiles();
        if (children != null) for (java.io.File child : children) deleteTree(child);
        target.delete();
    }

    /**
     * Returns the recorded game root only if the marker exists, reads completely, and names a
     * folder that still exists. Any read error counts as no folder.
     */
    private String readGameDir() {
        if (!gameDirMarker.isFile()) return null;
        try {
            byte[] bytes = new byte[(int) gameDirMarker.length()];
            try (InputStream input = new java.io.FileInputStream(gameDirMarker)) {
                int offset = 0;
                // Loops because a single read may return fewer bytes than asked for. An early end
                // of stream leaves the rest of the array as zero bytes.
                while (offset < bytes.length) {
                    int read = input.read(bytes, offset, bytes.length - offset);
                    if (read < 0) break;
                    offset += read;
                }
            }
            String path = new String(bytes, "UTF-8");
            return new java.io.File(path).isDirectory() ? path : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Asks the provider for the OpenableColumns display name of the Uri. A missing cursor, an
     * empty result or a query error gives null.
     */
    private String getDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {}
        return null;
    }
}
