/*
 * Groups four enums of info-screen entries, where each constant pairs a title string resource with
 * a content string resource. CountryInfo picks Refund, Payment and Delivery constants per country
 * into arrays, and copies WWInfo whole through values(). The fields hold resource ids, not text,
 * so they must be resolved through a Context before display.
 */
package com.galrotia.nlstore.module.info;

import androidx.annotation.StringRes;

import com.galrotia.nlstore.R;

public final class AboutItems {
    /**
     * CountryInfo uses ruBy for both RU and BY and gives no refund entry to GE. Its title and
     * content come from the info_delivery_* resource family.
     */
    public enum Refund {
        ruBy(R.string.info_delivery_ru_by_title, R.string.info_delivery_ru_by_content),
        kz(R.string.info_delivery_kz_title, R.string.info_delivery_kz_content),
        uk(R.string.info_delivery_uk_title, R.string.info_delivery_uk_content),
        kir(R.string.info_delivery_kir_title, R.string.info_delivery_kir_content),
        uz(R.string.info_delivery_uz_title, R.string.info_delivery_uz_content),
        md(R.string.info_delivery_md_title, R.string.info_delivery_md_content);

        /**
         * Both fields are resource ids; html_content receives the constructor's body argument.
         */
        public final int title;
        public final int html_content;

        Refund(@StringRes int title, @StringRes int body) {
            this.title = title;
            this.html_content = body;
        }
    }

    /**
     * CountryInfo builds per-country arrays from these constants, and each array's order is the
     * order its entries appear in CountryInfo, not the declaration order here.
     */
    public enum Delivery {
        office(R.string.info_delivery_office_title, R.string.info_delivery_office_content),
        courier(R.string.info_delivery_courier_title, R.string.info_delivery_courier_content),
        postamat(R.string.info_delivery_postamat_title, R.string.info_delivery_postamat_content),
        dpd(R.string.info_delivery_dpd_title, R.string.info_delivery_dpd_content),
        asap(R.string.info_delivery_asap_title, R.string.info_delivery_asap_content),
        russianPost(R.string.info_delivery_russian_post_title, R.string.info_delivery_russian_post_content),
        international(R.string.info_delivery_international_title, R.string.info_delivery_international_content),
        dhl(R.string.info_delivery_dhl_title, R.string.info_delivery_dhl_content),
        paidCourierKz(R.string.info_delivery_paid_courier_kz_title, R.string.info_delivery_paid_courier_kz_content),
        paidCourierUkr(R.string.info_delivery_paid_courier_ukr_title, R.string.info_delivery_paid_courier_ukr_content),
        paidCourierBy(R.string.info_delivery_paid_courier_by_title, R.string.info_delivery_paid_courier_by_content),
        dpdToDoorBy(R.string.info_delivery_dpd_to_door_by_title, R.string.info_delivery_dpd_to_door_by_content),
        dpdPickPointBy(R.string.info_delivery_dpd_pick_point_by_title, R.string.info_delivery_dpd_pick_point_by_content),
        freeCourierUz(R.string.info_delivery_free_courier_uz_title, R.string.info_delivery_free_courier_uz_content),
        paidCourierUz(R.string.info_delivery_paid_courier_uz_title, R.string.info_delivery_paid_courier_uz_content),
        fromKz(R.string.info_delivery_from_kz_title, R.string.info_delivery_from_kz_content),
        courier_md(R.string.info_delivery_courier_md_title, R.string.info_delivery_courier_md_content);

        public final int title;
        public final int html_content;

        Delivery(@StringRes int title, @StringRes int body) {
            this.title = title;
            this.html_content = body;
        }
    }

    /**
     * Several constants point at the same resources: cardOnline, cardOnlineGeo, cardOnlineBy and
     * cardOnlineKir all use the info_payment_card_online_* pair. They therefore show the same text
     * but stay separate constants for the per-country lists, and cardOnlineMd has its own pair.
     */
    public enum Payment {
        account(R.string.info_payment_account_title, R.string.info_payment_account_content),
        cardOnline(R.string.info_payment_card_online_title, R.string.info_payment_card_online_content),
        cardOnlineGeo(R.string.info_payment_card_online_title, R.string.info_payment_card_online_content),
        cardOnlineBy(R.string.info_payment_card_online_title, R.string.info_payment_card_online_content),
        qiwiKz(R.string.info_payment_qiwi_kz_title, R.string.info_payment_qiwi_kz_content),
        erip(R.string.info_payment_erip_title, R.string.info_payment_erip_content),
        ipay(R.string.info_payment_ipay_title, R.string.info_payment_ipay_content),
        cardOnlineKir(R.string.info_payment_card_online_title, R.string.info_payment_card_online_content),
        /**
         * The three cash constants share one title and differ only in their per-country content
         * resource.
         */
        cashRu(R.string.info_payment_cash_title, R.string.info_payment_cash_content_ru),
        cashKz(R.string.info_payment_cash_title, R.string.info_payment_cash_content_kz),
        cashBy(R.string.info_payment_cash_title, R.string.info_payment_cash_content_by),
        cardOnDelivery(R.string.info_payment_card_on_delivery_title, R.string.info_payment_card_on_delivery_content),
        cardOnlineMd(R.string.info_payment_card_online_md_title, R.string.info_payment_card_online_md_content);

        public final int title;
        public final int html_content;

        Payment(@StringRes int title, @StringRes int body) {
            this.title = title;
            this.html_content = body;
        }
    }

    /**
     * Unlike the other enums, these are not chosen per country. CountryInfo gives every country
     * values() in declaration order, so adding, removing or reordering a constant here changes the
     * list for all countries at once.
     */
    public enum WWInfo {
        kz_ru(R.string.info_ww_kz_ru_title, R.string.info_ww_kz_ru_content),
        from_ru(R.string.info_ww_from_ru_title, R.string.info_ww_from_ru_content),
        from_kz(R.string.info_ww_from_kz_title, R.string.info_ww_from_kz_content),
        bad(R.string.info_ww_bad_title, R.string.info_ww_bad_content),
        balt_n_fin(R.string.info_ww_balt_n_fin_title, R.string.info_ww_balt_n_fin_content),
        turk(R.string.info_ww_turk_title, R.string.info_ww_turk_content),
        mold(R.string.info_ww_mold_title, R.string.info_ww_mold_content),
        shipping_n_duties(R.string.info_ww_shipping_n_duties_title, R.string.info_ww_shipping_n_duties_content);

        public final int title;
        public final int html_content;

        WWInfo(@StringRes int title, @StringRes int body) {
            this.title = title;
            this.html_content = body;
        }
    }
}
