package com.hp.magellan.imc;

/**
 * Receives the outcome of an asynchronous lookup when it completes.
 */
public interface AsyncDoneCallback<T> {
    void onDone (T result);
}
