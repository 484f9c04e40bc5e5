package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/** Hears each change to the stored conversations and messages. */
public interface ChangeEventListener {
    void onChangeEvent(MilatroChange change);
}
