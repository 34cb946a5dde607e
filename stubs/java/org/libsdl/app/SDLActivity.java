/*
 * Stand-in for SDL2's Java side (org.libsdl.app.SDLActivity), which no package registry serves.
 * It holds only what GameActivity uses or overrides. onCreate loads every library that
 * getLibraries() names; if one fails, mBrokenLibraries stays true and the activity finishes, as
 * SDL does. Otherwise it puts mSurface into mLayout, asks for the window's orientation through
 * setOrientationBis as SDL does when the engine opens its window, and runs the engine's main with
 * getArguments() through the SDL native stand-in (stubs/native/sdl2.c).
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    public static boolean mBrokenLibraries = true;
    protected static ViewGroup mLayout;
    protected static SDLSurface mSurface;

    protected String[] getLibraries() { return new String[] { "SDL2", "main" }; }

    protected String[] getArguments() { return new String[0]; }

    public void loadLibraries() {
        for (String library : getLibraries()) System.loadLibrary(library);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = true;
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | Exception error) {
            finish();
            return;
        }
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        setOrientationBis(0, 0, false, "");
        // SDL runs main on its own thread; the engine stand-in's main returns at once.
        nativeRunMain("libmain.so", "SDL_main", getArguments());
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {}

    public static native int nativeRunMain(String library, String function, Object arguments);

    public static native void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p);
}
