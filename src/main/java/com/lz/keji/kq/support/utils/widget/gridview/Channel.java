/*
 * Serializable bean describing one channel shown in the grid adapters. String fields carry data
 * such as the id, logo URL, name and member count. picResId supplies a fallback icon resource for
 * when the logo is empty. Each field is reached only through a plain getter and setter, with no
 * validation or conversion.
 */
package com.lz.keji.kq.support.utils.widget.gridview;

import java.io.Serializable;

public class Channel implements Serializable {

    /**
     * An int rather than a boolean, and 0 until setSelected is called.
     */
    private int selected;
    /**
     * Starts false explicitly; the other boolean flags here also start false by Java defaults.
     */
    private boolean alreadyHas = false;

    /**
     * Drawable resource id that the adapters show when logo is empty; it is 0 until set.
     */
    private int picResId;

    /**
     * 小青圈id
     */
    private String channel_id;
    /**
     * 小青圈小小logo
     */
    private String logo;
    /**
     * 小青圈名字
     */
    private String name;
    /**
     * 小青圈类型
     */
    private String type;
    /**
     * 号码
     */
    private String channel_number;
    /**
     * 关注人数
     */
    private String members_count;
    /**
     * 手机号码
     */
    private String phone;

    /**
     * These four flags are independent booleans defaulting to false, and nothing in the class ties
     * them together.
     */
    private boolean can_only_create_articles_by_owner;

    private boolean can_be_found_by_phone;

    private boolean need_verify;
    private boolean can_be_found_by_name;


    /**
     * This value is sent as the channel_id parameter when a row is unsubscribed in the adapters.
     */
    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    /**
     * Returns the logo URL as set; when it is empty, the adapters fall back to picResId.
     */
    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getPicResId() {
        return picResId;
    }

    public void setPicResId(int picResId) {
        this.picResId = picResId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChannel_number() {
        return channel_number;
    }

    public void setChannel_number(String channel_number) {
        this.channel_number = channel_number;
    }

    public String getMembers_count() {
        return members_count;
    }

    public void setMembers_count(String members_count) {
        this.members_count = members_count;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public boolean isAlreadyHas() {
        return alreadyHas;
    }

    public void setAlreadyHas(boolean alreadyHas) {
        this.alreadyHas = alreadyHas;
    }

    public boolean isCan_only_create_articles_by_owner() {
        return can_only_create_articles_by_owner;
    }

    public void setCan_only_create_articles_by_owner(boolean can_only_create_articles_by_owner) {
        this.can_only_create_articles_by_owner = can_only_create_articles_by_owner;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isNeed_verify() {
        return need_verify;
    }

    public void setNeed_verify(boolean need_verify) {
        this.need_verify = need_verify;
    }

    public boolean isCan_be_found_by_phone() {
        return can_be_found_by_phone;
    }

    public void setCan_be_found_by_phone(boolean can_be_found_by_phone) {
        this.can_be_found_by_phone = can_be_found_by_phone;
    }

    public boolean isCan_be_found_by_name() {
        return can_be_found_by_name;
    }

    public void setCan_be_found_by_name(boolean can_be_found_by_name) {
        this.can_be_found_by_name = can_be_found_by_name;
    }
}
