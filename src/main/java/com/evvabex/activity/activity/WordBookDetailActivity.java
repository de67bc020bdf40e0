/*
 * Shows one wordbook entry and lets the user write, edit or delete its note. onCreate reads the
 * "action" and "wordId" extras, and initView wires the buttons and builds the NoteManager.
 * loadWordDetail then fetches the entry through WordbookManager, and its callback picks the word
 * or sentence layout and fills it through showWord or showSentence. Both of those end in showNote,
 * which fills the note and the related sentences. The note text is cached in a field to prefill
 * the editor, and each successful note update or removal calls loadWordDetail again to redraw the
 * page.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.interpreter.speaker.MicrosoftTtsSpeaker;
import com.evvabex.activity.model.NewWord;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.view.DrawableTextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import app.adapter.ExampleAdapter2;
import app.adapter.SentenceAdapter;
import app.dictionary.WordbookManager;
import popup.NoteManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class WordBookDetailActivity extends BaseActivity {
    /**
     * Taken from the intent extra and may be null. When it equals "write_note", every finished
     * load opens the note editor; a note-update result resets it to empty.
     */
    private String action = "";
    private RecyclerView exampleRecyclerView, sentenceRecyclerView;
    private WordbookManager.NoteCallback noteListener;
    private ExampleAdapter2 exampleAdapter;
    private SentenceAdapter sentenceAdapter;
    /**
     * Taken from the intent extra and may be null; onCreate only loads the entry when it is
     * non-empty.
     */
    private String wordId = "";
    private NoteManager noteManager;
    /**
     * Set by showNote only when the entry has a non-empty note; used to prefill the note editor.
     */
    private String note = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wordbook_detail_word);
        StatusBarUtil.setDefaultNavigationBar(this);
        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        wordId = intent.getStringExtra("wordId");
        // Must run before noteManager.setWordId below, because initView is where noteManager is
        // created; swapping the two calls would throw a NullPointerException.
        initView();
        // With a missing or empty wordId nothing is fetched, and the layout stays as inflated.
        if (!TextUtils.isEmpty(wordId)) {
            noteManager.setWordId(wordId);
            loadWordDetail(wordId);
        }
        //统计单词本单词进入详情展示量
        MobclickAgent.onEvent(this, "view_word_detail_in_workbook");
    }

    /**
     * When the entry has no note and no related sentences, expands the extra dictionary section
     * and puts the toggle into its collapse state. This is the same state the show_more_dict click
     * handler sets in its expand branch, so the next tap collapses the section.
     */
    private void updateMoreDictVisibility(NewWord word) {
        List<NewWord.SentenceInfo> sentences = word.getSentences();
        if (TextUtils.isEmpty(word.getNote()) && (sentences == null || sentences.size() == 0)) {
            DrawableTextView drawableTextView = (DrawableTextView) findViewById(R.id.show_more_dict);
            findViewById(R.id.more_dict_info).setVisibility(View.VISIBLE);
            drawableTextView.setLeftDrawable(R.drawable.wordbook_dict_more_close);
            drawableTextView.setText(R.string.click_draw_back);
        }
    }

    /**
     * Switches the given icon to the reading image when speech starts and back when it completes.
     * Both changes are posted with runOnUiThread so the view is touched on the UI thread,
     * whichever thread the synthesizer calls back on.
     */
    private SynthesizerListener createSpeakListener(final ImageView speakIcon) {
        return new SynthesizerListener() {
            @Override
            public void onSpeakBegin() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        speakIcon.setImageResource(R.drawable.icon_word_reading);
                    }
                });
            }

            @Override
            public void onCompleted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        speakIcon.setImageResource(R.drawable.icon_word_read);
                    }
                });
            }
        };
    }

    /**
     * Used for entries whose content type is not "word": shows source and target text, then goes
     * through showNote like the word path.
     */
    private void showSentence(NewWord word) {
        TextView content = (TextView) findViewById(R.id.sentence_source);
        content.setText(word.getContent());

        TextView target = (TextView) findViewById(R.id.sentence_target);
        target.setText(word.getTarget());

        showNote(word);//显示笔记

    }

    /**
     * Fills each dictionary section and hides the empty ones. isShowMore becomes true if synonyms,
     * antonyms, any mnemonic row, examples or a wiki item exist, and only then is the
     * more-dictionary toggle shown; explanation and level do not count.
     */
    private void showWord(final NewWord word) {
        final TextView wordText = (TextView) findViewById(R.id.word);
        wordText.setTypeface(AppUtils.getAppTypeface(WordBookDetailActivity.this));
        wordText.setText(word.getContent());
        NewWord.DictContent dict_content = word.getDictContent();
        // Dictionary content, dictionary, prons, recite and wiki are dereferenced without null
        // checks. An exception here is caught in onWordDetail and logged, leaving the sections
        // after the failing point unfilled.
        NewWord.Prons pron = dict_content.getDictionary().getProns();
        if (!TextUtils.isEmpty(pron.getEnus())) {
            findViewById(R.id.enus_proun).setVisibility(View.VISIBLE);
            TextView enus_proun_text = (TextView) findViewById(R.id.enus_proun_text);
            enus_proun_text.setText(pron.getEnus());
            findViewById(R.id.us_proun_voice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    // A new speaker is built per tap; its listener swaps the icon of the same
                    // button that was tapped.
                    MicrosoftTtsSpeaker speaker = new MicrosoftTtsSpeaker(WordBookDetailActivity.this);
                    speaker.requestEnUSSynthesize(word.getContent(), createSpeakListener((ImageView) findViewById(R.id.us_proun_voice)));
                }
            });
        } else {
            findViewById(R.id.enus_proun).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(pron.getEn())) {
            findViewById(R.id.en_proun).setVisibility(View.VISIBLE);
            TextView en_proun_text = (TextView) findViewById(R.id.en_proun_text);
            en_proun_text.setText(pron.getEn());
            findViewById(R.id.en_proun_voice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    MicrosoftTtsSpeaker speaker = new MicrosoftTtsSpeaker(WordBookDetailActivity.this);
                    // The British pronunciation uses the en-GB request, while the button above
                    // uses en-US.
                    speaker.requestEnGbSynthesize(word.getContent(), createSpeakListener((ImageView) findViewById(R.id.en_proun_voice)));
                }
            });
        } else {
            findViewById(R.id.en_proun).setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(dict_content.getDictionary().getExplainHTMLString())) {
            findViewById(R.id.ordnary_explain).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ordnary_explain).setVisibility(View.VISIBLE);
            TextView ordnary_explain = (TextView) findViewById(R.id.ordnary_explain);
            // The explanation is markup, so it is rendered through Html.fromHtml rather than set
            // as plain text.
            ordnary_explain.setText(Html.fromHtml(dict_content.getDictionary().getExplainHTMLString()));
        }

        if (TextUtils.isEmpty(dict_content.getDictionary().getRecite().getLevelHTMLString())) {
            findViewById(R.id.level).setVisibility(View.GONE);
        } else {
            findViewById(R.id.level).setVisibility(View.VISIBLE);
            TextView level = (TextView) findViewById(R.id.level);
            level.setText(dict_content.getDictionary().getRecite().getLevelHTMLString());
        }

        // Collects whether any section that sits behind the more-dictionary toggle has content.
        boolean isShowMore = false;
        if (dict_content.getDictionary().getSynonym().size() == 0) {
            findViewById(R.id.ly_synonym).setVisibility(View.GONE);
        } else {
            isShowMore = true;
            // The text set next gets LinkMovementMethod so clickable spans in the synonym string
            // respond to taps; the antonym and mnemonic rows below do the same.
            findViewById(R.id.ly_synonym).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_synonym)).setText(dict_content.getDictionary().getSynonymString(this));
            ((TextView) findViewById(R.id.tv_synonym)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (dict_content.getDictionary().getAntonym().size() == 0) {
            findViewById(R.id.ly_antonym).setVisibility(View.GONE);
        } else {
            isShowMore = true;
            findViewById(R.id.ly_antonym).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_antonym)).setText(dict_content.getDictionary().getAntonymString(this));
            ((TextView) findViewById(R.id.tv_antonym)).setMovementMethod(LinkMovementMethod.getInstance());

        }

        // 近形词、同音词、同根词和助记任一存在时显示助记区域
        boolean isShowMnemonic = false;
        if (dict_content.getDictionary().getRecite().getSimilar().size() == 0) {
            findViewById(R.id.tv_similar).setVisibility(View.GONE);
        } else {
            isShowMnemonic = true;
            findViewById(R.id.tv_similar).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_similar)).setText(dict_content.getDictionary().getRecite().getSimilarString(this));
            ((TextView) findViewById(R.id.tv_similar)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (dict_content.getDictionary().getRecite().getHomonym().size() == 0) {
            findViewById(R.id.tv_homonym).setVisibility(View.GONE);
        } else {
            isShowMnemonic = true;
            findViewById(R.id.tv_homonym).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_homonym)).setText(dict_content.getDictionary().getRecite().getHomonymrString(this));
            ((TextView) findViewById(R.id.tv_homonym)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (dict_content.getDictionary().getRecite().getCognate().size() == 0) {
            findViewById(R.id.tv_cognate).setVisibility(View.GONE);
        } else {
            isShowMnemonic = true;
            findViewById(R.id.tv_cognate).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_cognate)).setText(dict_content.getDictionary().getRecite().getCognateString(this));
            ((TextView) findViewById(R.id.tv_cognate)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The mnemonic row is shown when either etymology or the other field is non-empty, for
        // example an empty etymology with a non-empty other field still shows it.
        if (TextUtils.isEmpty(dict_content.getDictionary().getRecite().getEtymology()) && TextUtils.isEmpty(dict_content.getDictionary().getRecite().getOther())) {
            findViewById(R.id.tv_mnemonic).setVisibility(View.GONE);
        } else {
            isShowMnemonic = true;
            findViewById(R.id.tv_mnemonic).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_mnemonic)).setText(Html.fromHtml(dict_content.getDictionary().getRecite().getMemonicString(this).toString()));
        }

        // Any one of similar, homonym, cognate or mnemonic content shows the whole mnemonic block
        // and also counts toward revealing the toggle.
        if (isShowMnemonic) {
            findViewById(R.id.ly_mnemonic).setVisibility(View.VISIBLE);
            isShowMore = true;
        } else {
            findViewById(R.id.ly_mnemonic).setVisibility(View.GONE);

        }

        LinkedHashMap<String, List<NewWord.Example>> examples = dict_content.getDictionary().getExamples();
        if (examples == null || examples.size() == 0) {
            findViewById(R.id.ly_example).setVisibility(View.GONE);
        } else {
            isShowMore = true;
            findViewById(R.id.ly_example).setVisibility(View.VISIBLE);
            // A fresh adapter is made on every showWord call, so a reload after a note change
            // replaces the previous example list.
            exampleAdapter = new ExampleAdapter2(this);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            exampleRecyclerView.setLayoutManager(linearLayoutManager);
            exampleRecyclerView.setHasFixedSize(true);
            // Nested scrolling is turned off, so the example list does not take part in nested
            // scroll events.
            exampleRecyclerView.setNestedScrollingEnabled(false);
            exampleRecyclerView.setAdapter(exampleAdapter);

            exampleAdapter.setExamples(examples, word.getContent());
        }

        final NewWord.Wiki wiki = word.getDictContent().getWiki();
        // The wiki block depends only on the item source being non-empty; getItem and
        // getDescription are used without null checks.
        if (TextUtils.isEmpty(wiki.getItem().getSource())) {
            findViewById(R.id.ly_wiki).setVisibility(View.GONE);
        } else {
            isShowMore = true;
            findViewById(R.id.ly_wiki).setVisibility(View.VISIBLE);
            StringBuffer htmlString = new StringBuffer();
            htmlString.append(wiki.getItem().getSource() + " " + wiki.getItem().getTarget() + "<br>");
            htmlString.append(wiki.getDescription().getSource() + " " + wiki.getItem().getTarget() + "<br>");
            ((TextView) findViewById(R.id.tv_wiki)).setText(Html.fromHtml(htmlString.toString()));
            ((SimpleDraweeView) findViewById(R.id.iv_wiki_image)).setImageURI(wiki.getImageUrl());
            findViewById(R.id.ly_wiki).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    // Tapping a wiki block that has no site link does nothing.
                    if (TextUtils.isEmpty(wiki.getSiteLink())) {
                        return;
                    }
                    Intent intent = new Intent(WordBookDetailActivity.this, WebContainerActivity.class);
                    // The page address is handed to WebContainerActivity under the "web_url" key.
                    intent.putExtra("web_url", wiki.getSiteLink());
                    startActivity(intent);
                }
            });
        }

        // This only makes the toggle visible; nothing in this class hides it again.
        if (isShowMore) {
            findViewById(R.id.show_more_dict).setVisibility(View.VISIBLE);
        }

        // showNote also fills the related-sentence list, so the word path shows sentences too.
        showNote(word);

        // Runs last, so its forced expansion takes effect after the toggle visibility has been
        // decided above.
        updateMoreDictVisibility(word);

    }

    /**
     * Shows or hides the note block and then always fills the related sentences, even when there
     * is no note.
     */
    private void showNote(NewWord word) {
        if (TextUtils.isEmpty(word.getNote())) {
            findViewById(R.id.note).setVisibility(View.GONE);
        } else {
            findViewById(R.id.note).setVisibility(View.VISIBLE);
            // Caching only non-empty notes means the field keeps its previous text when a reload
            // returns no note.
            note = word.getNote();
            TextView target = (TextView) findViewById(R.id.note_content);
            target.setText(word.getNote());
        }
        showContextWords(word.getSentences());//显示相关句子
    }

    /**
     * Takes a raw List. An adapter is built over an empty list and then given the sentences, and a
     * new adapter replaces the old one on each call.
     */
    private void showContextWords(List sentences) {
        if (sentences == null || sentences.size() == 0) {
            findViewById(R.id.ly_context_words).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.ly_context_words).setVisibility(View.VISIBLE);
        TextView context_title = (TextView) findViewById(R.id.context_title);
        context_title.setTypeface(AppUtils.getAppTypeface(WordBookDetailActivity.this));
        List<NewWord.SentenceInfo> contextList = new ArrayList<>();
        sentenceAdapter = new SentenceAdapter(this, contextList);
        sentenceRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        sentenceRecyclerView.setHasFixedSize(true);
        sentenceRecyclerView.setAdapter(sentenceAdapter);
        sentenceAdapter.setSentences(sentences);
    }

    /**
     * Fetches the entry with a new WordbookManager per call. Only onWordDetail is used; onResult
     * belongs to the same callback interface and is left empty here.
     */
    private void loadWordDetail(String wordId) {
        WordbookManager wordbookManager = new WordbookManager(this);
        //父类参数实参是WordbookManager.WordQueryCallback callBack这个接口，匿名内部类（实现了这个接口）的对象新建完成
        wordbookManager.fetchWordDetail(wordId, new WordbookManager.WordQueryCallback() {
            //匿名内部类对象做实参
            @Override
            public void onResult(List list, int totalPage) {
            }

            @Override
            public void onWordDetail(final NewWord word) {
                // The comparison ignores case, and any content type other than "word" is treated
                // as a sentence. A null content type would throw here, outside the try block
                // below.
                if (word.getContent_type().equalsIgnoreCase("word")) {
                    findViewById(R.id.word_detail_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.sentence_detail_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.word_detail_layout).setVisibility(View.GONE);
                    findViewById(R.id.sentence_detail_layout).setVisibility(View.VISIBLE);
                }

                // With no note only the new-note button shows; otherwise new_note becomes
                // INVISIBLE (keeping its space) and the edit button appears.
                if (TextUtils.isEmpty(word.getNote())) {
                    findViewById(R.id.new_note).setVisibility(View.VISIBLE);
                    findViewById(R.id.edit_note).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.new_note).setVisibility(View.INVISIBLE);
                    findViewById(R.id.edit_note).setVisibility(View.VISIBLE);
                }

                // Any exception while filling the layout is logged and swallowed, so the
                // note-editor step below still runs.
                try {
                    if (word.getContent_type().equalsIgnoreCase("word")) {
                        showWord(word);
                    } else {
                        showSentence(word);
                    }
                } catch (Exception ex) {
                    Logger.e(ex.getMessage());
                    ex.printStackTrace();
                }
                // Runs after every load, not just the first. A removal does not clear action, so
                // if the page was started with "write_note", reloading after a deletion opens the
                // editor again.
                if (TextUtils.equals(action, "write_note")) {
                    noteManager.show(WordBookDetailActivity.this);
                    // Prefills the editor with the cached note. After a failed or partial fill
                    // this may be empty.
                    noteManager.getEditText().setText(note);
                }
            }
        });
    }

    private void initView() {
        exampleRecyclerView = (RecyclerView) findViewById(R.id.rv_example);
        sentenceRecyclerView = (RecyclerView) findViewById(R.id.rv_sentence);

        // Handed to NoteManager as its result callback for submits from the editor.
        noteListener = new WordbookManager.NoteCallback() {
            @Override
            public void onUpdateResult(boolean success) {
                // Cleared before the reload below, so the refreshed page does not reopen the
                // editor.
                action = "";
                if (success) {
                    ToastUtils.showToast(getApplicationContext(), "提交笔记成功");
                    loadWordDetail(wordId);
                    // The reload is started before the editor is dismissed, so the page redraws
                    // with the new note when the fetch returns.
                    noteManager.dismiss();
                } else {
                    ToastUtils.showToast(getApplicationContext(), getString(R.string.submit_note_failure));
                }
                MobclickAgent.onEvent(WordBookDetailActivity.this, "click_submit_note");
            }

            @Override
            public void onRemoveResult(boolean success) {
                if (success) {
                    loadWordDetail(wordId);
                    ToastUtils.showToast(getApplicationContext(), "删除笔记成功");

                } else {
                    ToastUtils.showToast(getApplicationContext(), "删除笔记失败");
                }
                MobclickAgent.onEvent(WordBookDetailActivity.this, "click_remove_note");
            }

        };

        // Sets the word id again and prefills the editor with the cached note before showing it.
        findViewById(R.id.edit_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                noteManager.setWordId(wordId);
                noteManager.getEditText().setText(note);
                noteManager.show(WordBookDetailActivity.this);

                MobclickAgent.onEvent(WordBookDetailActivity.this, "click_edit_note");
            }
        });

        // Created after the edit_note listener is set; that is fine because the listener reads the
        // field only when it is clicked.
        noteManager = new NoteManager(this, noteListener, null);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                finish();
            }
        });

        // Opens the editor without prefilling it or setting the word id again, relying on the
        // setWordId done in onCreate.
        findViewById(R.id.new_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                noteManager.show(WordBookDetailActivity.this);

                //统计单词本单词进入写笔记量
                MobclickAgent.onEvent(WordBookDetailActivity.this, "click_write_note_at_workbook");
            }
        });

        // Flips the extra dictionary section between shown and hidden and swaps the toggle's icon
        // and label to match.
        findViewById(R.id.show_more_dict).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                DrawableTextView drawableTextView = (DrawableTextView) findViewById(R.id.show_more_dict);
                if (findViewById(R.id.more_dict_info).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.more_dict_info).setVisibility(View.GONE);
                    drawableTextView.setLeftDrawable(R.drawable.wordbook_dict_more);
                    drawableTextView.setText(R.string.more_dictionary_definition);
                } else {
                    findViewById(R.id.more_dict_info).setVisibility(View.VISIBLE);
                    drawableTextView.setLeftDrawable(R.drawable.wordbook_dict_more_close);
                    drawableTextView.setText(R.string.click_draw_back);
                }
            }
        });

        // Deletion uses its own manager and callback instead of noteListener, so it shows the same
        // toasts but sends no "click_remove_note" event.
        findViewById(R.id.delete_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                WordbookManager wordbookManager = new WordbookManager(WordBookDetailActivity.this);
                // Only onRemoveResult matters for a removal; onUpdateResult is left empty.
                wordbookManager.removeNote(wordId, new WordbookManager.NoteCallback() {
                    @Override
                    public void onUpdateResult(boolean success) {

                    }

                    @Override
                    public void onRemoveResult(boolean success) {
                        if (success) {
                            loadWordDetail(wordId);
                            ToastUtils.showToast(getApplicationContext(), "删除笔记成功");

                        } else {
                            ToastUtils.showToast(getApplicationContext(), "删除笔记失败");
                        }
                    }
                });

            }
        });
    }

    /**
     * The back key finishes the activity directly and returns true, so the default back handling
     * does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
