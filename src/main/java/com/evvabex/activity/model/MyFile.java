/*
 * Names its fields after the server's snake_case keys, which is what lets the JSON bind to them,
 * so renaming a field breaks reading. Most fields have setters, so an entry can be updated in
 * place; status, doc_size, is_preview_pdf_ready and pdf_is_unsearchable have getters only and keep
 * the parsed values. The nested Dict and DictName types hold the dictionary names attached to the
 * entry.
 */
package com.evvabex.activity.model;

import java.util.List;

/**
 * One translated document as listed by the server ("doc_translateds"), read with Gson. docQueueId is
 * set only on a document added on this device and still waiting for its server id.
 */
public class MyFile {
    private String id;
    private String filename;
    private String file_type;
    private String trans_type;
    /**
     * status, translate_status and preview_status are separate strings with no values fixed here,
     * so each is compared as text.
     */
    private String status;
    private String translate_status;
    private String preview_status;
    /**
     * No range check here; an entry read without a progress value holds 0.
     */
    private int progress;
    /**
     * Size as text, so any arithmetic needs parsing.
     */
    private String doc_size;
    /**
     * A double, so a fractional value such as 12.5 keeps its .5; casting it to long drops that
     * part.
     */
    private double created_at;
    /**
     * Null when the entry has no dictionary names, and each list inside may be null or empty, so
     * check every level before iterating.
     */
    private DictName dict_name;
    private boolean is_preview_docx_ready;
    private boolean is_preview_pdf_ready;
    private boolean academic_mode;
    private boolean pdf_is_unsearchable;
    private String docQueueId;

    /**
     * Public fields with setters but no getters, so readers access name and name_zh directly.
     */
    public static class Dict {
        public String name;
        public String name_zh;

        public void setName(String name) {
            this.name = name;
        }

        public void setName_zh(String name_zh) {
            this.name_zh = name_zh;
        }
    }

    /**
     * Groups names into the common list and the custom list; either list may be absent.
     */
    public static class DictName {
        private List<Dict> common_dict;
        private List<Dict> custom_dict;

        public List<Dict> getCommon_dict() {
            return common_dict;
        }

        public void setCommon_dict(List<Dict> common_dict) {
            this.common_dict = common_dict;
        }

        public List<Dict> getCustom_dict() {
            return custom_dict;
        }

        public void setCustom_dict(List<Dict> custom_dict) {
            this.custom_dict = custom_dict;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getTrans_type() {
        return trans_type;
    }

    public void setTrans_type(String trans_type) {
        this.trans_type = trans_type;
    }

    public String getStatus() {
        return status;
    }

    public String getTranslate_status() {
        return translate_status;
    }

    public void setTranslate_status(String translate_status) {
        this.translate_status = translate_status;
    }

    public String getPreview_status() {
        return preview_status;
    }

    public void setPreview_status(String preview_status) {
        this.preview_status = preview_status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDoc_size() {
        return doc_size;
    }

    public double getCreated_at() {
        return created_at;
    }

    public void setCreated_at(double created_at) {
        this.created_at = created_at;
    }

    public DictName getDict_name() {
        return dict_name;
    }

    public void setDict_name(DictName dict_name) {
        this.dict_name = dict_name;
    }

    public boolean isIs_preview_docx_ready() {
        return is_preview_docx_ready;
    }

    public void setIs_preview_docx_ready(boolean is_preview_docx_ready) {
        this.is_preview_docx_ready = is_preview_docx_ready;
    }

    public boolean isIs_preview_pdf_ready() {
        return is_preview_pdf_ready;
    }

    public boolean isAcademic_mode() {
        return academic_mode;
    }

    public void setAcademic_mode(boolean academic_mode) {
        this.academic_mode = academic_mode;
    }

    public boolean isPdf_is_unsearchable() {
        return pdf_is_unsearchable;
    }

    public String getDocQueueId() {
        return docQueueId;
    }

    public void setDocQueueId(String docQueueId) {
        this.docQueueId = docQueueId;
    }
}
