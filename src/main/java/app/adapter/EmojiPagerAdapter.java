/*
 * Feeds a ViewPager2 from a caller-supplied list of fragment instances: the page count is the list
 * size, and page n returns the fragment already at index n instead of building a new one.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class EmojiPagerAdapter extends FragmentStateAdapter {
    private final List<Fragment> emojis;

    public EmojiPagerAdapter(FragmentActivity fragmentActivity, List<Fragment> emojiList) {
        super(fragmentActivity);
        Intrinsics.checkNotNullParameter(fragmentActivity, "fragmentActivity");
        Intrinsics.checkNotNullParameter(emojiList, "emojiList");
        this.emojis = emojiList;
    }

    @Override
    public int getItemCount() {
        return this.emojis.size();
    }

    @Override
    public Fragment createFragment(int position) {
        return this.emojis.get(position);
    }
}
