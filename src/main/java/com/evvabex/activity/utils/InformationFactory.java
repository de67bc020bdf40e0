/*
 * Builds the app's history and document records from interpreter results and user input:
 * dictionary, translation, web-link, wiki, error-tip, OCR and file entries, each copied over field
 * by field. Several builders save their result before returning it and others return it unsaved,
 * so callers must know which kind they hold. The dictionary and text-translation builders compare
 * a translation type with LanguageManager's current language-mode key to set bgType. Both
 * translation builders take accent values from the two active language modes. Document submission
 * saves a FileData and then converts it with toMyFile, while findOrCreateFileData looks up or
 * builds a FileData for a MyFile.
 */
package com.evvabex.activity.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.entity.CError;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.session.DictWords;
import com.evvabex.activity.interpreter.session.DictionaryWord;
import com.evvabex.activity.interpreter.session.SessionWords;
import com.evvabex.activity.interpreter.session.TextWords;
import com.evvabex.activity.interpreter.session.WebLink;
import com.evvabex.activity.interpreter.session.WikiWord;
import com.evvabex.activity.model.DictionaryData;
import com.evvabex.activity.model.FileData;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.model.ImageTextData;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.MyFile;
import com.evvabex.activity.model.OCRTransResultData;
import com.evvabex.activity.model.PictureProto;
import com.evvabex.activity.model.TranslateData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

/**
 * The class is abstract and has only static methods, so it is never instantiated and serves as a
 * holder for these builders.
 */
public abstract class InformationFactory {


    /**
     * Maps a dictionary lookup to a saved DictionaryData. bgType is 0 when the designated
     * translation type equals the current language-mode key and 1 otherwise.
     */
    public static DictionaryData buildDictionaryData(DictionaryWord dictionaryWord, String designatedTranslatedType) {
        DictionaryData dictionaryData = new DictionaryData();
        dictionaryData.setItem(dictionaryWord.getItem());
        dictionaryData.setTransType(designatedTranslatedType);
        if (TextUtils.equals(LanguageManager.Companion.getInstance().getLanguageModeKey(), designatedTranslatedType)) {
            dictionaryData.setBgType(0);
        } else {
            dictionaryData.setBgType(1);
        }

        // Each non-empty pronunciation is written as "key pron", with entries separated by
        // newlines. The last newline is dropped by the entry's position in the map, and empty
        // entries still count toward that position. So if the final entry is empty, the text ends
        // with a newline: a=x, b="" gives "a x\n".
        if (dictionaryWord.getPron() != null) {
            Map<String, String> pronMap = dictionaryWord.getPron().getValues();
            StringBuffer prontext = new StringBuffer();
            int count = 0;
            for (String key : pronMap.keySet()) {
                if (!TextUtils.isEmpty(pronMap.get(key))) {
                    String pron = pronMap.get(key);
                    if (!TextUtils.isEmpty(pron)) {
                        if (count < pronMap.size() - 1) {
                            prontext.append(key + " " + pron + "\n");
                        } else {
                            prontext.append(key + " " + pron);
                        }
                    }
                }
                count++;
            }
            dictionaryData.setPron(prontext.toString());
        }
        // Explanations are joined with newlines and have no trailing newline. For example [x, y]
        // gives "x\ny", and an empty list gives an empty string.
        StringBuffer explains = new StringBuffer();
        for (int idx = 0; idx < dictionaryWord.getExplainations().size(); idx++) {
            if (idx == dictionaryWord.getExplainations().size() - 1) {
                explains.append(dictionaryWord.getExplainations().get(idx));
            } else {
                explains.append(dictionaryWord.getExplainations().get(idx) + "\n");
            }
        }

        dictionaryData.setExplainations(explains.toString());
        dictionaryData.save();
        return dictionaryData;
    }

