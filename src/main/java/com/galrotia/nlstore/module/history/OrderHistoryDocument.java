/*
 * Holds one summary row of order history: order and invoice ids with their creation dates, status,
 * totals and a raw period string. Either the order half or the invoice half may be absent, and
 * hasOrder and hasInvoice report which one is present. The natural ordering is newest first.
 * getPeriod turns the period text into an OrderHistoryPeriod through
 * OrderHistoryResponse.parsePeriod. can_review and review have no serialized name, so Gson maps
 * them by their field names, and set_can_review can overwrite the flag afterwards.
 */
package com.galrotia.nlstore.module.history;

import com.google.gson.annotations.SerializedName;
import com.galrotia.nlstore.module.history.feedback.Review;

import java.util.Date;

public class OrderHistoryDocument implements Comparable<OrderHistoryDocument> {
    @SerializedName("arrival_date")
    private String arrival_date;
    @SerializedName("currency")
    private String mCurrency;
    @SerializedName("customer")
    private String mCustomer;
    @SerializedName("invoice_created")
    private Date mInvoiceCreated;
    @SerializedName("invoice_id")
    private Long mInvoiceId;
    @SerializedName("invoice_id_1c")
    private String mInvoiceId1c;
    @SerializedName("order_created")
    private Date mOrderCreated;
    @SerializedName("order_id")
    private Long mOrderId;
    @SerializedName("period")
    private String mPeriodString;
    @SerializedName("pv")
    private float mPv;
    private boolean can_review;
    private Review review;

    @SerializedName("status")
    private String mStatus;
    @SerializedName("total_price")
    private float mTotalPrice;

    /**
     * The status text is matched ignoring case. A null status counts as not received.
     */
    public boolean isReceived() {
        return mStatus != null && mStatus.equalsIgnoreCase("получен");
    }

    public OrderHistoryPeriod getPeriod() {
        return OrderHistoryResponse.parsePeriod(mPeriodString);
    }

    /**
     * Each side uses its order date and falls back to its invoice date. The sign is negated so
     * that later dates sort first. Any exception from the comparison, such as a side with neither
     * date, is swallowed, and the pair then counts as equal.
     */
    @Override
    public int compareTo(OrderHistoryDocument another) {
        Date l = mOrderCreated;
        if (l == null) {
            l = mInvoiceCreated;
        }
        Date r = another.mOrderCreated;
        if (r == null) {
            r = another.mInvoiceCreated;
        }

        try {
            return -l.compareTo(r);
        } catch (Exception ignore) {
            return 0;
        }
    }

    public  boolean can_review() {
        return can_review;
    }

    public  boolean has_review() {
        return review != null;
    }

    public String getArrivalDate() {
        return arrival_date;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getCustomer() {
        return mCustomer;
    }

    public Date getInvoiceCreated() {
        return mInvoiceCreated;
    }

    public Long getInvoiceId() {
        return mInvoiceId;
    }

    public String getInvoiceId1c() {
        return mInvoiceId1c;
    }

    public Date getOrderCreated() {
        return mOrderCreated;
    }

    public Long getOrderId() {
        return mOrderId;
    }

    public float getPv() {
        return mPv;
    }

    public String getStatus() {
        return mStatus;
    }

    public float getTotalPrice() {
        return mTotalPrice;
    }

    /**
     * Needs both the id and its creation date; having only one of them counts as no invoice.
     */
    public boolean hasInvoice() {
        return mInvoiceId != null && mInvoiceCreated != null;
    }

    /**
     * Same rule as hasInvoice: an order id without its creation date counts as no order.
     */
    public boolean hasOrder() {
        return mOrderId != null && mOrderCreated != null;
    }

    public void set_can_review(boolean flag) {
        can_review = flag;
    }
}
