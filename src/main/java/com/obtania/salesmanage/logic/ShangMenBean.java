/*
 * Serializable data holder with public fields for one service record: counts as longs, ids and
 * text as strings, and lists for contacts, product ids, images and selectable users.
 */
package com.obtania.salesmanage.logic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShangMenBean implements Serializable {
    public long keyword_num,product_num_add,product_num_up,inquiry_num;
    public String  service_content,assist_uid;
    public String feedback_begin,feedback_end,id,crm_cid,details_content,remind_content,
            service_type,company_name,service_name,other_content,ta_cid;
    public List<String> contact_lists;
    public List<String> cpid,service_imgs;
    /**
     * score_uid starts at -1, while status starts at 0.
     */
    public long status,score_uid=-1;
    public String service_time,today;
    /**
     * Only contactLists and userList start as empty lists; the other lists stay null until
     * assigned.
     */
    public List<String> contactLists=new ArrayList<>();
    public List<InnerBean> userList = new ArrayList<>();
    public String chooseUser;

    /**
     * An id and name pair. It must itself be Serializable so that userList serializes with the
     * outer bean.
     */
    public static class InnerBean implements Serializable {
        public String id;
        public String name;

        public InnerBean(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
