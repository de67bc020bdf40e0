/*
 * Getters only, with nothing in the class assigning the fields; the point change and the time stay
 * unparsed text that callers must convert.
 */
package com.evvabex.activity.model;

/** One line of the points history: the action that earned or spent points, the change, and when (epoch seconds). */
public class CMoneyRecord {
    private String action, point_effect, created_at;

    public String getAction() {
        return action;
    }

    public String getPoint_effect() {
        return point_effect;
    }

    public String getCreated_at() {
        return created_at;
    }
}
