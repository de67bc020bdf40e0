/*
 * Shows a popup anchored to a view that lists AI translation models, each with a check mark, lets
 * the user toggle them, and hands the chosen positions back when the popup closes. The selection
 * lives in selectedIndices, keyed by position in results and seeded from each result's isSelected
 * flag. lockedIndices holds the positions the user may toggle, which leaves out models whose
 * strictVipScene contains "text" when the user is not VIP. The constructor builds the whole view
 * through initPopup, and show(anchor) must then be called to display it. Item clicks and the
 * select-all row both change the shared set and redraw the icons, and every dismissal passes a
 * copy of the set to onSelectionConfirmed.
 */
package popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.UserManager;
import com.facebook.drawee.view.SimpleDraweeView;

import app.translate.ModelTranslationResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.ranges.RangesKt;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

public final class ModelSelectionPopup {

    private final Context context;
    private final List<ModelTranslationResult> results;
    /**
     * Receives a Set<Integer> copy of the selected positions from the dismiss listener; its return
     * value is ignored.
     */
    private final Function1 onSelectionConfirmed;

    private final Set<Integer> selectedIndices;
    /**
     * Read once at construction, so a VIP purchase made while the popup is open unlocks no rows
     * until a new popup is built.
     */
    private final boolean isVipUser;

    // 可选模型的 index（排除 strictVipScene 包含 "text" 且非 VIP 的模型）
    private final Set<Integer> lockedIndices;

    private PopupWindow popupWindow;
    private View contentView;

    public ModelSelectionPopup(Context context, List<ModelTranslationResult> results, Function1 onSelectionConfirmed) {
        this.context = context;
        this.results = results;
        this.onSelectionConfirmed = onSelectionConfirmed;
        // Keeps insertion order, so seeded positions come first and later toggles are appended.
        selectedIndices = new LinkedHashSet<>();
        isVipUser = UserManager.getInstance().isVip();

        int index = 0;
        for (ModelTranslationResult result : results) {
            if (result.isSelected()) {
                selectedIndices.add(index);
            }
            index++;
        }

        List<Integer> selectable = new ArrayList<>();
        int selectableIndex = 0;
        for (ModelTranslationResult result : results) {
            List<String> strictVipScene = result.getAiModel().getStrictVipScene();
            // Example: for a non-VIP user and three models where only the second has
            // strictVipScene ["text"], this loop yields positions {0, 2}.
            boolean locked = strictVipScene != null && strictVipScene.contains("text") && !isVipUser;
            if (!locked) {
                selectable.add(selectableIndex);
            }
            selectableIndex++;
        }
        lockedIndices = CollectionsKt.toSet(selectable);

        // initPopup reads both lockedIndices and selectedIndices, so both must be filled before
        // this call.
        initPopup();
    }

    // ---------------------------------------------------------------
    // 初始化
    // ---------------------------------------------------------------

    private void initPopup() {
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.popup_model_selection, null);

        final LinearLayout selectAllItem = contentView != null ? contentView.findViewById(R.id.item_select_all) : null;
        final ImageView selectAllIcon = contentView != null ? contentView.findViewById(R.id.icon_select_all) : null;
        final LinearLayout container = contentView != null ? contentView.findViewById(R.id.model_list_container) : null;

        // 逐项填充模型列表
        int index = 0;
        // Rows are added in results order, so child i of the container matches results.get(i);
        // onSelectAllClick relies on this when it redraws icons by child index.
        for (ModelTranslationResult result : results) {
            View itemView = createItemView(
                    index,
                    result,
                    container,
                    () -> {
                        updateSelectAllIcon(selectAllIcon);
                        return Unit.INSTANCE;
                    });
            if (container != null) {
                container.addView(itemView);
            }
            index++;
        }

        // 全选按钮点击
        if (selectAllItem != null) {
            selectAllItem.setOnClickListener(view -> {
                Tracker.onClick(view);
                onSelectAllClick(container, selectAllIcon);
            });
        }
        // Sets the select-all icon's starting state from the seeded selection.
        updateSelectAllIcon(selectAllIcon);

