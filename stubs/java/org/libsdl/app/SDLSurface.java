/*
 * Stand-in for SDL2's SDLSurface. Its holder wraps the SurfaceView's own but gives a real Surface,
 * as a device's does, where Robolectric's gives null. Touches that reach it go to the engine
 * through SDL's native onNativeTouch, with coordinates as fractions of the surface.
 */
package org.libsdl.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    private final Surface surface = new Surface(new SurfaceTexture(false));
    private final SurfaceHolder holder;

    public SDLSurface(Context context) {
        super(context);
        SurfaceHolder base = super.getHolder();
        holder = new SurfaceHolder() {
            @Override public void addCallback(Callback callback) { base.addCallback(callback); }
            @Override public void removeCallback(Callback callback) { base.removeCallback(callback); }
            @Override public boolean isCreating() { return base.isCreating(); }
            @Override public void setType(int type) { base.setType(type); }
            @Override public void setFixedSize(int width, int height) { base.setFixedSize(width, height); }
            @Override public void setSizeFromLayout() { base.setSizeFromLayout(); }
            @Override public void setFormat(int format) { base.setFormat(format); }
            @Override public void setKeepScreenOn(boolean screenOn) { base.setKeepScreenOn(screenOn); }
            @Override public Canvas lockCanvas() { return base.lockCanvas(); }
            @Override public Canvas lockCanvas(Rect dirty) { return base.lockCanvas(dirty); }
            @Override public void unlockCanvasAndPost(Canvas canvas) { base.unlockCanvasAndPost(canvas); }
            @Override public Rect getSurfaceFrame() { return base.getSurfaceFrame(); }
            @Override public Surface getSurface() { return surface; }
        };
        setFocusable(true);
    }

    @Override
    public SurfaceHolder getHolder() { return holder; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float width = Math.max(1, getWidth()), height = Math.max(1, getHeight());
        // A move carries every pointer; any other action concerns only the pointer at its index.
        int first = action == MotionEvent.ACTION_MOVE ? 0 : event.getActionIndex();
        int end = action == MotionEvent.ACTION_MOVE ? event.getPointerCount() : first + 1;
        for (int i = first; i < end; ++i)
            SDLActivity.onNativeTouch(event.getDeviceId(), event.getPointerId(i), action,
                    event.getX(i) / width, event.getY(i) / height, event.getPressure(i));
        return true;
    }
}
