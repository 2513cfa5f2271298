// Stand-in for the Facebook SDK's com.facebook.share.Sharer.
package com.facebook.share;

public interface Sharer {
    /**
     * No post id in this stub, unlike the real Result, which has getPostId.
     */
    class Result {
    }
}
