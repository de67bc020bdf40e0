/*
 * Supplies the two pages of a ViewPager2 login screen. Position 0 creates a ChinaLoginFragment and
 * position 1 an AbroadLoginFragment. Each fragment is built with the same login method string and
 * listener, so either page can report a chosen method back through LoginMethodListener.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evvabex.activity.fragment.AbroadLoginFragment;
import com.evvabex.activity.fragment.ChinaLoginFragment;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public final class LoginPagerAdapter extends FragmentStateAdapter {
    private LoginMethodListener listener;
    private String loginMethod;

    @Override
    public int getItemCount() {
        // Fixed page count, so createFragment is asked only for positions 0 and 1.
        return 2;
    }

    public interface  LoginMethodListener{
        void onLoginMethodSelected(String loginMethod);
    }

    public LoginPagerAdapter(FragmentActivity fragmentActivity, String loginMethod, LoginMethodListener listener) {
        super(fragmentActivity);
        this.loginMethod = loginMethod;
        this.listener = listener;

    }


    @Override
    public Fragment createFragment(int position) {

            switch(position) {
                case 0:
                    return ChinaLoginFragment.Companion.newInstance(this.listener,loginMethod);
                case 1:
                    return AbroadLoginFragment.Companion.newInstance(this.listener,loginMethod);
                // Any other position falls back to the first page's fragment.
                default:
                    return ChinaLoginFragment.Companion.newInstance(this.listener,loginMethod);
            }

    }
}
