/*
 * Drives the arrange-controls screen opened from the launcher. It drags FIRE, sizes it with the
 * slider, checks the touch_controls preferences, resets it and then moves it to the preview's
 * centre. It then starts the game through GameTest's launch and play helpers and checks that a tap
 * at the screen centre presses and releases action 0, so the game reads the saved layout.
 */
package com.obnevio.eduke32;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class ControlLayoutTest {
    @Test
    public void arrangedFireIsSavedResetAndPlacedInTheGame() throws Exception {
        LauncherActivity launcher = Screen.launcher();
        Screen.tap(launcher, "Arrange controls");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ControlLayoutActivity arrange = Robolectric.buildActivity(ControlLayoutActivity.class, intent).setup().get();
        Screen.idle();
        // Views are found by position: the content view's first child holds a panel at index 0,
        // whose fourth child is the size slider, and the preview at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) arrange.findViewById(android.R.id.content)).getChildAt(0);
        View preview = root.getChildAt(1);
        SeekBar slider = (SeekBar) ((ViewGroup) root.getChildAt(0)).getChildAt(3);
        float width = preview.getWidth(), height = preview.getHeight();
        SharedPreferences saved = arrange.getSharedPreferences("touch_controls", 0);

        // Touch-down on FIRE selects it, the drag moves it, and the slider at 50 makes it 115%.
        Screen.drag(preview, width * .87f, height * .73f, width * .87f - 60, height * .73f - 40);
        // Aims at progress 50 of an 85-step slider: the left padding plus 50/85 of the track
        // between paddings. A track of 850 px puts the touch 500 px past the padding.
        float sliderX = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * 50 / 85f;
        Screen.touch(slider, MotionEvent.ACTION_DOWN, sliderX, slider.getHeight() / 2f);
        Screen.touch(slider, MotionEvent.ACTION_UP, sliderX, slider.getHeight() / 2f);
        assertTrue(Screen.texts(arrange).contains("FIRE • 115%"));
        // Positions are saved as fractions of the preview size. For a 600 px wide preview, the
        // drag gives 0.87 − 0.1 = 0.77.
        assertEquals(.87f - 60 / width, saved.getFloat("x_0", 0), 1e-4);
        assertEquals(.73f - 40 / height, saved.getFloat("y_0", 0), 1e-4);
        assertEquals(1.15f, saved.getFloat("size_0", 0), 1e-4);

        Screen.tap(arrange, "Reset");
        // Reset restores the default place .87, .73 and size 1 in the saved values, not only on
        // screen.
        assertEquals(Arrays.asList(.87f, .73f, 1f), Arrays.asList(saved.getFloat("x_0", 0), saved.getFloat("y_0", 0), saved.getFloat("size_0", 0)));
        Screen.drag(preview, width * .87f, height * .73f, width * .5f, height * .5f);
        Screen.tap(arrange, "Done");
        assertTrue(arrange.isFinishing());

        // The game's touch layer puts FIRE where it was arranged.
        GameActivity game = GameTest.launch().get();
        View screen = GameTest.play(game);
        // The touch lands at the same centre fraction where FIRE was left in the preview before
        // Done.
        Screen.touch(game.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, screen.getWidth() * .5f, screen.getHeight() * .5f);
        Screen.touch(game.getWindow().getDecorView(), MotionEvent.ACTION_UP, screen.getWidth() * .5f, screen.getHeight() * .5f);
        assertEquals(Arrays.asList("nativeAction 0 1", "nativeAction 0 0"), Screen.engine("nativeAction"));
    }
}
