/*
 * Hosts the SDL game surface and turns Android key, touch, back and lifecycle events into calls on
 * the native engine. Fire can come from two sources, the volume-up key and the touch button. Both
 * are tracked separately and combined, so the engine sees a single press and release. A
 * TouchControls view over the surface draws buttons and two floating sticks only while the native
 * touch mode is 5, and a 50 ms poll keeps it in step with that mode. Focus loss, pause, cancel and
 * size changes release every held input. Display and surface callbacks re-request the highest
 * refresh rate up to 120 Hz at the current resolution.
 */
package com.obnevio.eduke32;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import org.libsdl.app.SDLActivity;

/** SDL surface host with touch controls and lifecycle handling. */
public final class GameActivity extends SDLActivity {
	/**
	 * Action codes passed to nativeAction; codes 0 to 7 also serve as TouchControls button indices
	 * into xs, ys and sizes, which is why BUTTON_COUNT is 8.
	 */
	private static final int ACTION_FIRE = 0;
	private static final int ACTION_JUMP = 1;
	private static final int ACTION_USE = 2;
	private static final int ACTION_CROUCH = 3;
	private static final int ACTION_INVENTORY = 4;
	private static final int ACTION_NEXT_WEAPON = 5;
	private static final int ACTION_KICK = 6;
	private static final int ACTION_MENU_SELECT = 7;
	/**
	 * Sent as a press followed by a release 100 ms later, from back presses, predictive back
	 * callbacks and edge swipes.
	 */
	private static final int ACTION_MENU_BACK = 8;
	private static final int ACTION_MENU_UP = 9;
	private static final int ACTION_MENU_DOWN = 10;
	private static final int ACTION_MENU_LEFT = 11;
	private static final int ACTION_MENU_RIGHT = 12;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private TouchControls touchControls;
	/**
	 * The rate last chosen by requestSmoothDisplayMode; it is only used in the log message.
	 */
	private float requestedRefreshRate;
	/**
	 * Starts at 0, so the first report is always logged.
	 */
	private float lastReportedRefreshRate;
	private DisplayManager displayManager;
	private OnBackInvokedCallback systemBackCallback;
	/**
	 * Read from the shared launcher settings on each resume; while false, volume up keeps its
	 * normal system behaviour.
	 */
	private boolean volumeFireEnabled;
	/**
	 * Fire held by the touch button and by the volume key, kept apart so releasing one does not
	 * cancel the other.
	 */
	private boolean touchFireHeld;
	private boolean volumeFireHeld;
	/**
	 * True from a volume-up press consumed as fire until its matching up, so auto-repeats and the
	 * up are swallowed too.
	 */
	private boolean volumeKeyCaptured;
	/**
	 * True from a touch-mode-1 tap until the gesture's final up or cancel; every touch event in
	 * between is consumed.
	 */
	private boolean blankTapActive;

	/**
	 * Registered on mainHandler in onCreate, so reportDisplayRefreshRate runs on the main thread.
	 */
	private final DisplayManager.DisplayListener refreshListener = new DisplayManager.DisplayListener() {
		@Override public void onDisplayAdded(final int displayId) {}
		@Override public void onDisplayRemoved(final int displayId) {}
		@Override public void onDisplayChanged(final int displayId) { reportDisplayRefreshRate(); }
	};

	/**
	 * Sends ACTION_FIRE only when the combined state flips. Example: touch held, then volume
	 * pressed gives true to true, so nothing is sent. Releasing touch while volume is still held
	 * sends nothing either. Only the last release sends fire up.
	 */
	private void setFireSource(boolean physical, boolean down) {
		final boolean before = volumeFireHeld || touchFireHeld;
		if (physical) volumeFireHeld = down;
		else touchFireHeld = down;
		final boolean after = volumeFireHeld || touchFireHeld;
		if (before != after) nativeAction(ACTION_FIRE, after);
	}

