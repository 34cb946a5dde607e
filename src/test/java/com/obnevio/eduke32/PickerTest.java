package com.obnevio.eduke32;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private File storage;

    @Before
    public void setUp() {
        storage = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "storage");
        LocalDocumentsProvider.register(storage);
    }

    private static void answer(LauncherActivity launcher, String action, android.net.Uri uri) {
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK, LocalDocumentsProvider.pick(uri));
        Screen.idle();
    }

    @Test
    public void chooseGameDataImportsGrp() throws Exception {
        LauncherActivity launcher = Screen.launcher();
        try (android.database.Cursor c = launcher.getContentResolver().query(LocalDocumentsProvider.document(Screen.write(new File(storage, "x.grp"), "KenSilverman")), new String[]{"_display_name"}, null, null, null)) { System.out.println("CURSOR " + c); c.moveToFirst(); System.out.println(c.getString(0)); }
        Screen.tap(launcher, "Choose game data");
        answer(launcher, Intent.ACTION_OPEN_DOCUMENT, LocalDocumentsProvider.document(Screen.write(new File(storage, "x.grp"), "KenSilverman")));
        System.out.println(Screen.texts(launcher) + " " + ShadowToast.getTextOfLatestToast());
        assertEquals("KenSilverman", Screen.read(new File(launcher.getFilesDir(), ".config/eduke32/DUKE3D.GRP")));
    }
}
