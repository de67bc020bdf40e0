/*
 * Builds a full-screen emoji picker popup with one pager page per emoji group, tab titles taken
 * from the category at the same position, and close and confirm buttons. The constructor inflates
 * the layout, then binds views, builds the pages and wires the buttons, in that order. All pages
 * share the emojiGroups lists. A tap on any page therefore updates selection flags across all
 * groups, records the chosen emoji and resubmits each group to its page. Confirm hands the
 * recorded emoji to the onEmojiSelected callback and closes the popup.
 */
package popup;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.fragment.EmojiPageFragment;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.adapter.EmojiPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

import app.emoji.Emoji;

import app.translate.CreateStyleViewModel;

import kotlin.Unit;

public final class EmojiPickerPopup {
    private FragmentActivity activity;
    /**
     * One page fragment per emoji group, in the same order as emojiGroups, so index i in each list
     * refers to the same group.
     */
    private List fragments;

    /**
     * Category objects read by position to title the tabs; position i titles the page for group i.
     */
    private List categories;

    /**
     * A list of groups, each a list of StyleEmoji. Selection is stored as a flag on these shared
     * items, not per page.
     */
    private List emojiGroups;
    private final Function1 onEmojiSelected;
    private PopupWindow popupWindow;
    private final View rootView;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private ImageView btnClose;
    private TextView btnConfirm;

    /**
     * The emoji last chosen by a tap. It is null when nothing has been chosen or after the chosen
     * one is tapped again, and confirm passes it on as it stands.
     */
    private CreateStyleViewModel.StyleEmoji selectedEmoji;

    public List getEmojiGroups() {
        return this.emojiGroups;
    }


