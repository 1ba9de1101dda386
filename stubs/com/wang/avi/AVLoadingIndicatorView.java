package com.wang.avi;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AVLoadingIndicatorView library (not served): a plain square placeholder
 * that shows and hides; no animation.
 */
public class AVLoadingIndicatorView extends View {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A flat blue square here, whereas the library animates an indicator.
        setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
