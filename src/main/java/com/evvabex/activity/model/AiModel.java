/*
 * Describes one selectable AI model as received in JSON. Gson fills the annotated fields: names
 * and descriptions per language, integer feature flags, and lists of supported languages and
 * scenes. isSelected holds selection state and has no @SerializedName key. getShowName picks a
 * display name from the current keyboard language. clone returns a shallow copy whose fields can
 * be changed without touching the original's fields, though its lists stay shared. Apart from
 * those two methods, every member reads or writes one field.
 */
package com.evvabex.activity.model;

import android.content.Context;
import android.text.TextUtils;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AiModel implements Cloneable {
    @SerializedName("name")
    private String name;
    /**
     * The JSON key contains a hyphen, which is not legal in a Java identifier, so the annotation
     * is the only way to bind it to this field; the same applies to description_zh-Hant.
     */
    @SerializedName("name_zh-Hant")
    private String nameZhHant;
    @SerializedName("name_en")
    private String nameEn;
    @SerializedName("name_ja")
    private String nameJa;
    @SerializedName("name_vi")
    private String nameVi;
    @SerializedName("value")
    private String value;
    @SerializedName("model_icon")
    private String modelIcon;
    @SerializedName("tag_image")
    private String tagImage;
    @SerializedName("tag_text")
    private String tagText;
    @SerializedName("description")
    private String description;
    @SerializedName("description_zh-Hant")
    private String descriptionZhHant;
    @SerializedName("description_en")
    private String descriptionEn;
    @SerializedName("description_ja")
    private String descriptionJa;
    @SerializedName("description_vi")
    private String descriptionVi;
    /**
     * These are integer flags, as are styleEnable, quotaLimitEnable and saveTagInParser below;
     * when a key is absent from the JSON, the field keeps its Java default of 0.
     */
    @SerializedName("glossary_enable")
    private int glossaryEnable;
    @SerializedName("style_enable")
    private int styleEnable;
    @SerializedName("strict_vip_scene")
    private List<String> strictVipScene;
    /**
     * "default" is a Java keyword and cannot name a field, so the key is mapped onto isDefault
     * instead.
     */
    @SerializedName("default")
    private int isDefault;
    @SerializedName("quota_limit_enable")
    private int quotaLimitEnable;
    @SerializedName("save_tag_in_parser")
    private int saveTagInParser;
    @SerializedName("support_language")
    private List<String> supportLanguage;
    @SerializedName("lock_icon")
    private String lockIcon;
    @SerializedName("support_scene")
    private List<String> supportScene;
    /**
     * Starts false on construction; within this class it changes only through setSelected.
     */
    private boolean isSelected = false;

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public String getDescriptionJa() {
        return descriptionJa;
    }

    public String getDescriptionVi() {
        return descriptionVi;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionZhHant() {
        return descriptionZhHant;
    }

    public int getGlossaryEnable() {
        return glossaryEnable;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public String getLockIcon() {
        return lockIcon;
    }

    public String getModelIcon() {
        return modelIcon;
    }

    public String getName() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameJa() {
        return nameJa;
    }

    public String getNameVi() {
        return nameVi;
    }

    public String getNameZhHant() {
        return nameZhHant;
    }

    public int getQuotaLimitEnable() {
        return quotaLimitEnable;
    }

    public int getSaveTagInParser() {
        return saveTagInParser;
    }

    /**
     * Compares the keyboard language from KeyboardUtils2 against the English and Japanese
     * constants. It returns nameEn or nameJa on a match and name for every other language.
     * getLanguage is called once per comparison, so a Japanese setting triggers two calls. Any
     * exception thrown while resolving the language falls back to name. A matched language whose
     * localized field is null still returns null rather than name.
     */
    public String getShowName(Context context) {
        try {
            if(TextUtils.equals(KeyboardUtils2.getLanguage(context), AppConstant.LANG_EN)) {
                return nameEn;
            } else if(TextUtils.equals(KeyboardUtils2.getLanguage(context), AppConstant.LANG_JP)) {
                return nameJa;
            } else {
                return name;
            }
        } catch (Exception e) {
            return name;
        }
    }

    public List<String> getStrictVipScene() {
        return strictVipScene;
    }

    public int getStyleEnable() {
        return styleEnable;
    }

    public List<String> getSupportLanguage() {
        return supportLanguage;
    }

    public List<String> getSupportScene() {
        return supportScene;
    }

    public String getTagImage() {
        return tagImage;
    }

    public String getTagText() {
        return tagText;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public void setDescriptionJa(String descriptionJa) {
        this.descriptionJa = descriptionJa;
    }

    public void setDescriptionVi(String descriptionVi) {
        this.descriptionVi = descriptionVi;
    }

    public void setDescriptionZhHant(String descriptionZhHant) {
        this.descriptionZhHant = descriptionZhHant;
    }

    public void setGlossaryEnable(int glossaryEnable) {
        this.glossaryEnable = glossaryEnable;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public void setLockIcon(String lockIcon) {
        this.lockIcon = lockIcon;
    }

    public void setModelIcon(String modelIcon) {
        this.modelIcon = modelIcon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setNameJa(String nameJa) {
        this.nameJa = nameJa;
    }

    public void setNameVi(String nameVi) {
        this.nameVi = nameVi;
    }

    public void setNameZhHant(String nameZhHant) {
        this.nameZhHant = nameZhHant;
    }

    public void setQuotaLimitEnable(int quotaLimitEnable) {
        this.quotaLimitEnable = quotaLimitEnable;
    }

    public void setSaveTagInParser(int saveTagInParser) {
        this.saveTagInParser = saveTagInParser;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setStrictVipScene(List<String> strictVipScene) {
        this.strictVipScene = strictVipScene;
    }

    public void setStyleEnable(int styleEnable) {
        this.styleEnable = styleEnable;
    }

    public void setSupportLanguage(List<String> supportLanguage) {
        this.supportLanguage = supportLanguage;
    }

    public void setSupportScene(List<String> supportScene) {
        this.supportScene = supportScene;
    }

    public void setTagImage(String tagImage) {
        this.tagImage = tagImage;
    }

    public void setTagText(String tagText) {
        this.tagText = tagText;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Labels itself "TranslationModel" and prints every field except lockIcon, quotaLimitEnable,
     * saveTagInParser and isSelected, so those four never appear in this text.
     */
    @Override
    public String toString() {
        return "TranslationModel{" +
                "name='" + name + '\'' +
                ", nameZhHant='" + nameZhHant + '\'' +
                ", nameEn='" + nameEn + '\'' +
                ", nameJa='" + nameJa + '\'' +
                ", nameVi='" + nameVi + '\'' +
                ", supportLanguage=" + supportLanguage +
                ", supportScene=" + supportScene +
                ", value='" + value + '\'' +
                ", modelIcon='" + modelIcon + '\'' +
                ", tagImage='" + tagImage + '\'' +
                ", tagText='" + tagText + '\'' +
                ", description='" + description + '\'' +
                ", descriptionZhHant='" + descriptionZhHant + '\'' +
                ", descriptionEn='" + descriptionEn + '\'' +
                ", descriptionJa='" + descriptionJa + '\'' +
                ", descriptionVi='" + descriptionVi + '\'' +
                ", glossaryEnable=" + glossaryEnable +
                ", styleEnable=" + styleEnable +
                ", strictVipScene=" + strictVipScene +
                ", isDefault=" + isDefault +
                '}';
    }

    /**
     * Object.clone copies field by field, so the copy shares the same supportLanguage,
     * supportScene and strictVipScene lists with the original; replace a list rather than mutate
     * it if the two must stay apart. Because the class implements Cloneable, super.clone does not
     * throw here, though callers must still handle the declared checked exception.
     */
    @Override
    public AiModel clone() throws CloneNotSupportedException {
        return (AiModel) super.clone();
    }
}
