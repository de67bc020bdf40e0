/*
 * Builds a full-screen popup where the user picks an AI translation model and, for models that
 * allow it, a private or public glossary, while a background request fills a list of translation
 * styles. The constructor inflates the layout, configures the PopupWindow, starts the style
 * request, creates a glossary picker and then wires click handlers in initView. Glossary taps
 * record the tapped field in glossaryTargetView, so the picker callback knows which field and
 * which selection to update. The popup is its own LifecycleOwner: RESUMED once handlers are wired,
 * DESTROYED when the window is dismissed.
 */
package app.aimode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.GlossaryActivity;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.model.AiStyle;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.utils.AiModelRepository;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;
import com.google.gson.Gson;

import app.adapter.AiModelAdapter2;
import app.network.RawApiClient;

import popup.GlossaryPicker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * AI 模式设置弹窗：选择模型、术语库与翻译风格
 */
public final class AiModePopup implements LifecycleOwner {

    /**
     * Callback the owner supplies; the use button calls it only when selectedModel differs from
     * originalModel.
     */
    public interface OnSelectionChangeListener {
        void onSelectionChanged();
    }

    private final Activity activity;
    private final OnSelectionChangeListener listener;
    /**
     * Lifecycle reported for this popup; it moves to RESUMED at the end of initView and to
     * DESTROYED from the dismiss listener.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final GlossaryPicker glossarySelector;
    private final AiModelAdapter2 adapter;
    private final View contentView;
    private PopupWindow popupWindow;

    /**
     * Compared with selectedModel through Objects.equals when the use button is pressed; both
     * start null, so if no model was tapped no change is reported.
     */
    private AiModel originalModel;
    /**
     * Set only by a model row tap that passes the VIP check.
     */
    private AiModel selectedModel;
    /**
     * Current glossary choices; each is passed to the picker as the preselection and replaced by
     * onGlossarySelected.
     */
    private Glossary privateGlossary;
    private Glossary publicGlossary;

    /**
     * The glossary field last tapped; onGlossarySelected compares it by reference with the public
     * view, and any other value, null included, makes the result overwrite privateGlossary.
     */
    private TextView glossaryTargetView;
    /**
     * Filled asynchronously by loadTranslatorConfig and empty until that request succeeds;
     * getStyles returns this same list object.
     */
    private List<AiStyle> styles = new ArrayList<>();
    private ArrayList<AiModel> models;

