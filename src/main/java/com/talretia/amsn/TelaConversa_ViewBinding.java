/*
 * Looks up toolbar and videoView in the source view and assigns them to the TelaConversa fields,
 * with ButterKnife throwing if a view is missing or of the wrong type. unbind leaves both fields
 * set.
 */
package com.talretia.amsn;

import android.view.View;
import android.widget.VideoView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TelaConversa_ViewBinding implements Unbinder {

    @UiThread
    public TelaConversa_ViewBinding(TelaConversa target, View source) {

        target.toolbar = Utils.findRequiredViewAsType(source,R.id.toolbar,"field 'toolbar'", Toolbar.class);

        target.videoView = Utils.findRequiredViewAsType(source,R.id.videoView,"field 'videoView'", VideoView.class);

    }

    @Override
    public void unbind() {
    }

}
