/*
 * A touch pad that keeps a marker within a circle around the view's center. Touches become a
 * normalized offset, with the view's edges at ±1 and y growing upward. setMarkerNormalizedPosition
 * clamps the length of that offset to 0.5, maps it back to pixels and requests a redraw, and
 * onDraw centers the marker bitmap on that point. onSizeChanged supplies the center the mapping
 * adds, and it places the marker only on the first layout.
 */
package com.brivirex.billiards.android.game.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.badlogic.gdx.math.Vector2;
import com.brivirex.billiards.R;

/*
 * Маркер рисуется относительно центра
 */
public final class OffsetImage extends AppCompatImageView {
    public final String tag = OffsetImage.class.getSimpleName();

    public final Bitmap markerImage = BitmapFactory.decodeResource(getResources(),
            R.drawable.offset_marker);
    public Bitmap markerBitmap;
    public final Vector2 offsetCenter = new Vector2();

    // в пикселях
    public Vector2 markerPosition = new Vector2();
    public Vector2 markerNormalizedPosition = new Vector2();
    public Vector2 initMarkerNormalizedPosition;

    public OffsetImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(R.drawable.offset_background);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event == null)
            return super.onTouchEvent(event);

        final float x;
        final float y;
        x = event.getX();
        y = event.getY();

        final Vector2 normPosition;
        normPosition = new Vector2();

        // setMarkerNormalizedPosition() сам обрежет длину элемента
        normPosition.x = (x - offsetCenter.x) / (getWidth() / 2f);
        normPosition.y = -(y - offsetCenter.y) / (getHeight() / 2f);
        setMarkerNormalizedPosition(normPosition);

        // Every action is consumed, including down, move and up, so the marker follows a drag.
        return true;
    }

    /*
     * Координаты для метода drawBitmap() сдвинуты на половину ширины/высоты
     * картинки
     */
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final Bitmap marker = markerBitmap;
        if (marker != null) {
            canvas.drawBitmap(marker, markerPosition.x - marker.getWidth() / 2f,
                    markerPosition.y - marker.getHeight() / 2f,
                    null);
        }
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float scale;
        float scaledW;
        float scaledH;

        // The marker height becomes a tenth of the view height, for example 10 px in a 100-px
        // view.
        scale = (float) h / (10 * markerImage.getHeight());
        scaledW = markerImage.getWidth() * scale;
        scaledH = markerImage.getHeight() * scale;

        markerBitmap = Bitmap.createScaledBitmap(markerImage,
                (int) scaledW, (int) scaledH,
                true);

        offsetCenter.set(getWidth() / 2f, getHeight() / 2f);

        // Only the first layout, with an old size of 0x0, places the marker, and the initial
        // vector is passed through uncopied.
        if (oldw == 0  &&  oldh == 0) {
            setMarkerNormalizedPosition(initMarkerNormalizedPosition != null ?
                    initMarkerNormalizedPosition :
                    new Vector2());
        }
        new StringBuilder("onSizeChanged: offsetCenter=").append(offsetCenter).toString();
    }

    public final Vector2 getInitMarkerNormalizedPosition() {
        return initMarkerNormalizedPosition;
    }

    public final Vector2 getMarkerNormalizedPosition() {
        return markerNormalizedPosition;
    }

    public final void setInitMarkerNormalizedPosition(final Vector2 initMarkerNormalizedPosition) {
        this.initMarkerNormalizedPosition = initMarkerNormalizedPosition;
    }

    public final void setMarkerNormalizedPosition(final Vector2 value) {
        markerNormalizedPosition = value;
        // The vector is stored without copying and setLength changes it in place, so the caller's
        // vector is shortened too; (0.5, 0.5) has length about 0.707 and becomes about (0.354,
        // 0.354).
        if (markerNormalizedPosition.len() > 0.5f)
            markerNormalizedPosition.setLength(0.5f);

        // This inverts the touch mapping: in the 200x100 view, (0.354, 0.354) gives (135.4, 32.3)
        // pixels.
        markerPosition = new Vector2(markerNormalizedPosition.x * (getWidth() / 2f),
                -markerNormalizedPosition.y * (getHeight() / 2f))
                .add(offsetCenter);

        postInvalidate();
    }
}
