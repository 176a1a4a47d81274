package com.galrotia.nlstore.module.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One of the manager's referral links: a title to show and the URL to share.
 */
public class ReferralLink implements Serializable {
    /**
     * Keys are fixed by SerializedName, so the fields can be renamed freely.
     */
    @SerializedName("title")
    public final String title;
    @SerializedName("url")
    public final String url;

    public ReferralLink(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
