// Stand-in for the Facebook SDK (stubs/, see README).
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
