/*
 * Mutable error record passed to listeners' onError. It carries a numeric code and a message, plus
 * an optional time, input language and translation type.
 */
package com.evvabex.activity.interpreter.entity;

public class CError {
    private int code;
    private String msg;
    /**
     * Boxed Long, so an unset time is null rather than 0.
     */
    private Long time;
    private String inputLanguage;
    private String transType;

    /**
     * Short form for errors without context: time, inputLanguage and transType stay null, so
     * readers must handle null from those getters.
     */
    public CError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getInputLanguage() {
        return inputLanguage;
    }

    public String getMsg() {
        return msg;
    }

    public Long getTime() {
        return time;
    }
    public String getTransType() {
        return transType;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setInputLanguage(String inputLanguage) {
        this.inputLanguage = inputLanguage;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTime(Long time) {
        this.time = time;
    }
    public void setTransType(String transType) {
        this.transType = transType;
    }

    public CError(int code, String msg, Long time, String inputLanguage, String transType) {
        this.code = code;
        this.msg = msg;
        this.time = time;
        this.inputLanguage = inputLanguage;
        this.transType = transType;
    }
}
