/*
 * Lists the two supported games, each with its id, display title, directory marker file, config
 * file and renderer preference key. fromId maps a stored id back to a preset.
 */
package com.obnevio.eduke32;

/** Supported games and their per-game file and setting names. */
enum GamePreset {
	DUKE3D("duke3d", "Duke Nukem 3D", "android-game-dir.txt", "eduke32.cfg", "enable_polymer"),
	BLOODCM("bloodcm", "BloodCM", "android-bloodcm-dir.txt", "bloodcm-android.cfg", "enable_polymer_bloodcm");

	final String id, title, directoryMarker, configName, rendererKey;
	GamePreset(final String id, final String title, final String directoryMarker,
	           final String configName, final String rendererKey) {
		this.id = id; this.title = title; this.directoryMarker = directoryMarker;
		this.configName = configName; this.rendererKey = rendererKey;
	}

	static GamePreset fromId(final String id) {
		// Any id other than "bloodcm", including null, falls back to DUKE3D.
		return BLOODCM.id.equals(id) ? BLOODCM : DUKE3D;
	}
}
