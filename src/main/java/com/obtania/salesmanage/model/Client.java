/*
 * Holds one customer record as package-private strings plus four int permission flags, read
 * through getters that shape values for display. Most text getters turn a null or empty field into
 * the placeholder 未填写, the manager-name getter uses "-", and a few return the raw value. The
 * permission getters turn the int flags into booleans. There is no constructor or validation, so
 * every field starts as null or 0 until a setter assigns it.
 */
package com.obtania.salesmanage.model;

import android.text.TextUtils;

public class Client {
     String cid;//客户id
     String name;//客户名称
     String addr;//详细地址
     String contactname;//联系人
     String mobile;//手机号
     String tel;//座机号
     String fax;//传真
     String qq;//QQ
     String email;//邮件
     String website;// 网址
     String star;//星星
     String addtime;
     String status;// 状态
     String checkstatus;
     String addname;//添加人
     String username;
     String followname;//跟进人
     String followstatus;//跟进状态
     String intentionstatus;//意向程度
     String cityname;//客户地区
     String lastcalltime;//最近联系时间
     String level;//客户级别
     String sdomain;
     String domain;
     String custcity;
     String area;
     String scm_status_name;
     String member_manager_uid_name;
     
     /**
      * Each can_add_* flag counts as granted only when it equals 1; the default 0 and any other
      * number, such as 2 or -1, read as not granted through the boolean getters.
      */
     int can_add_visit;//	1	是否有新建拜访权限
     int can_add_contact;//	1	是否新建联系人
     int can_add_clock;//	1	是否新建客户回访
     int can_add_record;//	1	是否新建客户沟通记录

    /**
     * Returns checkstatus unchanged, with no placeholder, so it can be null.
     */
    public String getCheckstatus() {
        return checkstatus;
    }

    public void setCheckstatus(String checkstatus) {
        this.checkstatus = checkstatus;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so an unset id comes back as 未填写. Code
     * that needs to detect a missing id cannot do it through this getter, because it gets the
     * placeholder text instead of null.
     */
    public String getCid() {
        if (TextUtils.isEmpty(cid)) {
            return "未填写";
        }
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getName() {
        if (TextUtils.isEmpty(name)) {
            return "未填写";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactname() {
        if (TextUtils.isEmpty(contactname)) {
            return "未填写";
        }
        return contactname;
    }

    public void setContactname(String contactname) {
        this.contactname = contactname;
    }

    public String getUsername() {
        if (TextUtils.isEmpty(username)) {
            return "未填写";
        }
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFollowname() {
        if (TextUtils.isEmpty(followname)) {
            return "未填写";
        }
        return followname;
    }

    public void setFollowname(String followname) {
        this.followname = followname;
    }

    public String getAddr() {
        if (TextUtils.isEmpty(addr)) {
            return "未填写";
        }
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email)) {
            return "未填写";
        }
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        if (TextUtils.isEmpty(mobile)) {
            return "未填写";
        }
        return mobile;
    }

    /**
     * Setters store values unchecked. Assigning null or "" is allowed and later reads back as 未填写
     * through the getter.
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTel() {
        if (TextUtils.isEmpty(tel)) {
            return "未填写";
        }
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getFax() {
        if (TextUtils.isEmpty(fax)) {
            return "未填写";
        }
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getQq() {
        if (TextUtils.isEmpty(qq)) {
            return "未填写";
        }
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getCustcity() {
        if (TextUtils.isEmpty(custcity)) {
            return "未填写";
        }
        return custcity;
    }

    public void setCustcity(String custcity) {
        this.custcity = custcity;
    }

    public String getArea() {
        if (TextUtils.isEmpty(area)) {
            return "未填写";
        }
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getWebsite() {
        if (TextUtils.isEmpty(website)) {
            return "未填写";
        }
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Unlike most getters here, star has no fallback and may return null or an empty string.
     */
    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getLevel() {
        if (TextUtils.isEmpty(level)) {
            return "未填写";
        }
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getSdomain() {
        if (TextUtils.isEmpty(sdomain)) {
            return "未填写";
        }
        return sdomain;
    }

    public void setSdomain(String sdomain) {
        this.sdomain = sdomain;
    }

    public String getAddname() {
        if (TextUtils.isEmpty(addname)) {
            return "未填写";
        }
        return addname;
    }

    public void setAddname(String addname) {
        this.addname = addname;
    }

    /**
     * Returns the stored text as is, with no date parsing or formatting, so any format the caller
     * set comes back unchanged and a blank value becomes 未填写.
     */
    public String getAddtime() {
        if (TextUtils.isEmpty(addtime)) {
            return "未填写";
        }
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    /**
     * status falls back to 未填写 like the other text fields, whereas checkstatus is returned raw.
     */
    public String getStatus() {
        if (TextUtils.isEmpty(status)) {
            return "未填写";
        }
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFollowstatus() {
        if (TextUtils.isEmpty(followstatus)) {
            return "未填写";
        }
        return followstatus;
    }

    public void setFollowstatus(String followstatus) {
        this.followstatus = followstatus;
    }

    public String getIntentionstatus() {
        if (TextUtils.isEmpty(intentionstatus)) {
            return "未填写";
        }
        return intentionstatus;
    }

    public void setIntentionstatus(String intentionstatus) {
        this.intentionstatus = intentionstatus;
    }

    public String getCityname() {
        if (TextUtils.isEmpty(cityname)) {
            return "未填写";
        }
        return cityname;
    }

    public void setCityname(String cityname) {
        this.cityname = cityname;
    }

    public String getLastcalltime() {
        if (TextUtils.isEmpty(lastcalltime)) {
            return "未填写";
        }
        return lastcalltime;
    }

    public void setLastcalltime(String lastcalltime) {
        this.lastcalltime = lastcalltime;
    }

    /**
     * domain is returned raw, while sdomain above falls back to 未填写, so the two behave differently
     * when blank.
     */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Compares against 1 exactly: with can_add_visit set to 1 this returns true, and with 0 or 5
     * it returns false.
     */
    public boolean getCan_add_visit() {
        return 1 == can_add_visit;
    }

    /**
     * Stores the raw int; any value is accepted, and only 1 later reads as true.
     */
    public void setCan_add_visit(int can_add_visit) {
        this.can_add_visit = can_add_visit;
    }

    /**
     * The same exact-1 rule applies to the contact flag here and to the clock and record flags
     * below.
     */
    public boolean getCan_add_contact() {
        return 1 == can_add_contact;
    }

    public void setCan_add_contact(int can_add_contact) {
        this.can_add_contact = can_add_contact;
    }

    public boolean getCan_add_clock() {
        return 1 == can_add_clock;
    }

    public void setCan_add_clock(int can_add_clock) {
        this.can_add_clock = can_add_clock;
    }

    public boolean getCan_add_record() {
        return 1 == can_add_record;
    }

    public void setCan_add_record(int can_add_record) {
        this.can_add_record = can_add_record;
    }

    /**
     * Falls back to "-" rather than 未填写 when null or empty, the only getter here with a different
     * placeholder.
     */
    public String getMember_manager_uid_name() {
        if (TextUtils.isEmpty(member_manager_uid_name)) {
            return "-";
        }
        return member_manager_uid_name;
    }

    public void setMember_manager_uid_name(String member_manager_uid_name) {
        this.member_manager_uid_name = member_manager_uid_name;
    }

    /**
     * Returns scm_status_name raw, so a null value reaches the caller unchanged.
     */
    public String getScm_status_name() {
        return scm_status_name;
    }

    public void setScm_status_name(String scm_status_name) {
        this.scm_status_name = scm_status_name;
    }
}
