/*
 * Shows a bottom-anchored dialog for choosing a region step by step: province, then city, then
 * zone, and optionally a fourth area level. The host supplies the province list and receives each
 * choice through OnRegionDataSetListener, which must be set before showDialog because showDialog
 * returns null without it. Tapping a row loads that row's children, either from its cached child
 * list or from the server through getNextRegions, then fills the next adapter and switches which
 * ListView is visible. The header tabs step back to an earlier level, reset the labels of later
 * levels and notify an optional ClearListener. The lists proince, cityList, zoneList and areaList
 * are shared state: each is filled by one click handler and indexed by position in the next.
 */
package com.obtania.salesmanage.ui.view.regionselectview;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.logic.HelperVolley;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;
import com.obtania.salesmanage.model.AreaModel;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class RegionSelectDialog2 {
    private final Activity mContext;
    private final QuickAdapter<RegionBean> provinceAdapter;
    private final QuickAdapter<RegionBean> cityAdapter;
    private final QuickAdapter<RegionBean> zoneAdapter;
    private final QuickAdapter<RegionBean> areaAdapter;
    private final ListView lv_province;
    private final ListView lv_city;
    private final ListView lv_zone;
    private final ListView lv_area;
    private final TextView tv_province;
    private final TextView tv_city;
    private final TextView tv_zone_dialog;
    private final TextView tv_area;
    private final ImageView iv_back;
    private final Dialog dialog;
    /**
     * Starts empty and is replaced by setProvinceData, which showDialog calls each time with the
     * host's list.
     */
    private List<RegionBean> proince = new ArrayList<>();
    /**
     * Set by the province click handler and read by the city click handler, so city row positions
     * index into it.
     */
    private List<RegionBean> cityList;
    private List<RegionBean> zoneList;
    private List<RegionBean> areaList;

    /**
     * Gets every selection callback and supplies the province list; all four click handlers and
     * showDialog do nothing while it is null.
     */
    private OnRegionDataSetListener mProvinDataListenr;
    private final RegionLevel regionLevel;
    /**
     * Fixed at construction; it decides whether the area tab and list are hidden with INVISIBLE or
     * GONE, and whether a zone choice opens the area list.
     */
    private final boolean isFour;

    private ClearListener mClearListener;

    /**
     * Builds the dialog's views and wires all listeners. regionLevel must be non-null because
     * equals is called on it.
     */
    public RegionSelectDialog2(final Activity context, RegionLevel regionLevel) {
        this.mContext = context;
        dialog = new Dialog(context, R.style.regionsDialog);
        dialog.setContentView(R.layout.dialog_address_b);
        dialog.setCanceledOnTouchOutside(true);

        tv_province = dialog.findViewById(R.id.tv_province);
        iv_back = dialog.findViewById(R.id.iv_back);
        tv_city = dialog.findViewById(R.id.tv_city);
        tv_zone_dialog = dialog.findViewById(R.id.tv_zone_dialog);
        tv_area = dialog.findViewById(R.id.tv_area_dialog);

        lv_province = dialog.findViewById(R.id.lv_address);
        lv_city = dialog.findViewById(R.id.lv_city);
        lv_zone = dialog.findViewById(R.id.lv_zone);
        lv_area = dialog.findViewById(R.id.lv_area);

        this.regionLevel = regionLevel;
        // In four-level mode the area tab and list are INVISIBLE, so they keep their space in the
        // layout until the area level is reached. Otherwise they are GONE and take no space.
        if (regionLevel.equals(RegionLevel.LEVEL_FOUR)) {
            isFour = true;
            tv_area.setVisibility(View.INVISIBLE);
            lv_area.setVisibility(View.INVISIBLE);
        } else {
            isFour = false;
            tv_area.setVisibility(View.GONE);
            lv_area.setVisibility(View.GONE);

        }

        // All four adapters use the same row layout and show only the bean's name in tv_item.
        provinceAdapter = new QuickAdapter<RegionBean>(context, R.layout.item_address_dialog) {
            @Override
            protected void convert(BaseAdapterHelper helper, RegionBean item) {
                helper.setText(R.id.tv_item, item.getName());

            }
        };
        cityAdapter = new QuickAdapter<RegionBean>(context, R.layout.item_address_dialog) {
            @Override
            protected void convert(BaseAdapterHelper helper, RegionBean item) {
                helper.setText(R.id.tv_item, item.getName());

            }
        };
        zoneAdapter = new QuickAdapter<RegionBean>(context, R.layout.item_address_dialog) {
            @Override
            protected void convert(BaseAdapterHelper helper, RegionBean item) {
                helper.setText(R.id.tv_item, item.getName());

            }
        };
        areaAdapter = new QuickAdapter<RegionBean>(context, R.layout.item_address_dialog) {
            @Override
            protected void convert(BaseAdapterHelper helper, RegionBean item) {
                helper.setText(R.id.tv_item, item.getName());

            }
        };

        lv_province.setAdapter(provinceAdapter);
        lv_city.setAdapter(cityAdapter);
        lv_zone.setAdapter(zoneAdapter);
        lv_area.setAdapter(areaAdapter);

        // Returns to the first level: only the province list shows, the later tabs are hidden and
        // reset to their placeholder text, and the province tab is highlighted.
        tv_province.setOnClickListener(v -> {
            lv_province.setVisibility(View.VISIBLE);
            lv_zone.setVisibility(View.GONE);
            lv_city.setVisibility(View.GONE);
            lv_area.setVisibility(View.GONE);

            // INVISIBLE rather than GONE keeps the header tabs in fixed positions.
            tv_city.setVisibility(View.INVISIBLE);
            tv_city.setText("请选择");

            tv_zone_dialog.setVisibility(View.INVISIBLE);
            tv_zone_dialog.setText("请选择");

            tv_area.setVisibility(isFour ? View.INVISIBLE : View.GONE);
            tv_area.setText("请选择");

            tv_province.setTextColor(context.getResources().getColor(R.color.theme_red));
            tv_city.setTextColor(context.getResources().getColor(R.color.region_black));
            tv_zone_dialog.setTextColor(context.getResources().getColor(R.color.region_black));
            tv_area.setTextColor(context.getResources().getColor(R.color.region_black));
            if (mClearListener != null) {
                mClearListener.clearProvince();
            }
        });

        // Returns to the city level. The province label is kept, and only the zone and area tabs
        // are hidden and reset.
        tv_city.setOnClickListener(v -> {
            lv_province.setVisibility(View.GONE);
            lv_zone.setVisibility(View.GONE);
            lv_city.setVisibility(View.VISIBLE);
            lv_area.setVisibility(View.GONE);

            tv_zone_dialog.setVisibility(View.INVISIBLE);
            tv_area.setVisibility(isFour ? View.INVISIBLE : View.GONE);

            tv_zone_dialog.setText("请选择");
            tv_area.setText("请选择");

            tv_province.setTextColor(context.getResources().getColor(R.color.region_black));
            tv_city.setTextColor(context.getResources().getColor(R.color.theme_red));
            tv_zone_dialog.setTextColor(context.getResources().getColor(R.color.region_black));
            tv_area.setTextColor(context.getResources().getColor(R.color.region_black));
            if (mClearListener != null) {
                mClearListener.clearCity();
            }
        });

        // Returns to the zone level. Only the area tab is reset. Note that it notifies clearArea,
        // not a zone-named method.
        tv_zone_dialog.setOnClickListener(v -> {
            lv_city.setVisibility(View.GONE);
            lv_zone.setVisibility(View.VISIBLE);
            lv_province.setVisibility(View.GONE);
            lv_area.setVisibility(View.GONE);

            tv_area.setVisibility(isFour ? View.INVISIBLE : View.GONE);

            tv_area.setText("请选择");

            tv_province.setTextColor(context.getResources().getColor(R.color.region_black));
            tv_city.setTextColor(context.getResources().getColor(R.color.region_black));
            tv_zone_dialog.setTextColor(context.getResources().getColor(R.color.theme_red));
            tv_area.setTextColor(context.getResources().getColor(R.color.region_black));
            if (mClearListener != null) {
                mClearListener.clearArea();
            }
        });

        // The back icon and the confirm button both just close the dialog. Choices were already
        // reported to the listener as each row was tapped.
        iv_back.setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.confirm).setOnClickListener(v -> dialog.dismiss());
        // Shows the area list without resetting any label, because area is the deepest level.
        tv_area.setOnClickListener(v -> {
            lv_city.setVisibility(View.GONE);
            lv_zone.setVisibility(View.GONE);
            lv_province.setVisibility(View.GONE);
            lv_area.setVisibility(View.VISIBLE);

            tv_province.setTextColor(context.getResources().getColor(R.color.region_black));
            tv_city.setTextColor(context.getResources().getColor(R.color.region_black));
            tv_area.setTextColor(context.getResources().getColor(R.color.theme_red));
            tv_zone_dialog.setTextColor(context.getResources().getColor(R.color.region_black));
            if (mClearListener != null) {
                mClearListener.clearStreet();
            }
        });

        // Each tap starts a new thread, but every UI change and listener call is posted back with
        // runOnUiThread or runs in the Volley callback.
        lv_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (mProvinDataListenr != null) {
                            // The position indexes proince because setProvinceData fills
                            // provinceAdapter from the same list.
                            final RegionBean regionBean = proince.get(position);
                            // The host hears about the province before its cities load, so it is
                            // told even if the city fetch then comes back empty.
                            context.runOnUiThread(() -> mProvinDataListenr.setOnProvinceSelected(regionBean));
                            cityList = regionBean.child;

                            // Runs on the UI thread. For a null or empty list it shows a toast and
                            // leaves the province list visible, so the user can pick again.
                            OnRegionResult result = new OnRegionResult() {
                                @Override
                                public void onResult(List<RegionBean> province) {
                                    cityList = province;
                                    if (cityList == null || cityList.size() == 0) {
                                        Toast.makeText(context, "没有获取到该省份的城市数据", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Storing the loaded cities on the bean means a later tap on
                                    // the same province takes the cached branch and skips the
                                    // network request.
                                    regionBean.child = cityList;// 缓存
                                    tv_province.setText(proince.get(position).getName());
                                    tv_province.setEnabled(true);
                                    tv_city.setVisibility(View.VISIBLE);

                                    tv_province.setTextColor(context.getResources().getColor(R.color.region_black));
                                    tv_city.setTextColor(context.getResources().getColor(R.color.theme_red));
                                    tv_zone_dialog.setTextColor(context.getResources().getColor(R.color.region_black));
                                    tv_area.setTextColor(context.getResources().getColor(R.color.region_black));

                                    cityAdapter.replaceAll(cityList);
                                    lv_province.setVisibility(View.GONE);
                                    lv_zone.setVisibility(View.GONE);
                                    lv_area.setVisibility(View.GONE);

                                    lv_city.setVisibility(View.VISIBLE);
                                    lv_city.setAdapter(cityAdapter);
                                }
                            };
                            // Example: a province whose child holds three cities is shown at once;
                            // one whose child is null or empty triggers a request with its id as
                            // parent_id.
                            final List<RegionBean> cachedCities = regionBean.child;
                            if (cachedCities != null && cachedCities.size() > 0) {
                                context.runOnUiThread(() -> result.onResult(cachedCities));
                            } else {
                                getNextRegions(position, regionBean.id, result);
                            }
                        }
                    }

                }.start();

            }
        });
        lv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (mProvinDataListenr != null) {
                            // cityList holds whatever the last successful province result set,
                            // which matches the rows in cityAdapter.
                            final RegionBean regionBean = cityList.get(position);
                            context.runOnUiThread(() -> mProvinDataListenr.setOnCitySelected(regionBean));
                            zoneList = regionBean.child;
                            OnRegionResult result = new OnRegionResult() {
                                @Override
                                public void onResult(List<RegionBean> city) {
                                    zoneList = city;
                                    if (zoneList == null || zoneList.size() == 0) {
                                        Toast.makeText(context, "没有获取到该城市的区域数据", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    zoneAdapter.replaceAll(zoneList);
                                    regionBean.child = zoneList;
                                    // The city tab is relabelled only after the zones load, so a
                                    // failed fetch leaves the previous label in place.
                                    tv_city.setText(cityList.get(position).getName());

                                    tv_city.setTextColor(context.getResources().getColor(R.color.region_black));
                                    tv_province.setTextColor(context.getResources().getColor(R.color.region_black));
                                    tv_area.setTextColor(context.getResources().getColor(R.color.region_black));
                                    tv_zone_dialog.setTextColor(context.getResources().getColor(R.color.theme_red));

                                    tv_zone_dialog.setVisibility(View.VISIBLE);
                                    tv_city.setEnabled(true);
                                    lv_province.setVisibility(View.GONE);
                                    lv_zone.setVisibility(View.VISIBLE);
                                    lv_city.setVisibility(View.GONE);
                                    lv_area.setVisibility(View.GONE);

                                }
                            };

                            // Uses the same cache-or-fetch choice as the province level, keyed on
                            // this city's child list.
                            final List<RegionBean> cachedZones = regionBean.child;
                            if (cachedZones != null && cachedZones.size() > 0) {
                                context.runOnUiThread(() -> result.onResult(cachedZones));
                            } else {
                                getNextRegions(position, regionBean.id, result);
                            }
                        }
                    }

                }.start();

            }
        });
        lv_zone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (mProvinDataListenr != null) {
                            // zoneList comes from the last city result, matching zoneAdapter's
                            // rows.
                            final RegionBean regionBean = zoneList.get(position);
                            context.runOnUiThread(() -> mProvinDataListenr.setOnZoneSelected(regionBean));
                            areaList = regionBean.child;

                            OnRegionResult result = new OnRegionResult() {
                                @Override
                                public void onResult(List<RegionBean> zone) {
                                    areaList = zone;
                                    // Unlike the upper levels, an empty or failed area result
                                    // returns silently, and the zone list stays visible.
                                    if (areaList == null || areaList.size() == 0) {
                                        return;
                                    }
                                    // When not in four-level mode the areas are still fetched but
                                    // not shown; the zone choice reported above is the last step.
                                    if (isFour) {
                                        //判断是否是四级联动
                                        regionBean.child = areaList;
                                        // The zone tab is relabelled and the area list filled only
                                        // in this branch, so zone-level caching also happens only
                                        // in four-level mode.
                                        tv_zone_dialog.setText(zoneList.get(position).getName());

                                        tv_zone_dialog.setTextColor(context.getResources().getColor(R.color.region_black));
                                        tv_province.setTextColor(context.getResources().getColor(R.color.region_black));
                                        tv_area.setTextColor(context.getResources().getColor(R.color.region_black));
                                        tv_area.setTextColor(context.getResources().getColor(R.color.theme_red));

                                        if (isFour)
                                            tv_area.setVisibility(View.VISIBLE);

                                        tv_zone_dialog.setEnabled(true);
                                        lv_province.setVisibility(View.GONE);
                                        lv_zone.setVisibility(View.GONE);
                                        lv_city.setVisibility(View.GONE);
                                        lv_area.setVisibility(View.VISIBLE);

                                        areaAdapter.replaceAll(areaList);
                                    }
                                }
                            };
                            final List<RegionBean> cachedAreas = regionBean.child;
                            if (cachedAreas != null && cachedAreas.size() > 0) {
                                context.runOnUiThread(() -> result.onResult(cachedAreas));
                            } else {
                                getNextRegions(position, regionBean.id, result);
                            }
                        }
                    }

                }.start();
            }
        });

        // Runs on the UI thread. It reports the area taken from areaList by position and then
        // closes the dialog, because this is the deepest level.
        lv_area.setOnItemClickListener((parent, view, position, id) -> {
            if (mProvinDataListenr != null) {
                mProvinDataListenr.setOnAreaSelected(areaList.get(position));
            }
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        });
    }

    /**
     * Optional; each tab's click handler checks it for null before calling it.
     */
    public void setClearListener(ClearListener listener) {
        this.mClearListener = listener;
    }

    /**
     * 根据parent级别的ID 获取下级数据
     */
    private void getNextRegions(int position, String parentId, OnRegionResult result) {
        StringBuilder url = new StringBuilder(Constants.GET_NEXT_REGION);
        url.append("&token=")
                .append(SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN))
                .append("&parent_id=")
                .append(parentId);


        // A result of 0 counts as success, and the data list is passed to the callback on the UI
        // thread. Any other value shows the server's message and never calls the callback, so the
        // dialog stays as it is.
        MyJsonObjectRequest request = new MyJsonObjectRequest(url.toString(), (response) -> {
            Gson gson = new Gson();
            AreaModel areaMode = gson.fromJson(response.toString(), AreaModel.class);
            if (areaMode.getResult() == 0) {
                mContext.runOnUiThread(() -> result.onResult(areaMode.getData()));
            } else {
                Toast.makeText(mContext, areaMode.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            mContext.runOnUiThread(() -> {
                result.onResult(null);
            });
        });
        // Volley's response cache is turned off, so each fetch goes to the server; repeat lookups
        // are avoided through RegionBean.child instead.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * The field is always replaced, even with null, but the adapter is refilled only for a
     * non-empty list. showDialog tests the same condition before showing.
     */
    public void setProvinceData(List<RegionBean> list) {
        this.proince = list;
        if (proince != null && proince.size() > 0) {
            provinceAdapter.replaceAll(proince);
        }
    }

    /**
     * Lets the host close the dialog, for example after a selection it handles itself.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 展示对话框
     */
    public Dialog showDialog() {
        if (mProvinDataListenr == null)
            return null;
        setProvinceData(mProvinDataListenr.setProvinceList());
        if (proince != null && proince.size() > 0) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The dialog takes half the screen height: a 1920-pixel-tall display gives 960.
            wl.height = mContext.getResources().getDisplayMetrics().heightPixels / 2;
            window.setWindowAnimations(R.style.dialogButtomInStyle);
            window.setAttributes(wl);
            dialog.show();
        } else {
            Toast.makeText(mContext, "请先初始化数据", Toast.LENGTH_LONG).show();
            return null;
        }
        return dialog;
    }

    /**
     * Must be called before showDialog; the province list and every selection callback go through
     * this listener.
     */
    public void setOnRegionDataSetListenr(OnRegionDataSetListener regionDataSetListenr) {
        this.mProvinDataListenr = regionDataSetListenr;
    }

    /**
     * Delivers the children of a region on the UI thread; the list is null after a network error.
     */
    private interface OnRegionResult {
        void onResult(List<RegionBean> list);
    }

    /**
     * Each method matches a header tab: clearProvince for the province tab, clearCity for the city
     * tab, clearArea for the zone tab and clearStreet for the area tab.
     */
    public interface ClearListener {
        void clearProvince();

        void clearCity();

        void clearArea();

        void clearStreet();
    }
}