    /**
     * Converts a FileData into the MyFile form without saving anything. The created time is in
     * seconds, academic mode is on whenever a transMode string is present, and translate status
     * starts as "0".
     */
    public static MyFile toMyFile(FileData fileData){
        MyFile myFile=new MyFile();
        myFile.setCreated_at(System.currentTimeMillis()/1000L);
        myFile.setDocQueueId(fileData.getDocQueueId());
        myFile.setFile_type(fileData.getFileType());
        myFile.setTrans_type(fileData.getTransType());
        myFile.setAcademic_mode(!TextUtils.isEmpty(fileData.getTransMode()));
        myFile.setTranslate_status("0");
        // The filename is the name plus the file type, so "report" and "pdf" give "report.pdf".
        myFile.setFilename(fileData.getName() + "." + fileData.getFileType());
        MyFile.DictName dictName = new MyFile.DictName();
        // The custom dictionary uses the same string for both names, while the common dictionary
        // takes its display name from commonDictZh. Each list holds at most one entry, and an
        // empty or null field leaves that list unset.
        if (!TextUtils.isEmpty(fileData.getCustomdict())) {
            ArrayList<MyFile.Dict> items = new ArrayList<>();
            MyFile.Dict item = new MyFile.Dict();
            item.setName_zh(fileData.getCustomdict());
            item.setName(fileData.getCustomdict());
            items.add(item);
            dictName.setCustom_dict(items);
        }
        if (!TextUtils.isEmpty(fileData.getCommonDict())) {
            ArrayList<MyFile.Dict> items = new ArrayList<>();
            MyFile.Dict item = new MyFile.Dict();
            item.setName_zh(fileData.getCommonDictZh());
            item.setName(fileData.getCommonDict());
            items.add(item);
            dictName.setCommon_dict(items);
        }
        myFile.setDict_name(dictName);
        return myFile;
    }

    /**
     * Returns the first stored FileData whose fileId matches the MyFile id. If there is none, it
     * returns a new, unsaved one filled from the MyFile's id, type, size and filename.
     */
    public static FileData findOrCreateFileData(MyFile myFile){
        FileData fileData=null;
        try {
            // The false argument asks for no associated records. An empty result makes get(0)
            // throw, and the catch absorbs it so fileData stays null.
            fileData = DataSupport.where("fileId = ?", myFile.getId()).find(FileData.class, false).get(0);
        } catch (Exception e) {
        }
        if (fileData == null) {
            fileData = new FileData();
            fileData.setFileId(myFile.getId());
            fileData.setFileType(myFile.getFile_type());
            fileData.setFileSize(myFile.getDoc_size());
            fileData.setName(myFile.getFilename());
        }
        return fileData;
    }

    /**
     * Turns a speech session into a saved TranslateData of type 0 that keeps both the ASR and the
     * translation confidence.
     */
    public static TranslateData buildSessionTranslateData(SessionWords sessionWords) {
        TranslateData translateData = new TranslateData();
        translateData.setType(0);
        translateData.setInputText(sessionWords.getAsrWords());
        translateData.setTranslateText(sessionWords.getTranslation());
        translateData.setAsrConfidence(sessionWords.getAsrConfidence());
        translateData.setTransConfidence(sessionWords.getTransConfidence());
        translateData.setOriginalTranslation(sessionWords.getOriginalTranslation());
        translateData.setInputLanguage(sessionWords.getLanguage());
        translateData.setTranslateLanguage(sessionWords.getTargetLanguage());
        // transType is the source code, then "2", then the target code, so "zh" and "en" give
        // "zh2en".
        translateData.setTransType(sessionWords.getLanguage() + "2" + sessionWords.getTargetLanguage());
        // The accent comes from whichever of the two active language modes has a matching code. If
        // neither matches, the speech field stays unset; the same rule applies to the target side
        // below.
        if (TextUtils.equals(sessionWords.getLanguage(), LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code())) {
            translateData.setInputSpeech(LanguageManager.Companion.getInstance().getLanguageMode1().getAccent_value());
        } else if (TextUtils.equals(sessionWords.getLanguage(), LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code())) {
            translateData.setInputSpeech(LanguageManager.Companion.getInstance().getLanguageMode2().getAccent_value());
        }
        if (TextUtils.equals(sessionWords.getTargetLanguage(), LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code())) {
            translateData.setTranslateSpeech(LanguageManager.Companion.getInstance().getLanguageMode1().getAccent_value());
        } else if (TextUtils.equals(sessionWords.getTargetLanguage(), LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code())) {
            translateData.setTranslateSpeech(LanguageManager.Companion.getInstance().getLanguageMode2().getAccent_value());
        }
        translateData.save();
        return translateData;
    }

