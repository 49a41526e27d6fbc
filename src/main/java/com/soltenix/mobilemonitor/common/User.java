package com.soltenix.mobilemonitor.common;

import com.google.gson.Gson;

/**
 * A person using the device: the household member chosen in user identification, or the
 * configured GFKUID. Stored as JSON {"id": "..", "name": ".."}.
 */
public final class User {

    private String id;
    private String name;

    private User(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException if the text is no user JSON with an id
     */
    public static User createInstanceFromJson(String json) {
        User user = new Gson().fromJson(json, User.class);
        if (user == null || user.id == null) {
            throw new IllegalArgumentException("No user in '" + json + "'");
        }
        return user;
    }

    public static User createInstanceFromIdAndName(String id, String name) {
        return new User(id, name);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
