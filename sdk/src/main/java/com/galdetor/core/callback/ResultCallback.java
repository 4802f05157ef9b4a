/*
 * A generic one-method callback that receives one result of type T.
 */
package com.galdetor.core.callback;

public interface ResultCallback<T> {
    void onResult(T result);
}
