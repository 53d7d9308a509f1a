/*
 * Stand-in for the like-button library's listener, which no registry here serves: called members only.
 */
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
