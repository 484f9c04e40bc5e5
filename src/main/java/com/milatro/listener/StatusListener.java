package com.milatro.listener;

import com.milatro.exception.MilatroError;

/** Tells whether a request succeeded. */
public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }
}
