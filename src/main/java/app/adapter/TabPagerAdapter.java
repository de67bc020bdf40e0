/*
 * Feeds a ViewPager2 with a fixed set of fragments added through addFragment(), and returns the
 * fragment at each page position. Titles are stored in a parallel list, so index i of each list
 * belongs to the same page.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStateAdapter
{
    private final List fragments = new ArrayList();
    private final List titles = new ArrayList();


    @Override
    public Fragment createFragment(int position)
    {
        return ((Fragment) fragments.get(position));
    }

    @Override
    public int getItemCount()
    {
        return fragments.size();
    }

    /**
     * Fragments should be added before the adapter is attached, since this method does not notify
     * the pager of the change.
     */
    public void addFragment(Fragment fragment, String title)
    {
        fragments.add(fragment);
        titles.add(title);
    }

    public TabPagerAdapter(Fragment fragment)
    {
        super(fragment);
    }
}
