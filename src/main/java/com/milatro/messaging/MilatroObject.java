package com.milatro.messaging;

/** A stored object that a change can be about. */
public interface MilatroObject {
    String getId();

    String getLocalId();
}
