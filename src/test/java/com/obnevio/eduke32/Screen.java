package com.obnevio.eduke32;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: open the launcher as the home screen does, read and tap what it shows. */
final class Screen {
    static LauncherActivity launcher() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obnevio.eduke32");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        idle();
        return launcher;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits up to ten seconds for work off the main thread, running what it posts back. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) { Thread.sleep(20); idle(); }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static List<String> texts(Activity activity) { return texts(activity.getWindow().getDecorView()); }

    /** The first view, depth first, that match accepts. */
    static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    static View find(View view, String text) {
        return find(view, candidate -> candidate instanceof TextView && ((TextView) candidate).getText().toString().equals(text));
    }

    /** The launcher's banner art, the first image on its screen. */
    static android.graphics.Bitmap banner(Activity launcher) {
        View image = find(launcher.getWindow().getDecorView(),
                candidate -> candidate instanceof android.widget.ImageView && candidate.getVisibility() == View.VISIBLE);
        return image == null ? null : ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) image).getDrawable()).getBitmap();
    }

    /** Taps the text's nearest clickable view, as a finger on that row would. */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("Not on screen: " + text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void tap(Activity activity, String text) { tap(activity.getWindow().getDecorView(), text); }

    /** One touch event on view, as the screen delivers it; a window's decor view hands it to its activity. */
    static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void drag(View view, float x, float y, float toX, float toY) {
        touch(view, android.view.MotionEvent.ACTION_DOWN, x, y);
        touch(view, android.view.MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, android.view.MotionEvent.ACTION_UP, toX, toY);
    }

    /** What the engine and SDL stand-ins received, in order; only the calls named when given. */
    static List<String> engine(String... names) {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EngineStub")) {
            String name = item.msg.split(" ")[0];
            if (names.length == 0 ? !name.equals("nativeTouchMode") : java.util.Arrays.asList(names).contains(name)) calls.add(item.msg);
        }
        return calls;
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