	/**
	 * Clears both sources but sends one release only if either was held, so repeated calls from
	 * pause, focus loss and cancel send no extra releases.
	 */
	private void releaseFireSources() {
		final boolean wasHeld = volumeFireHeld || touchFireHeld;
		touchFireHeld = volumeFireHeld = false;
		if (wasHeld) nativeAction(ACTION_FIRE, false);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// When the native libraries are unusable, every native call is skipped and the event goes
		// to SDL's default handling.
		if (mBrokenLibraries) return super.dispatchKeyEvent(event);

		if (event.getAction() == KeyEvent.ACTION_DOWN &&
		    (event.getKeyCode() == KeyEvent.KEYCODE_POWER || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			// Drop any held volume fire when power or volume down is pressed.
			setFireSource(true, false);
			// The event is still passed on below, so power and volume down keep their system
			// behaviour.
			volumeKeyCaptured = false;
			return super.dispatchKeyEvent(event);
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			// An up is consumed only if its down was captured or the key was canceled; any other
			// up falls through to the system.
			if (event.getAction() == KeyEvent.ACTION_UP && (volumeKeyCaptured || event.isCanceled())) {
				setFireSource(true, false);
				volumeKeyCaptured = false;
				return true;
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Swallows repeated downs while captured, so the system volume does not change
				// while firing.
				if (volumeKeyCaptured) return true;
				// Capture happens only on the first down (repeat count 0), only with the setting
				// enabled, and only in touch mode 5.
				if (volumeFireEnabled && nativeTouchMode() == 5 && event.getRepeatCount() == 0) {
					volumeKeyCaptured = true;
					setFireSource(true, true);
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		if (mBrokenLibraries) return super.dispatchTouchEvent(event);
		final int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN && nativeTouchMode() == 1) {
			// In touch mode 1 a tap anywhere acts as menu select.
			if (touchControls != null) touchControls.cancelPointers();
			blankTapActive = true;
			nativeAction(ACTION_MENU_SELECT, true);
			return true;
		}
		// Consumes the rest of the gesture, including extra fingers; only the last finger's up or
		// a cancel releases select.
		if (blankTapActive) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				nativeAction(ACTION_MENU_SELECT, false);
				blankTapActive = false;
			}
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBrokenLibraries) {
			DiagnosticApp.stage("Game resume: native libraries unavailable");
			return;
		}
		DiagnosticApp.stage("Game resumed");
		volumeKeyCaptured = false;
		// MODE_MULTI_PROCESS makes this call reload the file, so settings saved elsewhere since
		// the last resume are picked up.
		final SharedPreferences settings = getSharedPreferences("launcher_settings", Context.MODE_MULTI_PROCESS);
		volumeFireEnabled = settings.getBoolean("volume_up_fire", false);
		// Big cores are requested only when this is not an emergency start and the setting is on.
		nativePreferBigCores(!getIntent().getBooleanExtra("emergency_start", false)
			&& settings.getBoolean("prefer_big_cores", false));
		// Positions and sizes may have been edited while paused, so the layout is re-read.
		if (touchControls != null) touchControls.loadLayout();
		// Removing first ensures repeated resumes never leave two polling loops running.
		mainHandler.removeCallbacks(refreshTouchVisibility);
		mainHandler.post(refreshTouchVisibility);
	}

	@Override
	protected void onPause() {
		if (mBrokenLibraries) {
			super.onPause();
			return;
		}
		DiagnosticApp.stage("Game paused");
		// The same emergency-start check as in onCreate, so save folders are never synced in that
		// mode.
		if (!getIntent().getBooleanExtra("emergency_start", false))
			SaveFolderSync.schedule(this, getIntent().getStringExtra("game_preset"));
		// Releases held inputs before pausing, so the engine does not keep firing or moving while
		// in the background.
		releaseFireSources();
		volumeKeyCaptured = false;
		// Stops the 50 ms poll; onResume starts it again.
		mainHandler.removeCallbacks(refreshTouchVisibility);
		blankTapActive = false;
		if (touchControls != null) touchControls.cancelPointers();
		super.onPause();
	}

	private void reportDisplayRefreshRate() {
		if (mBrokenLibraries) return;
		final var display = getWindowManager().getDefaultDisplay();
		if (display == null) return;
		final float actual = display.getRefreshRate();
		// The rate is passed to native code on every call. Logging happens only when it moves by
		// more than 0.5 Hz: 59.94 to 60.0 is not logged, 60 to 90 is.
		nativeDisplayRefreshRate(actual);
		if (Math.abs(actual - lastReportedRefreshRate) > 0.5f) {
			Log.i("EDuke32", "Display refresh: " + actual + " Hz (requested " + requestedRefreshRate + ")");
			lastReportedRefreshRate = actual;
		}
	}

	private void requestSmoothDisplayMode() {
		if (mBrokenLibraries || getIntent().getBooleanExtra("emergency_start", false)) return;
		final var display = getWindowManager().getDefaultDisplay();
		if (display == null) return;
		// Search starts from the current mode, so it never picks a lower rate. Example: at 1080p
		// 60 Hz with 1080p 90/144 and 720p 120 available, 144 exceeds the cap and 720p differs in
		// size, so 90 wins. If the current mode is already above 120.5, nothing can beat it and it
		// is kept.
		final Display.Mode current = display.getMode();
		Display.Mode bestMode = current;
		for (final Display.Mode mode : display.getSupportedModes()) {
			if (mode.getPhysicalWidth() != current.getPhysicalWidth()
			    || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
			// Pick the highest rate up to 120 Hz.
			if (mode.getRefreshRate() <= 120.5f && mode.getRefreshRate() > bestMode.getRefreshRate()) bestMode = mode;
		}
		requestedRefreshRate = bestMode.getRefreshRate();

		final WindowManager.LayoutParams attributes = getWindow().getAttributes();
		// Writes the attributes only when the mode id or rate actually differs, since this runs
		// again on every surface change.
		if (attributes.preferredDisplayModeId != bestMode.getModeId()
		    || Math.abs(attributes.preferredRefreshRate - requestedRefreshRate) > 0.5f) {
			attributes.preferredDisplayModeId = bestMode.getModeId();
			attributes.preferredRefreshRate = requestedRefreshRate;
			getWindow().setAttributes(attributes);
		}

		// Surface.setFrameRate exists from API 30. The API 31 overload also asks the system to
		// switch rate only when the change is seamless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mSurface != null) {
			final var surface = mSurface.getHolder().getSurface();
			if (surface.isValid()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					surface.setFrameRate(requestedRefreshRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
						Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
				else
					surface.setFrameRate(requestedRefreshRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
			}
		}
		reportDisplayRefreshRate();
	}

	/**
	 * Reposts itself every 50 ms while resumed, so the overlay notices native touch-mode changes
	 * even with no touches. It is removed in onPause and onDestroy.
	 */
	private final Runnable refreshTouchVisibility = new Runnable() {
		@Override public void run() {
			if (touchControls != null) touchControls.updateInputMode();
			mainHandler.postDelayed(this, 50L);
		}
	};

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		// On focus loss, every held input is dropped and the native input state is reset before
		// SDL handles the change.
		if (!hasFocus && !mBrokenLibraries) {
			releaseFireSources();
			volumeKeyCaptured = false;
			blankTapActive = false;
			if (touchControls != null) touchControls.cancelPointers();
			nativeReset();
		}
		DiagnosticApp.stage("Window focus=" + hasFocus + " orientation=" + getRequestedOrientation());
		super.onWindowFocusChanged(hasFocus);
		if (mBrokenLibraries) return;
		if (hasFocus) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			// Re-check the display mode shortly after focus returns.
			mainHandler.postDelayed(() -> {
				// The focus check skips the request if focus was lost again during the 200 ms
				// delay.
				if (hasWindowFocus()) requestSmoothDisplayMode();
			}, 200L);
		}
	}

	@Override
	public void setOrientationBis(final int w, final int h, final boolean resizable, final String hint) {
		// Always stay in sensor landscape, whatever SDL asks for.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	@Override
	public void onBackPressed() { sendMenuBack(); }

	/**
	 * The press is sent now and the release 100 ms later on the main thread, so the engine sees a
	 * press with real duration. Without native libraries, back simply closes the activity.
	 */
	private void sendMenuBack() {
		if (mBrokenLibraries) { finish(); return; }
		Log.i("EDuke32", "Android Back requested");
		nativeAction(ACTION_MENU_BACK, true);
		mainHandler.postDelayed(() -> nativeAction(ACTION_MENU_BACK, false), 100L);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Sync starts before SDL initialises, and is skipped on emergency start.
		if (!getIntent().getBooleanExtra("emergency_start", false))
			SaveFolderSync.start(this, getIntent().getStringExtra("game_preset"));
		DiagnosticApp.stage("GameActivity onCreate; emergency="
			+ getIntent().getBooleanExtra("emergency_start", false));
		super.onCreate(savedInstanceState);
		// Returning here leaves displayManager, systemBackCallback and touchControls null; the
		// later uses check for null or for broken libraries.
		if (mBrokenLibraries) {
			DiagnosticApp.stage("SDL initialization stopped: broken native libraries");
			return;
		}
		DiagnosticApp.stage("SDL Java initialization complete");

		displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
		if (displayManager != null) displayManager.registerDisplayListener(refreshListener, mainHandler);
		requestSmoothDisplayMode();

		// Re-apply the display mode whenever the surface is created or changed.
		if (mSurface != null) mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override public void surfaceCreated(final SurfaceHolder holder) { requestSmoothDisplayMode(); }
			@Override public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
				requestSmoothDisplayMode();
			}
			@Override public void surfaceDestroyed(final SurfaceHolder holder) {}
		});

