/*
 * Holds one detailed history document as Gson decodes it from the serialized names on its fields:
 * totals, currency, product lines, extra header and footer rows, and review state. getProduct
 * looks up a product line by id. getDateS renders the date for display. REVIEW_COMPARATOR ranks
 * documents so that OrderHistoryDetailsResponse can take the first one after sorting as the review
 * candidate.
 */
package com.galrotia.nlstore.module.history;

import com.google.gson.annotations.SerializedName;
import com.galrotia.nlstore.module.history.feedback.Review;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderHistoryDetailedDocument implements Serializable {
    @SerializedName("currency")
    private String mCurrency;
    @SerializedName("date")
    private Date mDate;
    @SerializedName("extra_footer")
    private List<List<String>> mExtraFooter;
    @SerializedName("extra_header")
    private List<List<String>> mExtraHeader;
    @SerializedName("id")
    private long mId;
    @SerializedName("id_1c")
    private String mId1c;
    @SerializedName("period")
    private String mPeriod;
    @SerializedName("products")
    private List<OrderHistoryProduct> mProducts;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("total_price")
    private float mTotalPrice;
    @SerializedName("total_pv")
    private float mTotalPv;
    @SerializedName("type")
    private OrderHistoryDocumentType mType;
    @SerializedName("can_review")
    private boolean can_review;
    @SerializedName("review")
    private Review review;

    /**
     * One formatter is shared by all instances. It writes day, month and a four-digit year, each
     * separated by dots, using the device's default locale.
     */
    private static DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public String getDateS() {
        return DATE_FORMAT.format(mDate);
    }

    /**
     * Compares each line's getProductId with product_id and returns the first match, so with
     * duplicate ids the earlier line wins. It returns null when the list is missing or empty, or
     * when no line matches.
     */
    public OrderHistoryProduct getProduct(int product_id) {
        if (mProducts == null || mProducts.isEmpty()) {
            return null;
        }

        for (OrderHistoryProduct product: mProducts) {
            if (product.getProductId() == product_id) {
                return product;
            }
        }

        return null;
    }

    /**
     * Mirrors the can_review JSON flag. REVIEW_COMPARATOR reads the field directly rather than
     * through this method.
     */
    public  boolean can_review() {
        return can_review;
    }

    /**
     * True whenever the server sent a review object, whatever can_review says.
     */
    public  boolean has_review() {
        return review != null;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public Date getDate() {
        return mDate;
    }

    public List<List<String>> getExtraFooter() {
        return mExtraFooter;
    }

    public List<List<String>> getExtraHeader() {
        return mExtraHeader;
    }

    public long getId() {
        return mId;
    }

    public String getId1c() {
        return mId1c;
    }

    public String getPeriod() {
        return mPeriod;
    }

    public List<OrderHistoryProduct> getProducts() {
        return mProducts;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getTotalPrice() {
        return mTotalPrice;
    }

    public float getTotalPv() {
        return mTotalPv;
    }

    public OrderHistoryDocumentType getType() {
        return mType;
    }

    /**
     * Package-private, so only classes in this package sort with it. A null date counts as zero
     * milliseconds, which puts undated documents after dated ones that share the same review
     * flags. For example, of two reviewable documents without reviews, the dated one sorts first.
     */
    static final Comparator<OrderHistoryDetailedDocument> REVIEW_COMPARATOR = (d1, d2) -> {
        // сначала документы, доступные для отзыва
        int ret = Boolean.compare(d2.can_review, d1.can_review);
        if (ret != 0) return ret;

        // затем документы с отзывом
        ret = Boolean.compare(d2.has_review(), d1.has_review());
        if (ret != 0) return ret;

        // свежие - сначала
        return Long.compare(
                d2.mDate == null ? 0 : d2.mDate.getTime(),
                d1.mDate == null ? 0 : d1.mDate.getTime()
        );
    };
}
