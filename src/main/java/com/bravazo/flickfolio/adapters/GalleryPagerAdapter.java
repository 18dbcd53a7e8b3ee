/*
 * Adapts GalleryListAdapter to a ViewPager: pages come from the list adapter's getView, are added
 * to the container and registered with the activity's gallery by position, and are unregistered on
 * destroy.
 */
package com.bravazo.flickfolio.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.ViewHolder;
import com.bravazo.flickfolio.data.SnapImage;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter
    {

    GalleryListAdapter mListAdapter = null;
    View               mCurrentView = null;
    GalleryActivity    mParent;

    public GalleryPagerAdapter(GalleryActivity parent, List<SnapImage> items)
        {
        mParent = parent;
        // The list adapter owns the items, so getCount and page building both come from it.
        mListAdapter = new GalleryListAdapter(mParent, items);
        }

    public void setParent(GalleryActivity parent)
        {
        mParent = parent;
        mListAdapter.setParent(mParent);
        }

    @Override
    public int getCount()
        {
        return mListAdapter.getCount();
        }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
        {
        View retval = mListAdapter.getView(position, null, container);
        container.addView(retval);
        mParent.getGallery().setViewForPosition(retval, position); // we need to be able to find the view for a position later on
        return retval;
        }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
        {
        // Drops the blur request token on the holder of the view stored in the page's tag before
        // the page is removed and its tag cleared.
        View retval = (View) object;
        Object tag = retval.getTag();
        if (tag instanceof View)
            {
            View iv = (View) tag;
            if (iv.getTag() instanceof ViewHolder)
                ((ViewHolder) iv.getTag()).mBlurRequestToken = null;
            }
        mParent.getGallery().setViewForPosition(null, position); // we need to be able to find the view for a position later on
        container.removeView(retval);
        retval.setTag(null);
        }

    public GalleryListAdapter getListAdapter()
        {
        return mListAdapter;
        }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
        // Records the page the pager reports as current, returned by getCurrentView.
        mCurrentView = (View) object;
        }

    public View getCurrentView()
        {
        return mCurrentView;
        }

    @Override
    public boolean isViewFromObject(View view, Object object)
        {
        // instantiateItem returns the page view itself, so identity is the match.
        return view == object;
        }

    }
