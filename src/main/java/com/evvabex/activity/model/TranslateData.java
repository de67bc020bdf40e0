/*
 * Holds one translation record: source and target text with their languages, speech values for
 * each side, furigana readings, the AI style and model used, and confidence scores. Extending
 * LitePal's DataSupport lets the record be saved to and queried from the local database, with each
 * non-static field mapped to a column. Every field has a plain getter and setter with no checks,
 * so callers decide what each string holds.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

/**
 * 翻译数据封装类
 */
public class TranslateData extends DataSupport {
  /**
   * Source-side text. inputLanguage, inputSpeech and jpInputTextFurigana describe the same side.
   */
  private String inputText;
  private String inputLanguage;
  /**
   * Target-side text, described further by translateLanguage, translateSpeech and
   * jpTranslateTextFurigana. originalTranslation is a separate field, so setting this one leaves
   * it unchanged.
   */
  private String translateText;
  private String translateLanguage;
  private String inputSpeech;
  private String translateSpeech;
  /**
   * read, bgType and evaluated are primitive ints, so a record that never had them set holds 0
   * rather than null.
   */
  private int read;
  private int bgType;
  private int evaluated;
  private String jpInputTextFurigana; // 原文注音
  private String jpTranslateTextFurigana; // 翻译文注音
  private String tmpStyle; // 翻译风格
  private String aiStyleName; // 翻译风格名称
  private String aiModelValue; // 设置的AI模型
  private String originalTranslation; // 初次翻译结果

  /**
   * time is kept as text rather than a number, and its format is whatever the caller passes to
   * setTime.
   */
  private String time;
  private int type;
  /**
   * The two confidence scores are boxed Double, so unlike the int fields they stay null when never
   * set. Unboxing a null one into a double throws NullPointerException.
   */
  private Double asrConfidence;
  private Double transConfidence;
  private String transType; // 翻译类型


  public String getAiModelValue() {
    return aiModelValue;
  }

  public String getAiStyleName() {
    return aiStyleName;
  }

  public Double getAsrConfidence() {
    return asrConfidence;
  }

  public int getBgType() {
    return bgType;
  }

  public int getEvaluated() {
    return evaluated;
  }

  public String getInputLanguage() {
    return inputLanguage;
  }

  public String getInputSpeech() {
    return inputSpeech;
  }

  public String getInputText() {
    return inputText;
  }

  public String getJpInputTextFurigana() {
    return jpInputTextFurigana;
  }

  public String getJpTranslateTextFurigana() {
    return jpTranslateTextFurigana;
  }

  public String getOriginalTranslation() {
    return originalTranslation;
  }

  public int getRead() {
    return read;
  }

  public String getTime() {
    return time;
  }

  public String getTmpStyle() {
    return tmpStyle;
  }

  public Double getTransConfidence() {
    return transConfidence;
  }

  public String getTransType() {
    return transType;
  }

  public String getTranslateLanguage() {
    return translateLanguage;
  }

  public String getTranslateSpeech() {
    return translateSpeech;
  }

  public String getTranslateText() {
    return translateText;
  }

  public int getType() {
    return type;
  }

  public void setAiModelValue(String aiModelValue) {
    this.aiModelValue = aiModelValue;
  }

  public void setAiStyleName(String aiStyleName) {
    this.aiStyleName = aiStyleName;
  }

  public void setAsrConfidence(Double asrConfidence) {
    this.asrConfidence = asrConfidence;
  }

  public void setBgType(int bgType) {
    this.bgType = bgType;
  }

  public void setEvaluated(int evaluated) {
    this.evaluated = evaluated;
  }

  public void setInputLanguage(String inputLanguage) {
    this.inputLanguage = inputLanguage;
  }

  public void setInputSpeech(String inputSpeech) {
    this.inputSpeech = inputSpeech;
  }

  public void setInputText(String inputText) {
    this.inputText = inputText;
  }

  public void setJpInputTextFurigana(String jpInputTextFurigana) {
    this.jpInputTextFurigana = jpInputTextFurigana;
  }

  public void setJpTranslateTextFurigana(String jpTranslateTextFurigana) {
    this.jpTranslateTextFurigana = jpTranslateTextFurigana;
  }

  public void setOriginalTranslation(String originalTranslation) {
    this.originalTranslation = originalTranslation;
  }

  public void setRead(int read) {
    this.read = read;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public void setTmpStyle(String tmpStyle) {
    this.tmpStyle = tmpStyle;
  }

  public void setTransConfidence(Double transConfidence) {
    this.transConfidence = transConfidence;
  }

  public void setTransType(String transType) {
    this.transType = transType;
  }

  public void setTranslateLanguage(String translateLanguage) {
    this.translateLanguage = translateLanguage;
  }

  public void setTranslateSpeech(String translateSpeech) {
    this.translateSpeech = translateSpeech;
  }

  public void setTranslateText(String translateText) {
    this.translateText = translateText;
  }

  public void setType(int type) {
    this.type = type;
  }
}
