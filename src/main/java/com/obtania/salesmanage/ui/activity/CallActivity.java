/*
 * Runs a dial pad that builds a phone number in numberHolder and offers two ways to call it.
 * onCreate wires the keypad grid, the delete and call buttons, loads any prefilled number and
 * record ids from the intent, then getInfo fetches the settings that enable callBySys and fill
 * desc. Every edit path writes numberHolder first and redraws through updateShowNumber, capped at
 * MAX_LENGTH. A call goes either through the whcall request or the system dialer; with a cp_id
 * both routes hand off to AddContactrecordActivity, whose OK result is passed back to this
 * screen's caller.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.ui.view.BaseBottomSheetMenu;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallActivity extends BaseActivity
{
    /**
     * Upper bound on characters kept in numberHolder; the intent value, the keypad, pasting and
     * setPhoneNumber all cut or refuse input beyond 30 characters.
     */
    private static final int MAX_LENGTH = 30;

    private TextView showNumberView;
    private TextView desc;
    private View deleteView;
    private View callByPhone;
    private View callBySys;
    private View numberRoot;
    /**
     * Bottom sheet built lazily in toCall and dismissed in onDestroy.
     */
    private BaseBottomSheetMenu<MenuItem> callMenu;

    /**
     * Passed through unchanged to AddContactrecordActivity as beanPosition; stays -1 when the
     * intent carries none.
     */
    private int phoneBookPosition = -1;
    /**
     * The entered number; the TextView only shows a formatted copy, so every call and hand-off
     * reads from here.
     */
    private final StringBuilder numberHolder = new StringBuilder();
    private String cp_id;
    private String cpb_id;
    /**
     * Caller number taken from wh_phone in the whuserinfo response; only used to label the system
     * call entry of the bottom sheet.
     */
    private String wh_number;
    /**
     * Starts from the whSeri extra and is replaced by wh_number from a successful whcall response;
     * forwarded to the contact record screen only when non-empty.
     */
    private String whSeri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_call);
        desc = findViewById(R.id.desc);
        showNumberView = findViewById(R.id.number);
        numberRoot = findViewById(R.id.number_root);
        // Long-pressing the number area offers to paste the first clipboard item, but only if its
        // text passes isPhoneNumber; returning false otherwise leaves the long press unconsumed.
        numberRoot.setOnLongClickListener(view -> {
            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clip != null)
            {
                ClipData data = clip.getPrimaryClip();
                if (data != null && data.getItemCount() > 0)
                {
                    ClipData.Item item = data.getItemAt(0);
                    if (item != null)
                    {
                        CharSequence txt = item.getText();
                        if (txt != null)
                        {
                            String s = txt.toString();
                            if (isPhoneNumber(s))
                            {
                                showClipNumber(s);
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        });
        deleteView = findViewById(R.id.delete);
        // Disabled until numberHolder holds something; every edit path re-sets this flag to match.
        deleteView.setEnabled(false);
        final Listener listener = new Listener();
        callBySys = findViewById(R.id.call_with_sys);
        callByPhone = findViewById(R.id.call_with_phone);
        callBySys.setOnClickListener(listener);
        callByPhone.setOnClickListener(listener);
        findViewById(R.id.back).setOnClickListener(listener);
        deleteView.setOnClickListener(listener);
        // A long press on delete wipes the whole number, while a short click removes only the last
        // character.
        deleteView.setOnLongClickListener(view -> {
            clearAllNumber();
            return true;
        });
        RecyclerView rlv = findViewById(R.id.dial_list);
        // Three columns turn the twelve keys below into the usual phone layout: 1 2 3 / 4 5 6 / 7
        // 8 9 / * 0 #.
        rlv.setLayoutManager(new GridLayoutManager(this, 3));
        Adapter adapter = new Adapter();
        rlv.setAdapter(adapter);
        List<String> raw = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"));
        adapter.setData(raw);
        adapter.notifyDataSetChanged();
        Intent intent = getIntent();
        String phone = intent.getStringExtra("phoneNumber");
        cp_id = intent.getStringExtra("cp_id");
        cpb_id = intent.getStringExtra("cpb_id");
        whSeri = intent.getStringExtra("whSeri");
        // These extras are kept so toAddContactRecord can forward the same record ids and list
        // position later.
        phoneBookPosition = intent.getIntExtra("beanPosition", -1);
        if (phone != null && phone.length() > 0)
        {
            numberHolder.setLength(0);
            // A prefilled number longer than MAX_LENGTH is cut to its first 30 characters rather
            // than rejected.
            if (phone.length() > MAX_LENGTH)
            {
                numberHolder.append(phone.substring(0, MAX_LENGTH));
            } else
            {
                numberHolder.append(phone);
            }
            updateShowNumber(numberHolder.toString());
            deleteView.setEnabled(true);
        }
        // Fetched on every creation; a failure shows a dialog that cannot be dismissed, whose only
        // choices are retry or leave.
        getInfo();
    }

    @Override
    protected void onDestroy()
    {
        if (callMenu != null)
        {
            callMenu.dismiss();
        }
        callMenu = null;
        // Cancelling by both tags stops pending whuserinfo and whcall responses from being
        // delivered once the activity is being destroyed.
        HelperVolley.getInstance().getRequestQueue().cancelAll("whuserinfo");
        HelperVolley.getInstance().getRequestQueue().cancelAll("whcall");
        super.onDestroy();
    }

    /**
     * 点击拨号盘时
     *
     * @param number 拨号盘上的数字
     */
    private void onDialNumberClick(String number)
    {
        if (number != null && number.length() > 0)
        {
            // At the cap, further key taps are silently ignored.
            if (numberHolder.length() >= MAX_LENGTH)
            {
                return;
            }
            deleteView.setEnabled(true);
            numberHolder.append(number);
            updateShowNumber(numberHolder.toString());
        }
    }

    /**
     * 删除键，删除最后输入的号码
     */
    private void deleteOneNumber()
    {
        // Nothing to remove when empty; after removing, the delete button turns off once the last
        // character is gone.
        if (numberHolder.length() <= 0)
        {
            return;
        }
        numberHolder.deleteCharAt(numberHolder.length() - 1);
        String num = numberHolder.toString();
        updateShowNumber(num);
        deleteView.setEnabled(num.length() > 0);
    }

    private void clearAllNumber()
    {
        numberHolder.setLength(0);
        updateShowNumber("");
        deleteView.setEnabled(false);
    }

    private void updateShowNumber(String text)
    {
        if (text == null)
        {
            return;
        }
        int len = text.length();
        // Only numbers of 4 to 11 characters starting with 1 are grouped 3-4-rest, e.g.
        // 13812345678 shows as 138 1234 5678 and 13812 as 138 12; anything else is shown
        // unchanged.
        if (len <= 3 || len > 11 || !text.startsWith("1"))
        {
            showNumberView.setText(text);
        } else
        {
            showNumberView.setText(text.substring(0, 3));
            showNumberView.append(" ");
            if (len > 7)
            {
                showNumberView.append(text.substring(3, 7));
                showNumberView.append(" ");
                showNumberView.append(text.substring(7));
            } else
            {
                showNumberView.append(text.substring(3));
            }
        }
        // Font shrinks as the number grows: 34 below 15 characters, 25 for 15 to 21, and 18 from
        // 22 up.
        float size = len >= 22 ? 18 : (len >= 15 ? 25 : 34);
        showNumberView.setTextSize(size);
    }

    private boolean isPhoneNumber(String content)
    {
        // Accepts 1 to 30 characters made only of digits, plus, minus and space, e.g. +86 138-1234
        // passes while 138a fails.
        if (content == null || content.length() <= 0 || content.length() > MAX_LENGTH)
        {
            return false;
        }
        int len = content.length();
        for (int i = 0; i < len; i++)
        {
            char c = content.charAt(i);
            if ((c < '0' || c > '9') && c != '+' && c != '-' && c != ' ')
            {
                return false;
            }
        }
        return true;
    }

    private void showClipNumber(String content)
    {
        final PopupWindow popup = new PopupWindow(this);
        // Focusable and outside-touchable, so a tap elsewhere closes the bubble without pasting.
        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        TextView clip = new TextView(this);
        int px = dp2pxBase(12), px1 = dp2pxBase(6);
        clip.setPadding(px, px1, px, px1);
        clip.setLineSpacing(clip.getLineSpacingExtra(), 1.2f);
        clip.setGravity(Gravity.CENTER_HORIZONTAL);
        clip.setTextColor(0xff007dff);
        clip.setBackgroundResource(R.drawable.drawable_bg_clip_btn);
        clip.setText("点击粘贴\n");
        clip.append(content);
        // Tapping the bubble closes it and replaces the whole number through setPhoneNumber
        // instead of appending.
        clip.setOnClickListener(view -> {
            popup.dismiss();
            setPhoneNumber(content);
        });
        popup.setContentView(clip);
        // The bubble is measured with AT_MOST bounds from numberRoot so its width is known before
        // showing; the x offset (viewWidth - w) / 2 centres it under the number, e.g. a 600 px
        // view and a 200 px bubble give an offset of 200.
        int mw = View.MeasureSpec.makeMeasureSpec(numberRoot.getWidth(), View.MeasureSpec.AT_MOST);
        int mh = View.MeasureSpec.makeMeasureSpec(numberRoot.getHeight(), View.MeasureSpec.AT_MOST);
        clip.measure(mw, mh);
        int w = clip.getMeasuredWidth();
        popup.showAsDropDown(showNumberView, (showNumberView.getWidth() - w) / 2, 0);
    }

    /**
     * Replaces the current number: null becomes an empty string and text longer than 30 characters
     * is cut to its first 30.
     */
    private void setPhoneNumber(String phone)
    {
        if (phone == null)
        {
            phone = "";
        }
        if (phone.length() > MAX_LENGTH)
        {
            phone = phone.substring(0, MAX_LENGTH);
        }
        deleteView.setEnabled(true);
        numberHolder.setLength(0);
        numberHolder.append(phone);
        updateShowNumber(numberHolder.toString());
    }

    /**
     * Keypad adapter: each cell shows one key string and a tap appends that key via
     * onDialNumberClick.
     */
    private class Adapter extends BaseRecyclerAdapter<String, List<String>>
    {
        @Override
        protected List<String> getList()
        {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, String data)
        {
            holder.setText(R.id.number, data);
        }

        @Override
        protected void onItemClick(int position, String data, ViewHolder holder)
        {
            onDialNumberClick(data);
        }

        @Override
        protected int getLayoutId(int type)
        {
            return R.layout.layout_list_item_dial_number;
        }
    }

    /**
     * One click handler shared by back, delete and the two call buttons, chosen by view id.
     */
    private class Listener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.back:
                    finish();
                    break;
                case R.id.delete:
                    deleteOneNumber();
                    break;
                case R.id.call_with_sys:
                    callWithServer();
                    break;
                case R.id.call_with_phone:
                    callWithLocalPhone();
                    break;
            }
        }
    }

    /**
     * Loads the server-call settings with the stored user token. A result of 0 means success:
     * wh_phone is kept as wh_number, callBySys is enabled only when wh_status is 1, and the
     * wh_msg_list lines are joined with newlines into desc. Any other result, an exception or a
     * network error leads to showBaseError.
     */
    private void getInfo()
    {
        showLoadingDialog();
        String url = Constants.BASE_URL + "whuserinfo&token=" +
                SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN);
        MyJsonObjectRequest mjor = new MyJsonObjectRequest(url,
                response ->
                {
                    cacelWaitingDialog();
                    try
                    {
                        if ("0".equals(response.optString("result", "")))
                        {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null)
                            {
                                wh_number = data.optString("wh_phone", "");
                                callBySys.setEnabled("1".equals(data.optString("wh_status", "0")));
                                JSONArray list = data.optJSONArray("wh_msg_list");
                                if (list != null)
                                {
                                    desc.setText("");
                                    for (int i = 0; i < list.length(); i++)
                                    {
                                        desc.append(list.optString(i));
                                        if (i < list.length() - 1)
                                        {
                                            desc.append("\n");
                                        }
                                    }
                                }
                            }
                        } else
                        {
                            showBaseError(response.optString("message", "Error"));
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        showBaseError(null);
                    }
                },
                error ->
                {
                    cacelWaitingDialog();
                    showBaseError(null);
                });
        // Not cached, and tagged so onDestroy can cancel it.
        mjor.setShouldCache(false);
        mjor.setTag("whuserinfo");
        HelperVolley.getInstance().getRequestQueue().add(mjor);
    }

    /**
     * Cancelable failure dialog for whcall; retry repeats callWithServer with the number currently
     * entered.
     */
    private void showCallError(String error)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(error == null ? "外呼请求失败，请重试" : error)
                .setCancelable(true)
                .setPositiveButton("重试",
                        (dialog1, which) ->
                        {
                            callWithServer();
                        })
                .setNegativeButton("取消", (dialog1, which) ->
                {
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The whuserinfo failure dialog cannot be dismissed by back or by an outside touch, so the
     * user must either retry getInfo or leave the screen.
     */
    private void showBaseError(String error)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(error == null ? "数据请求错误，请重试" : error)
                .setCancelable(false)
                .setPositiveButton("重试",
                        (dialog1, which) ->
                        {
                            getInfo();
                        })
                .setNegativeButton("退出", (dialog1, which) ->
                {
                    finish();
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Asks the server to place the call, sending the entered number URI-encoded as phone_callee.
     * On result 0 it stores data.wh_number in whSeri and shows a confirmation whose OK opens the
     * contact record with ignoreDial true, but only when a cp_id exists; other results, exceptions
     * and network errors go to showCallError, which offers a retry.
     */
    private void callWithServer()
    {
        if (numberHolder.length() <= 0)
        {
            showToast("请先输入电话号码");
            return;
        }
        showLoadingDialog();
        String url = Constants.BASE_URL + "whcall&token=" +
                SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN) + "&phone_callee=" + Uri.encode(numberHolder.toString());
        MyJsonObjectRequest mjor = new MyJsonObjectRequest(url, response ->
        {
            cacelWaitingDialog();
            try
            {
                if ("0".equals(response.optString("result", "")))
                {
                    String msg = response.optString("message", "成功");
                    JSONObject data = response.optJSONObject("data");
                    if (data != null && data.has("wh_number"))
                    {
                        whSeri = data.optString("wh_number", "");
                    }
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("外呼成功")
                            .setMessage(msg)
                            .setPositiveButton("确定", (dialog1, which) ->
                            {
                                if (cp_id != null && cp_id.length() > 0)
                                {
                                    toAddContactRecord(true);
                                }
                            })
                            .create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else
                {
                    showCallError(response.optString("message", "Error"));
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                showCallError(null);
            }
        }, error ->
        {
            cacelWaitingDialog();
            showCallError(null);
        });
        mjor.setShouldCache(false);
        mjor.setTag("whcall");
        HelperVolley.getInstance().getRequestQueue().add(mjor);
    }

    /**
     * With a cp_id, dialing is left to AddContactrecordActivity with ignoreDial false; without
     * one, the system dialer opens prefilled through ACTION_DIAL, which does not place the call by
     * itself.
     */
    private void callWithLocalPhone()
    {
        if (numberHolder.length() <= 0)
        {
            showToast("请先输入电话号码");
            return;
        }
        if (cp_id != null && cp_id.length() > 0)
        {
            toAddContactRecord(false);
        } else
        {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + Uri.encode(numberHolder.toString())));
            startActivity(intent);
        }
    }

    /**
     * ignoreDial tells the next screen whether the call already went out through the server.
     * Request code 3200 must match the check in onActivityResult.
     */
    private void toAddContactRecord(boolean ignoreDial)
    {
        Intent intent = new Intent(this, AddContactrecordActivity.class);
        intent.putExtra("cp_id", cp_id);
        intent.putExtra("showCall", true);
        intent.putExtra("phoneNumber", numberHolder.toString());
        intent.putExtra("cpb_id", cpb_id);
        intent.putExtra("ignoreDial", ignoreDial);
        if (whSeri != null && whSeri.length() > 0)
        {
            intent.putExtra("whSeri", whSeri);
        }
        intent.putExtra("beanPosition", phoneBookPosition);
        startActivityForResult(intent, 3200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result with data from the contact record screen is forwarded to this
        // activity's caller and closes it; a cancel keeps the dial pad open.
        if (3200 == requestCode)
        {
            if (RESULT_OK == resultCode && data != null)
            {
                setResult(RESULT_OK, data);
                finish();
            }
        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void toCall()
    {
        if (numberHolder.length() <= 0)
        {
            return;
        }
        if (wh_number != null && wh_number.length() > 0)
        {
            if (callMenu == null)
            {
                callMenu = new BaseBottomSheetMenu<MenuItem>(this)
                {
                    @Override
                    protected void onBindMenuItemData(ViewHolder holder, int position, MenuItem data)
                    {
                        holder.getTextView(R.id.text).setText(data.text);
                        holder.getImageView(R.id.icon).setImageResource(data.icon);
                    }

                    @Override
                    protected int getMenuItemLayout(int type)
                    {
                        return R.layout.layout_list_item_call;
                    }

                    @Override
                    protected int getMenuRootLayout()
                    {
                        return R.layout.layout_list_dialog_call;
                    }
                };
                callMenu.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<MenuItem>()
                {
                    @Override
                    public void onConfirmClick(View dialog)
                    {
                    }

                    @Override
                    public boolean onMenuItemClick(int position, MenuItem data)
                    {
                        switch (data.id)
                        {
                            case 0:
                                callWithServer();
                                break;
                            case 1:
                                callWithLocalPhone();
                                break;
                        }
                        callMenu.dismiss();
                        return true;
                    }

                    @Override
                    public void onCancelClick(View dialog)
                    {
                    }
                });
                callMenu.configView(true, false, false);
                List<MenuItem> callType = new ArrayList<>();
                callType.add(new MenuItem(0, "系统外呼(主叫号码: " + this.wh_number + ")", R.mipmap.icon_call_out));
                callType.add(new MenuItem(1, "智能手机", R.mipmap.icon_call_phone));
                callMenu.setMenuItem(callType);
            }
            callMenu.show();
        } else
        {
            callWithLocalPhone();
        }
    }

    /**
     * Entry of the call-method bottom sheet: id picks the route in its click listener (0 server
     * call, 1 local phone), text is the label and icon a drawable resource.
     */
    private class MenuItem
    {
        public int id;
        public String text;
        public @DrawableRes
        int icon;

        public MenuItem(int id, String text, @DrawableRes int icon)
        {
            this.id = id;
            this.text = text;
            this.icon = icon;
        }
    }
}
