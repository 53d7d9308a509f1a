/*
 * Stand-in for the zoomable image view library, which no registry here serves: the ImageView that
 * the screens draw each page into. No zoom member is called, so none is written.
 */
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
