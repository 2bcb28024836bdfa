/*
 * Fills the six view fields of UserProfileActivity from the given root view by id.
 * Utils.findRequiredViewAsType looks up each view and casts it to the field's type. If a view is
 * missing or of the wrong type, it fails with a message naming the quoted field. unbind clears
 * nothing, so the activity keeps its view references after unbinding.
 */
package com.talretia.amsn.Activitys;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.talretia.amsn.R;

public class UserProfileActivity_ViewBinding implements Unbinder {

    @UiThread
    public UserProfileActivity_ViewBinding(UserProfileActivity target, View source) {
        target.toolbar = Utils.findRequiredViewAsType(source,R.id.toolbar,"field 'toolbar'", Toolbar.class);
        target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source,R.id.head,"field 'collapsingToolbarLayout'", SubtitleCollapsingToolbarLayout.class);
        target.appBarLayout = Utils.findRequiredViewAsType(source,R.id.appBar,"field 'appBarLayout'", AppBarLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source,R.id.container,"field 'mViewPager'", ViewPager.class);
        target.tab = Utils.findRequiredViewAsType(source,R.id.tabs,"field 'tab'", TabLayout.class);
        target.imgStatus = Utils.findRequiredViewAsType(source,R.id.img,"field 'imgStatus'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
