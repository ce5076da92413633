/*
 * Binds a list of ManagerTalkMeet.Talk meeting records to ListView rows, reusing row views through
 * a ViewHolder kept in each view's tag. Each getView call fills the text fields and sets the new
 * badge and the status blocks. It also wires two click paths: the sign-up area starts
 * ApplyTalkMeetManagerActivity with the talk id. The file area hands the talk to the OnClickBack
 * listener, to download it or to open a local copy that already exists. That listener is given
 * later through setOnClickBack.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.ManagerTalkMeet;
import com.obtania.salesmanage.ui.activity.ApplyTalkMeetManagerActivity;
import com.obtania.salesmanage.utils.StringUtil;

import java.io.File;
import java.util.List;

public class TalkMeetManagerAdapter extends BaseAdapter {
    /**
     * Kept by reference, so later changes to the caller's list show once notifyDataSetChanged is
     * called; getCount needs it non-null.
     */
    private final List<ManagerTalkMeet.Talk> talks;
    private final Context context;

    /**
     * The adapter only picks which of the two methods fits a talk; the hosting screen does the
     * file work.
     */
    public interface OnClickBack {
        void downLoadFile(ManagerTalkMeet.Talk talk);
        void openFile(ManagerTalkMeet.Talk talk);
    }

    /**
     * Null until setOnClickBack runs; file clicks check it, so clicks made before that do nothing.
     */
    private OnClickBack onClickBack;

    public TalkMeetManagerAdapter(Context context, List<ManagerTalkMeet.Talk> talks) {
        super();
        this.context = context;
        this.talks = talks;
    }

    @Override
    public int getCount() {
        return talks.size();
    }

    @Override
    public Object getItem(int position) {
        return talks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means nothing can be reused, so a row is inflated and its children looked up
        // once. A recycled row keeps the previous talk's state, which is why every branch below
        // sets both the shown and the hidden case.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_talk_meet_manager, null);

            holder.bianhao = view.findViewById(R.id.bianhao_tv);
            holder.meettime = view.findViewById(R.id.meet_time_tv);
            holder.product = view.findViewById(R.id.product_tv);
            holder.zhuli = view.findViewById(R.id.zhuli_tv);
            holder.host = view.findViewById(R.id.host_name_tv);
            holder.signlayout = view.findViewById(R.id.sign_meet_layout);
            holder.downlayout = view.findViewById(R.id.down_layout);
            holder.file = view.findViewById(R.id.file_tv);
            holder.companycount = view.findViewById(R.id.company_count_tv);
            holder.kefu = view.findViewById(R.id.kefu_tv);
            holder.signtv = view.findViewById(R.id.sign_tv);
            holder.newlayout = view.findViewById(R.id.new_layout);
            holder.canclelayout = view.findViewById(R.id.cancel_layout);
            holder.cancletv = view.findViewById(R.id.cancle_tv);
           holder.downloadandsign = view.findViewById(R.id.down_and_sign_layout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final ManagerTalkMeet.Talk talk = talks.get(i);

        // An empty or null number still writes the bare label, so a recycled row never keeps the
        // previous number.
        if (!TextUtils.isEmpty(talk.getNumber())) {
            holder.bianhao.setText("编号：" + talk.getNumber());
        } else {
            holder.bianhao.setText("编号：");
        }

        holder.meettime.setText(talk.getStart_time());
        holder.product.setText(talk.getProduct_name());
        holder.zhuli.setText(talk.getPurchase_name());
        holder.host.setText(talk.getHost_name());

        // The count is spliced into markup that Html.fromHtml turns into colored spans; a count of
        // 5 shows black lead text, 5 in its own color, then black trailing text.
        String html = "<font color='#000000'>共有</font><font color='#ff0505'>"+talk.getCount()+"</font><font color='#000000'>家客户可报名</font>";
        holder.companycount.setText(Html.fromHtml(html));
        holder.kefu.setText(talk.getService_name());
        // Only the exact string "1" shows the badge; null, empty or any other value hides it.
        if (!TextUtils.isEmpty(talk.getNew_talks())){
            if(talk.getNew_talks().equals("1")){
                holder.newlayout.setVisibility(View.VISIBLE);
            }else{
                holder.newlayout.setVisibility(View.GONE);
            }
        }else{
            holder.newlayout.setVisibility(View.GONE);
        }
        /**
         * 根据状态 显示隐藏布局
         */
        String tags = talk.getStatus();
        // Status "2" (cancelled) and "3" hide the download/sign block and show the cancel label.
        // Any other status, empty included, shows the block and hides the label.
        if (!TextUtils.isEmpty(tags)){
            if(tags.equals("3") || tags.equals("2")){
                holder.downloadandsign.setVisibility(View.GONE);
                holder.canclelayout.setVisibility(View.VISIBLE);
                if (tags.equals("2")){
                    holder.cancletv.setText("已取消");
                }else{
                    holder.cancletv.setText("已开");
                }
            }else{
                holder.downloadandsign.setVisibility(View.VISIBLE);
                holder.canclelayout.setVisibility(View.GONE);

            }
        } else {
            holder.downloadandsign.setVisibility(View.VISIBLE);
            holder.canclelayout.setVisibility(View.GONE);
        }


        // A new listener is attached on every bind, replacing the previous talk's, so the lambda
        // captures the current talk.
        holder.signlayout.setOnClickListener(view1 -> {
            Intent intent = new Intent(context, ApplyTalkMeetManagerActivity.class);
            intent.putExtra("tid",talk.getId());
            context.startActivity(intent);
        });
        // The local copy is looked for at the external-storage root, under the name
        // StringUtil.urlToFileName derives from the URL.
        final String  url = talk.getPdf();
        if (!TextUtils.isEmpty(url)) {
            String name = StringUtil.urlToFileName(url);
            String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            try {
                final File file = new File(dirPath, name);
                // Existence is checked here for the label and again at click time. So a download
                // that finishes after binding makes the click open the file, even while the label
                // still shows the download text.
                if (file.exists()) {
                    holder.file.setText("打开需求");
                } else {
                    holder.file.setText("需求下载");
                }
                holder.downlayout.setOnClickListener(v -> {
                    if (!file.exists()) {
                        if (onClickBack != null) {
                            onClickBack.downLoadFile(talk);
                        }
                    } else {
                        if (file.exists()) {
                            if (onClickBack != null) {
                                onClickBack.openFile(talk);
                            }
                        }
                    }
                });
            } catch (NullPointerException e) {
                String s = e.getMessage();
            }
        } else {
            // With no PDF the listener is cleared, so a recycled row cannot start a download for
            // an earlier talk.
            holder.file.setText("暂无需求");
            holder.downlayout.setOnClickListener(null);
        }
        return view;
    }

    class ViewHolder {
        TextView bianhao; //会议编号
        TextView meettime;  //会议时间
        TextView product; //产品线
        TextView zhuli;  //采购助理
        TextView host; //主理人
        TextView file;  //报名表下载
        TextView companycount; //公司数
        TextView kefu;//客服
        RelativeLayout signlayout; //报名
        RelativeLayout downlayout; //下载
        LinearLayout newlayout;
        LinearLayout canclelayout;
        LinearLayout downloadandsign;
        TextView signtv,cancletv;
    }
    /**
     * Rows read the field at click time, so a listener set after binding takes effect without a
     * rebind.
     */
    public void setOnClickBack(OnClickBack onClickBack) {
        this.onClickBack = onClickBack;
    }
}
