package com.milatro.video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Another user in a room, with the tracks that they publish. */
public class RemoteParticipant {
    public final String id;
    public final Map<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public RemoteParticipant(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
