/*
 * Renders chat entries with type code 1 as a bubble holding the input text and its translation.
 * The bubble also has optional furigana views, two read-aloud buttons, rating and style controls,
 * and VIP-gated buttons for style editing and model comparison. If the translation payload is
 * missing, bindViewHolder clears the recycled holder. Otherwise it wires, in order, the evaluate
 * section, the style and comparison buttons, the background and read-aloud state, and the item
 * handlers, then sets the text and font size and finally picks the plain or furigana views.
 * Tapping a read-aloud button writes the choice into the item's TranslateData through setRead, so
 * later binds of that item show the same button as active.
 */
package app.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.EditStyleActivity;
import com.evvabex.activity.activity.TranslationComparisonPopWindowActivity;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DialogueSetManager;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;
import com.evvabex.activity.view.FuriganaView;
import com.evvabex.activity.view.ReadAloudButton;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppInitializer;
import androidx.core.content.ContextCompat;
import popup.VipTipPopup;

/**
 * 翻译消息代理
 */
public class TranslateDelegate extends ChatItemDelegate {
    
    /**
     * Every use of context in this class, including the click handlers and createViewHolder,
     * resolves to this field.
     */
    private Context context;
    
    
    public TranslateDelegate(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean matches(Object item) {
        return isTranslateItem((Information) item);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder,
                         int position,
                         Information item,
                         int adapterPosition) {
    
        // A null translation payload clears the recycled holder's text and handlers before
        // returning.
        TranslateData data = item.getTranslateData();
    
        // Every handler is cleared, both plain text views are made visible and the furigana views
        // hidden, so no handler from an earlier item can fire on this empty row. The style and
        // comparison buttons are null-checked because findViewById returns null when the inflated
        // layout lacks that id.
        if (data == null) {
            if (viewHolder instanceof TranslateViewHolder) {
                TranslateViewHolder emptyHolder = (TranslateViewHolder) viewHolder;
                emptyHolder.mainText.setText("");
                emptyHolder.translateText.setText("");
                emptyHolder.mainText.setVisibility(View.VISIBLE);
                emptyHolder.translateText.setVisibility(View.VISIBLE);
                emptyHolder.inputFurigana.setVisibility(View.GONE);
                emptyHolder.translateFurigana.setVisibility(View.GONE);
                emptyHolder.itemLayout.setOnClickListener(null);
                emptyHolder.itemLayout.setOnLongClickListener(null);
                emptyHolder.moreButton.setOnClickListener(null);
                emptyHolder.readAloudInput.setOnClickListener(null);
                emptyHolder.readAloudTranslate.setOnClickListener(null);
                if (emptyHolder.styleEdit != null) {
                    emptyHolder.styleEdit.setOnClickListener(null);
                }
                if (emptyHolder.aiModeComparison != null) {
                    emptyHolder.aiModeComparison.setOnClickListener(null);
                }
            }
            return;
        }
    
        if (viewHolder instanceof TranslateViewHolder) {
            // A null or empty temporary style leaves style as null, so the evaluate section never
            // receives an empty string.
            String style = null;
            if (data.getTmpStyle() != null && !data.getTmpStyle().isEmpty()) {
                style = data.getTmpStyle();
            }

            TranslateViewHolder holder = (TranslateViewHolder) viewHolder;

            // This runs before the length check below, so for short inputs the GONE written there
            // is the last visibility this method sets on the style button.
            bindEvaluateSection(position, item, viewHolder, holder.evaluateLayout,
                    holder.evaluateUp, holder.evaluateDown, holder.evaluateSearch,
                    holder.styleEdit, holder.tmpStyle, style, holder.aiModeComparison);

            // Inputs under 30 characters hide style editing. A 29-character input hides it, while
            // a 30-character one keeps whatever the evaluate section set. A null input skips the
            // check.
            if (data.getInputText() != null && data.getInputText().length() < 30) {
                holder.styleEdit.setVisibility(View.GONE);
            }

            if(holder.styleEdit!=null){
                // VIP users trigger a tracking event and then open EditStyleActivity with the
                // original text and the session's current style. Other users get a popup whose
                // next callback opens the VIP center and whose close callback does nothing.
                holder.styleEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        if (UserManager.getInstance().isVip()) {
                            try {
                                // A JSONException from building the properties is only logged, so
                                // a tracking failure never stops the editor from opening.
                                JSONObject properties = new JSONObject();
                                properties.put("from","text_translation");
                                DataTrackingUtil.trackEventObject("enter_debug_translation_style",properties);
                            } catch (JSONException e) {
                                Logger.d(e.getMessage());
                            }

                            Intent intent = new Intent(context, EditStyleActivity.class);
                            intent.putExtra("originalText", data.getInputText());
                            // The style extra is added only when the session holds one, so the
                            // intent lacks the extra rather than carrying a null.
                            if (AppSession.Companion.getInstance().getTextStyle() != null) {
                                intent.putExtra("style", AppSession.Companion.getInstance().getTextStyle());
                            }
                            context.startActivity(intent);
                        } else {
                            new VipTipPopup(context, new VipTipPopup.VipTipListener() {
                                @Override
                                public void next() {
                                    Intent intent = new Intent(context, VIPCenterActivity.class);
                                    context.startActivity(intent);
                                }

                                @Override
                                public void close() {

                                }
                            }).show();
                        }
                    }
                });
            }
    