    public void show() {
        try {
            // Hides the soft keyboard first so it does not cover the centered picker. Any
            // exception from these calls is caught and not passed to the caller.
            KeyboardUtils2.hideSoftInput(this.activity);
            popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.CENTER, 0,0);
        } catch (Exception e) {

        }
    }

    public void dismiss() {
        this.popupWindow.dismiss();
    }

    /**
     * Must run before setupPager and bindClicks, which read these fields.
     */
    private void bindViews() {
        this.viewPager = this.rootView.findViewById(R.id.view_pager);
        this.tabLayout = this.rootView.findViewById(R.id.tab_layout);
        this.btnClose = this.rootView.findViewById(R.id.btn_close);
        this.btnConfirm = this.rootView.findViewById(R.id.btn_confirm);
    }

    private void setupPager() {
        // A null group list gives zero pages, so the pager gets an empty adapter.
        List groups = this.emojiGroups;
        int groupCount = groups != null ? groups.size() : 0;

        for (int i = 0; i < groupCount; ++i) {
            // Each page gets its own callback object, but every callback updates the same shared
            // groups, so the page index plays no part in the selection logic.
            EmojiPageFragment fragment = EmojiPageFragment.Companion.create(new Function1() {

                public void onEmojiClick(CreateStyleViewModel.StyleEmoji emoji) {
                    try {
                        // Start index for the resubmit loop that runs after the selection changes.
                        int pageIndex = 0;
                        if (emoji.isSelected()) {
                            // tapping the selected emoji again clears every selection
                            setSelectedEmoji(EmojiPickerPopup.this, null);
                            List allGroups = getEmojiGroups();
                            int count = allGroups != null ? allGroups.size() : 0;
                            // Walks every item of every group; a null group counts as size 0 and
                            // null items are skipped.
                            for (int group = 0; group < count; group++) {
                                List groupList = getEmojiGroups();
                                List emojis;
                                int size;
                                if (groupList != null && (emojis = (List) groupList.get(group)) != null) {
                                    size = emojis.size();
                                } else {
                                    size = 0;
                                }
                                for (int index = 0; index < size; index++) {
                                    List currentGroups = getEmojiGroups();
                                    if (currentGroups != null) {
                                        List page = (List) currentGroups.get(group);
                                        if (page != null) {
                                            CreateStyleViewModel.StyleEmoji item = (CreateStyleViewModel.StyleEmoji) page.get(index);
                                            if (item != null) {
                                                item.setSelected(false);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // select only the entries matching the tapped emoji
                            setSelectedEmoji(EmojiPickerPopup.this, emoji);
                            // Matching is by the emoji's text, so the same emoji listed in two
                            // groups is selected in both. For example, if the tapped text appears
                            // at group 0 index 3 and at group 2 index 7, both flags become true
                            // and every other item is cleared.
                            List allGroups = getEmojiGroups();
                            int count = allGroups != null ? allGroups.size() : 0;
                            for (int group = 0; group < count; group++) {
                                List groupList = getEmojiGroups();
                                List emojis;
                                int size;
                                if (groupList != null && (emojis = (List) groupList.get(group)) != null) {
                                    size = emojis.size();
                                } else {
                                    size = 0;
                                }
                                for (int index = 0; index < size; index++) {
                                    List currentGroups = getEmojiGroups();
                                    List page;
                                    CreateStyleViewModel.StyleEmoji item;
                                    Emoji data;
                                    String emojiText;
                                    if (currentGroups != null && (page = (List) currentGroups.get(group)) != null
                                            && (item = (CreateStyleViewModel.StyleEmoji) page.get(index)) != null
                                            && (data = item.getEmoji()) != null) {
                                        emojiText = data.getText();
                                    } else {
                                        emojiText = null;
                                    }
                                    // An item with no emoji data yields a null text, which differs
                                    // from the tapped text unless that text is also null;
                                    // differing items are cleared.
                                    if (!Objects.equals(emojiText, emoji.getEmoji().getText())) {
                                        List otherGroups = getEmojiGroups();
                                        if (otherGroups != null) {
                                            List otherPage = (List) otherGroups.get(group);
                                            if (otherPage != null) {
                                                CreateStyleViewModel.StyleEmoji other = (CreateStyleViewModel.StyleEmoji) otherPage.get(index);
                                                if (other != null) {
                                                    other.setSelected(false);
                                                }
                                            }
                                        }
                                    }
                                    List checkGroups = getEmojiGroups();
                                    List checkPage;
                                    CreateStyleViewModel.StyleEmoji checkItem;
                                    Emoji checkData;
                                    String checkText;
                                    if (checkGroups != null && (checkPage = (List) checkGroups.get(group)) != null
                                            && (checkItem = (CreateStyleViewModel.StyleEmoji) checkPage.get(index)) != null
                                            && (checkData = checkItem.getEmoji()) != null) {
                                        checkText = checkData.getText();
                                    } else {
                                        checkText = null;
                                    }
                                    // The same text is read again. An item is either cleared above
                                    // or set here, never both, so afterwards its flag equals
                                    // whether its text matches.
                                    if (Objects.equals(checkText, emoji.getEmoji().getText())) {
                                        List matchGroups = getEmojiGroups();
                                        if (matchGroups != null) {
                                            List matchPage = (List) matchGroups.get(group);
                                            if (matchPage != null) {
                                                CreateStyleViewModel.StyleEmoji match = (CreateStyleViewModel.StyleEmoji) matchPage.get(index);
                                                if (match != null) {
                                                    match.setSelected(true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Resubmits each group list to the fragment at the same index so every
                        // page redraws with the new flags, not only the tapped page. A missing
                        // group is sent as an empty list.
                        List pages = getFragments(EmojiPickerPopup.this);
                        int pageCount = pages != null ? pages.size() : 0;
                        for (; pageIndex < pageCount; pageIndex++) {
                            List pageList = getFragments(EmojiPickerPopup.this);
                            if (pageList != null) {
                                EmojiPageFragment pageFragment = (EmojiPageFragment) pageList.get(pageIndex);
                                if (pageFragment != null) {
                                    List currentGroups = getEmojiGroups();
                                    List page;
                                    if (currentGroups == null || (page = (List) currentGroups.get(pageIndex)) == null) {
                                        page = new ArrayList<>();
                                    }
                                    pageFragment.submitEmojis(page);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception thrown during the update is printed and the tap ends there;
                        // flags already changed stay changed.
                        e.printStackTrace();
                    }
                }

                @Override
                public Object invoke(Object o) {
                    this.onEmojiClick((CreateStyleViewModel.StyleEmoji) o);
                    // Returns the unit value that the Function1 callback contract expects.
                    return Unit.INSTANCE;
                }
            });
            // Initial contents for the page; a null group is sent as an empty list.
            List pageGroups = this.emojiGroups;
            List page;
            if (pageGroups == null || (page = (List) pageGroups.get(i)) == null) {
                page = new ArrayList<>();
            }
            fragment.submitEmojis(page);
            this.fragments.add(fragment);
        }

        // The adapter receives the same fragments list that the tap callbacks later read to
        // resubmit pages.
        EmojiPagerAdapter adapter = new EmojiPagerAdapter(this.activity, this.fragments);
        this.viewPager.setAdapter(adapter);

        TabLayoutMediator.TabConfigurationStrategy tabTitle = (tab, position) -> bindTabTitle(this, tab, position);

        // attach links tabs to pager pages and calls bindTabTitle for each position.
        new TabLayoutMediator(this.tabLayout, this.viewPager, tabTitle).attach();
    }

    private static void bindTabTitle(EmojiPickerPopup picker, TabLayout.Tab tab, int position) {
        String name;
        // 加个空指针保护
        List categories = picker.categories;
        CreateStyleViewModel.StyleCategory styleCategory;
        // A missing category list or a null entry leaves the tab without a title.
        if (categories != null && (styleCategory = (CreateStyleViewModel.StyleCategory) categories.get(position)) != null) {
            name = styleCategory.getName();
        } else {
            name = null;
        }

        tab.setText(name);
    }

    private void bindClicks() {
        this.btnClose.setOnClickListener((view) -> {
            onCloseClick(this, view);
        });

        this.btnConfirm.setOnClickListener((view) -> {
            onConfirmClick(this, view);
        });
    }

    private static void onCloseClick(EmojiPickerPopup picker, View view) {
        Tracker.onClick(view);
        picker.dismiss();

    }

    /**
     * Passes selectedEmoji even when it is null, so the callback must handle the no-selection
     * case.
     */
    private static void onConfirmClick(EmojiPickerPopup picker, View it) {
        Tracker.onClick(it);
        picker.onEmojiSelected.invoke(picker.selectedEmoji);
        picker.dismiss();
    }

    /**
     * Keeps the given list references, so selection flags set here are visible to any other holder
     * of emojiGroups.
     */
    public EmojiPickerPopup(FragmentActivity activity, List categories, List emojiGroups, Function1 onEmojiSelected) {
        super();
        this.activity = activity;
        this.categories = categories;
        this.emojiGroups = emojiGroups;
        this.onEmojiSelected = onEmojiSelected;
        // Created before setupPager, which adds to it.
        this.fragments = new ArrayList<>();

        View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_emoji_picker, null);
        this.rootView = view;
        // The popup fills the screen in both directions.
        popupWindow = new PopupWindow(this.rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.bindViews();
        this.setupPager();
        this.bindClicks();
    }

    /**
     * Static accessors that the page callbacks use to reach the picker's private state.
     */
    public static final List getFragments(EmojiPickerPopup picker) {
        return picker.fragments;
    }

    public static final void setSelectedEmoji(EmojiPickerPopup picker, CreateStyleViewModel.StyleEmoji selected) {
        picker.selectedEmoji = selected;
    }
}
