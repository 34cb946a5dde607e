package com.obnevio.eduke32;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /** Starts the game screen from the launcher's Launch, with game data ready. */
    static ActivityController<GameActivity> launch() throws Exception {
        Screen.write(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), ".config/eduke32/DUKE3D.GRP"), "grp");
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "▶   Launch Duke Nukem 3D");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        Screen.idle();
        return game;
    }

    private static void touch(GameActivity game, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(GameActivity game, float x, float y) {
        touch(game, MotionEvent.ACTION_DOWN, x, y);
        touch(game, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps through the title screen into gameplay (touch mode 5), then clears the log. */
    static View play(GameActivity game) {
        tap(game, 100, 100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        ShadowLog.clear();
        return game.getWindow().getDecorView();
    }

    private static void advance(long millis) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    @Test
    public void startsEngineWithArgumentsOnTheStandIns() throws Exception {
        GameActivity game = launch().get();
        assertFalse(GameActivity.mBrokenLibraries);
        List<String> engine = Screen.engine();
        assertEquals(Arrays.asList("nativeRunMain libmain.so SDL_main", "SDL_main app_process"), engine.subList(0, 2));
        assertTrue(engine.contains("nativeDisplayRefreshRate 60.0"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
    }

    @Test
    public void titleTapIsOneMenuSelectThenTheTouchLayerPlays() throws Exception {
        GameActivity game = launch().get();
        ShadowLog.clear();
        touch(game, MotionEvent.ACTION_DOWN, 100, 100);
        touch(game, MotionEvent.ACTION_MOVE, 120, 100);
        touch(game, MotionEvent.ACTION_UP, 120, 100);
        assertEquals(Arrays.asList("nativeAction 7 1", "nativeAction 7 0"), Screen.engine("nativeAction"));
        View screen = play(game);
        // FIRE sits at its default place, 87% across and 73% down.
        tap(game, screen.getWidth() * .87f, screen.getHeight() * .73f);
        assertEquals(Arrays.asList("nativeAction 0 1", "nativeAction 0 0"), Screen.engine());
    }
}