    /**
     * Builds a saved TranslateData from a text result, using the text's aiType as its type. When
     * aiType is 1 and a text style is selected in AppSession, the style name is recorded too.
     */
    public static TranslateData buildTextTranslateData(TextWords textWords) {
        TranslateData translateData;
        translateData = new TranslateData();
        translateData.setType(textWords.getAiType());
        if (textWords.getAiType() == 1 && AppSession.Companion.getInstance().getTextStyle() != null) {
            translateData.setAiStyleName(AppSession.Companion.getInstance().getTextStyle().getName());
        }
        // The AI model value is recorded whenever a model is selected, whatever the aiType.
        if (AppSession.Companion.getInstance().getTextAiModel() != null)
            translateData.setAiModelValue(AppSession.Companion.getInstance().getTextAiModel().getValue());
        translateData.setInputText(textWords.getSource());
        translateData.setTranslateText(textWords.getTranslation());
        translateData.setInputLanguage(textWords.getLanguage());
        translateData.setTranslateLanguage(textWords.getTargetlanguage());
        translateData.setOriginalTranslation(textWords.getOriginalTranslation());
        // Unlike the session builder, transType is copied from the text result rather than built
        // from the two language codes.
        translateData.setTransType(textWords.getTransType());
        translateData.setTmpStyle(textWords.getTmpStyle());
        if (TextUtils.equals(textWords.getLanguage(), LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code())) {
            translateData.setInputSpeech(LanguageManager.Companion.getInstance().getLanguageMode1().getAccent_value());
        } else if (TextUtils.equals(textWords.getLanguage(), LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code())) {
            translateData.setInputSpeech(LanguageManager.Companion.getInstance().getLanguageMode2().getAccent_value());
        }
        if (TextUtils.equals(textWords.getTargetlanguage(), LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_code())) {
            translateData.setTranslateSpeech(LanguageManager.Companion.getInstance().getLanguageMode1().getAccent_value());
        } else if (TextUtils.equals(textWords.getTargetlanguage(), LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_code())) {
            translateData.setTranslateSpeech(LanguageManager.Companion.getInstance().getLanguageMode2().getAccent_value());
        }
        // bgType follows the same rule as in buildDictionaryData, but compares against the text's
        // transType.
        if (TextUtils.equals(LanguageManager.Companion.getInstance().getLanguageModeKey(), textWords.getTransType())) {
            translateData.setBgType(0);
        } else {
            translateData.setBgType(1);
        }
        translateData.save();
        return translateData;
    }

    // skipSave: return the data without persisting it
    public static ImageTextData buildWebLinkData(WebLink webLink, boolean skipSave) {
        // A null link returns null rather than an empty record.
        if (webLink == null) return null;
        ImageTextData imageTextData = new ImageTextData();
        imageTextData.setUrl(webLink.getUrl());
        // Only this builder fills dataId, the site name and the official-account avatar and role
        // id; the wiki builder leaves them unset.
        imageTextData.setDataId(webLink.getId());
        imageTextData.setWebName(webLink.getSiteName());
        imageTextData.setImageUrl(webLink.getImageLink());
        imageTextData.setTitleTarget(webLink.getTitleTarget());
        imageTextData.setTitleSource(webLink.getTitleSource());
        imageTextData.setSummaryTarget(webLink.getSummaryTarget());
        imageTextData.setSummarySource(webLink.getSummarySource());
        imageTextData.setAvatar(webLink.getOfficialAccountAvatar());
        imageTextData.setRoleId(webLink.getOfficialAccountId());
        if (skipSave) return imageTextData;
        imageTextData.save();
        return imageTextData;
    }

