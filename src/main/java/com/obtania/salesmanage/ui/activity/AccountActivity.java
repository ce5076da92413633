package com.obtania.salesmanage.ui.activity;

import android.os.Bundle;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.fragment.MyFragment;

/**
 * The sales user's account page ("我的"), opened from the home avatar: the main screen of the
 * sales role has no mine tab, so MyFragment (with its role-0 items) is hosted here.
 */
public class AccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MyFragment()).commit();
        }
    }
}
