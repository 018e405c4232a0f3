/*
 * Custom view that draws one of three status bitmaps centred in the view, picked by state 0, 1 or
 * 2. In state 1 it also strokes a dashed horizontal line across the middle of the status bitmap
 * and shifts the dash phase by one each frame, so the dashes move. In state 2 it draws a shield
 * bitmap that grows in along a bounce curve and then stays at full size. onSizeChanged fixes the
 * bitmap positions and the dash path. onDraw ends by invalidating itself, so the view redraws
 * every frame while it is shown.
 */
package com.valtavo.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.blinkvpn.free.app.R;

public class ConnectionStateView extends View {

    public ConnectionStateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This runs before the paints and shield bitmap exist, which works because setState only
        // loads the status bitmap.
        setState(0);

        bitmapPaint = new Paint();

        dashPaint = new Paint();
        dashPaint.setARGB(210, 61, 208, 37);
        dashPaint.setStyle(Paint.Style.STROKE);
        // 7dp converted to pixels; the same value is used as the length of each dash and each gap.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                context.getResources().getDisplayMetrics());
        dashPaint.setStrokeWidth(strokeWidth);

        shieldPaint = new Paint();
        shieldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shield);
        // Four bounces, which selects the four-arc widths and heights in BounceCurve.
        bounceCurve = new BounceCurve(4);
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.drawBitmap(statusBitmap, statusX, statusY, bitmapPaint);

        // dashPath stays null until the first onSizeChanged, so nothing dashed is drawn before
        // layout.
        if (state == 1 && dashPath != null)
        {
            canvas.drawPath(dashPath, dashPaint);

            // The effect is set after drawing, so it applies from the next frame; decrementing the
            // phase each frame slides the dash pattern by one pixel.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{strokeWidth, strokeWidth}, dashPhase--));

            // Only a frame drawn in state 1 clears this flag, so after a finished shield animation
            // a later return to state 2 shows a static shield unless state 1 was drawn in between.
            animationDone = false;
        }

        if (state == 2)
        {
            if (!animationDone) {
                Matrix m = new Matrix();

                canvas.save();

                // With four bounces the scale runs from 0 at progress 0 to 1 at progress 0.34,
                // then dips and recovers through smaller and smaller bounces.
                final float scale = bounceCurve.interpolate(bounceProgress);

                // Moving the bitmap centre to the origin before scaling makes it grow about its
                // centre; the last translate puts that centre at the centred shield position.
                m.preTranslate(-shieldBitmap.getWidth()/2, -shieldBitmap.getHeight()/2);
                m.postScale(scale, scale);
                m.postTranslate(shieldX + shieldBitmap.getWidth()/2, shieldY + shieldBitmap.getHeight()/2);

                // Alpha follows scale, so the shield fades in as it grows; interpolate stays
                // between 0 and 1 here, keeping alpha within 0..255.
                shieldPaint.setAlpha((int) (scale*255f));

                canvas.drawBitmap(shieldBitmap, m, shieldPaint);

                canvas.restore();

                // Steps of 0.02 reach 1 after about 50 frames, after which the shield is drawn
                // unscaled.
                bounceProgress+=0.02f;

                if (bounceProgress >= 1f) {
                    bounceProgress = 0f;
                    animationDone = true;
                }
            } else {
                canvas.drawBitmap(shieldBitmap, shieldX, shieldY, shieldPaint);
            }
        }

        invalidate();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // Values outside 0..2 are ignored and leave the current state and bitmap unchanged.
        if (state >= 0 && state <= 2)
        {
            this.state = state;

            switch (state)
            {
                case 0:
                    statusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.status_disconnected);
                    break;
                case 1:
                    statusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.status_connecting);
                    break;
                case 2:
                    statusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.status_connected);
                    break;
            }

            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Centres both bitmaps; with odd leftover space, integer division puts the extra pixel on
        // the right or bottom.
        statusX = (getWidth() - statusBitmap.getWidth())/2;
        statusY = (getHeight() - statusBitmap.getHeight())/2;

        shieldX = (getWidth() - shieldBitmap.getWidth())/2;
        shieldY = (getHeight() - shieldBitmap.getHeight())/2;

        // The dash spans 26% to 74% of the status bitmap width at its vertical middle; for a
        // 200-pixel bitmap that is statusX+52 to statusX+148.
        int dashFrom = statusX + (int) (statusBitmap.getWidth() * DASH_START_OFFSET);
        int dashTo   = statusX + (int) (statusBitmap.getWidth() * DASH_FINISH_OFFSET);
        int dashPosY = statusY + statusBitmap.getHeight() / 2;

        dashPath = new Path();
        dashPath.moveTo(dashFrom, dashPosY);
        dashPath.lineTo(dashTo, dashPosY);
    }

    /*
    Bouncing curve made of parabolic arcs; widths and heights describe each bounce.
    */
    public static class BounceCurve {
        final float[] widths;
        final float[] heights;

        public BounceCurve(int bounces) {
            // Only 2 to 5 bounces have a table below; any other count throws.
            if (bounces < 2 || bounces > 5) {
                throw new IllegalArgumentException("bounces cannot be < 2 or > 5: " + bounces);
            }
            widths = new float[bounces];
            heights = new float[bounces];
            heights[0] = 1f;

            switch (bounces) {
                case 2:
                    widths[0] = 0.6f;
                    widths[1] = 0.4f;
                    heights[1] = 0.33f;
                    break;
                case 3:
                    widths[0] = 0.4f;
                    widths[1] = 0.4f;
                    widths[2] = 0.2f;
                    heights[1] = 0.33f;
                    heights[2] = 0.1f;
                    break;
                case 4:
                    widths[0] = 0.34f;
                    widths[1] = 0.34f;
                    widths[2] = 0.2f;
                    widths[3] = 0.15f;
                    heights[1] = 0.26f;
                    heights[2] = 0.11f;
                    heights[3] = 0.03f;
                    break;
                case 5:
                    widths[0] = 0.3f;
                    widths[1] = 0.3f;
                    widths[2] = 0.2f;
                    widths[3] = 0.1f;
                    widths[4] = 0.1f;
                    heights[1] = 0.45f;
                    heights[2] = 0.3f;
                    heights[3] = 0.15f;
                    heights[4] = 0.06f;
                    break;
            }
            // The first arc is doubled because interpolate starts halfway into it, so only its
            // rising half is used.
            widths[0] *= 2;
        }

        public float interpolate(float input) {
            float y = 0;
            float x = input;

            // Each arc gives 1 - 4·h·t·(1 - t), where t is the position within the arc and h its
            // height. With 4 bounces, input 0 gives x = 0.34 in the 0.68-wide first arc, so t =
            // 0.5 and the result is 0. Input 0.34 gives t = 1 and a result of 1.
            x += widths[0] / 2;

            float width = 0;

            for (int i = 0, bouncesLength = widths.length; i < bouncesLength; i++) {
                width = widths[i];
                if (x <= width) {
                    y = heights[i];
                    break;
                }
                x -= width;
            }
            // If x passes every width, the loop ends with y still 0, so z is 0 and the result is
            // 1.
            x /= width;

            float z = 4 / width * y * x;
            return 1 - (z - z * x) * width;
        }
    }

    private int state;

    private Bitmap statusBitmap;
    private Paint bitmapPaint;

    private int statusX;
    private int statusY;

    private final static float DASH_START_OFFSET = 0.26f;
    private final static float DASH_FINISH_OFFSET = 0.74f;

    private Paint dashPaint;
    private Path dashPath;

    private float strokeWidth;
    private int dashPhase;

    private Bitmap shieldBitmap;
    private Paint shieldPaint;

    private int shieldX;
    private int shieldY;

    private float bounceProgress;
    private boolean animationDone;
    private BounceCurve bounceCurve;
}
