/*
 * Runs GameActivity on a landscape phone, started from the launcher's Launch button with a game
 * data file in place. It checks the engine calls that Screen.engine reports, which ShadowLog.clear
 * empties. The launch and play helpers are also used by ControlLayoutTest, and play expects the
 * title screen that launch leaves. Tests clear the log before each step, so every compared list
 * holds only the calls made since.
 */
package com.obnevio.eduke32;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** On a landscape phone, as the game screen asks for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class GameTest {
    /** Starts the game screen from the launcher's Launch, with game data ready. */
    static ActivityController<GameActivity> launch() throws Exception {
        // With DUKE3D.GRP present, the launcher counts the data as ready. Without it, Launch stays
        // disabled and the tap below starts nothing.
        Screen.write(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), ".config/eduke32/DUKE3D.GRP"), "grp");
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "▶   Launch Duke Nukem 3D");
        // The launcher's startActivity is only recorded, so the intent is taken from the shadow
        // and the game is built from it by hand.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        // Idling lets calls posted during setup reach the log before the caller reads it.
        Screen.idle();
        return game;
    }

    private static void touch(GameActivity game, int action, float x, float y) {
        // Touches go to the decor view so they pass through the activity's whole view hierarchy,
        // as a real touch would.
        Screen.touch(game.getWindow().getDecorView(), action, x, y);
    }

    private static void tap(GameActivity game, float x, float y) {
        touch(game, MotionEvent.ACTION_DOWN, x, y);
        touch(game, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps through the title screen into gameplay (touch mode 5), then clears the log. */
    static View play(GameActivity game) {
        // On the title screen, this tap is a menu select (action 7), as
        // titleTapIsOneMenuSelectThenTheTouchLayerPlays shows.
        tap(game, 100, 100);
        // 60 ms of main-looper time lets the delayed work after the tap run, after which the touch
        // layer draws its buttons.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        ShadowLog.clear();
        return game.getWindow().getDecorView();
    }

    /**
     * Moves the main looper's clock so delayed releases, such as the 100 ms menu-back release,
     * run.
     */
    private static void advance(long millis) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    @Test
    public void startsEngineWithArgumentsOnTheStandIns() throws Exception {
        GameActivity game = launch().get();
        assertFalse(GameActivity.mBrokenLibraries);
        List<String> engine = Screen.engine();
        // The first two engine calls, in order, are the main entry with its library and function,
        // then SDL_main with nothing beyond app_process. LauncherTest's emergency start adds
        // -androidsafe there.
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
        // Down, move and up on the title give a single press and release of action 7; the move
        // adds nothing.
        assertEquals(Arrays.asList("nativeAction 7 1", "nativeAction 7 0"), Screen.engine("nativeAction"));
        View layer = touchLayer(game);
        // Before gameplay the layer draws no circles; play switches it on.
        assertEquals(0, circlesDrawn(layer));
        View screen = play(game);
        assertTrue(circlesDrawn(layer) >= 8);
        // Each button at its default place presses and releases its action; FIRE is 87% across, 73% down.
        float[][] places = { {.87f, .73f}, {.74f, .84f}, {.94f, .53f}, {.68f, .60f}, {.83f, .42f}, {.95f, .34f}, {.80f, .63f}, {.78f, .15f} };
        for (int action = 0; action < 8; ++action) {
            ShadowLog.clear();
            tap(game, screen.getWidth() * places[action][0], screen.getHeight() * places[action][1]);
            // The unfiltered list holds only the press and release, so a tap on a button sends no
            // stick movement.
            assertEquals(Arrays.asList("nativeAction " + action + " 1", "nativeAction " + action + " 0"), Screen.engine());
        }
    }

    private static View touchLayer(GameActivity game) {
        android.view.ViewGroup layout = (android.view.ViewGroup) game.findViewById(android.R.id.content);
        layout = (android.view.ViewGroup) layout.getChildAt(0);
        // The last child of the content root is drawn last, above its siblings.
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    private static int circlesDrawn(View layer) {
        // Counts the drawCircle calls recorded by the shadow canvas. A layer with zero width or
        // height would make createBitmap throw.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        layer.draw(canvas);
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }

    private static void drag(GameActivity game, float x, float y, float toX, float toY) {
        Screen.drag(game.getWindow().getDecorView(), x, y, toX, toY);
    }

    @Test
    public void sticksAndEdgeSwipe() throws Exception {
        GameActivity game = launch().get();
        View screen = play(game);
        float width = screen.getWidth(), height = screen.getHeight(), shortSide = Math.min(width, height);
        // Radii scale with the short side but never go below 80 and 64 px. On a 360 px side, 0.175
        // × 360 = 63 gives 80, and 0.14 × 360 = 50.4 gives 64.
        float moveRadius = Math.max(80f, shortSide * .175f), lookRadius = Math.max(64f, shortSide * .140f);
        // Inside the 12% dead zone the move stick sends nothing; at 56% of its radius, half speed.
        drag(game, width * .2f, height * .4f, width * .2f + moveRadius * .1f, height * .4f);
        drag(game, width * .2f, height * .4f, width * .2f + moveRadius * .56f, height * .4f);
        // Each drag logs down, move and up, and the dead-zone move sends 0. 56% gives 0.5, which
        // matches (0.56 − 0.12) / (1 − 0.12). The y value is sent negated, so a zero prints as
        // -0.000.
        assertEquals(Arrays.asList("nativeMove 0.000 0.000", "nativeMove 0.000 -0.000", "nativeMove 0.000 0.000",
                "nativeMove 0.000 0.000", "nativeMove 0.500 -0.000", "nativeMove 0.000 0.000"), Screen.engine());
        ShadowLog.clear();
        // The look stick starts where the finger lands right of 40%, its x axis negated.
        drag(game, width * .5f, height * .3f, width * .5f + lookRadius * 2, height * .3f);
        assertEquals(Arrays.asList("nativeLookJoystick 0.000 0.000", "nativeLookJoystick -1.000 0.000",
                "nativeLookJoystick 0.000 0.000"), Screen.engine());
        ShadowLog.clear();
        // An inward swipe from the left edge is menu back, released 100 ms later; the menu then
        // takes touches on SDL's surface (touch mode 0).
        drag(game, 5, height * .5f, 5 + 80 * screen.getResources().getDisplayMetrics().density, height * .5f);
        assertEquals(Arrays.asList("nativeAction 8 1"), Screen.engine("nativeAction"));
        advance(100);
        // Only the press is sent at once; the release follows after 100 ms of looper time.
        assertEquals(Arrays.asList("nativeAction 8 1", "nativeAction 8 0"), Screen.engine("nativeAction"));
        ShadowLog.clear();
        touch(game, MotionEvent.ACTION_DOWN, width * .87f, height * .73f);
        // After menu back, a touch where FIRE sits goes to SDL as a raw touch and presses no
        // button.
        assertTrue(Screen.engine("onNativeTouch").get(0).startsWith("onNativeTouch 0 0 "));
        assertTrue(Screen.engine("nativeAction").isEmpty());
    }

    private static boolean key(GameActivity game, int action, int code) {
        // Returns whether the activity consumed the key.
        return game.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void volumeUpSharesFireWithTheButtonAndPauseReleasesIt() throws Exception {
        // The switch is set before launch so the game reads it when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher_settings", 0).edit().putBoolean("volume_up_fire", true).commit();
        ActivityController<GameActivity> controller = launch();
        GameActivity game = controller.get();
        View screen = play(game);
        float fireX = screen.getWidth() * .87f, fireY = screen.getHeight() * .73f;
        assertTrue(key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        touch(game, MotionEvent.ACTION_DOWN, fireX, fireY);
        assertTrue(key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // Volume-up and the FIRE button share one press. The second source sends nothing new, and
        // releasing volume-up while the finger still holds FIRE sends no release.
        assertEquals(Arrays.asList("nativeAction 0 1"), Screen.engine("nativeAction"));
        touch(game, MotionEvent.ACTION_UP, fireX, fireY);
        assertEquals(Arrays.asList("nativeAction 0 1", "nativeAction 0 0"), Screen.engine("nativeAction"));
        ShadowLog.clear();
        // Held fire is released on pause; the switch, turned off meanwhile, is read again on resume.
        touch(game, MotionEvent.ACTION_DOWN, fireX, fireY);
        controller.pause();
        assertEquals(Arrays.asList("nativeAction 0 1", "nativeAction 0 0"), Screen.engine("nativeAction"));
        game.getSharedPreferences("launcher_settings", 0).edit().putBoolean("volume_up_fire", false).commit();
        controller.resume();
        ShadowLog.clear();
        // Losing focus releases held input too.
        touch(game, MotionEvent.ACTION_DOWN, fireX, fireY);
        game.onWindowFocusChanged(false);
        assertEquals(Arrays.asList("nativeAction 0 1", "nativeAction 0 0"), Screen.engine("nativeAction"));
        game.onWindowFocusChanged(true);
        ShadowLog.clear();
        // With the switch read as off on resume, volume-up is no longer consumed and sends no
        // action.
        assertFalse(key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(Screen.engine("nativeAction").isEmpty());
    }

    @Test
    public void backKeySendsMenuBackAndItsReleaseLater() throws Exception {
        GameActivity game = launch().get();
        play(game);
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList("nativeAction 8 1"), Screen.engine("nativeAction"));
        // Like the edge swipe, the back key sends only the press at once and the release 100 ms
        // later.
        advance(100);
        assertEquals(Arrays.asList("nativeAction 8 1", "nativeAction 8 0"), Screen.engine("nativeAction"));
        // Back is consumed as a game action and does not finish the activity.
        assertFalse(game.isFinishing());
    }
}
