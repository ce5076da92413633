/*
 * Provides a button-like text view that counts down in whole seconds after a click and stays
 * disabled until the count ends. A click calls the listener's onClick, then startCount asks
 * onStart for permission and posts a CountDownRunnable. That runnable redraws prefix, seconds and
 * suffix once a second. The start time is recorded in SharedPreferences under the current tag, and
 * setCountListener reads it back, so a view rebuilt mid-count resumes with the time left. The
 * record is reset to 0 when a count finishes.
 */
package com.obtania.salesmanage.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class CountDownTextView extends AppCompatTextView {
    /**
     * 时间格式定义
     */
    private CharSequence mPrefix = "(", mSuffix = "s)", mDefaultText = "";
    /**
     * Key and file of the stored start time in milliseconds; a stored 0 means there is no record.
     */
    private String mCountTag = "remainTime";
    private String preferenceName = "count_down_time_record";
    /**
     * 计时监听器
     */
    private OnCountDownListener mOnCountDownListener;
    /**
     * 计时延迟任务
     */
    private CountDownRunnable mCountDownRunnable;
    /**
     * 计时默认时长
     */
    private int mSeconds = 60;
    /**
     * 计时状态标记
     */
    private boolean mIsRunning = false;

    public CountDownTextView(Context context) {
        this(context, null);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Text given in the layout becomes the idle label; empty text falls back to a built-in
        // label.
        mDefaultText = getText();
        if (null == mDefaultText || mDefaultText.length() <= 0) {
            mDefaultText = "验证码";
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCountDownListener != null) {
                    mOnCountDownListener.onClick(CountDownTextView.this);
                }
                // Every click tries mSeconds; doCount refuses while a count is running or when
                // onStart returns false.
                startCount(mSeconds);
            }
        });
    }

    public void setPrefixAndSuffix(CharSequence prefix, CharSequence suffix) {
        mPrefix = prefix;
        mSuffix = suffix;
    }

    public void setDefaultText(CharSequence defaultText) {
        mDefaultText = defaultText;
    }

    public void setPreferenceName(String name) {
        preferenceName = name;
    }

    /**
     * 更新显示的剩余时间
     *
     * @param ms ms
     */
    private void updateText(long ms) {
        setText(mPrefix);
        // Integer division rounds down, so 34600 ms shows 34.
        append(ms / 1000 + "");
        append(mSuffix);
    }

    /**
     * 计时结束回调
     */
    private void onCountDownFinish() {
        setText(mDefaultText);
        setEnabled(true);
        mIsRunning = false;
    }

    public void clearStartTime() {
        clearStartTime(mCountTag);
    }

    private void clearStartTime(String tag) {
        if (null == tag || tag.length() <= 0) {
            return;
        }
        SharedPreferences sp = this.getContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Writing 0 instead of removing the key works because loadStartTime treats 0 as no record.
        edit.putLong(tag, 0);
        edit.apply();
    }

    private long loadStartTime(String tag) {
        if (null == tag || tag.length() <= 0) {
            return 0L;
        }
        SharedPreferences sp = this.getContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sp.getLong(tag, 0L);
    }

    private void saveStartTime(String tag) {
        if (null == tag || tag.length() <= 0) {
            return;
        }
        SharedPreferences sp = this.getContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(tag, System.currentTimeMillis());
        edit.apply();
    }

    /**
     * 设置计时监听器
     *
     * @param listener 计时监听器
     */
    public void setCountListener(OnCountDownListener listener) {
        setCountListener(mCountTag, mSeconds, listener);
    }

    public void setCountListener(String tag, int seconds, OnCountDownListener listener) {
        mCountTag = tag;
        mSeconds = seconds;
        mOnCountDownListener = listener;

        // 检测剩余的计时
        long pre = getPreviousCountDownElapsedTime(tag, seconds);
        // Example: 60 seconds started 25400 ms ago gives ms = 60000 - 25400 = 34600, so counting
        // resumes from 34. No record, an expired one or a future start makes pre 0 or negative, so
        // ms is not below total and nothing resumes; under one second left is dropped too.
        long ms = (seconds * 1000) - pre;
        long total = seconds * 1000;
        if (ms >= 1000 && ms < total) {
            // Resuming skips onStart and keeps the original start time, so later resumes still
            // measure from it.
            doCount(ms, true);
        }
    }

    /**
     * 开启计时
     *
     * @param seconds 计时时长，单位s
     */
    public void startCount(int seconds) {
        // The start time is saved only when doCount actually started a count.
        if (doCount(seconds * 1000)) {
            saveStartTime(mCountTag);
        }
    }

    private long getPreviousCountDownElapsedTime(String tag, int seconds) {
        long total = seconds * 1000;
        long start = loadStartTime(tag);
        if (0 == start) {
            return 0;
        }

        long pre = System.currentTimeMillis() - start;
        if (pre < total) {
            return pre;
        }

        return 0;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * 执行计时
     *
     * @param ms 总计时时长
     */
    private boolean doCount(long ms) {
        return doCount(ms, false);
    }

    private boolean doCount(long ms, boolean isPreCountdown) {
        // A running count is never restarted; the call only reports false.
        if (mIsRunning) {
            return false;
        }
        if (!isPreCountdown && mOnCountDownListener != null) {
            if (!mOnCountDownListener.onStart(CountDownTextView.this)) {
                return false;
            }
        }

        // The flag and the disabled state are set before the first tick is posted, so clicks
        // during the count are not delivered.
        mIsRunning = true;
        setEnabled(false);
        mCountDownRunnable = new CountDownRunnable(ms);
        post(mCountDownRunnable);
        return true;
    }

    public void release() {
        // Removes the pending tick but leaves the running flag and the stored start time, so a
        // later setCountListener can still resume from the record.
        removeCallbacks(mCountDownRunnable);
    }

    /**
     * 计时监听器
     */
    public interface OnCountDownListener {
        /**
         * 按钮点击开始计时，监听是否允许计时
         *
         * @param textView 计时控件
         * @return true-允许点击后冻结按钮开始计时，false-禁止点击后冻结按钮开始计时
         */
        boolean onStart(CountDownTextView textView);

        /**
         * 计时结束
         *
         * @param textView 计时控件
         */
        void onFinish(CountDownTextView textView);

        /**
         * 按钮点击事件
         *
         * @param textView 计时控件
         */
        void onClick(CountDownTextView textView);
    }

    /**
     * 计时实现
     */
    private class CountDownRunnable implements Runnable {
        /**
         * 总计时时长
         */
        private long mTotalMillis;

        private CountDownRunnable(long totalMillis) {
            mTotalMillis = totalMillis;
        }

        @Override
        public void run() {
            // A fresh 60 s count shows 60 down to 1 and finishes on the tick at 0; a resumed 34600
            // ms count shows 34 down to 0 and finishes at -400.
            if (mTotalMillis > 0) {
                updateText(mTotalMillis);
                postDelayed(this, 1000);
            } else {
                onCountDownFinish();
                // Clearing the record here keeps a later setCountListener from resuming a finished
                // count.
                clearStartTime(mCountTag);
                if (mOnCountDownListener != null) {
                    mOnCountDownListener.onFinish(CountDownTextView.this);
                }
            }
            // The decrement follows the repost, so the next tick sees one second less.
            mTotalMillis -= 1000;
        }
    }
}
