/*
 * Mutable bean for one received recognition or translation message, read by consumers such as
 * InterpreterListener.onAsrResult. It holds a result code, a status string, text, a target and an
 * end flag, plus a nested LangBean with source and target language codes, all filled through
 * setters.
 */
package com.evvabex.activity.interpreter.entity;

public class CaiyunxiaoyiReceive {

    /**
     * Primitive, so end reads false until setEnd is called.
     */
    private boolean end;
    private int rc;
    private String target;
    private String text;
    private String status;
    /**
     * Null until setLang is called; callers reading the language codes must check it first.
     */
    private LangBean lang;

    public LangBean getLang() {
        return lang;
    }

    public int getRc() {
        return rc;
    }

    public String getStatus() {
        return status;
    }

    public String getTarget() {
        return target;
    }

    public String getText() {
        return text;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public void setLang(LangBean lang) {
        this.lang = lang;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Static nested class, so a LangBean can be created without an enclosing receive object.
     */
    public static class LangBean {

        private String source_lang;
        private String target_lang;

        public String getSource_lang() {
            return source_lang;
        }

        public String getTarget_lang() {
            return target_lang;
        }

        public void setSource_lang(String source_lang) {
            this.source_lang = source_lang;
        }

        public void setTarget_lang(String target_lang) {
            this.target_lang = target_lang;
        }
    }
}