    public AiModePopup(@NonNull Activity activity, @NonNull OnSelectionChangeListener listener) {
        this.activity = activity;
        this.listener = listener;

        // Row positions reported by the adapter are used to index this list, so the adapter and
        // this popup must agree on its order.
        models = AiModelRepository.INSTANCE.getModels();
        this.adapter = new AiModelAdapter2(models, activity, true, false);

        contentView = LayoutInflater.from(activity).inflate(R.layout.ai_mode_setting_popwindow, null);

        // MATCH_PARENT in both directions makes the window cover the screen; the masking view
        // inside it takes taps outside the dialog area.
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim);
        // A background drawable together with outside-touchable and focusable lets outside touches
        // and the back key dismiss the window.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        // Below API level VANILLA_ICE_CREAM clipping is turned off so the window may extend past
        // the screen bounds; newer levels keep the default clipping.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            popupWindow.setClippingEnabled(false);
        }

        // The returned instance is discarded here; only obtaining the singleton before the picker
        // callbacks use it matters.
        GlossaryManager.Companion.getInstance();

        // Starts the style request; its result only appends to styles, so it does not depend on
        // the views being wired.
        loadTranslatorConfig();
        {
            // The picker reports back through this listener; it is bound and stored before
            // initView, whose glossary handlers call glossarySelector.
            GlossaryPicker gs = new GlossaryPicker(activity, 1, new GlossaryPicker.Listener() {
                @Override
                public void onDismissed(boolean changed) {
                    // When the picker closes, a previously chosen private glossary is
                    // checked against the user's current list by name.
                    boolean visible = false;
                    super.onDismissed(changed);
                    if (privateGlossary != null) {
                        boolean exists = false;
                        for (Glossary g : GlossaryManager.Companion.getInstance().getUserGlossaries()) {
                            if (TextUtils.equals(g.getName(), privateGlossary.getName())) {
                                exists = true;
                                break;
                            }
                        }
                        // 已选的私有术语库不再存在时清空选择
                        if (!exists) {
                            privateGlossary = null;
                            ((DrawableTextView) contentView.findViewById(R.id.private_glossary))
                                    .setTextColor(Color.parseColor("#9B9E9C"));
                            ((DrawableTextView) contentView.findViewById(R.id.private_glossary))
                                    .setText(R.string.select);
                        }
                    }
                    // As written, visible stays false, so closing the picker also dismisses this
                    // popup.
                    if (visible) {
                        ((ConstraintLayout) contentView.findViewById(R.id.select_layout)).setVisibility(View.VISIBLE);
                    } else {
                        popupWindow.dismiss();
                    }
                }

                @Override
                public void onGlossarySelected(@Nullable Glossary glossaries) {
                    if (glossaryTargetView == contentView.findViewById(R.id.public_glossary)) {
                        publicGlossary = glossaries;
                    } else {
                        privateGlossary = glossaries;
                    }
                    // A non-null choice shows its name1 in dark text, while null restores the grey
                    // placeholder; for the private field, the link to view that glossary is shown
                    // or hidden to match.
                    if (glossaries != null) {
                        if (glossaryTargetView != null) {
                            glossaryTargetView.setTextColor(Color.parseColor("#0F1A14"));
                        }
                        if (glossaryTargetView != null) {
                            glossaryTargetView.setText(glossaries.getName1());
                        }
                        if (glossaryTargetView == contentView.findViewById(R.id.private_glossary)) {
                            ((TextView) contentView.findViewById(R.id.look_selected_private_glossary)).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (glossaryTargetView != null) {
                            glossaryTargetView.setTextColor(Color.parseColor("#9B9E9C"));
                        }
                        if (glossaryTargetView != null) {
                            glossaryTargetView.setText(R.string.select);
                        }
                        if (glossaryTargetView == contentView.findViewById(R.id.private_glossary)) {
                            ((TextView) contentView.findViewById(R.id.look_selected_private_glossary)).setVisibility(View.INVISIBLE);
                        }
                    }
                    ((ConstraintLayout) contentView.findViewById(R.id.select_layout)).setVisibility(View.VISIBLE);
                }
            });
            gs.bind();
            glossarySelector = gs;
        }
        initView();
    }

    /**
     * Attaches handlers to every control; it must run after glossarySelector is assigned, because
     * the glossary handlers call it.
     */
    private void initView() {
        ((DrawableTextView) contentView.findViewById(R.id.private_glossary)).setOnClickListener(v -> {
            Tracker.onClick(v);
            // Private glossaries require VIP; other users are sent to the VIP center with request
            // code 2888, and that result is handled by the activity, not here.
            if (UserManager.getInstance().isVip()) {
                glossaryTargetView = contentView.findViewById(R.id.private_glossary);
                // The selection panel is hidden 150 ms after the tap while the picker opens;
                // onGlossarySelected makes it visible again.
                hideSelectLayoutDelayed();
                glossarySelector.selectPrivateGlossary(privateGlossary);
            } else {
                activity.startActivityForResult(new Intent(activity, VIPCenterActivity.class), 2888);
            }
        });
        ((DrawableTextView) contentView.findViewById(R.id.public_glossary)).setOnClickListener(v -> {
            Tracker.onClick(v);
            glossaryTargetView = contentView.findViewById(R.id.public_glossary);
            hideSelectLayoutDelayed();
            glossarySelector.selectPublicGlossary(publicGlossary);
        });
        ((RecyclerView) contentView.findViewById(R.id.ai_mode_list)).setAdapter(adapter);
        ((RecyclerView) contentView.findViewById(R.id.ai_mode_list)).setLayoutManager(new LinearLayoutManager(activity));
        adapter.setOnItemClickListener(new AiModelAdapter2.OnModelClickListener() {
            @Override
            public void onItemClick(int position) {
                // Models whose strict VIP scene list contains "text" are blocked for non-VIP
                // users, who are sent to the VIP center and keep their previous selection.
                List<String> strictVipScene = models.get(position).getStrictVipScene();
                if (strictVipScene != null && strictVipScene.contains("text") && !UserManager.getInstance().isVip()) {
                    activity.startActivity(new Intent(activity, VIPCenterActivity.class));
                    return;
                }
                selectedModel = models.get(position);
                // Clears every flag first and then marks the tapped row, so exactly one model ends
                // up selected; notifyDataSetChanged then redraws all rows.
                Iterator<AiModel> iterator = models.iterator();

                AiModel model;
                while(iterator.hasNext()) {
                    model = iterator.next();
                    model.setSelected(false);
                }

                models.get(position).setSelected(true);
                adapter.notifyDataSetChanged();

                // Shows or hides the glossary and style sections according to the chosen model.
                applyModelLayout(models.get(position));
            }
        });
        ((DrawableTextView) contentView.findViewById(R.id.chatgpt_style)).setOnClickListener(v -> {
            Tracker.onClick(v);
            // Only hides the selection panel; any exception from it is swallowed.
            try { hideSelectLayoutDelayed(); } catch (Exception ignored) {}
        });
        ((TextView) contentView.findViewById(R.id.look_selected_private_glossary)).setOnClickListener(v -> {
            Tracker.onClick(v);
            Glossary glossary = privateGlossary;
            if (glossary != null) {
                Intent intent = new Intent(activity, GlossaryActivity.class);
                intent.putExtra("dict_name", glossary.getName());
                intent.putExtra("dict_id", glossary.getId());
                intent.putExtra("trans_type", glossary.getTrans_type());
                // Opens the selected private glossary with request code ACTIVITY_RESULT_MYGLOSSARY;
                // nothing happens when none is chosen.
                activity.startActivityForResult(intent, AppConstant.ACTIVITY_RESULT_MYGLOSSARY);
            }
        });
        // Set at the end of wiring so observers see RESUMED only after all handlers exist.
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        popupWindow.setOnDismissListener(() -> lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED));
        contentView.findViewById(R.id.masking_view).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
        });
        ((ImageView) contentView.findViewById(R.id.close)).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
        });
        ((TextView) contentView.findViewById(R.id.use_bt)).setOnClickListener(v -> {
            Tracker.onClick(v);
            // Example: tapping a model and then use calls the listener once and closes; with no
            // tap both fields are null, so only the window closes.
            if (!Objects.equals(originalModel, selectedModel)) {
                listener.onSelectionChanged();
            }
            popupWindow.dismiss();
        });

    }

    private void loadTranslatorConfig() {
        // GET request to the translator_config path under the API base URL; only onSuccess is
        // overridden, so on failure styles stays empty.
        RawApiClient.getWithCode(UrlManager.Companion.getInstance().getApiBaseUrl() + "/v1/translator_config", new RawApiClient.StatusCallback() {

            @Override
            public void onSuccess(@NonNull JSONObject resultJson) {
                try {
                    Type styleType = new StyleListToken().getType();
                    // llm_translate_style holds a JSON string that Gson parses into AiStyle
                    // objects using StyleListToken's generic type; a missing field, bad JSON or a
                    // null result throws and is ignored, leaving styles unchanged.
                    List<AiStyle> tempList = new Gson().fromJson(resultJson.getString("llm_translate_style"), styleType);

                    // Appends to the existing list instead of replacing it, so a list already
                    // returned by getStyles sees the new entries.
                    styles.addAll(tempList);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * A flag of exactly 1 shows a section; any other value hides it with INVISIBLE, which keeps
     * its space in the layout. A null model leaves both sections as they are.
     */
    private void applyModelLayout(@Nullable AiModel selectedModel) {
        if (selectedModel == null) {
            return;
        }
        if (selectedModel.getGlossaryEnable() == 1) {
            ((ConstraintLayout) contentView.findViewById(R.id.glossary_layout))
                    .setVisibility(View.VISIBLE);
        } else {
            ((ConstraintLayout) contentView.findViewById(R.id.glossary_layout))
                    .setVisibility(View.INVISIBLE);
        }
        if (selectedModel.getStyleEnable() == 1) {
            ((LinearLayout) contentView.findViewById(R.id.ai_style_layout))
                    .setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) contentView.findViewById(R.id.ai_style_layout))
                    .setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posted on the content view's message queue, so it runs on the UI thread after 150 ms; each
     * call posts its own hide.
     */
    private void hideSelectLayoutDelayed() {
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ConstraintLayout) contentView.findViewById(R.id.select_layout)).setVisibility(View.INVISIBLE);
            }
        }, 150L);
    }

    /**
     * Returns the live list, which is still empty while the request is pending.
     */
    @NonNull
    public List<AiStyle> getStyles() {
        return styles;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @NonNull
    public Activity getActivity() {
        return activity;
    }

    @NonNull
    public AiModelAdapter2 getAdapter() {
        return adapter;
    }

    /**
     * Returns the live list, so selection flags set by taps are visible to callers.
     */
    @NonNull
    public ArrayList<AiModel> getModels() {
        return models;
    }
}
