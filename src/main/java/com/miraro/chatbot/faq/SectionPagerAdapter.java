/*
 * Serves a fixed list of fragments to a ViewPager, page i being list entry i. Swapping the list
 * first removes the old fragments from the fragment manager, then notifies the pager.
 * ClassifyFragment calls clearFragments before replacing an adapter.
 */
package com.miraro.chatbot.faq;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;


public class SectionPagerAdapter extends FragmentPagerAdapter {

    /**
     * The pages in order; the caller's list is held directly, not copied.
     */
    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;

    public SectionPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int index) {
        // index must lie within 0 to getCount() - 1, otherwise the list throws.
        return fragments.get(index);
    }

    /**
     * Removes every current fragment from the manager and runs the transaction right away, before
     * swapping in the new list.
     */
    public void setFragments(ArrayList<Fragment> fragments) {
        if (this.fragments != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment f : this.fragments) {
                ft.remove(f);
            }

            ft.commit();
            // Runs the removal right away, so the manager no longer holds the old fragments when
            // the new list is set.
            fragmentManager.executePendingTransactions();
        }

        this.fragments = fragments;
        notifyDataSetChanged();
    }

    public void clearFragments() {
        // An empty list leaves the pager with no pages.
        setFragments(new ArrayList<Fragment>());
    }
}
