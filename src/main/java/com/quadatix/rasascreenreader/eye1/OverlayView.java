package com.quadatix.rasascreenreader.eye1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * =============================================================================
 * OverlayView
 * =============================================================================
 *
 * <p>View مخصص فوق الصورة؛ لا يرسم حالياً أي شيء.
 */
public class OverlayView extends View {

    /** قلم الصندوق */
    private final Paint boxPaint = new Paint();

    /** قلم النص */
    private final Paint textPaint = new Paint();

    /**
     * المُنشئ في XML
     *
     * @param context السياق
     * @param attrs السمات
     */
    public OverlayView(Context context, AttributeSet attrs) {
        // This two-argument constructor is the one used when the view is inflated from layout XML.
        super(context, attrs);
        init();
    }

    /**
     * تهيئة الأقلام
     */
    private void init() {
        // قلم الصندوق
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(3f);

        // قلم النص
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(24f);
        textPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * ✅ مسح الرسم
     */
    public void clear() {
        // Since onDraw draws nothing, this only schedules a redraw of an empty view.
        invalidate();
    }

    /**
     * onDraw adds nothing to the base View, so the overlay stays blank.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
