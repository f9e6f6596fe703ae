package com.calvabex.pager;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter of fragment pages that keeps the pages it has made, so that the pager's owner can
 * reach them. Only the current page is resumed.
 */
public class PageAdapter extends FragmentStatePagerAdapter {

    /** Makes the page at a position. */
    public interface PageFactory {
        Fragment createPage(int position);
    }

    private final SparseArray<Fragment> pages = new SparseArray<>();
    private final int count;
    private final PageFactory factory;

    public PageAdapter(FragmentManager fm, int count, PageFactory factory) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.count = count;
        this.factory = factory;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return factory.createPage(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The page at a position, or null when the pager has not made it or has let it go. */
    public Fragment getPage(int position) {
        return pages.get(position);
    }
}
