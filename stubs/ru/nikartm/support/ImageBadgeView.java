// Stand-in for the ru.nikartm image-support library, written from its callers; not the real library.
package ru.nikartm.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.nikartm.support.util.DensityUtils;

// An image with a counter badge drawn in a corner (position 0: top left, otherwise top right).
public class ImageBadgeView extends ImageView {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeValue;
    private boolean ovalAfterFirst;
    private int badgePosition;
    private boolean showCounter;
    private int badgePadding;

    public ImageBadgeView(Context context) {
        this(context, null);
    }

    public ImageBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getBadgeValue() {
        return badgeValue;
    }

    public ImageBadgeView setBadgeValue(int badgeValue) {
        this.badgeValue = badgeValue;
        invalidate();
        return this;
    }

    public ImageBadgeView setBadgeOvalAfterFirst(boolean ovalAfterFirst) {
        this.ovalAfterFirst = ovalAfterFirst;
        invalidate();
        return this;
    }

    public ImageBadgeView setBadgeTextSize(float textSize) {
        textPaint.setTextSize(DensityUtils.dpToPx(textSize));
        invalidate();
        return this;
    }

    public ImageBadgeView setBadgeTextFont(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
        return this;
    }

    public ImageBadgeView setBadgePosition(int badgePosition) {
        this.badgePosition = badgePosition;
        invalidate();
        return this;
    }

    public ImageBadgeView setShowCounter(boolean showCounter) {
        this.showCounter = showCounter;
        invalidate();
        return this;
    }

    public ImageBadgeView setBadgePadding(int badgePadding) {
        this.badgePadding = badgePadding;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeValue <= 0) {
            return;
        }
        String text = showCounter ? String.valueOf(badgeValue) : "";
        float height = textPaint.getTextSize() + 2 * DensityUtils.dpToPx(badgePadding);
        float width = ovalAfterFirst ? Math.max(height, textPaint.measureText(text) + height / 2) : height;
        float left = badgePosition == 0 ? 0 : getWidth() - width;
        canvas.drawRoundRect(left, 0, left + width, height, height / 2, height / 2, badgePaint);
        canvas.drawText(text, left + width / 2, (height - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}
