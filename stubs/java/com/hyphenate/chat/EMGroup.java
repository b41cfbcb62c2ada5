// Stands in for the IM chat SDK (Hyphenate): a group as the in-process server holds it (read live).
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    final String id;
    String name;
    final String description;
    String owner;
    /** Members other than the owner, in joining order. */
    final List<String> members = new ArrayList<>();

    EMGroup(String id, String name, String description, String owner) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.owner = owner;
    }

    public String getGroupName() {
        synchronized (EMServer.LOCK) {
            return name;
        }
    }

    public String getOwner() {
        synchronized (EMServer.LOCK) {
            return owner;
        }
    }

    /** The members, not counting the owner. */
    public List<String> getMembers() {
        synchronized (EMServer.LOCK) {
            return new ArrayList<>(members);
        }
    }

    boolean isIn(String user) {
        for (String u : everyone()) {
            if (u.equalsIgnoreCase(user)) {
                return true;
            }
        }
        return false;
    }

    /** Owner first, then the members. */
    List<String> everyone() {
        List<String> all = new ArrayList<>();
        all.add(owner);
        all.addAll(members);
        return all;
    }
}
