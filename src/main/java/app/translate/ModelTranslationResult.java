/*
 * Holds one AI model's translation output and its display flags as a value object. Fields are set
 * only in the constructor, and changes are made by building a new instance through copy. The
 * second constructor and copyWithDefaults$default follow the Kotlin default-argument pattern,
 * where each bit of mask marks a parameter to take from a default or from the original instance.
 * equals and hashCode cover all six fields, so two results for the same model differ whenever the
 * text or any flag differs.
 */
package app.translate;

import com.evvabex.activity.model.AiModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * State of one model's translation result.
 */
public final class ModelTranslationResult {

    private final AiModel aiModel;
    /**
     * Never null: the constructor and copy both check it.
     */
    private String translationText;
    private boolean isError;
    private boolean isExpanded;
    private boolean isLoading;
    private boolean isSelected;

    public ModelTranslationResult(AiModel aiModel, String translationText, boolean isLoading,
            boolean isError, boolean isExpanded, boolean isSelected) {
        Intrinsics.checkNotNullParameter(aiModel, "aiModel");
        Intrinsics.checkNotNullParameter(translationText, "translationText");
        this.aiModel = aiModel;
        this.translationText = translationText;
        this.isLoading = isLoading;
        this.isError = isError;
        this.isExpanded = isExpanded;
        this.isSelected = isSelected;
    }

    // Fills in defaults for the arguments whose bit is set in mask.
    public ModelTranslationResult(AiModel aiModel, String translationText, boolean isLoading,
            boolean isError, boolean isExpanded, boolean isSelected, int mask,
            DefaultConstructorMarker marker) {
        // Bit 2 gives "", 4 gives loading true, 8 gives error false, 16 gives expanded false and
        // 32 gives selected true. Bit 1 is not tested, so aiModel is always taken as passed.
        // Example: mask 62 yields ("", true, false, false, true).
        this(aiModel, (mask & 2) != 0 ? "" : translationText, (mask & 4) != 0 ? true : isLoading,
                (mask & 8) != 0 ? false : isError, (mask & 16) != 0 ? false : isExpanded,
                (mask & 32) != 0 ? true : isSelected);
    }

    /**
     * Each set bit keeps the original's value for that field: 1 aiModel, 2 text, 4 loading, 8
     * error, 16 expanded, 32 selected. Example: mask 59, every bit but 4, copies all fields except
     * isLoading, which takes the argument.
     */
    public static ModelTranslationResult copyWithDefaults$default(ModelTranslationResult original,
            AiModel aiModel, String translationText, boolean isLoading, boolean isError,
            boolean isExpanded, boolean isSelected, int mask, Object unused) {
        if ((mask & 1) != 0) {
            aiModel = original.aiModel;
        }
        if ((mask & 2) != 0) {
            translationText = original.translationText;
        }
        if ((mask & 4) != 0) {
            isLoading = original.isLoading;
        }
        if ((mask & 8) != 0) {
            isError = original.isError;
        }
        if ((mask & 16) != 0) {
            isExpanded = original.isExpanded;
        }
        if ((mask & 32) != 0) {
            isSelected = original.isSelected;
        }
        return original.copy(aiModel, translationText, isLoading, isError, isExpanded, isSelected);
    }

    /**
     * Builds a new instance and leaves this one untouched.
     */
    public final ModelTranslationResult copy(AiModel aiModel, String translationText,
            boolean isLoading, boolean isError, boolean isExpanded, boolean isSelected) {
        Intrinsics.checkNotNullParameter(aiModel, "aiModel");
        Intrinsics.checkNotNullParameter(translationText, "translationText");
        return new ModelTranslationResult(aiModel, translationText, isLoading, isError, isExpanded,
                isSelected);
    }

    public final AiModel getAiModel() {
        return aiModel;
    }

    public final String getTranslationText() {
        return translationText;
    }

    public final boolean isError() {
        return isError;
    }

    public final boolean isExpanded() {
        return isExpanded;
    }

    public final boolean isLoading() {
        return isLoading;
    }

    public final boolean isSelected() {
        return isSelected;
    }

    public String toString() {
        AiModel aiModel = this.aiModel;
        return "ModelTranslationResult(aiModel=" + aiModel + ", translationText=" + translationText
                + ", isLoading=" + isLoading + ", isError=" + isError + ", isExpanded=" + isExpanded
                + ", isSelected=" + isSelected + ")";
    }

    public int hashCode() {
        // Folds all six fields with the usual 31 multiplier, over the same fields that equals
        // compares, so equal objects hash alike.
        return (((((((((aiModel.hashCode() * 31) + translationText.hashCode()) * 31)
                + Boolean.hashCode(isLoading)) * 31) + Boolean.hashCode(isError)) * 31)
                + Boolean.hashCode(isExpanded)) * 31) + Boolean.hashCode(isSelected);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ModelTranslationResult)) {
            return false;
        }
        ModelTranslationResult other = (ModelTranslationResult) obj;
        // Intrinsics.areEqual handles the object fields, and the flags compare by value.
        return Intrinsics.areEqual(aiModel, other.aiModel)
                && Intrinsics.areEqual(translationText, other.translationText)
                && isLoading == other.isLoading && isError == other.isError
                && isExpanded == other.isExpanded && isSelected == other.isSelected;
    }
}
