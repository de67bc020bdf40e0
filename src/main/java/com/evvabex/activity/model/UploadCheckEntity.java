/*
 * Immutable holder for the values of an upload check: access id, callback, expiry, host, key,
 * policy and signature. Every field is final and set once through the constructor, and there are
 * no setters, so an instance cannot change after it is built.
 */
package com.evvabex.activity.model;

public final class UploadCheckEntity {
    public static final int $stable=0;

    private final String accessid;

    private final String callback;

    /**
     * expire is a double, not a long, so a whole-number expiry passes through floating point.
     */
    private final double expire;

    private final String host;

    private final String key;

    private final String policy;

    private final String signature;

    public UploadCheckEntity(String accessid, String callback, double expire, String host, String key, String policy, String signature) {
        this.accessid = accessid;
        this.callback = callback;
        this.expire = expire;
        this.host = host;
        this.key = key;
        this.policy = policy;
        this.signature = signature;
    }

    public final String getAccessid() {
        return this.accessid;
    }

    public final String getCallback() {
        return this.callback;
    }

    public final double getExpire() {
        return this.expire;
    }

    public final String getHost() {
        return this.host;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getPolicy() {
        return this.policy;
    }

    public final String getSignature() {
        return this.signature;
    }
}
