/*
 * Binds talk-meeting records to list rows, each carrying a nested list of related companies.
 * getView fills the row from its ViewHolder and sizes the nested ListView to its contents. The
 * status string decides whether the row shows the download and sign-in actions or a closed-status
 * label. Whether the requirement file exists in the external storage root decides the button
 * label. A click on that button hands the record to the OnClickBack listener, which either
 * downloads or opens it. MeetRelationAdapter renders each relation as HTML-coloured text and opens
 * the detail screen only for relations marked clickable.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.model.TalkMeet;
import com.obtania.salesmanage.ui.activity.ApplyTalkMeetActivity;
import com.obtania.salesmanage.ui.activity.ApplyTalkMeetDetailActivity;
import com.obtania.salesmanage.utils.StringUtil;

import java.io.File;
import java.util.List;

public class TalkMeetAdapter extends BaseAdapter {
    /**
     * Held by reference, so the row count follows the caller's list.
     */
    private final List<TalkMeet.Talk> talks;
    private final Context context;
    private int role;
    /**
     * Optional. When it is not set through setOnClickBack, tapping the file button does nothing.
     */
    private OnClickBack onClickBack;
    
    public TalkMeetAdapter(Context context, List<TalkMeet.Talk> talks, int role) {
        this.context = context;
        this.talks = talks;
        this.role = role;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Child views are looked up only when a row is inflated; recycled rows read the holder
        // back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_talk_meet, null);
            //编号
            holder.bianhao = convertView.findViewById(R.id.bianhao_tv);
            //会议时间
            holder.meettime = convertView.findViewById(R.id.meet_time_tv);
            //产品
            holder.product = convertView.findViewById(R.id.product_tv);
            //主导品类
            holder.zhuli = convertView.findViewById(R.id.zhuli_tv);
            //会议主持人
            holder.host = convertView.findViewById(R.id.host_name_tv);
            //会议关系
            holder.meetrelation = convertView.findViewById(R.id.meet_relation_lv);
            //签到
            holder.signlayout = convertView.findViewById(R.id.sign_meet_layout);
            //下载
            holder.downlayout = convertView.findViewById(R.id.down_layout);
            
            
            holder.file = convertView.findViewById(R.id.file_tv);
            holder.signtv = convertView.findViewById(R.id.sign_tv);
            //新的水印
            holder.newlayout = convertView.findViewById(R.id.new_layout);
            
            // The cancel layout and the download-and-sign layout are shown one at a time,
            // depending on the status below.
            holder.canclelayout = convertView.findViewById(R.id.cancel_layout);
            holder.cancletv = convertView.findViewById(R.id.cancle_tv);
            holder.downloadandsign = convertView.findViewById(R.id.down_and_sign_layout);
            
            holder.meetrelationlayout = convertView.findViewById(R.id.meet_relation_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final TalkMeet.Talk talk = talks.get(position);
        // The label prefix is always written, so an empty number shows just the prefix instead of
        // a stale number.
        if (!TextUtils.isEmpty(talk.getNumber())) {
            holder.bianhao.setText("编号：" + talk.getNumber());
        } else {
            holder.bianhao.setText("编号：");
        }
        //会议时间
        holder.meettime.setText(talk.getStart_time());
        //产品
        holder.product.setText(talk.getProduct_name());
        //主导品类
        holder.zhuli.setText(talk.getPurchase_name());
        //会议主持人
        holder.host.setText(talk.getHost_name());
        
        // The new badge shows only when new_talks is exactly "1".
        if (!TextUtils.isEmpty(talk.getNew_talks()) && talk.getNew_talks().equals("1")) {
            
            holder.newlayout.setVisibility(View.VISIBLE);
        } else {
            holder.newlayout.setVisibility(View.GONE);
            
        }
        
        // Null or empty relations hide the block. Otherwise a new nested adapter is built on every
        // bind.
        if (talk.getTalks_relation() == null || talk.getTalks_relation().size() == 0) {
            holder.meetrelationlayout.setVisibility(View.GONE);
        } else {
            holder.meetrelationlayout.setVisibility(View.VISIBLE);
            
            MeetRelationAdapter adapter = new MeetRelationAdapter(talk.getTalks_relation(), talk.getNumber(), context);
            holder.meetrelation.setAdapter(adapter);
            // Called after the adapter is set, so the helper can measure the freshly bound
            // relation rows.
            StringUtil.setListViewHeightBasedOnChildren(holder.meetrelation);
        }
        String status = talk.getStatus();
        // Status "2" and status "3" hide download and sign-in and show the label, each with its
        // own text. Any other status, or an empty one, shows the actions.
        if (!TextUtils.isEmpty(status)) {
            //申请会议的状态
            if (status.equals("3") || status.equals("2")) {
                holder.downloadandsign.setVisibility(View.GONE);
                holder.canclelayout.setVisibility(View.VISIBLE);
                if (status.equals("2")) {
                    holder.cancletv.setText("已取消");
                } else {
                    holder.cancletv.setText("已开");
                }
            } else {
                holder.downloadandsign.setVisibility(View.VISIBLE);
                holder.canclelayout.setVisibility(View.GONE);
            }
        } else {
            holder.downloadandsign.setVisibility(View.VISIBLE);
            holder.canclelayout.setVisibility(View.GONE);
        }
        // The colours are reapplied on every bind.
        holder.signtv.setTextColor(Color.parseColor("#438edb"));
        holder.file.setTextColor(Color.parseColor("#438edb"));
        //签到
        holder.signlayout.setOnClickListener(v -> {
            // Passes the talk id as tid, together with its number, to the sign-in screen.
            Intent intent = new Intent(context, ApplyTalkMeetActivity.class);
            intent.putExtra("tid", talk.getId());
            intent.putExtra("number", talk.getNumber());
            context.startActivity(intent);
        });
        //需求文件
        String pdf = talk.getPdf();
        if (!TextUtils.isEmpty(pdf)) {
            // The local copy is named from the pdf URL by StringUtil.urlToFileName and looked up
            // directly in the external storage root, not in a subfolder.
            String download = StringUtil.urlToFileName(pdf);
            
            String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();//外部存储根目录
            //需求下载
            String filePath = dirPath;
            
            
            try {
                final File file = new File(filePath, download);
                //本地文件是否存在
                if (file.exists()) {
                    // The label reflects the file's state at bind time.
                    holder.file.setText("打开需求");
                } else {
                    holder.file.setText("需求下载");
                }
                holder.downlayout.setOnClickListener(v -> {
                    //本地文件不存在,去下载
                    if (!file.exists()) {
                        if (onClickBack != null) {
                            onClickBack.downLoadFile(talk);
                        }
                    } else {
                        //本地存在,去打开
                        if (file.exists()) {
                            if (onClickBack != null) {
                                onClickBack.openFile(talk);
                            }
                        }
                    }
                });
            } catch (NullPointerException e) {
                e.getMessage();
            }
        } else {
            // Without a pdf the click listener is removed, so a recycled row cannot trigger the
            // previous record's download.
            holder.file.setText("暂无需求");
            holder.downlayout.setOnClickListener(null);
        }
        return convertView;
    }
    
    public void setOnClickBack(OnClickBack onClickBack) {
        this.onClickBack = onClickBack;
    }
    
    /**
     * A plain holder filled in getView; its fields stay null until the row is inflated.
     */
    class ViewHolder {
        TextView bianhao;
        TextView meettime;
        TextView product;
        TextView zhuli;
        TextView host;
        ListView meetrelation;
        RelativeLayout signlayout;
        RelativeLayout downlayout;
        TextView file;
        TextView signtv;
        LinearLayout newlayout;
        private LinearLayout canclelayout;
        private TextView cancletv;
        private LinearLayout downloadandsign;
        LinearLayout meetrelationlayout;
        
        ViewHolder() {
        
        }
    }
    
    /**
     * Implemented by the host. downLoadFile is called when the local file is missing and openFile
     * when it exists; both receive the whole talk record.
     */
    public interface OnClickBack {
        void downLoadFile(TalkMeet.Talk talk);
        
        void openFile(TalkMeet.Talk talk);
    }
    
    /**
     * 会议关系
     */
    class MeetRelationAdapter extends BaseAdapter {
        private final List<TalkMeet.TalkRelation> relations;
        private final Context context;
        private final String number;
        
        public MeetRelationAdapter(List<TalkMeet.TalkRelation> talks, String number, Context context) {
            relations = talks;
            this.context = context;
            this.number = number;
        }
        
        @Override
        public int getCount() {
            return relations.size();
        }
        
        @Override
        public Object getItem(int position) {
            return relations.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_talk_meet_relation, null);
                //公司名称
                holder.companyname = convertView.findViewById(R.id.company_tv);
                holder.layout = convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final TalkMeet.TalkRelation relation = relations.get(position);
            String talks;
            // Clickable relations (is_click "1") get their status name in blue; for example, name
            // "X" with status "Y" becomes X(Y) with Y coloured.
            if (relation.getIs_click().equals("1")) {
                talks = relation.getName() + "(" + "<font color='#438edb'>" + relation.getStatus_name() + "</font>" + ")";
            } else {
                talks = relation.getName() + "(" + relation.getStatus_name() + ")";
            }
            
            // The open text is appended in orange only when open_click is "0" and open_str is not
            // empty.
            if (!TextUtils.isEmpty(relation.getOpen_click()) && relation.getOpen_click().equals("0")) {
                if (!TextUtils.isEmpty(relation.getOpen_str())) {
                    talks = talks + "<font color='#ed6e28'>" + relation.getOpen_str() + "</font>";
                }
            }
            
            // The deal text is appended in red only when deal is "1" and deal_str is not empty.
            if (!TextUtils.isEmpty(relation.getDeal()) && relation.getDeal().equals("1")) {
                if (!TextUtils.isEmpty(relation.getDeal_str())) {
                    talks = talks + "<font color='#ff0505'>" + relation.getDeal_str() + "</font>";
                }
            }
            holder.companyname.setText(Html.fromHtml(talks));
            // A listener is set on every row but acts only for clickable relations. It opens the
            // detail screen with the parent number, the relation's cid as recid, and lable "1".
            holder.layout.setOnClickListener(v -> {
                if (relation.getIs_click().equals("1")) {
                    Intent intent = new Intent(context, ApplyTalkMeetDetailActivity.class);
                    intent.putExtra("number", number);
                    intent.putExtra("recid", relation.getCid());
                    intent.putExtra("lable", "1");
                    context.startActivity(intent);
                }
            });
            return convertView;
        }
        
        class ViewHolder {
            TextView companyname;
            LinearLayout layout;
        }
    }
}
