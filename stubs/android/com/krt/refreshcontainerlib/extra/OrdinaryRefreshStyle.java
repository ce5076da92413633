// Stand-in for RefreshContainer: the header slides down from above and pushes the content down with it.
package com.krt.refreshcontainerlib.extra;

import android.view.View;

import com.krt.refreshcontainerlib.IRefreshStyle;

public class OrdinaryRefreshStyle implements IRefreshStyle {
    @Override
    public void onOffset(View header, View content, int offset) {
        header.setTranslationY(offset - header.getHeight());
        if (content != null) {
            content.setTranslationY(offset);
        }
    }
}
