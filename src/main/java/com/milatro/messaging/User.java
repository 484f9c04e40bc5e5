/*
 * A conversation participant: an id fixed at construction, plus a mutable name, avatar URL and
 * role, and the role starts as MEMBER. Role maps to the strings "admin" and "member" that storage
 * and requests carry.
 */
package com.milatro.messaging;

import java.io.Serializable;

/** A user, as a participant of a conversation. */
public class User implements Serializable {
    public String userId;
    public String name;
    public String avatarUrl;
    public Role role;

    public enum Role {
        ADMIN("admin"),
        MEMBER("member");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static Role getRole(String value) {
            // Only the exact string "admin" gives ADMIN; null, "Admin" or any other value falls
            // back to MEMBER.
            return "admin".equals(value) ? ADMIN : MEMBER;
        }
    }

    public User(String userId) {
        this.userId = userId;
        this.role = Role.MEMBER;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
