/*
 * Stand-in for the like-button library's button, which no registry here serves: a small working
 * replacement with the called members only. A tap toggles the liked state and tells the
 * OnLikeListener; setLiked sets the state without telling it. Liked shows a red dot, not liked a
 * pale one.
 */
package com.like;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LikeButton extends ImageView {

    private final GradientDrawable drawable = new GradientDrawable();
    private boolean liked;
    private OnLikeListener onLikeListener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable.setShape(GradientDrawable.OVAL);
        setImageDrawable(drawable);
        setLiked(false);
        super.setOnClickListener(view -> {
            setLiked(!liked);
            if (onLikeListener != null) {
                if (liked) {
                    onLikeListener.liked(this);
                } else {
                    onLikeListener.unLiked(this);
                }
            }
        });
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
        drawable.setColor(liked ? Color.rgb(0xE5, 0x39, 0x35) : Color.argb(0x80, 0xBD, 0xBD, 0xBD));
    }

    public void setOnLikeListener(OnLikeListener onLikeListener) {
        this.onLikeListener = onLikeListener;
    }
}
