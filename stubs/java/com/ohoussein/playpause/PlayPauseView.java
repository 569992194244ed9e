// Stand-in for com.ohoussein.playpause.PlayPauseView: a button that draws a solid play triangle or
// two solid pause bars.
package com.ohoussein.playpause;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PlayPauseView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    // true while the play icon is shown
    private boolean isPlay = true;

    public PlayPauseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayPauseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.DKGRAY);
    }

    /** true shows the play icon, false the pause icon. */
    public void change(boolean isPlay) {
        // Switches at once; the library's view animates.
        this.isPlay = isPlay;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The icon fills the middle half of the view.
        float size = Math.min(getWidth(), getHeight()) / 2f;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        if (isPlay) {
            path.reset();
            path.moveTo(left, top);
            path.lineTo(left + size, top + size / 2f);
            path.lineTo(left, top + size);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            float barWidth = size / 3f;
            canvas.drawRect(left, top, left + barWidth, top + size, paint);
            canvas.drawRect(left + size - barWidth, top, left + size, top + size, paint);
        }
    }
}
