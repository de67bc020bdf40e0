/*
 * Turns a translation feedback request into a nested map and posts it to the page service's review
 * endpoint. The reply is read as a TranslationFeedbackResponse. buildFeedbackParams does all the
 * shaping and submitFeedback only sends its result. Any change to which keys appear, or to how
 * blank values are handled, belongs in the builder.
 */
package app.api;

import com.evvabex.activity.model.TranslationDictWord;
import com.evvabex.activity.model.TranslationFeedbackRequest;
import com.evvabex.activity.model.TranslationFeedbackResponse;
import com.evvabex.activity.model.TranslationSelectionItem;
import com.evvabex.activity.utils.UrlManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.network.ApiClient2;
import app.network.Result;

import kotlin.coroutines.Continuation;

import kotlin.text.StringsKt;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

public final class TranslationFeedbackApi {

    /**
     * evaluation, page_id and url are copied as the getters return them. additional, style and
     * model are always present too, but a blank or null value becomes an empty string.
     */
    private final Map<String, Object> buildFeedbackParams(TranslationFeedbackRequest translationFeedbackRequest) {
        Map params = MapsKt.mutableMapOf(TuplesKt.to("evaluation", translationFeedbackRequest.getEvaluation()), TuplesKt.to("page_id", translationFeedbackRequest.getPage_id()), TuplesKt.to("url", translationFeedbackRequest.getUrl()));
        String additional = translationFeedbackRequest.getAdditional();
        if (additional == null || StringsKt.isBlank(additional)) {
            params.put("additional", "");
        } else {
            params.put("additional", translationFeedbackRequest.getAdditional());
        }
        String style = translationFeedbackRequest.getStyle();
        if (style == null || StringsKt.isBlank(style)) {
            params.put("style", "");
        } else {
            params.put("style", translationFeedbackRequest.getStyle());
        }
        String model = translationFeedbackRequest.getModel();
        if (model == null || StringsKt.isBlank(model)) {
            params.put("model", "");
        } else {
            params.put("model", translationFeedbackRequest.getModel());
        }
        List<TranslationSelectionItem> selections = translationFeedbackRequest.getSelections();
        if (selections != null) {
            // A null or empty selection list leaves out the selections key entirely rather than
            // sending an empty array.
            List<TranslationSelectionItem> list = selections.isEmpty() ? null : selections;
            if (list != null) {
                ArrayList selectionList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                for (TranslationSelectionItem translationSelectionItem : list) {
                    LinkedHashMap selectionMap = new LinkedHashMap();
                    String source = translationSelectionItem.getSource();
                    if (source == null || StringsKt.isBlank(source)) {
                        selectionMap.put("source", "");
                    } else {
                        selectionMap.put("source", translationSelectionItem.getSource());
                    }
                    String target = translationSelectionItem.getTarget();
                    if (target == null || StringsKt.isBlank(target)) {
                        selectionMap.put("target", "");
                    } else {
                        selectionMap.put("target", translationSelectionItem.getTarget());
                    }
                    // Only null becomes an empty string here. Unlike source and target, a blank
                    // trans_type is kept as it is.
                    String trans_type = translationSelectionItem.getTrans_type();
                    if (trans_type == null) {
                        trans_type = "";
                    }
                    selectionMap.put("trans_type", trans_type);
                    List<TranslationDictWord> dict_words = translationSelectionItem.getDict_words();
                    // dict_words has three outcomes: an empty list sends an empty object {}, a
                    // null list leaves out the key, and a non-empty list sends an array of word
                    // maps.
                    if (dict_words != null && dict_words.size() == 0) {
                        selectionMap.put("dict_words", new LinkedHashMap());
                    } else {
                        List<TranslationDictWord> dictWords = translationSelectionItem.getDict_words();
                        List<TranslationDictWord> nonEmptyDictWords = dictWords != null ? dictWords.isEmpty() ? null : dictWords : null;
                        if (nonEmptyDictWords != null) {
                            ArrayList wordList = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonEmptyDictWords, 10));
                            for (TranslationDictWord translationDictWord : nonEmptyDictWords) {
                                LinkedHashMap wordMap = new LinkedHashMap();
                                String wordSource = translationDictWord.getSource();
                                // Blank word fields are left out rather than emptied. A word with
                                // source "cat" and target " " becomes {"source":"cat"}, and a word
                                // with both blank becomes {}.
                                if (wordSource != null && !StringsKt.isBlank(wordSource)) {
                                    wordMap.put("source", translationDictWord.getSource());
                                }
                                String wordTarget = translationDictWord.getTarget();
                                if (wordTarget != null && !StringsKt.isBlank(wordTarget)) {
                                    wordMap.put("target", translationDictWord.getTarget());
                                }
                                wordList.add(wordMap);
                            }
                            selectionMap.put("dict_words", wordList);
                        }
                    }
                    selectionList.add(selectionMap);
                }
                params.put("selections", selectionList);
            }
        }
        List<String> pre_sentence = translationFeedbackRequest.getPre_sentence();
        // Context sentences before and after are sent only when their list has items; null and
        // empty both leave out the key.
        List<String> preSentences = pre_sentence != null ? pre_sentence.isEmpty() ? null : pre_sentence : null;
        if (preSentences != null) {
            params.put("pre_sentence", preSentences);
        }
        List<String> after_sentence = translationFeedbackRequest.getAfter_sentence();
        List<String> afterSentences = after_sentence != null ? after_sentence.isEmpty() ? null : after_sentence : null;
        if (afterSentences != null) {
            params.put("after_sentence", afterSentences);
        }
        return params;
    }

    /**
     * Posts to the page base URL rather than the translate or auth base.
     */
    public final Object submitFeedback(TranslationFeedbackRequest translationFeedbackRequest, Continuation<? super app.network.Result> continuation) {
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getPageBaseUrl() + "/page/translate/review", buildFeedbackParams(translationFeedbackRequest), new FeedbackResponseType().getType(), continuation);
    }
}
