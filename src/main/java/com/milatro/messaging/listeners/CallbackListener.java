package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/** Hands on the result of a request, or its error. */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}
