/*
 * Presents a full-width screen anchored to the bottom that offers to open a route to a destination
 * in a map app. Coordinates and the destination name come from intent extras, and the start point
 * always carries a fixed label. The Baidu option builds a transit route request through the Baidu
 * map SDK. The second option appears only when isAvilible finds its package, and it launches
 * through a navigation URI. The cancel button or a tap outside closes the screen.
 */
package com.obtania.salesmanage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.obtania.salesmanage.BaseActivity;
import com.obtania.salesmanage.R;
import com.obtania.salesmanage.utils.PlanPathUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class PhotoDialogActivity extends BaseActivity {

    private LinearLayout baiduLayout, gaodeLayout;
    private Button cancleBt;
    private Double endLat, endLng, startLat, startLng;
    private String endAddress;
    private final String startAddress = "我的位置";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sameSystemBar = false;
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Clearing the decor padding and setting MATCH_PARENT width with bottom gravity makes the
        // window span the bottom edge like a sheet.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        this.setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_photo);
        initGetIntent();
        findViews();
        initViews();
    }

    private void initGetIntent() {
        Intent intent = getIntent();
        // Missing coordinates default to 0, so the caller has to pass all four to get a meaningful
        // route.
        endLat = intent.getDoubleExtra("endLat", 0);
        endLng = intent.getDoubleExtra("endLng", 0);
        startLat = intent.getDoubleExtra("startLat", 0);
        startLng = intent.getDoubleExtra("startLng", 0);
        endAddress = intent.getStringExtra("endAddress");
    }

    private void findViews() {
        baiduLayout = findViewById(R.id.baidu_layout);
        gaodeLayout = findViewById(R.id.gaode_layout);
        cancleBt = findViewById(R.id.cancle);
    }

    private void initViews() {
        // Hides the second option unless its package is installed.
        if (!isAvilible(this, "com.autonavi.minimap")) {
            gaodeLayout.setVisibility(View.GONE);
        }
        baiduLayout.setOnClickListener(v -> {
            showToast("正在查询路线...");
            LatLng startPoint = new LatLng(startLat, startLng);
            LatLng endPoint = new LatLng(endLat, endLng);
            // 检索参数
            RouteParaOption param = new RouteParaOption()
                    .startPoint(startPoint)
                    .startName(startAddress)
                    .endPoint(endPoint)
                    .endName(endAddress.replace("&", " "))
                    .busStrategyType(RouteParaOption.EBusStrategyType.bus_recommend_way);
            // 发起检索
            try {
                // A failure to open the route is only logged; the calls below still run and close
                // the screen.
                BaiduMapRoutePlan.openBaiduMapTransitRoute(param, PhotoDialogActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BaiduMapRoutePlan.finish(this);
            finish();
        });
        gaodeLayout.setOnClickListener(v -> {
            try {
                // Builds the URI by concatenation, with doubles in Java's default form; for
                // example, startLat 31.2 gives "&slat=31.2". Intent.getIntent parses the string,
                // and if it throws, the error is logged and the screen stays open.
                Intent intent = Intent.getIntent("androidamap://navi?sourceApplication=" + "销售CRM" +
                        "&slat=" + startLat + "&slon=" + startLng + "&sname=" + startAddress +
                        "&lat=" + endLat + "&lon=" + endLng + "&dname=" + PlanPathUtils.queryName(endAddress) + "&dev=" + 0);
                startActivity(intent);
                finish();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        });
        cancleBt.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gathers the package name of every installed package and tests membership; flag 0 requests no
     * extra details, and a null result counts as an empty list, giving false.
     */
    public static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }
}
