/*
 * Adapts location entries for the item_search_list layout and hides the logo, extra layout and
 * type views it does not use. Callers set the public keywords field before the list redraws. Each
 * getView then colours in blue every non-overlapping, case-sensitive occurrence of keywords in the
 * name. A missing name shows as empty text.
 */
package com.obtania.salesmanage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.salesmanage.R;
import com.obtania.salesmanage.TLocationHistory;

import java.util.List;

/**
 * Address rows (history or suggestions) in the item_search_list layout: name, address and, for
 * customers from the server (isCompany), a "已收录" tag. Each occurrence of keywords in the name is
 * coloured.
 */
public class AddressAdapter extends BaseAdapter {
    private final Context context;
    private final List<TLocationHistory> list;
    public String keywords;

    public AddressAdapter(Context context, List<TLocationHistory> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_list, null);
            holder = new ViewHolder();
            holder.nameTv = convertView.findViewById(R.id.company_tv);
            holder.recoderTv = convertView.findViewById(R.id.is_recoder);
            holder.addressTv = convertView.findViewById(R.id.address_tv);
            // These views are hidden only when a row is inflated; recycled rows keep them hidden,
            // so rebinding never repeats this.
            convertView.findViewById(R.id.image_logo).setVisibility(View.GONE);
            convertView.findViewById(R.id.layout).setVisibility(View.GONE);
            convertView.findViewById(R.id.type_tv).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TLocationHistory item = list.get(position);
        // SpannableString needs non-null text, hence the empty string for a missing name.
        String name = item.getNAME() == null ? "" : item.getNAME();
        SpannableString ss = new SpannableString(name);
        if (!TextUtils.isEmpty(keywords)) {
            // The search resumes at the end of each match, so matches never overlap and the loop
            // stops once indexOf returns -1. Example: keywords "ab" in "abab" colours 0 to 2 and 2
            // to 4, while "aa" in "aaa" colours only 0 to 2.
            for (int i = name.indexOf(keywords); i >= 0; i = name.indexOf(keywords, i + keywords.length())) {
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#2F6FE0")), i, i + keywords.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        holder.nameTv.setText(ss);
        holder.addressTv.setText(TextUtils.isEmpty(item.getADDRESS()) ? "未填写" : item.getADDRESS());
        holder.recoderTv.setText("已收录");
        // Set on every bind, either way, because a recycled row may still show the tag from a
        // company entry.
        holder.recoderTv.setVisibility(item.isCompany ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * The three views looked up once per inflated row and kept in the row's tag.
     */
    class ViewHolder {
        TextView nameTv;
        TextView recoderTv;
        TextView addressTv;
    }
}
