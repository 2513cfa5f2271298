/*
 * Resizes the activity's first content child to the window's visible height whenever a global
 * layout pass shows that height has changed. attach must run after the activity's content view is
 * set, because it takes child 0 of android.R.id.content and registers the layout listener on it.
 */
package com.miraro.chatbot.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 根据软键盘弹出情况调整内容视图高度
 */
public class SoftKeyboardResizer {

    private static SoftKeyboardResizer instance;

    private View contentView;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentParams;

    private SoftKeyboardResizer() {}

    /**
     * Each call creates a new instance and overwrites the static field. Each attach adds another
     * listener.
     */
    public static SoftKeyboardResizer getInstance() {

        instance = new SoftKeyboardResizer();
        return instance;
    }

    public void attach(Activity activity) {

        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayoutForKeyboard();
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustLayoutForKeyboard() {

        int visibleHeight = computeVisibleHeight();
        if (visibleHeight != lastVisibleHeight) {

            int screenHeight = contentView.getRootView().getHeight();
            int keyboardHeight = screenHeight - visibleHeight;
            // A gap above a quarter of the root height counts as a keyboard. With root 2000 and
            // visible 1200, the gap is 800, which is more than 500, so the height becomes 1200. A
            // smaller gap, such as visible 1900, sets the height back to the full root height of
            // 2000.
            if (keyboardHeight > screenHeight / 4) {

                contentParams.height = screenHeight - keyboardHeight;
            } else {

                contentParams.height = screenHeight;
            }
            contentView.requestLayout();
            // Stored only after a change, so later layout passes, including the one requestLayout
            // triggers, do nothing until the visible height moves again.
            lastVisibleHeight = visibleHeight;
        }
    }

    private int computeVisibleHeight() {

        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }
}
