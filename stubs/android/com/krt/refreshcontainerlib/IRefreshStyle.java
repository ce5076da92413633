// Stand-in for RefreshContainer: moves the header and the content for a pull of offset pixels.
package com.krt.refreshcontainerlib;

import android.view.View;

public interface IRefreshStyle {
    void onOffset(View header, View content, int offset);
}
