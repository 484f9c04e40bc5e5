/*
 * Pairs a stored conversation or message with the kind of change made to it, INSERT, UPDATE or
 * DELETE; both are fixed at construction.
 */
package com.milatro.messaging;

/** A change to a stored conversation or message. */
public class MilatroChange {
    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }

    public final Type type;
    public final MilatroObject object;

    public MilatroChange(Type type, MilatroObject object) {
        this.type = type;
        this.object = object;
    }

    public Type getChangeType() {
        return type;
    }

    public MilatroObject getObject() {
        return object;
    }
}