            // The handler reads the payload from item at tap time. If the item or its payload is
            // null it returns without navigating; non-VIP users go straight to the VIP center.
            if (holder.aiModeComparison != null) {
                holder.aiModeComparison.setOnClickListener(v -> {
                    Tracker.onClick(v);
                    if (UserManager.getInstance().isVip()) {
                        if (item == null || item.getTranslateData() == null) {
                            return;
                        }
                        Intent intent = new Intent(context, TranslationComparisonPopWindowActivity.class);
                        intent.putExtra("content", item.getTranslateData().getInputText());
                        intent.putExtra("translate", item.getTranslateData().getTranslateText());
                        intent.putExtra("transType", item.getTranslateData().getTransType());
                        intent.putExtra("model", item.getTranslateData().getAiModelValue());
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, VIPCenterActivity.class);
                        context.startActivity(intent);
                    }
                });
            }
            
            // The background comes from two flags. A nonzero bgType picks the en drawables and
            // zero picks the zh drawables; within each, type 0 picks the first variant and any
            // other type picks the variant ending in 2. For example, bgType 1 with type 0 gives
            // main_list_right_en_background. When read is 0, the input button shows idle for a
            // nonzero bgType and the translate button shows idle otherwise, and the other button
            // is hidden.
            if (data.getBgType() != 0) {
                if (data.getType() == 0) {
                    holder.itemLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.main_list_right_en_background));
                } else {
                    holder.itemLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.main_list_right_en_background2));
                }
                if (data.getRead() == 0) {
                    holder.readAloudInput.showIdle();
                    holder.readAloudTranslate.hide();
                }
            } else {
                if (data.getType() == 0) {
                    holder.itemLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.main_list_right_zh_background));
                } else {
                    holder.itemLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.main_list_right_zh_background2));
                }
                if (data.getRead() == 0) {
                    holder.readAloudTranslate.showIdle();
                    holder.readAloudInput.hide();
                }
            }
            // Read values 1 and 2 record which button the user last tapped. That button is shown
            // and the other hidden, which overrides the idle state set above; other values leave
            // the buttons as the previous block set them.
            if (data.getRead() == 1) {
                holder.readAloudInput.show();
                holder.readAloudTranslate.hide();
            } else if (data.getRead() == 2) {
                holder.readAloudTranslate.show();
                holder.readAloudInput.hide();
            }
    
    
            // Returning true consumes the press, so the click listener does not also fire on
            // release.
            holder.itemLayout.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (listener != null) {
                                listener.onItemLongClick(v, viewHolder, item, position);
                            }
                            // Returning true consumes the long press, so the click listener does
                            // not also fire on release.
                            return true;
                        }
                    });
    
            // The more button calls the long-click callback with itemLayout as the view, the same
            // path a long press on the bubble takes.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    if (listener != null) {
                        listener.onItemLongClick(holder.itemLayout, viewHolder, item, position);
                    }
                }
            });
    
    
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    if (listener != null) {
                        listener.onItemClick(view, viewHolder);
                    }
                }
            });
    
            // The tap stores read=1 before notifying the listener, so any rebind the listener
            // causes already shows the input button as active. The third speakText argument falls
            // back to the input language when the payload has no input speech value.
            holder.readAloudInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    if (data == null) {
                        return;
                    }
                    data.setRead(1);
                    if (listener != null) {
                        listener.onReadAloudClick(holder.readAloudInput, viewHolder);
                    }
                    String text = data.getInputSpeech();
                    if (TextUtils.isEmpty(text)) {
                        text = data.getInputLanguage();
                    }
                    EvvaBex.getInstance().speakText(data.getInputText(), data.getInputLanguage(), text);
                }
            });
    
            // This mirrors the input button for the translation. It stores read=2 and falls back
            // to the translation language when no translation speech value is set.
            holder.readAloudTranslate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    data.setRead(2);
                    if (listener != null) {
                        listener.onReadAloudClick(holder.readAloudTranslate, viewHolder);
                    }
    
                    String text = data.getTranslateSpeech();
                    if (TextUtils.isEmpty(text)) {
                        text = data.getTranslateLanguage();
                    }
                    EvvaBex.getInstance().speakText(data.getTranslateText(), data.getTranslateLanguage(), text);
                }
            });

            // When AppInitializer.channel equals this specific channel value, the search rating
            // button is hidden.
            if (TextUtils.equals(AppInitializer.channel, "huawei")) {
                holder.evaluateSearch.setVisibility(View.GONE);
            }
    
            //设置数据
            holder.mainText.setText(data.getInputText());
    
            //设置字号
            DialogueSetManager setManager = DialogueSetManager.Companion.getInstance();
            // One font size from the shared DialogueSetManager instance is applied to both the
            // input text and the translation text.
            int main_font_size = setManager.getFontSize();
            holder.mainText.setTextSize(main_font_size);

            // A null or empty translation shows the placeholder "--" instead of a blank line.
            holder.translateText.setText(TextUtils.isEmpty(data.getTranslateText()) ? "--" : data.getTranslateText());
            holder.translateText.setTextSize(main_font_size);
    
            // Furigana appears on a side only when the setting is on and FuriganaView.hasFurigana
            // accepts that side's furigana data, so input and translation are decided
            // independently.
            boolean isShowFurigana = setManager.isShowJapaneseKana();
    
            boolean showInputFurigana = isShowFurigana && FuriganaView.hasFurigana(data.getJpInputTextFurigana());
    
            boolean showTranslateFurigana = isShowFurigana && FuriganaView.hasFurigana(data.getJpTranslateTextFurigana());
    
            // The FuriganaView sizes are converted from sp to pixels, with furigana 2sp smaller
            // than the body text. Line spacing is the raw font size times 3 with no unit
            // conversion, so a 16sp setting gives 16sp and 14sp in pixels and a spacing of 48.
            float textSize = DensityUtils.spToPx(context, main_font_size);
            float furiganaTextSize = DensityUtils.spToPx(context, main_font_size - 2);
            float lineSpacingExtra = main_font_size * 3f;
    
            // Visibility is written in both branches so a recycled holder swaps correctly between
            // the plain text view and the furigana view.
            if (showInputFurigana) {
                holder.mainText.setVisibility(View.GONE);
                holder.inputFurigana.setVisibility(View.VISIBLE);
                holder.inputFurigana.setText(data.getJpInputTextFurigana());
                holder.inputFurigana.setTextSize(textSize);
                holder.inputFurigana.setFuriganaSize(furiganaTextSize);
                holder.inputFurigana.setLineSpacing(lineSpacingExtra);
            } else {
                holder.mainText.setVisibility(View.VISIBLE);
                holder.inputFurigana.setVisibility(View.GONE);
            }
    
            if (showTranslateFurigana) {
                holder.translateText.setVisibility(View.GONE);
                holder.translateFurigana.setVisibility(View.VISIBLE);
                holder.translateFurigana.setText(data.getJpTranslateTextFurigana());
                holder.translateFurigana.setTextSize(textSize);
                holder.translateFurigana.setFuriganaSize(furiganaTextSize);
                holder.translateFurigana.setLineSpacing(lineSpacingExtra);
            } else {
                holder.translateText.setVisibility(View.VISIBLE);
                holder.translateFurigana.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new TranslateViewHolder(LayoutInflater.from(context).inflate(R.layout.main_recycler_right_item, parent, false));
    }

    /**
     * Returns false for null; otherwise true only for type code 1.
     */
    public boolean isTranslateItem(Information listItem) {
        if (listItem == null) {
        
            return false;
        } else {
        
            return listItem.getType() == 1;
        
        }
    }
    /**
     * Finds all child views once at creation. The two read-aloud buttons are public, while the
     * style and comparison buttons may be null when the layout lacks them.
     */
    public class TranslateViewHolder extends RecyclerView.ViewHolder {
        private TextView mainText;
        private TextView translateText;
        private FuriganaView inputFurigana;
        private FuriganaView translateFurigana;
        private View itemLayout;
        private LinearLayout evaluateLayout;
        private ImageView evaluateUp;
        private ImageView evaluateDown;
        private ImageView evaluateSearch;
        private ImageView styleEdit; // 风格编辑入口
        private DrawableTextView tmpStyle; // 展示风格文字
        private ImageView aiModeComparison; // 模型对比入口
        private View moreButton;
        public ReadAloudButton readAloudInput;
        public ReadAloudButton readAloudTranslate;
        
        public TranslateViewHolder(View itemView) {
            super(itemView);
            mainText = itemView.findViewById(R.id.main_recyclerview_right_text);
            translateText = itemView.findViewById(R.id.main_recyclerview_right_translate);
            inputFurigana = itemView.findViewById(R.id.main_recyclerview_right_furigana_text);
            translateFurigana = itemView.findViewById(R.id.main_recyclerview_right_furigana_translate);
            itemLayout = itemView.findViewById(R.id.main_recyclerview_right_layout);
            evaluateLayout = itemView.findViewById(R.id.evaluate_layout);
            evaluateUp = itemView.findViewById(R.id.evaluate_up);
            evaluateDown = itemView.findViewById(R.id.evaluate_down);
            evaluateSearch = itemView.findViewById(R.id.evaluate_search);
            styleEdit = itemView.findViewById(R.id.style_edit);
            tmpStyle = itemView.findViewById(R.id.tmp_style);
            aiModeComparison = itemView.findViewById(R.id.ai_mode_comparison);
            moreButton = itemView.findViewById(R.id.dialogue_item_more);
            readAloudInput = itemView.findViewById(R.id.sound_ripple_animation1);
            readAloudTranslate = itemView.findViewById(R.id.sound_ripple_animation2);
        }
    }
    
}