        PopupWindow window = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(true);
        // Focusable lets the popup take key events, so the back key can close it as well.
        window.setFocusable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setElevation(16f);
        // Fires on every close path (outside tap, back key or dismiss()). It passes a snapshot, so
        // later changes to selectedIndices do not reach the caller.
        window.setOnDismissListener(() -> onSelectionConfirmed.invoke(CollectionsKt.toSet(selectedIndices)));
        popupWindow = window;
    }

    // ---------------------------------------------------------------
    // 创建单条列表项
    // ---------------------------------------------------------------

    private View createItemView(
            int index,
            ModelTranslationResult result,
            ViewGroup container,
            Function0 onSelectionChanged) {
        AiModel model = result.getAiModel();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_popup_model_selection, container, false);

        SimpleDraweeView modelIcon = view.findViewById(R.id.model_icon);
        TextView modelName = view.findViewById(R.id.model_name);
        ImageView checkIcon = view.findViewById(R.id.check_icon);

        modelIcon.setImageURI(model.getModelIcon());
        modelName.setText(getModelDisplayName(model));

        List<String> strictVipScene = model.getStrictVipScene();
        // Computed once per row and captured by the click lambda below, so a row's lock state
        // stays fixed while the popup lives.
        boolean isLocked = strictVipScene != null && strictVipScene.contains("text");
        boolean isUnlocked = !isLocked || isVipUser;

        if (!isUnlocked) {
            // VIP 模型但用户不是 VIP：显示锁图标，文字灰色
            modelIcon.setImageURI(model.getLockIcon());
            modelName.setTextColor(context.getColor(R.color.chat_edittext_hint));
        }

        updateCheckIcon(checkIcon, index, isUnlocked);

        view.setOnClickListener(clickedView -> {
            Tracker.onClick(clickedView);
            if (!isUnlocked) {
                // 用户未开通 VIP，跳转VIP购买页面
                context.startActivity(new Intent(context, VIPCenterActivity.class));
                return;
            }
            if (selectedIndices.contains(index)) {
                // Set has only remove(Object), so the boxed index value is removed, not an element
                // at a position.
                selectedIndices.remove(index);
            } else {
                selectedIndices.add(index);
            }
            updateCheckIcon(checkIcon, index, isUnlocked);
            onSelectionChanged.invoke();
        });

        return view;
    }

    // ---------------------------------------------------------------
    // 本地化模型名称
    // ---------------------------------------------------------------

    private String getModelDisplayName(AiModel model) {
        // Any language other than the English and Japanese constants, including null, falls back
        // to getName().
        String lang = KeyboardUtils2.getCurrentLanguage(context);
        if (Objects.equals(lang, AppConstant.LANG_EN)) {
            return model.getNameEn();
        }
        if (Objects.equals(lang, AppConstant.LANG_JP)) {
            return model.getNameJa();
        }
        return model.getName();
    }

    // ---------------------------------------------------------------
    // 全选逻辑
    // ---------------------------------------------------------------

    private void onSelectAllClick(LinearLayout container, ImageView selectAllIcon) {
        // 可选模型（排除 VIP 锁）是否已全部选中
        boolean allSelectable = true;
        // Example: with lockedIndices {0, 2} and selected {0}, not all positions are selected, so
        // both are added and the set becomes {0, 2}. A second click finds both selected and clears
        // the set, which also drops any seeded position outside lockedIndices.
        for (Integer selectableIndex : lockedIndices) {
            if (!selectedIndices.contains(selectableIndex)) {
                allSelectable = false;
                break;
            }
        }
        if (allSelectable) {
            selectedIndices.clear();
        } else {
            selectedIndices.addAll(lockedIndices);
        }
        // 逐项更新 check icon
        if (container != null) {
            int childCount = container.getChildCount();
            // Lock state is recomputed from results rather than stored, using the same rule as
            // createItemView.
            for (int i = 0; i < childCount; i++) {
                View itemView = container.getChildAt(i);
                ImageView checkIcon = itemView.findViewById(R.id.check_icon);
                List<String> strictVipScene = results.get(i).getAiModel().getStrictVipScene();
                boolean isUnlocked =
                        !(strictVipScene != null && strictVipScene.contains("text")) || isVipUser;
                updateCheckIcon(checkIcon, i, isUnlocked);
            }
        }
        updateSelectAllIcon(selectAllIcon);
    }

    // ---------------------------------------------------------------
    // 更新 UI
    // ---------------------------------------------------------------

    private void updateCheckIcon(ImageView icon, int index, boolean isUnlocked) {
        boolean selected = selectedIndices.contains(index);
        // A locked row shows as unchecked even when its position is in the set, for example when
        // it was seeded from isSelected.
        if (!isUnlocked) {
            // VIP 模型锁定状态：显示未选中图标
            icon.setImageResource(R.drawable.baseline_uncheck_circle);
        } else {
            icon.setImageResource(
                    selected ? R.drawable.baseline_checked_circle
                            : R.drawable.baseline_uncheck_circle);
            // Alpha is reset only on unlocked rows; locked rows keep whatever alpha the layout
            // gives the icon.
            icon.setAlpha(1f);
        }
    }

    private void updateSelectAllIcon(ImageView icon) {
        // If lockedIndices is empty, for example when every model is VIP-only for a non-VIP user,
        // the loop never runs and the icon shows as checked.
        boolean allSelectable = true;
        for (Integer selectableIndex : lockedIndices) {
            if (!selectedIndices.contains(selectableIndex)) {
                allSelectable = false;
                break;
            }
        }
        if (icon != null) {
            icon.setImageResource(
                    allSelectable ? R.drawable.baseline_checked_circle
                            : R.drawable.baseline_uncheck_circle);
        }
    }

    // ---------------------------------------------------------------
    // Popup 显示/关闭
    // ---------------------------------------------------------------

    public final void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public final void show(View anchor) {
        View contentView = this.contentView;
        if (contentView != null) {
            // Measuring with UNSPECIFIED specs gives the content's natural size before it is
            // shown, which the position arithmetic below needs.
            contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int popupHeight = contentView.getMeasuredHeight();
            int popupWidth = contentView.getMeasuredWidth();

            int[] location = new int[2];
            // location[1] is the anchor's top edge in screen coordinates. Example: with the anchor
            // top at 300px, a 400px-tall popup and an 8dp gap of 24px, y = 300 - 400 - 24 = -124,
            // which the clamp below raises to the margin.
            anchor.getLocationOnScreen(location);

            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int margin = DensityUtils.dpToPx(context, 16f);
            // Right-aligns the popup with a 16dp gap. Example: on a 1080px-wide screen with a 48px
            // margin, a 600px-wide popup gets x = 1080 - 600 - 48 = 432.
            int x = screenWidth - popupWidth - margin;

            // 显示在锚点上方，且不高于顶部边距
            int y = location[1] - popupHeight - DensityUtils.dpToPx(context, 8f);

            if (popupWindow != null) {
                // The final y comes from coerceAtLeast(y, margin), with the 16dp margin as the second
                // argument.
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, RangesKt.coerceAtLeast(y, margin));
            }
        }
    }
}