		// Keep both pre-Android 13 and Predictive Back gesture handling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// The key-based onBackPressed path and this API 33 callback both lead to sendMenuBack.
			systemBackCallback = this::sendMenuBack;
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_OVERLAY, systemBackCallback);
		}

		// Add the touch layer above the SDL surface.
		if (mLayout != null) {
			// Created only when SDL's layout exists; every later use null-checks touchControls.
			touchControls = new TouchControls(this);
			mLayout.addView(touchControls, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the registrations made in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && systemBackCallback != null)
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBackCallback);
		if (displayManager != null) displayManager.unregisterDisplayListener(refreshListener);
		// Drops all pending main-thread work: the polling loop, delayed back releases and the
		// focus re-check.
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * SDLActivity loads these libraries in array order, SDL2 before main.
	 */
	@Override
	protected String[] getLibraries() { return new String[] { "SDL2", "main" }; }

	@Override
	public void loadLibraries() {
		DiagnosticApp.stage("Loading SDL2 and main native libraries");
		try {
			super.loadLibraries();
			DiagnosticApp.stage("Native libraries loaded");
		} catch (RuntimeException | LinkageError throwable) {
			DiagnosticApp.stage("Native load failure: " + Log.getStackTraceString(throwable));
			throw throwable;
		}
	}

	@Override
	protected String[] getArguments() {
		// An emergency start passes -androidsafe to the engine; a normal start passes no
		// arguments.
		return getIntent().getBooleanExtra("emergency_start", false) ? new String[] { "-androidsafe" } : new String[0];
	}

	private static native void nativeAction(int action, boolean down);
	/**
	 * Move and look values sent from the overlay are in the range -1 to 1.
	 */
	private static native void nativeMove(float x, float y);
	private static native void nativeLook(float yaw, float pitch);
	private static native void nativeLookJoystick(float x, float y);
	private static native int nativeTouchMode();
	private static native void nativeReset();
	private static native void nativeDisplayRefreshRate(float hertz);
	private static native void nativePreferBigCores(boolean enabled);

	/**
	 * Full-screen overlay that gives each touching finger one role: a button (0 to 7), the MOVE or
	 * LOOK stick, an EDGE_BACK swipe, or IDLE. Button presses go to nativeAction, or to
	 * setFireSource for fire, and are sent once per button however many fingers hold it. Stick
	 * offsets are sent through nativeMove and nativeLookJoystick. It reacts and draws only in
	 * native touch mode 5; otherwise touches are forwarded to SDL's surface.
	 */
	private static final class TouchControls extends View {
		private static final int BUTTON_COUNT = 8;

		/**
		 * role is mutable so an edge swipe can be demoted to IDLE after sending back once; x and y
		 * are the touch-down position.
		 */
		private static final class Pointer {
			int role;
			final float x, y;
			Pointer(final int role, final float x, final float y) { this.role = role; this.x = x; this.y = y; }
		}

		/**
		 * Non-button roles are negative, so role >= 0 identifies a button throughout.
		 */
		private static final int MOVE = -5;

		private static final int LOOK = -2;
		private static final int IDLE = -3;
		private static final int EDGE_BACK = -4;
		private final GameActivity activity;
		/**
		 * Button centres in pixels, computed in loadLayout from stored fractions of the view size;
		 * sizes holds each button's user scale.
		 */
		private final float[] xs = new float[BUTTON_COUNT];
		private final float[] ys = new float[BUTTON_COUNT];
		private final float[] sizes = new float[BUTTON_COUNT];
		/**
		 * Keyed by MotionEvent pointer id.
		 */
		private final SparseArray<Pointer> pointers = new SparseArray<>();
		private final ControlArtwork artwork = new ControlArtwork();
		/**
		 * Stick centres are reset to the touch-down point, so the sticks float. The axis values
		 * are clamped to the unit circle and are used only for drawing.
		 */
		private float moveX, moveY, moveRadius;
		private float moveAxisX, moveAxisY;
		private boolean gameInputMode;
		private float lookX, lookY, lookRadius;
		private float lookAxisX, lookAxisY;
		private SharedPreferences prefs;

		TouchControls(final GameActivity activity) {
			super(activity);
			this.activity = activity;
			// loadLayout later replaces this with a multi-process handle, so edits saved elsewhere
			// are re-read.
			prefs = activity.getSharedPreferences("touch_controls", Context.MODE_PRIVATE);
			setVisibility(VISIBLE);
			setWillNotDraw(false);
			setClickable(true);
		}

		/**
		 * A mode change in either direction releases every held input, so nothing pressed in one
		 * mode carries over to the other.
		 */
		void updateInputMode() {
			final boolean game = nativeTouchMode() == 5;
			if (game != gameInputMode) {
				cancelPointers();
				// Release both physical and touch fire, not only this layer's state.
				activity.releaseFireSources();
				gameInputMode = game;
				invalidate();
			}
		}

		private float scale(final String id) {
			// Clamped to 0.65 to 1.5, with 1 as the default; a stored 2.0 becomes 1.5.
			return Math.max(.65f, Math.min(1.5f, prefs.getFloat("size_" + id, 1f)));
		}

		private float buttonRadius(final int role) {
			// For a view 1080 px high, 1080 × .078 = 84.24 px; at 400 px high, 31.2 is raised to
			// the 42 px minimum. The menu-select button is drawn at 82% of that.
			final float base = Math.max(42f, Math.min(getWidth(), getHeight()) * .078f);
			return base * sizes[role] * (role == ACTION_MENU_SELECT ? .82f : 1f);
		}

		private String buttonId(final int role) {
			// Preference keys are "kick" for the kick button (index 6) and "6" for menu select
			// (index 7); every other button uses its index, so fire uses "0".
			return role == ACTION_KICK ? "kick" : role == ACTION_MENU_SELECT ? "6" : Integer.toString(role);
		}

		private void loadLayout() {
			prefs = activity.getSharedPreferences("touch_controls", Context.MODE_MULTI_PROCESS);
			// Default centres as fractions of the view width and height, indexed by action code.
			final float[] defaultX = { .87f, .74f, .94f, .68f, .83f, .95f, .80f, .78f };
			final float[] defaultY = { .73f, .84f, .53f, .60f, .42f, .34f, .63f, .15f };
			for (int i = 0; i < BUTTON_COUNT; ++i) {
				final String id = buttonId(i);
				// Before layout the size is 0 and every position is 0; onSizeChanged reloads once
				// a real size is known. Example: a default x of .87 on a 2400 px wide view gives
				// 2088.
				xs[i] = getWidth() * prefs.getFloat("x_" + id, defaultX[i]);
				ys[i] = getHeight() * prefs.getFloat("y_" + id, defaultY[i]);
				sizes[i] = scale(id);
			}
			// With a 1080 px short side, the radius is 189 px times the dpad scale, and never
			// below 80 px before scaling.
			moveRadius = Math.max(80f, Math.min(getWidth(), getHeight()) * .175f) * scale("dpad");
			moveX = getWidth() * prefs.getFloat("x_dpad", .16f);
			moveY = getHeight() * prefs.getFloat("y_dpad", .72f);
			lookRadius = Math.max(64f, Math.min(getWidth(), getHeight()) * .140f) * scale("look");
		}

		/**
		 * Returns the nearest button whose radius, enlarged to 115%, contains the point, or -1 if
		 * there is none. Overlapping buttons resolve to the closer centre.
		 */
		private int hitButton(final float x, final float y) {
			int best = -1;
			float bestDistance = Float.MAX_VALUE;
			for (int i = 0; i < BUTTON_COUNT; ++i) {
				final float dx = x - xs[i], dy = y - ys[i], distance = dx * dx + dy * dy;
				final float radius = buttonRadius(i) * 1.15f;
				if (distance <= radius * radius && distance < bestDistance) { best = i; bestDistance = distance; }
			}
			return best;
		}

		private boolean held(final int role) {
			for (int i = 0; i < pointers.size(); ++i) if (pointers.valueAt(i).role == role) return true;
			return false;
		}

		private void beginPointer(final MotionEvent event, final int index) {
			final int id = event.getPointerId(index);
			final float x = event.getX(index), y = event.getY(index);
			// Touches within 28 dp of the left or right edge become EDGE_BACK, even on top of a
			// button.
			final float edge = 28f * getResources().getDisplayMetrics().density;
			if (x < edge || x > getWidth() - edge) {
				pointers.put(id, new Pointer(EDGE_BACK, x, y));
				return;
			}
			final int button = hitButton(x, y);
			if (button >= 0) {
				// A second finger on an already held button records a pointer but sends no second
				// press.
				final boolean sameButtonAlreadyHeld = held(button);
				pointers.put(id, new Pointer(button, x, y));
				if (!sameButtonAlreadyHeld) {
					if (button == ACTION_FIRE) activity.setFireSource(false, true);
					else nativeAction(button, true);
				}
			} else if (x < getWidth() * .40f && !held(MOVE)) {
				pointers.put(id, new Pointer(MOVE, x, y));
				moveX = x; moveY = y; moveAxisX = moveAxisY = 0f; nativeMove(0f, 0f);
			} else if (x >= getWidth() * .40f && !held(LOOK)) {
				pointers.put(id, new Pointer(LOOK, x, y));
				lookX = x; lookY = y; lookAxisX = lookAxisY = 0f; nativeLookJoystick(0f, 0f);
			} else pointers.put(id, new Pointer(IDLE, x, y));
			invalidate();
		}

		private void movePointer(final MotionEvent event, final int index) {
			final Pointer p = pointers.get(event.getPointerId(index));
			if (p == null) return;
			final float x = event.getX(index), y = event.getY(index);
			if (p.role == MOVE) updateMove(x, y);
			else if (p.role == LOOK) updateLook(x, y);
			else if (p.role == EDGE_BACK) {
				final float d = getResources().getDisplayMetrics().density;
				// Back fires when a touch from the left edge travels more than 72 dp right, or one
				// from the right edge travels more than 72 dp left. Demoting it to IDLE makes it
				// fire only once per touch.
				if ((p.x < 28f * d && x - p.x > 72f * d) || (p.x > getWidth() - 28f * d && p.x - x > 72f * d)) {
					activity.sendMenuBack();
					p.role = IDLE;
				}
			}
			invalidate();
		}

		private void updateMove(final float x, final float y) {
			// Offsets are in stick radii, with a 0.12 dead zone rescaled to 0 to 1. Example:
			// radius 100 with the finger 60 right and 80 up gives rx .6, ry -.8, raw 1 and amount
			// 1, so nativeMove(.6, .8). At raw .56 the amount is .5, and beyond the radius it
			// stays at 1. y is negated so up is positive.
			final float rx = (x - moveX) / moveRadius, ry = (y - moveY) / moveRadius;
			final float raw = (float)Math.sqrt(rx * rx + ry * ry);
			final float ax = rx / Math.max(1f, raw), ay = ry / Math.max(1f, raw);
			moveAxisX = ax; moveAxisY = ay;
			final float amount = Math.min(1f, Math.max(0f, (raw - .12f) / .88f));
			// Guards the division when the finger is exactly on the centre.
			if (raw > 0f) nativeMove(rx / raw * amount, -ry / raw * amount);
			else nativeMove(0f, 0f);
		}

		private void updateLook(final float x, final float y) {
			// No dead zone; the offset is clamped to the unit circle and x is negated when sent.
			// Half a radius to the right gives nativeLookJoystick(-.5, 0).
			final float rx = (x - lookX) / lookRadius, ry = (y - lookY) / lookRadius;
			final float raw = Math.max(1f, (float)Math.sqrt(rx * rx + ry * ry));
			lookAxisX = rx / raw; lookAxisY = ry / raw;
			nativeLookJoystick(-lookAxisX, lookAxisY);
		}

		private void endPointer(final int id) {
			final Pointer p = pointers.get(id);
			if (p == null) return;
			pointers.remove(id);
			// A button is released only when no other finger still holds it.
			if (p.role >= 0 && !held(p.role)) {
				if (p.role == ACTION_FIRE) activity.setFireSource(false, false);
				else nativeAction(p.role, false);
			}
			if (p.role == MOVE) {
				moveAxisX = moveAxisY = 0f; nativeMove(0f, 0f);
			}
			if (p.role == LOOK) {
				lookAxisX = lookAxisY = 0f; nativeLookJoystick(0f, 0f);
			}
			invalidate();
		}

		/**
		 * Sends a release for every button pointer and then clears everything. releaseFireSources
		 * here also drops a held volume-key fire.
		 */
		private void cancelPointers() {
			for (int i = 0; i < pointers.size(); ++i) {
				final int role = pointers.valueAt(i).role;
				if (role >= 0) {
					if (role == ACTION_FIRE) activity.setFireSource(false, false);
					else nativeAction(role, false);
				}
			}
			pointers.clear();
			moveAxisX = moveAxisY = lookAxisX = lookAxisY = 0f;
			activity.releaseFireSources();
			nativeMove(0f, 0f); nativeLookJoystick(0f, 0f); nativeReset(); invalidate();
		}

		@Override
		protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
			// The stored pixel positions depend on the view size, so held input is released before
			// they are recomputed.
			cancelPointers();
			loadLayout();
		}

		@Override
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);
			// Nothing is drawn outside game input mode; each stick is drawn only while a finger
			// holds it.
			if (!gameInputMode) return;
			if (held(MOVE)) artwork.stick(canvas, moveX, moveY, moveRadius, moveAxisX, moveAxisY, true);
			if (held(LOOK)) artwork.stick(canvas, lookX, lookY, lookRadius, lookAxisX, lookAxisY, true);
			for (int i = 0; i < BUTTON_COUNT; ++i) {
				artwork.button(canvas, xs[i], ys[i], buttonRadius(i), i, held(i));
			}
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			// Calling updateInputMode here catches a mode change at once, without waiting for the
			// next 50 ms poll.
			if (nativeTouchMode() != 5) {
				updateInputMode();
				// Outside game input mode, hand the touch to SDL's surface.
				return mSurface != null && mSurface.dispatchTouchEvent(event);
			}
			final int action = event.getActionMasked(), index = event.getActionIndex();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				beginPointer(event, index);
				break;
			case MotionEvent.ACTION_MOVE:
				// ACTION_MOVE carries every pointer, so each one is updated.
				for (int i = 0; i < event.getPointerCount(); ++i) movePointer(event, i);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Both kinds of up end only the finger that was lifted.
				endPointer(event.getPointerId(index));
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelPointers();
				break;
			default:
				break;
			}
			// In game input mode every touch is consumed, so none reach SDL's surface.
			return true;
		}
	}
}
