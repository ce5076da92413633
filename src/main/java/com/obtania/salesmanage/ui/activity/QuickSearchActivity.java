/*
 * Runs a quick search over companies and contacts. When the keyboard's search action fires, it
 * sends a Volley request with the stored token, the encoded keyword and a page number. The JSON
 * reply is turned into two held lists of result beans, and the three tabs (all, company, contact)
 * rebuild the visible list from those lists without another request. setData adds one footer row
 * and hands the list to the inner Adapter, which draws each row by its bean type and opens a
 * detail screen on tap. Requests carry the tag "quickSearch" so that onDestroy can cancel any
 * still pending.
 */
package com.obtania.salesmanage.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.base.BaseRecyclerAdapter;
import com.obtania.salesmanage.base.RecyclerViewDivider;
import com.obtania.salesmanage.base.ViewHolder;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickSearchActivity extends BaseActivity {

  private View tagsRoot;
  private View result_all, result_company, result_contact;
  private RecyclerView listView;
  private EditText editText;
  private Adapter adapter;
  private View emptyView;

  /**
   * Selected tab: 0 is all, 1 is company, 2 is contact. chooseTag and a new search write it, and
   * concatData reads it to decide which held lists to include.
   */
  private int currentTagIndex = 0;

  /**
   * These constants are stored in SearchResultBean.type and returned as adapter view types. BOTTOM
   * and LOAD_MORE mark the single footer row that setData always puts last.
   */
  private static final int VIEW_TYPE_COMPANY = 0;
  private static final int VIEW_TYPE_CONTACT = 1;
  private static final int VIEW_TYPE_BOTTOM = 2;
  private static final int VIEW_TYPE_LOAD_MORE = 3;

  /**
   * Because this returns false, every branch guarded by it takes the single-page path: page stays
   * 1, hasMore ends up false and the footer is always BOTTOM.
   */
  private boolean enableLoadMore() {
    return false;
  }

  /**
   * page is the last page loaded. hasMore gates the scroll listener and starts with the load-more
   * setting.
   */
  private int page = 1;
  private boolean hasMore = enableLoadMore();
  /**
   * These stay null until the first reply, and each reply replaces them rather than appending to
   * them.
   */
  private List<SearchResultBean> companyResultHolder = null;
  private List<SearchResultBean> contactResultHolder = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_acitvity_quick_search);
    Listener listener = new Listener();
    findViewById(R.id.back).setOnClickListener(listener);
    listView = findViewById(R.id.list);
    listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    listView.addItemDecoration(new RecyclerViewDivider(dp2pxBase(5), Color.WHITE));
    adapter = new Adapter();
    listView.setAdapter(adapter);
    // Asks for the next page only when scrolling stops, more pages are expected and the last item
    // is visible.
    listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
          return;
        }
        if (!hasMore) {
          return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int itemCount = layoutManager.getItemCount();
        if (itemCount <= 0) {
          return;
        }
        int last = layoutManager.findLastVisibleItemPosition();
        // The last position is the footer row, so seeing it means the user reached the end of the
        // loaded results.
        if (last == itemCount - 1) {
          search(editText.getText().toString().trim(), true);
        }
      }
    });

    emptyView = findViewById(R.id.empty_view);

    tagsRoot = findViewById(R.id.tabs_root);
    result_all = tagsRoot.findViewById(R.id.result_all);
    result_company = tagsRoot.findViewById(R.id.result_company);
    result_contact = tagsRoot.findViewById(R.id.result_contact);
    result_all.setActivated(true);
    result_all.setOnClickListener(listener);
    result_company.setOnClickListener(listener);
    result_contact.setOnClickListener(listener);

    editText = findViewById(R.id.quick_search);
    // Only the search action is handled here; returning false for other actions lets the system
    // process them.
    editText.setOnEditorActionListener((v, actionId, event) -> {
      if (EditorInfo.IME_ACTION_SEARCH == actionId) {
        search(editText.getText().toString().trim());
        return true;
      } else {
        return false;
      }
    });
    // Focus and the keyboard are requested 380 ms after creation rather than at once.
    editText.postDelayed(() -> {
      editText.requestFocus();
      showKeyboard(true);
    }, 380);
  }

  @Override
  protected void onDestroy() {
    // Clears the held results and cancels tagged requests so no response callback touches the
    // views after the activity is gone.
    if (companyResultHolder != null) {
      companyResultHolder.clear();
    }
    companyResultHolder = null;

    if (contactResultHolder != null) {
      contactResultHolder.clear();
    }
    contactResultHolder = null;

    HelperVolley.getInstance().getRequestQueue().cancelAll("quickSearch");
    super.onDestroy();
  }

  /**
   * Switching tabs only filters the held lists. Passing false makes setData replace the adapter
   * contents instead of appending.
   */
  private void chooseTag(int index) {
    result_all.setActivated(0 == index);
    result_company.setActivated(1 == index);
    result_contact.setActivated(2 == index);
    page = 1;
    currentTagIndex = index;
    setData(concatData(), false);
  }

  /**
   * With no focused view it falls back to toggleSoftInput, because showSoftInput and
   * hideSoftInputFromWindow need a view or its window token.
   */
  public void showKeyboard(boolean show) {
    Object object = getSystemService(Context.INPUT_METHOD_SERVICE);
    if (object instanceof InputMethodManager) {
      InputMethodManager imm = (InputMethodManager) object;
      View currentFocus = getCurrentFocus();
      if (show) {
        if (currentFocus == null) {
          imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
          imm.showSoftInput(currentFocus, 0);
        }
      } else {
        if (currentFocus == null) {
          imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        } else {
          imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
      }
    }
  }

  private void search(String keyword) {
    search(keyword, false);
  }

  private void search(String keyword, boolean isLoadMore) {
    // A blank keyword hides the tabs, the list and the empty view, and sends no request.
    if (keyword == null || keyword.trim().length() <= 0) {
      tagsRoot.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
      return;
    }
    if (enableLoadMore() && !isLoadMore) {
      hasMore = true;
    }
    showLoadingDialog("");
    // Uri.encode keeps characters such as spaces or '&' in the keyword from splitting the query
    // string.
    String url = Constants.BASE_URL
        + "quicksearch" +
        "&token=" + SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN) +
        "&kw=" + Uri.encode(keyword);
    // A load-more asks for page + 1; page itself only advances in setData once the reply arrives.
    // Any other search resets page to 1 and sends 1.
    if (enableLoadMore() && isLoadMore) {
      url += ("&page=" + (page + 1));
    } else {
      url += "&page=" + (page = 1);
    }
    MyJsonObjectRequest request = new MyJsonObjectRequest(url,
        response -> {
          cacelWaitingDialog();
          try {
            String result = response.optString("result", "");
            // A result of "0" and the server's no-results message are both treated as success.
            // When data or its arrays are missing, the converters return empty lists and the empty
            // view appears; any other reply opens the retry dialog with the server message.
            if (!"0".equals(result)
                && !"无搜索结果".equals(response.optString("message", "-"))) {
              showRetry(response.optString("message", "Error"));
              return;
            }
            JSONObject data = response.optJSONObject("data");
            companyResultHolder = convertCompany(data);
            contactResultHolder = convertContact(data);

            // A fresh search always shows the All tab, whatever tab was selected before.
            if (!isLoadMore) {
              result_all.setActivated(true);
              result_company.setActivated(false);
              result_contact.setActivated(false);
              page = 1;
              currentTagIndex = 0;
            }
            setData(concatData(), isLoadMore);
          } catch (Exception e) {
            e.printStackTrace();
            showRetry(null);
          }
        }, error -> {
          cacelWaitingDialog();
          showRetry(null);
        });
    // Caching is off so a repeated keyword reaches the server again; the tag is what onDestroy
    // cancels.
    request.setShouldCache(false);
    request.setTag("quickSearch");
    HelperVolley.getInstance().getRequestQueue().add(request);
  }

  /**
   * True when both lists are null or empty; setData then hides the tabs.
   */
  private boolean isNoOneData() {
    return (companyResultHolder == null || companyResultHolder.size() <= 0)
        && (contactResultHolder == null || contactResultHolder.size() <= 0);
  }

  /**
   * Builds a new list on every call, companies before contacts, so the footer that setData adds
   * never enters the held lists.
   */
  private List<SearchResultBean> concatData() {
    List<SearchResultBean> result = new ArrayList<>();
    if (currentTagIndex == 0 || 1 == currentTagIndex) {
      if (companyResultHolder != null) {
        result.addAll(companyResultHolder);
      }
    }
    if (currentTagIndex == 0 || 2 == currentTagIndex) {
      if (contactResultHolder != null) {
        result.addAll(contactResultHolder);
      }
    }
    return result;
  }

  private void setData(List<SearchResultBean> finalList, boolean isLoadMore) {
    SearchResultBean padding = new SearchResultBean();
    // With load-more disabled this always takes the else branch, which adds a BOTTOM footer and
    // stops further paging.
    if (enableLoadMore() && finalList.size() >= 10) {
      padding.type = VIEW_TYPE_LOAD_MORE;
      if (isLoadMore) {
        page++;
      }
    } else {
      padding.type = VIEW_TYPE_BOTTOM;
      hasMore = false;
    }
    finalList.add(padding);
    // On load-more, the old footer, always the last item, is removed before the new page and its
    // own footer are appended.
    if (isLoadMore) {
      adapter.getData().remove(adapter.getItemCount() - 1);
      adapter.addData(finalList);
    } else {
      adapter.setData(finalList);
    }
    adapter.notifyDataSetChanged();
    // count leaves out the footer. For example, 2 companies and 1 contact under All give 4 items,
    // count 3, and the list is shown; no results give 1 item, count 0, and only the empty view
    // shows.
    int count = adapter.getItemCount() - 1;
    boolean hasItems = count > 0;
    emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    tagsRoot.setVisibility(isNoOneData() ? View.GONE : View.VISIBLE);
    listView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
    // A new result set starts at the top; appended pages keep the scroll position.
    if (!isLoadMore && count > 0) {
      listView.scrollToPosition(0);
    }
  }

  private void showRetry(String message) {
    // Skips the dialog when the activity is finishing or destroyed, since it could not be shown
    // there.
    if (isDestroyed() || isFinishing()) {
      return;
    }
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("提示")
        .setMessage(message == null ? "数据加载失败，请重试" : message)
        .setPositiveButton("重试", (dialog1, which) -> {
          // Retry runs a fresh search on the current text, not a load-more.
          search(editText.getText().toString().trim());
        })
        .setNegativeButton("取消", (dialog1, which) -> {
        })
        .create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(true);
    dialog.show();
  }

  /**
   * Reads customer_list. Area and status get label prefixes, and each role flag is true only when
   * its string is exactly "1"; without customer_role both stay false, so the row is drawn
   * disabled.
   */
  private List<SearchResultBean> convertCompany(JSONObject data) {
    List<SearchResultBean> result = new ArrayList<>();
    if (data == null) {
      return result;
    }
    JSONArray array = data.optJSONArray("customer_list");
    if (array == null) {
      return result;
    }
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      SearchResultBean bean = new SearchResultBean();
      bean.type = VIEW_TYPE_COMPANY;
      bean.cid = item.optString("cid", "");
      bean.companyName = item.optString("cn_name", "-");
      bean.area = "归属区域: " + item.optString("city_name", "-");
      bean.status = "跟进情况: " + item.optString("status_name", "-");
      JSONObject info = item.optJSONObject("customer_role");
      if (info != null) {
        bean.isSystemManage = "1".equals(info.optString("c_trusteeship", "-"));
        bean.enable = "1".equals(info.optString("c_show", "-"));
      }
      result.add(bean);
    }
    return result;
  }

  /**
   * Reads contactpersons. The shown name is the mobile number, a space and the contact name.
   * enable is always true, and cpb_id keeps its empty default.
   */
  private List<SearchResultBean> convertContact(JSONObject data) {
    List<SearchResultBean> result = new ArrayList<>();
    if (data == null) {
      return result;
    }
    JSONArray array = data.optJSONArray("contactpersons");
    if (array == null) {
      return result;
    }
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      SearchResultBean bean = new SearchResultBean();
      bean.type = VIEW_TYPE_CONTACT;
      bean.companyName = item.optString("customer_name", "-");
      bean.contactName = item.optString("mobile", "-");
      bean.contactName += (" " + item.optString("contactname", "-"));
      bean.cp_id = item.optString("id", "-");
      bean.enable = true;
      result.add(bean);
    }
    return result;
  }

  private class Listener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.back:
          finish();
          break;
        case R.id.result_all:
          chooseTag(0);
          break;
        case R.id.result_company:
          chooseTag(1);
          break;
        case R.id.result_contact:
          chooseTag(2);
          break;
      }
    }
  }

  /**
   * Row layout and binding follow each bean's type; footer beans have none of the data fields set.
   */
  private class Adapter extends BaseRecyclerAdapter<SearchResultBean, List<SearchResultBean>> {

    /**
     * The company name gets the narrower width when the data_from label is visible beside it.
     */
    private final int max_width_220 = dp2pxBase(220);
    private final int max_width_300 = dp2pxBase(300);

    @Override
    protected int getViewType(int position, SearchResultBean data) {
      return data.type;
    }

    @Override
    protected void onItemClick(int position, SearchResultBean data, ViewHolder viewHolder) {
      if (data.type == VIEW_TYPE_COMPANY) {
        Intent intent = new Intent(viewHolder.getContext(), Intentioner_dedialsActivity.class);
        intent.putExtra("cid", data.cid);
        startActivity(intent);
      } else if (VIEW_TYPE_CONTACT == data.type) {
        Intent intent = new Intent(viewHolder.getContext(), ContactDetailActivity.class);
        intent.putExtra("cp_id", data.cp_id);
        intent.putExtra("cpb_id", data.cpb_id);
        startActivity(intent);
      }
    }

    @Override
    protected int getLayoutId(int viewType) {
      // Any unknown view type falls through to the company layout.
      switch (viewType) {
        default:
        case VIEW_TYPE_COMPANY:
          return R.layout.layout_list_item_search_result_company;
        case VIEW_TYPE_CONTACT:
          return R.layout.layout_list_item_search_result_contact;
        case VIEW_TYPE_BOTTOM:
          return R.layout.layout_list_item_bottom_decoration_1;
        case VIEW_TYPE_LOAD_MORE:
          return R.layout.layout_list_item_near_by_search_load_more_white_corner;
      }
    }

    @Override
    protected List<SearchResultBean> getList() {
      return new ArrayList<>();
    }

    @Override
    protected void onBindData(ViewHolder viewHolder, int position, SearchResultBean data) {
      int vt = getViewType(position, data);
      if (vt == VIEW_TYPE_COMPANY) {
        TextView companyName = viewHolder.getTextView(R.id.company_name_search);
        companyName.setText(data.companyName);
        companyName.setEnabled(data.enable);
        boolean systemRole = data.isSystemManage;
        companyName.setMaxWidth(systemRole ? max_width_220 : max_width_300);
        TextView from = viewHolder.getTextView(R.id.data_from);
        from.setVisibility(systemRole ? View.VISIBLE : View.GONE);
        from.setSelected(true);
        viewHolder.setText(R.id.company_area_search, data.area);
        viewHolder.setText(R.id.company_status_search, data.status);
      } else if (VIEW_TYPE_CONTACT == vt) {
        TextView contactName = viewHolder.getTextView(R.id.contact_name_search);
        contactName.setText(data.contactName);
        contactName.setEnabled(data.enable);
        viewHolder.setText(R.id.contact_company_name_search, data.companyName);
      }
      // The root view follows enable; footer beans keep the default false.
      viewHolder.getRootView().setEnabled(data.enable);
    }
  }


  /**
   * One bean type serves every row, and fields a row type does not use keep their defaults.
   */
  private class SearchResultBean implements Serializable {
    public int type;
    public String cid;
    public String companyName;
    public String area;
    public String status;
    public boolean isSystemManage = false;
    public boolean enable = false;
    public String contactName;
    public String cp_id = "";
    public String cpb_id = "";
  }
}
