package com.obtania.salesmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.baidu.mapapi.model.LatLng;
import com.obtania.salesmanage.model.Customers;
import com.obtania.salesmanage.model.CustomersResult;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.HistoryDBHelper;
import com.obtania.salesmanage.utils.JsonParser;
import com.obtania.salesmanage.utils.MultipartRequest;
import com.obtania.salesmanage.utils.NearCustomerCompare;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the layer below the screens. */
@RunWith(RobolectricTestRunner.class)
public class LayerRulesTest {
    @Before
    public void setUp() {
        AppHarness.start();
    }

    @Test
    public void jsonParserFillsModelsFromTheServersEnvelope() {
        String json = "{\"result\":0,\"message\":\"\",\"data\":{\"customers_list\":[{\"cid\":\"1001\",\"name\":\"明达\","
                + "\"checkstatus\":2,\"lat\":\"30.25\",\"lng\":\"120.16\",\"can_add_visit\":1,\"customer_role\":{\"e_visit\":1}}]}}";
        CustomersResult result = JsonParser.getInstance().convertJsonToObj(json, CustomersResult.class);
        Customers c = result.getData().getCustomers_list().get(0);
        assertEquals(0, result.getResult());
        assertEquals("1001", c.getCid());
        assertEquals(2, c.getCheckstatus());
        assertTrue(c.getCan_add_visit());
        assertEquals(1, c.getCustomer_role().e_visit);
    }

    @Test
    public void multipartBodyHoldsEachPartBetweenBoundaries() {
        MultipartRequest request = new MultipartRequest("http://" + Constants.currentDomain + "/", r -> { }, e -> { });
        request.getMultiPartEntity().addStringPart("remark", "中文 备注");
        request.getMultiPartEntity().addBinaryPart("imgfile", "image/png", new byte[]{1, 2, 3}, "a.png");
        String type = request.getBodyContentType();
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        String body = new String(request.getBody(), StandardCharsets.UTF_8);
        assertEquals(Request.Method.POST, request.getMethod());
        assertTrue(type.startsWith("multipart/form-data"));
        assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"remark\"\r\n"));
        assertTrue(body.contains("\r\n\r\n中文 备注\r\n--" + boundary + "\r\n"));
        assertTrue(body.contains("name=\"imgfile\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n"));
        assertTrue(body.contains("\r\n\r\n\u0001\u0002\u0003\r\n--" + boundary + "--\r\n"));
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
    }

    @Test
    public void roleNamesMapToScreensAndUnknownFallsBackToSales() {
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        assertEquals(0, sp.getUserRole());
        String[] roles = {"sales", "account", "account_director", "member_manager", "boss"};
        int[] expected = {0, 1, 2, 3, 0};
        for (int i = 0; i < roles.length; i++) {
            sp.savaKeyValue(Constants.USER_ROLE, roles[i]);
            assertEquals(roles[i], expected[i], sp.getUserRole());
        }
    }

    @Test
    public void sessionExpiresEightHoursAfterLogin() {
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        assertTrue("no stored expiry counts as expired", sp.isExpired());
        sp.saveExpireTime();
        assertFalse(sp.isExpired());
        sp.savaKeyValue(SharePreferencesUtil.EXPIRE_TIME, "202001010000");
        assertTrue(sp.isExpired());
        sp.saveExpireTime();
        sp.clear();
        assertTrue(sp.isExpired());
    }

    @Test
    public void searchHistoryKeepsTheNewestFirstAndEachCompanyOnce() {
        HistoryDBHelper db = HistoryDBHelper.getInstance();
        db.insertCompony(customer("1", "杭州明达纺织", "30.1", "120.1"));
        db.insertCompony(customer("2", "宁波海通物流", "29.8", "121.5"));
        db.insertCompony(customer("1", "杭州明达纺织", "30.1", "120.1"));
        List<String> names = new ArrayList<>();
        db.getAllCompony().forEach(h -> names.add(h.getCID()));
        assertEquals(Arrays.asList("1", "2"), names);
        assertEquals("2", db.getComponyByLike("海通").get(0).getCID());
        assertTrue(db.getComponyByLike("上海").isEmpty());
        TLocationHistory place = new TLocationHistory(null, "西湖", "杭州西湖区", 30.24, 120.14, "poi-1", null, null);
        db.insertLocation(place);
        db.insertLocation(new TLocationHistory(null, "西湖景区", "杭州西湖区", 30.24, 120.14, "poi-1", null, null));
        assertEquals(1, db.getAllLocation().size());
        assertEquals("西湖景区", db.getAllLocation().get(0).getNAME());
        db.clearCompanyHistorys();
        assertTrue(db.getAllCompony().isEmpty());
    }

    @Test
    public void nearCustomersSortNearestFirst() {
        List<Customers> list = new ArrayList<>(Arrays.asList(customer("far", "", "30.40", "120.16"),
                customer("near", "", "30.26", "120.16"), customer("mid", "", "30.30", "120.16")));
        list.sort(new NearCustomerCompare(new LatLng(30.25, 120.16)));
        assertEquals("near", list.get(0).getCid());
        assertEquals("mid", list.get(1).getCid());
        assertEquals("far", list.get(2).getCid());
    }

    private static Customers customer(String cid, String name, String lat, String lng) {
        Customers c = new Customers();
        c.setCid(cid);
        c.setName(name);
        c.setLat(lat);
        c.setLng(lng);
        return c;
    }
}
