/*
 * Draws touch-control graphics onto a Canvas: a virtual stick with a movable knob, and round
 * action buttons carrying one of eight line icons. Both methods share one Paint whose style,
 * colour and stroke width they reset before each shape. Icon Paths are built lazily into the field
 * p through line and poly, then stored in icons by id. They are drawn under a canvas translate and
 * scale, so one cached path fits any button radius.
 */
package com.obnevio.eduke32;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

final class ControlArtwork {
    /**
     * p is only the path under construction while an icon is first built; line and poly append to
     * it.
     */
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private final Path[] icons=new Path[8]; private Path p;
    /**
     * dx and dy are the knob's offset in units of the stick radius. The active flag only raises
     * alpha values.
     */
    void stick(Canvas c,float cx,float cy,float r,float dx,float dy,boolean active){
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(active?98:65,12,16,20)); c.drawCircle(cx,cy,r,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1.5f,r*.018f)); paint.setColor(Color.argb(active?170:100,245,245,238)); c.drawCircle(cx,cy,r*.96f,paint);
        paint.setColor(Color.argb(38,255,255,255)); c.drawCircle(cx,cy,r*.77f,paint);
        // The knob centre moves 0.57·r per unit of offset, so dx=1, dy=0 puts it at cx+0.57r.
        float kx=dx*r*.57f+cx, ky=dy*r*.57f+cy; paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(active?145:95,225,228,221)); c.drawCircle(kx,ky,r*.38f,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setColor(Color.argb(active?225:155,250,250,240)); c.drawCircle(kx,ky,r*.38f,paint);
        paint.setColor(Color.argb(35,255,255,255)); c.drawCircle(kx,ky,r*.29f,paint);
    }
    /**
     * action chooses the icon; values outside 0..7 are clamped, so -3 shows icon 0 and 12 shows
     * icon 7.
     */
    void button(Canvas c,float cx,float cy,float r,int action,boolean active){
        paint.setStyle(Paint.Style.FILL); paint.setColor(active?Color.argb(145,178,142,64):Color.argb(90,12,16,20)); c.drawCircle(cx,cy,r,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1.5f,r*.025f)); paint.setColor(active?Color.argb(235,255,218,130):Color.argb(155,245,245,235)); c.drawCircle(cx,cy,r*.96f,paint);
        paint.setColor(Color.argb(30,255,255,255)); c.drawCircle(cx,cy,r*.84f,paint);
        // After c.scale(r,r) one unit equals the radius, so the stroke width 0.065 becomes 0.065·r
        // pixels. Paint is still in STROKE style here, so every icon, including its circles, is
        // drawn as an outline.
        c.save(); c.translate(cx,cy); c.scale(r,r); paint.setColor(active?0xFFFFE7A8:0xEFF8F8ED); paint.setStrokeWidth(.065f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        // icon paths are built once in unit coordinates and cached
        int id=Math.max(0,Math.min(7,action)); if(icons[id]==null){p=new Path();switch(id){case 0:p.addCircle(0,0,.32f,Path.Direction.CW);line(c,-.54f,0,-.19f,0);line(c,.19f,0,.54f,0);line(c,0,-.54f,0,-.19f);line(c,0,.19f,0,.54f);break;case 1:p.addCircle(-.13f,-.38f,.085f,Path.Direction.CW);poly(c,-.13f,-.23f,-.06f,.08f,-.30f,.41f);poly(c,-.06f,.08f,.22f,.24f,.38f,.05f);poly(c,-.42f,-.08f,-.16f,-.20f,.13f,-.09f);poly(c,.25f,-.23f,.25f,-.52f,.12f,-.39f);line(c,.25f,-.52f,.39f,-.39f);break;case 2:poly(c,-.33f,.07f,-.47f,-.06f,-.39f,-.19f,-.23f,-.05f,-.23f,-.40f,-.12f,-.43f,-.10f,-.13f,-.08f,-.53f,.04f,-.53f,.07f,-.13f,.12f,-.44f,.23f,-.42f,.24f,-.10f,.31f,-.31f,.42f,-.26f,.32f,.27f,.17f,.43f,-.12f,.43f,-.33f,.07f);break;case 3:p.addCircle(-.10f,-.36f,.095f,Path.Direction.CW);poly(c,-.07f,-.19f,.19f,.04f,-.12f,.17f,-.24f,.43f,.11f,.43f);poly(c,.19f,.04f,.40f,.31f,.43f,.43f);poly(c,-.02f,-.10f,-.28f,.06f,-.43f,.01f);break;case 4:p.addRoundRect(-.42f,-.23f,.42f,.38f,.07f,.07f,Path.Direction.CW);poly(c,-.18f,-.23f,-.18f,-.43f,.18f,-.43f,.18f,-.23f);line(c,-.41f,.02f,.41f,.02f);line(c,0,-.06f,0,.12f);break;case 5:poly(c,-.47f,-.30f,.31f,-.30f,.31f,-.10f,-.04f,-.10f,-.13f,.25f,-.36f,.25f,-.28f,-.10f,-.47f,-.10f,-.47f,-.30f);poly(c,-.03f,.42f,.46f,.42f,.31f,.27f);line(c,.46f,.42f,.31f,.55f);break;case 6:poly(c,-.32f,-.47f,.03f,-.47f,.06f,-.02f,.42f,.17f,.47f,.39f,-.37f,.39f,-.37f,.13f,-.32f,-.47f);line(c,-.35f,.27f,.44f,.27f);line(c,.02f,-.02f,-.14f,.03f);break;default:poly(c,.36f,-.36f,.36f,.06f,-.38f,.06f,-.13f,-.19f);line(c,-.38f,.06f,-.13f,.31f);}icons[id]=p;}
        // restore removes the translate and scale. The cap goes back to BUTT so later drawing with
        // the shared paint doesn't keep round caps.
        c.drawPath(icons[id],paint); c.restore(); paint.setStrokeCap(Paint.Cap.BUTT);
    }
    private void line(Canvas c,float x1,float y1,float x2,float y2){p.moveTo(x1,y1);p.lineTo(x2,y2);}
    /**
     * v holds x,y pairs; the first pair starts a new subpath and each following pair adds a
     * straight segment.
     */
    private void poly(Canvas c,float... v){ p.moveTo(v[0],v[1]); for(int i=2;i<v.length;i+=2)p.lineTo(v[i],v[i+1]); }
}
