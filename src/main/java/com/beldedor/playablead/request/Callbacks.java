/*
 * Two callback interfaces: one receives a value, one signals completion.
 */
package com.beldedor.playablead.request;

public class Callbacks {
    public interface ValueCallback<T> {
        void onValue(T value);
    }
    public interface CompleteCallback {
        void onComplete();
    }
}
