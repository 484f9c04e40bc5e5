package com.milatro.video;

/** This user in a room. */
public class LocalParticipant {
    public final String id;

    public LocalParticipant(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
