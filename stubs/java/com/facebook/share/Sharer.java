// Stand-in for the Facebook SDK's Sharer: the result of a share, with the id of the post it made.
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
