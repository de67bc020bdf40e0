/*
 * Holds a mutable snapshot of document-processing state. It has integer status codes and progress
 * counters, readiness flags for preview and full outputs in PDF and DOCX, the Uncomparison
 * variants of those flags, a detail-display flag, and ocr and formula options. Setters store
 * values as given, with no range or consistency checks between fields. ocr and formula are the
 * only fields that do not start at zero or false.
 */
package com.evvabex.activity.interpreter.session;

import java.io.Serializable;

public class SolmeTiaStatus implements Serializable {

    /**
     * Raw integer codes; this class gives them no meaning and no range checks, and every counter
     * starts at 0.
     */
    private int status;
    private int previewStatus;
    private int uploadProgress;
    private int progress;
    private int uploadAndPreviewProgress;
    private int previewProgress;
    /**
     * All readiness flags start false and change only through their setters; no flag depends on
     * any progress value.
     */
    private boolean isPreviewPdfReady;
    private boolean isPreviewDocxReady;
    private boolean isFullPdfReady;
    private boolean isFullDocxReady;
    private boolean isFullUncomparisonDocxReady;
    private boolean isFullUncomparisonPdfReady;
    private boolean showStatusDetail;
    /**
     * These two options default to true, unlike every other boolean here.
     */
    private boolean ocr=true;
    private boolean formula=true;

    /**
     * These two accessors use a get prefix, while the other boolean getters use an is prefix.
     */
    public boolean getFormula() {
        return formula;
    }

    public void setFormula(boolean formula) {
        this.formula = formula;
    }

    public boolean getOcr() {
        return ocr;
    }

    public void setOcr(boolean ocr) {
        this.ocr = ocr;
    }

    public boolean isShowStatusDetail() {
        return showStatusDetail;
    }

    public void setShowStatusDetail(boolean showStatusDetail) {
        this.showStatusDetail = showStatusDetail;
    }

    public boolean isPreviewPdfReady() {
        return isPreviewPdfReady;
    }

    public void setPreviewPdfReady(boolean previewPdfReady) {
        isPreviewPdfReady = previewPdfReady;
    }

    public boolean isPreviewDocxReady() {
        return isPreviewDocxReady;
    }

    public void setPreviewDocxReady(boolean previewDocxReady) {
        isPreviewDocxReady = previewDocxReady;
    }

    public boolean isFullPdfReady() {
        return isFullPdfReady;
    }

    public int getUploadAndPreviewProgress() {
        return uploadAndPreviewProgress;
    }

    public void setUploadAndPreviewProgress(int uploadAndPreviewProgress) {
        this.uploadAndPreviewProgress = uploadAndPreviewProgress;
    }

    public boolean isFullDocxReady() {
        return isFullDocxReady;
    }


    public int getPreviewProgress() {
        return previewProgress;
    }

    public void setPreviewProgress(int previewProgress) {
        this.previewProgress = previewProgress;
    }


    public int getStatus() {
        return status;
    }

    public int getPreviewStatus() {
        return previewStatus;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public int getProgress() {
        return progress;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPreviewStatus(int previewStatus) {
        this.previewStatus = previewStatus;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFullPdfReady(boolean fullPdfReady) {
        isFullPdfReady = fullPdfReady;
    }

    public void setFullDocxReady(boolean fullDocxReady) {
        isFullDocxReady = fullDocxReady;
    }

    public boolean isFullUncomparisonDocxReady() {
        return isFullUncomparisonDocxReady;
    }

    public boolean isFullUncomparisonPdfReady() {
        return isFullUncomparisonPdfReady;
    }

    public void setFullUncomparisonDocxReady(boolean fullUncomparisonDocxReady) {
        isFullUncomparisonDocxReady = fullUncomparisonDocxReady;
    }

    public void setFullUncomparisonPdfReady(boolean fullUncomparisonPdfReady) {
        isFullUncomparisonPdfReady = fullUncomparisonPdfReady;
    }


    /**
     * The text includes only the three progress counters, the two status codes and the two DOCX
     * flags. previewProgress, the PDF flags, the Uncomparison flags, showStatusDetail, ocr and
     * formula are left out.
     */
    @Override
    public String toString() {
        return "uploadProgress:"
                + uploadProgress
                + " - uploadAndPreviewProgress:"
                + uploadAndPreviewProgress
                + " - progress:"
                + progress
                + " - preview status:"
                + previewStatus
                + " - status:"
                + status + " - isPreviewDocxReady:"
                + isPreviewDocxReady + " - isFullDocxReady:"
                + isFullDocxReady;
    }
}