    /**
     * The flag here has the opposite sense to buildWebLinkData's: true means save. A null wiki
     * word returns null.
     */
    public static ImageTextData buildWikiWordData(WikiWord wikiWord,boolean isSave) {
        if (wikiWord == null) return null;
        ImageTextData imageTextData = new ImageTextData();
        imageTextData.setUrl(wikiWord.getSiteLink());
        imageTextData.setImageUrl(wikiWord.getImageLink());
        imageTextData.setTitleTarget(wikiWord.getWordTarget());
        imageTextData.setTitleSource(wikiWord.getWordSource());
        imageTextData.setSummaryTarget(wikiWord.getSummaryTarget());
        imageTextData.setSummarySource(wikiWord.getSummarySource());
        if (isSave) imageTextData.save();
        return imageTextData;
    }

    /**
     * The type is 7 when a dictionary entry is present and 8 otherwise. The Information itself is
     * always saved.
     */
    public static Information buildDictInformation(DictWords dictWords, String designatedTranslatedType) {
        Information information = new Information();
        boolean isSave = true;
        if (dictWords.getDictionaryWord() != null) {
            information.setType(7);
            information.setDictionaryData(buildDictionaryData(dictWords.getDictionaryWord(), designatedTranslatedType));
            // When a dictionary entry exists, the wiki data built below is not saved. It is saved
            // only for wiki-only results.
            isSave = false;
        } else {
            information.setType(8);
        }
        if (dictWords.getWikiWord() != null) {
            // When there is no wiki word, the Information carries no image-text data.
            information.setImageTextData(buildWikiWordData(dictWords.getWikiWord(), isSave));
        }
        information.setTime(System.currentTimeMillis());
        information.save();
        return information;
    }

    /**
     * Builds a type 6 Information whose web-link data is saved, because skipSave is false. The
     * Information itself is returned unsaved, and a null link leaves its image-text data null.
     */
    public static Information buildWebLinkInformation(WebLink webLink) {
        Information information = new Information();
        information.setImageTextData(buildWebLinkData(webLink,false));
        information.setTime(System.currentTimeMillis());
        information.setType(6);
        return information;
    }

    /**
     * Wraps an already built TranslateData in a saved type 1 Information with evaluated set to 0.
     */
    public static Information buildTranslateInformation(TranslateData translateData) {
        Information information = new Information();
        information.setType(1);
        information.setTranslateData(translateData);
        information.setTime(System.currentTimeMillis());
        information.setEvaluated(0);
        information.save();
        return information;
    }

