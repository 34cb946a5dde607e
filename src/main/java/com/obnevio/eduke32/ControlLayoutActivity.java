/*
 * Lets the user drag and resize the ten touch controls over a preview and saves the result in the
 * "touch_controls" preferences. Positions are kept as fractions of the preview's width and height,
 * and sizes as scale factors from 0.65 to 1.5. Touch-down selects a control and the preview then
 * drags it within margins, saving on release. The slider rescales whichever control is selected,
 * and Reset restores the defaults and saves them at once.
 */
package com.obnevio.eduke32;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

public final class ControlLayoutActivity extends Activity {
	private static final String PREFS = "touch_controls";
	/**
	 * NAMES and PREF_IDS are parallel arrays, and index i is saved under "x_", "y_" and "size_"
	 * plus PREF_IDS[i]. Indices 8 and 9 are drawn as sticks and the rest as buttons, so changing
	 * an id or reordering entries breaks the link with stored values.
	 */
	private static final String[] NAMES = {"FIRE", "JUMP", "USE", "DUCK", "INV", "NEXT", "KICK", "ENTER", "MOVE", "LOOK"};
	private static final String[] PREF_IDS = {"0", "1", "2", "3", "4", "5", "kick", "6", "dpad", "look"};
	private static final float[] DEFAULT_X = {.87f,.74f,.94f,.68f,.83f,.95f,.80f,.78f,.16f,.70f};
	private static final float[] DEFAULT_Y = {.73f,.84f,.53f,.60f,.42f,.34f,.63f,.15f,.72f,.78f};
	/**
	 * These arrays are shared by the preview, the slider and Reset; cloning the defaults lets
	 * Reset copy them back without altering DEFAULT_X or DEFAULT_Y.
	 */
	private final float[] x = DEFAULT_X.clone(), y = DEFAULT_Y.clone(), sizes = {1,1,1,1,1,1,1,1,1,1};
	private Preview preview; private SeekBar sizeSlider; private TextView help;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Loading before the views are built means the first draw already uses the stored layout.
		loadPositions();
		LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(22,25,32));
		LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),dp(4),dp(8),dp(4));
		help = new TextView(this); help.setText("Drag to move • Select to resize"); help.setTextColor(Color.WHITE); help.setTextSize(16); bar.addView(help,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
		// Reset also clears the selection and disables the slider, so no later slider change can
		// resize a control the user no longer sees selected.
		Button reset = new Button(this); reset.setText("Reset"); reset.setOnClickListener(v->{System.arraycopy(DEFAULT_X,0,x,0,x.length);System.arraycopy(DEFAULT_Y,0,y,0,y.length);Arrays.fill(sizes,1f);preview.selected=-1;sizeSlider.setEnabled(false);savePositions();preview.invalidate();}); bar.addView(reset);
		Button done = new Button(this); done.setText("Done"); done.setOnClickListener(v->finish()); bar.addView(done); root.addView(bar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(56)));
		// Progress 0..85 maps to size 0.65 + p/100, which is 0.65..1.50, the same range
		// loadPositions clamps to; the starting 35 gives 1.00.
		sizeSlider = new SeekBar(this); sizeSlider.setMax(85); sizeSlider.setProgress(35); sizeSlider.setEnabled(false); sizeSlider.setProgressTintList(ColorStateList.valueOf(Color.rgb(230,197,125))); sizeSlider.setThumbTintList(ColorStateList.valueOf(Color.rgb(240,220,170)));
		// Only user-driven changes apply, so setProgress during touch-down does not rewrite the
		// size; progress 50 gives 1.15, shown as "115%", and saves on every step.
		sizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int progress,boolean fromUser){if(fromUser&&preview!=null&&preview.selected>=0){sizes[preview.selected]=.65f+progress/100f;help.setText(NAMES[preview.selected]+" • "+Math.round(sizes[preview.selected]*100)+"%");preview.invalidate();savePositions();}} public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){}});
		bar.addView(sizeSlider,new LinearLayout.LayoutParams(dp(150),ViewGroup.LayoutParams.WRAP_CONTENT));
		preview=new Preview(this); root.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root);
	}
	/**
	 * Rounds to the nearest pixel, so 8dp at density 2.75 is 22.0 + 0.5, truncated to 22.
	 */
	private int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+.5f);}
	/**
	 * Sizes are clamped to 0.65..1.5 on load, but stored positions are taken as they are.
	 */
	private void loadPositions(){SharedPreferences p=getSharedPreferences(PREFS,MODE_PRIVATE);for(int i=0;i<NAMES.length;i++){String id=PREF_IDS[i];x[i]=p.getFloat("x_"+id,DEFAULT_X[i]);y[i]=p.getFloat("y_"+id,DEFAULT_Y[i]);sizes[i]=Math.max(.65f,Math.min(1.5f,p.getFloat("size_"+id,1f)));}}
	private void savePositions(){SharedPreferences.Editor e=getSharedPreferences(PREFS,MODE_PRIVATE).edit();for(int i=0;i<NAMES.length;i++){String id=PREF_IDS[i];e.putFloat("x_"+id,x[i]).putFloat("y_"+id,y[i]).putFloat("size_"+id,sizes[i]);}e.apply();}

	private final class Preview extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final ControlArtwork artwork=new ControlArtwork(); private int selected=-1; private float dx,dy; private boolean dragging;
		Preview(Context c){super(c);}
		/**
		 * Base button radius is 7.8% of the shorter side with a 42px floor; a 1080px side gives
		 * about 84px.
		 */
		private float radius(){return Math.max(42,Math.min(getWidth(),getHeight())*.078f);}
		private float cx(int i){return x[i]*getWidth();}private float cy(int i){return y[i]*getHeight();}
		/**
		 * MOVE and LOOK have their own larger radii with 80px and 64px floors, and ENTER is 82% of
		 * a normal button; all are scaled by the control's size.
		 */
		private float elementRadius(int i){float size=Math.min(getWidth(),getHeight());if(i==8)return Math.max(80,size*.175f)*sizes[i];if(i==9)return Math.max(64,size*.140f)*sizes[i];return radius()*(i==7?.82f:1f)*sizes[i];}
		@Override protected void onDraw(Canvas c){
			c.drawColor(Color.rgb(9,11,15));
			// Sticks are drawn with a zero knob offset, and each label sits below the circle by
			// 1.3 text heights.
			for(int i=0;i<NAMES.length;i++){float px=cx(i),py=cy(i),r=elementRadius(i);if(i>=8)artwork.stick(c,px,py,r,0,0,i==selected);else artwork.button(c,px,py,r,i,i==selected);paint.setColor(i==selected?0xFFFFDFA0:0xFFAAB0B7);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(Math.max(12,radius()*.24f));c.drawText(NAMES[i]+(i>=8?" (floating)":""),px,py+r+paint.getTextSize()*1.3f,paint);}
		}
		/**
		 * Touch-down picks the control whose centre is nearest among those within 1.15 times their
		 * radius, and remembers the finger's offset from the centre in dx and dy so the control
		 * does not jump when dragged. The slider is synced from the size, so 1.2 gives progress
		 * 55.
		 */
		@Override public boolean onTouchEvent(MotionEvent e){float px=e.getX(),py=e.getY();if(e.getActionMasked()==MotionEvent.ACTION_DOWN){selected=-1;float best=Float.MAX_VALUE;for(int i=0;i<NAMES.length;i++){float sx=px-cx(i),sy=py-cy(i),d=sx*sx+sy*sy,hitR=elementRadius(i)*1.15f;if(d<=hitR*hitR&&d<best){best=d;selected=i;}}dragging=selected>=0;sizeSlider.setEnabled(dragging);if(dragging){dx=px-cx(selected);dy=py-cy(selected);sizeSlider.setProgress(Math.round((sizes[selected]-.65f)*100));help.setText(NAMES[selected]+" • "+Math.round(sizes[selected]*100)+"%");}invalidate();return true;}
			if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&selected>=0&&dragging){
				// Margins equal one base radius as a fraction of the view, capped at 8% across and
				// 10% down; Math.max(1, …) avoids dividing by zero before layout.
				float marginX=Math.min(.08f,radius()/Math.max(1,getWidth())),marginY=Math.min(.10f,radius()/Math.max(1,getHeight()));
				x[selected]=Math.max(marginX,Math.min(1-marginX,(px-dx)/Math.max(1,getWidth())));
				y[selected]=Math.max(marginY,Math.min(1-marginY,(py-dy)/Math.max(1,getHeight())));
				invalidate();return true;
			}
			// The selection survives release so the slider can still resize it, while dragging
			// stops until the next touch-down.
			if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL){
				if(selected>=0)savePositions();
				dragging=false;invalidate();return true;
			}return true;
		}
	}
}
