package com.obtania.salesmanage.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.fragment.NoticesFragment;

/**
 * My notices in three tabs, all / unread / read (NoticesFragment tags "1", "2", "3"); the
 * fragments write the unread count into R.id.num. Result 1 tells the caller to reload its badge.
 */
public class ActivityMynotices extends BaseActivity {
    private final int[] tabIds = {R.id.all_tv, R.id.unread_tv, R.id.read_tv};
    private final Fragment[] fragments = new Fragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mynotices);
        setTitle("我的通知");
        setResult(1);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        for (int i = 0; i < tabIds.length; i++) {
            final int index = i;
            findViewById(tabIds[i]).setOnClickListener(v -> showTab(index));
        }
        showTab(0);
    }

    private void showTab(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            findViewById(tabIds[i]).setBackgroundColor(i == index ? 0xFFEEEEEE : 0);
            if (i == index) {
                if (fragments[i] == null) {
                    Bundle args = new Bundle();
                    args.putString("tag", String.valueOf(i + 1));
                    fragments[i] = new NoticesFragment();
                    fragments[i].setArguments(args);
                    ft.add(R.id.container, fragments[i]);
                } else {
                    ft.show(fragments[i]);
                }
            } else if (fragments[i] != null) {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
    }
}