    /**
     * Adds two unsaved type 1 entries to the given list and returns that same list. The first is
     * the error entry, built from the message, input language and trans type, with an empty
     * translation.
     */
    public static List addErrorInformation(List informationList, CError error) {
        Information information = new Information();
        TranslateData translateData = new TranslateData();
        translateData.setType(1);
        translateData.setInputText(error.getMsg());
        translateData.setTranslateText("");
        translateData.setInputLanguage(error.getInputLanguage());
        translateData.setTransType(error.getTransType());
        information.setType(1);
        information.setTranslateData(translateData);
        information.setTime(System.currentTimeMillis());
        information.setEvaluated(0);
        // Both entries are inserted at index 0, so the tip added later ends up first: the list
        // reads tip, error, then the earlier items.
        informationList.add(0, information);
        TranslateData tipTranslateData = new TranslateData();
        tipTranslateData.setInputLanguage(AppConstant.LANG_ZH);
        // The unsupported-LLM code selects one fixed message pair, and every other code selects
        // the other. Within each pair, the translation follows the interpreter's language mode.
        // Any mode other than the two checked falls to the last branch.
        if (error.getCode() == AppConstant.UNSPPORTED_MODE_LLM) {
            tipTranslateData.setInputText("现在翻译使用的是大模型，此选项仅会员可用；请登录会员账号或更改翻译选项设置");
            if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_EN)) {
                tipTranslateData.setTranslateText("Now translate using in the large language model, and this option is available only to VIP and SVIP; Please log in to the member account or change the translation option settings");
            } else if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_JP)) {
                tipTranslateData.setTranslateText("現在、翻訳は大言語モデルを使用しており、このオプションはメンバーアカウントにログインするか、翻訳オプションの設定を変更してください");
            } else {
                tipTranslateData.setTranslateText("이제 번역은 회원만 사용할 수 있는 대언어 모델을 사용합니다. 회원 계정에 로그인하거나 번역 옵션 설정을 변경하세요");
            }
        } else {
            tipTranslateData.setInputText("抱歉，不能翻译这个词句，因为可能包含不恰当或引起不适的内容；您可以修改后再进行翻译");
            if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_EN)) {
                tipTranslateData.setTranslateText("Sorry, this sentence can not be translated because it may contain inappropriate or offensive content; you can modify the content before you translate it");
            } else if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_JP)) {
                tipTranslateData.setTranslateText("申し訳ございませんが、不適切または不快な内容が含まれている可能性があるため、この文章は翻訳できません");
            } else {
                tipTranslateData.setTranslateText("부적절하거나 원치 않는 내용이 포함되어 있을 수 있으므로 해당 내용을 변경하고 다시 번역할 수 있습니다");
            }
        }
        // The tip entry gets no time stamp and no evaluated value, unlike the error entry.
        Information informationTip = new Information();
        informationTip.setType(1);
        informationTip.setTranslateData(tipTranslateData);
        informationList.add(0, informationTip);
        return informationList;
    }


    /**
     * Returns a type 9 placeholder that has only a time stamp and is not saved.
     */
    public static Information createEmptyInformation(){
        Information informationTip = new Information();
        informationTip.setType(9);
        informationTip.setTime(System.currentTimeMillis());
        return informationTip;
    }

    /**
     * TipMessageUtils supplies the input text at index 0 and its translation at index 1, so it
     * must return at least two elements. The returned Information has no type or time and is not
     * saved.
     */
    public static Information buildSplitTranslationInformation(String text) {
        TranslateData tipTranslateData = new TranslateData();
        String[] tipMessages = TipMessageUtils.getTipMessages(text);
        tipTranslateData.setInputText(tipMessages[0]);
        tipTranslateData.setInputLanguage(AppConstant.LANG_ZH);
        tipTranslateData.setTranslateText(tipMessages[1]);
        Information informationTip = new Information();
        informationTip.setTranslateData(tipTranslateData);
        return informationTip;
    }

    /**
     * Flattens an OCR translation protobuf into a saved OCRTransResultData. It stores the rendered
     * image bytes along with the caller's time, original path and name.
     */
    public static OCRTransResultData buildOcrTransResultData(PictureProto.OCR_trans_result ocr_trans_result, String imageName, String pixPath, long currentTimeMillis) {
        OCRTransResultData ocrTransResultData = new OCRTransResultData();
        try {
            ocrTransResultData.setTime(currentTimeMillis);
            ocrTransResultData.setTransImage(ocr_trans_result.getImage().toByteArray());
            ocrTransResultData.setOriginalPath(pixPath);
            ocrTransResultData.setName(imageName);
            StringBuilder text = new StringBuilder();
            StringBuilder trans = new StringBuilder();
            // Each text result, across all regions in order, adds one line to text and one to
            // trans. So line n of each string belongs to the same result.
            for (PictureProto.OCR_trans_result.Region region : ocr_trans_result.getRegionsList()) {
                for (PictureProto.OCR_trans_result.Text_result textResult : region.getTextResultsList()) {
                    text.append(textResult.getText() + "\n");
                    trans.append(textResult.getTrans() + "\n");
                }
            }
            ocrTransResultData.setLanguage(ocr_trans_result.getLanguage());
            ocrTransResultData.setText(text.toString());
            ocrTransResultData.setTrans(trans.toString());
            // A non-zero rc is stored negated, so rc 3 becomes error -3. An rc of 0 leaves the
            // error unset.
            if (ocr_trans_result.getRc() != 0) {
                ocrTransResultData.setError(-ocr_trans_result.getRc());
            }
            ocrTransResultData.save();
        } catch (Exception e) {
        }
        // If anything throws before save, the partly filled object is returned unsaved and no
        // exception reaches the caller.
        return ocrTransResultData;
    }

    /**
     * Sends the document to EvvaBex with the resolved user id, then saves a FileData in state 0
     * under the queue id it returns. The result is converted with toMyFile.
     */
    public static MyFile submitDocumentTranslation(Activity instance, String originalPath, String type, String documentName, String suffix, String pixSize, String customDictName, Glossary commonDictName, String mode) {
        // A null glossary is sent as an empty common-dictionary name, and the FileData dictionary
        // fields below stay unset.
        String commonDict=commonDictName!=null?commonDictName.getNameRequest():"";
        String docQueueId = EvvaBex.getInstance().transDocumentUrl(instance, UserManager.getInstance().resolveUserId(instance), originalPath, documentName, suffix, type, customDictName, commonDict, mode);
        FileData fileData = new FileData();
        // The path is stored as originalUrl here, whereas createMyFile stores it as filePath.
        fileData.setOriginalUrl(originalPath);
        fileData.setDocQueueId(docQueueId);
        fileData.setName(documentName);
        fileData.setTransType(type);
        fileData.setFileType(suffix);
        fileData.setState(0);
        fileData.setFileSize(pixSize);
        if (commonDictName != null) {
            fileData.setCommonDict(commonDictName.getNameRequest());
            fileData.setCommonDictZh(commonDictName.getName());
        }
        fileData.setCustomdict(customDictName);
        fileData.setTransMode(mode);
        fileData.save();
        return InformationFactory.toMyFile(fileData);
    }


    /**
     * Saves an ImageTextData that holds only the URL. It is saved first so the saved type 4
     * Information can refer to it.
     */
    public static Information buildUrlInformation(String msg) {
        Information information=new Information();
        information.setTime(System.currentTimeMillis());
        ImageTextData imageTextData=new ImageTextData();
        imageTextData.setUrl(msg);
        imageTextData.save();
        information.setType(4);
        information.setImageTextData(imageTextData);
        information.save();
        return information;
    }

    /**
     * Records a document under a queue id obtained elsewhere and makes no translation request
     * itself. Otherwise it saves the same fields as submitDocumentTranslation and returns the
     * toMyFile form.
     */
    public static MyFile createMyFile(String docQueueId, String originalPath, String originalTranslateType, String documentName, String suffix, String pixSize, String customDictId,Glossary commonDictObj,  String transMode) {
        FileData fileData = new FileData();
        fileData.setDocQueueId(docQueueId);
        fileData.setFilePath(originalPath);
        fileData.setName(documentName);
        fileData.setTransType(originalTranslateType);
        fileData.setFileType(suffix);
        fileData.setState(0);
        fileData.setFileSize(pixSize);
        if (commonDictObj!=null) {
            fileData.setCommonDict(commonDictObj.getNameRequest());
            fileData.setCommonDictZh(commonDictObj.getName());
        }
        fileData.setCustomdict(customDictId);
        fileData.setTransMode(transMode);
        fileData.save();
        return InformationFactory.toMyFile(fileData);
    }
}
