package com.miraro.chatbot.PhotoView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The full-size picture view of the chat window.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super has read the attributes, so an XML scaleType is overridden by
        // FIT_CENTER.
        reset();
    }

    /** Back to the whole picture, fitted and centred. */
    public void reset() {
        // Drops any zoom or pan kept in the image matrix.
        setImageMatrix(new Matrix());
        setScaleType(ScaleType.FIT_CENTER);
    }
}
