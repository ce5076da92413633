/*
 * Shows one or more images in a swipeable pager, one page per URL. onCreate takes the "urls" list
 * extra, or falls back to a single "url" extra, and closes with a failure toast when neither holds
 * anything. Adapter creates an ImageFragment for each page and passes its URL through the fragment
 * arguments. Each fragment loads its image with Glide and hides its loading indicator once the
 * load succeeds or fails.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.ui.view.TouchImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoSeeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_see);

        ViewPager pager = findViewById(R.id.view_pager);

        Object values = getIntent().getSerializableExtra("urls");
        List<String> urls = null;
        // Only a List value is accepted; any other type leaves urls null and sends control to the
        // single-URL fallback.
        if (values instanceof List) {
            urls = (List<String>) values;
        }

        // A missing or empty list falls back to "url"; for example, with no "urls" and a url of
        // "a.jpg", the pager gets one page.
        if (urls == null || urls.size() <= 0) {
            //只有这一张图片
            Intent intent = getIntent();
            String url = intent.getStringExtra("url");
            if (url == null || url.length() <= 0) {
                //参数错误
                showToast(R.string.op_failed);
                finish();
                return;
            }
            urls = new ArrayList<>();
            urls.add(url);
        }
        pager.setAdapter(new Adapter(getSupportFragmentManager(), urls));
    }

    private class Adapter extends FragmentPagerAdapter {
        private List<String> urls;

        public Adapter(FragmentManager fm, List<String> urls) {
            super(fm);
            this.urls = urls;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for positions whose fragment it has not created
            // yet. The URL travels in the arguments Bundle, so a recreated fragment still has it.
            Fragment fragment = new ImageFragment();

            Bundle bundle = new Bundle();
            bundle.putString("url", urls.get(position));

            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            return urls.size();
        }
    }

    /**
     * Static, so the framework can instantiate it through its no-argument constructor when
     * restoring state.
     */
    public static class ImageFragment extends Fragment {
        private View loading;
        TouchImageView image;
        private ImageView photoView;
        RelativeLayout activityphotosee;
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_photo_see, null);

            loading =  view.findViewById(R.id.loading);
            image =  view.findViewById(R.id.image);
            activityphotosee =  view.findViewById(R.id.activity_photo_see);
            photoView=  view.findViewById(R.id.aa);
            Bundle bundle = getArguments();
            // A missing "url" argument becomes an empty string before the load.
            String url = bundle.getString("url", "");
            initData(url);

            return view;
        }

        private void initData(String url) {
            // Glide.with(this) ties the request to the fragment's lifecycle, so the load is paused
            // or cleared along with the fragment.
            Glide.with(this)
                    .load(url)
                    .placeholder(R.mipmap.default_icon)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            loading.setVisibility(View.GONE);
                            Toast.makeText(loading.getContext(), R.string.op_failed, Toast.LENGTH_SHORT).show();

                            // Returning false leaves Glide to finish its normal failure handling
                            // on the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            loading.setVisibility(View.GONE);

                            // Returning false lets Glide place the drawable into photoView itself.
                            return false;
                        }
                    })
                    .into(photoView);
        }
    }
}
