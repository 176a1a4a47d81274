/*
 * Gson fills the private m-prefixed fields from the snake_case JSON keys named in each
 * @SerializedName, and read-only getters expose them. A key missing from the JSON leaves its field
 * at the Java default: 0 for the numbers and null for the strings.
 */
package com.galrotia.nlstore.module.history;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A product line of a detailed history document.
 */
public class OrderHistoryProduct implements Serializable {
    /**
     * The JSON key comes from this annotation, so renaming the Java field does not change the key
     * Gson reads.
     */
    @SerializedName("product_id")
    private int mProductId;
    @SerializedName("product_name")
    private String mProductName;
    @SerializedName("product_small_image")
    private String mProductSmallImage;
    @SerializedName("amount")
    private int mAmount;
    @SerializedName("price")
    private float mPrice;
    @SerializedName("pv")
    private float mPv;

    public int getProductId() {
        return mProductId;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductSmallImage() {
        return mProductSmallImage;
    }

    public int getAmount() {
        return mAmount;
    }

    public float getPrice() {
        return mPrice;
    }

    public float getPv() {
        return mPv;
    }
}
