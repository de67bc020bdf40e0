/*
 * Holds two strings with getters only; nothing in the class assigns either field.
 */
package com.evvabex.activity.model;

/** One entry of the country zone list: its name and its dialling zone ("+86"). */
public class Country {
    private String name, zone;

    public String getName() {
        return name;
    }

    public String getZone() {
        return zone;
    }
}
