/*
 * Draws a TextView's text with a two-color linear gradient. The colors and a direction flag come
 * from XML attributes, and the gradient shader is rebuilt only when the layout bounds change.
 */
package com.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.app.truefutv.R;

public class GradientTextView extends TextView {

    private int startColor = Color.BLUE;
    private int endColor = Color.GREEN;
    private boolean isVertical;

    public GradientTextView(Context context) {
        super(context);
        init(context, null);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Reads styleable entries by index: a flag at 1 and colors at 0 and 2, with the field values
     * as defaults. It recycles the TypedArray after reading, as the platform requires.
     */
    private void init(Context ctx, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.GradientTextView);
            isVertical = ta.getBoolean(1, false);
            startColor = ta.getColor(0, startColor);
            endColor = ta.getColor(2, endColor);
            ta.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With the flag set, the gradient runs diagonally from the origin to the text width and
        // line height. Otherwise it runs straight down one line height. Either way it goes from
        // endColor to startColor and clamps past the ends.
        if (changed) {
            float textWidth = getPaint().measureText(getText().toString());
            if (isVertical)
                getPaint().setShader(new LinearGradient(0, 0, textWidth, getLineHeight(), endColor, startColor, Shader.TileMode.CLAMP));
            else
                getPaint().setShader(new LinearGradient(0, 0, 0, getLineHeight(), endColor, startColor, Shader.TileMode.CLAMP));
        }
    }
}
