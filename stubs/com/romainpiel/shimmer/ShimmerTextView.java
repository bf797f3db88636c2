package com.romainpiel.shimmer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the Shimmer library's text view: while shimmering, its text is painted with a
 * highlight of reflectionColor that moves with the animated property gradientX.
 */
public class ShimmerTextView extends TextView implements c {

    private int reflectionColor = 0xFFFFFFFF;
    private float gradientX = 0f;
    private boolean shimmering = false;
    private boolean setUp = false;
    private d.a callback = null;
    private LinearGradient gradient = null;
    private final Matrix matrix = new Matrix();

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray values = context.obtainStyledAttributes(attrs, a.a_2.ShimmerView);
        reflectionColor = values.getColor(a.a_2.ShimmerView_reflectionColor, reflectionColor);
        values.recycle();
    }

    public float getGradientX() {
        return gradientX;
    }

    public void setGradientX(float gradientX) {
        this.gradientX = gradientX;
        invalidate();
    }

    @Override
    public void setShimmering(boolean shimmering) {
        this.shimmering = shimmering;
    }

    @Override
    public boolean a() {
        return setUp;
    }

    @Override
    public void setAnimationSetupCallback(d.a callback) {
        this.callback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int textColor = getCurrentTextColor();
        gradient = new LinearGradient(-w, 0, 0, 0, new int[]{textColor, reflectionColor, textColor},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        setUp = true;
        if (callback != null)
            callback.a(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shimmering && gradient != null) {
            matrix.setTranslate(2 * gradientX, 0);
            gradient.setLocalMatrix(matrix);
            getPaint().setShader(gradient);
        } else {
            getPaint().setShader(null);
        }
        super.onDraw(canvas);
    }
}
