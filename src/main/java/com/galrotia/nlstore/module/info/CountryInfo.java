/*
 * Maps each Country to a bundle of info-screen content: phone and support-details string
 * resources, payment and delivery entries for guests and for logged-in users, a refund entry, and
 * the full WWInfo list. The constants are built from AboutItems values. The shorter constructor
 * reuses the guest delivery list for logged-in users, and fromCountry resolves a Country to its
 * bundle, falling back to RU.
 */
package com.galrotia.nlstore.module.info;

import androidx.annotation.StringRes;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.Country;

public enum CountryInfo {

    /**
     * RU is the only constant built with the eight-argument constructor, because its logged-in
     * delivery list differs from the guest list by adding fromKz between international and dhl.
     * Guests see only cardOnline; logged-in users also get account and cardOnDelivery.
     */
    RU(Country.RU,
            R.string.info_country_ru_phone,
            R.string.info_country_ru_support_details,

            new AboutItems.Payment[]{
                    AboutItems.Payment.cardOnline
            },

            new AboutItems.Payment[]{
                    AboutItems.Payment.account,
                    AboutItems.Payment.cardOnline,
                    AboutItems.Payment.cardOnDelivery
            },

            new AboutItems.Delivery[]{
                    AboutItems.Delivery.office,
                    AboutItems.Delivery.courier,
                    AboutItems.Delivery.postamat,
                    AboutItems.Delivery.dpd,
                    AboutItems.Delivery.asap,
                    AboutItems.Delivery.russianPost,
                    AboutItems.Delivery.international,
                    AboutItems.Delivery.dhl,
            },

            new AboutItems.Delivery[]{
                    AboutItems.Delivery.office,
                    AboutItems.Delivery.courier,
                    AboutItems.Delivery.postamat,
                    AboutItems.Delivery.dpd,
                    AboutItems.Delivery.asap,
                    AboutItems.Delivery.russianPost,
                    AboutItems.Delivery.international,
                    AboutItems.Delivery.fromKz,
                    AboutItems.Delivery.dhl,
            },

            AboutItems.Refund.ruBy
    ),

    /**
     * Built with the seven-argument constructor, so deliveryInfoLoggedIn is the same array
     * instance as deliveryInfo. Logged-in payments add account, cashKz and qiwiKz.
     */
    KZ(Country.KZ,
            R.string.info_country_kz_phone,
            R.string.info_country_kz_support_details,

            new AboutItems.Payment[]{
                    AboutItems.Payment.cardOnline,
            },
            new AboutItems.Payment[]{
                    AboutItems.Payment.account,
                    AboutItems.Payment.cardOnline,
                    AboutItems.Payment.cashKz,
                    AboutItems.Payment.qiwiKz
            },

            new AboutItems.Delivery[]{
                    AboutItems.Delivery.office,
                    AboutItems.Delivery.courier,
                    AboutItems.Delivery.paidCourierKz,
                    AboutItems.Delivery.international,
                    AboutItems.Delivery.dhl,
            },

            AboutItems.Refund.kz
    ),

    /**
     * Shares Refund.ruBy with RU. BY has three guest payment options, while every other country
     * has one.
     */
    BY(Country.BY,
            R.string.info_country_by_phone,
            R.string.info_country_by_support_details,

            new AboutItems.Payment[]{
                    AboutItems.Payment.cardOnlineBy,
                    AboutItems.Payment.erip,
                    AboutItems.Payment.ipay,
            },
            new AboutItems.Payment[]{
                    AboutItems.Payment.account,
                    AboutItems.Payment.cardOnlineBy,
                    AboutItems.Payment.cashBy,
                    AboutItems.Payment.erip,
                    AboutItems.Payment.ipay
            },

            new AboutItems.Delivery[]{
                    AboutItems.Delivery.office,
                    AboutItems.Delivery.paidCourierBy,
                    AboutItems.Delivery.international,
                    AboutItems.Delivery.dhl,
                    AboutItems.Delivery.dpdToDoorBy,
                    AboutItems.Delivery.dpdPickPointBy,
            },

            AboutItems.Refund.ruBy
    ),

    /**
     * KG maps to the refund constant kir and the payment constant cardOnlineKir.
     */
    KG(Country.KG,
            R.string.info_country_kg_phone,
            R.string.info_country_kg_support_details,

            new AboutItems.Payment[]{AboutItems.Payment.cardOnlineKir},
            new AboutItems.Payment[]{
                    AboutItems.Payment.account,
                    AboutItems.Payment.cardOnlineKir
            },

            new AboutItems.Delivery[]{
                    AboutItems.Delivery.office,
                    AboutItems.Delivery.international,
                    AboutItems.Delivery.dhl,
            },

            AboutItems.Refund.kir
    ),

    UZ(Country.UZ,
            R.string.info_country_uz_phone,
            R.string.info_country_uz_support_details,

            new AboutItems.Payment[]{AboutItems.Payment.cardOnline},
            new AboutItems.Payment[]{
                    AboutItems.Payment.account,
                    AboutItems.Payment.cardOnline
            },

            new AboutItems.Delivery[]{
                    AboutItems.Delivery.office,
                    AboutItems.Delivery.freeCourierUz,
                    AboutItems.Delivery.paidCourierUz,
                    AboutItems.Delivery.international,
                    AboutItems.Delivery.dhl,
            },

            AboutItems.Refund.uz
    ),

    /**
     * GE is the only constant with a null refund, so any code reading refund must handle null. GE
     * also has a single delivery entry.
     */
    GE(Country.GE,
            R.string.info_country_ge_phone,
            R.string.info_country_ge_support_details,

            new AboutItems.Payment[]{AboutItems.Payment.cardOnlineGeo},
            new AboutItems.Payment[]{
                    AboutItems.Payment.account,
                    AboutItems.Payment.cardOnlineGeo
            },

            new AboutItems.Delivery[]{
                    AboutItems.Delivery.office
            },

            null
    ),
    /**
     * MD uses its own constants, cardOnlineMd, courier_md and Refund.md.
     */
    MD(Country.MD,
            R.string.info_country_md_phone,
            R.string.info_country_md_support_details,

            new AboutItems.Payment[]{AboutItems.Payment.cardOnlineMd},
            new AboutItems.Payment[]{
                    AboutItems.Payment.account,
                    AboutItems.Payment.cardOnlineMd
            },

            new AboutItems.Delivery[]{
                    AboutItems.Delivery.office,
                    AboutItems.Delivery.courier_md
            },

            AboutItems.Refund.md
    )
    ;
    /**
     * The key that fromCountry compares by reference. If two constants shared a country, the one
     * declared first would always be returned.
     */
    public final Country country;

    @StringRes
    public final int phone;
    @StringRes
    public final int supportDetails;

    /**
     * The payment and delivery arrays are shared by every reader of a constant. final fixes only
     * the reference, so writing to an element would change what all readers see.
     */
    public final AboutItems.Payment[] paymentsInfo;
    public final AboutItems.Payment[] paymentsInfoLoggedIn;

    public final AboutItems.Delivery[] deliveryInfo;
    public final AboutItems.Delivery[] deliveryInfoLoggedIn;

    public final AboutItems.Refund refund;
    /**
     * values() returns a new array on each call, so each constant holds its own copy of the WWInfo
     * list in declaration order.
     */
    public final AboutItems.WWInfo[] wwInfo;

    /**
     * The full constructor. wwInfo is not a parameter; it is always set to the full WWInfo list.
     */
    CountryInfo(Country country,
                @StringRes int phone,
                @StringRes int supportDetails,
                AboutItems.Payment[] payments,
                AboutItems.Payment[] paymentsLoggedIn,
                AboutItems.Delivery[] deliveries,
                AboutItems.Delivery[] deliveriesLoggedIn,
                AboutItems.Refund refund
    ) {
        this.country = country;
        this.phone = phone;
        this.supportDetails = supportDetails;

        this.paymentsInfo = payments;
        this.paymentsInfoLoggedIn = paymentsLoggedIn;

        this.deliveryInfo = deliveries;
        this.deliveryInfoLoggedIn = deliveriesLoggedIn;

        this.refund = refund;
        this.wwInfo = AboutItems.WWInfo.values();
    }

    /**
     * Passes deliveries twice, so both delivery fields point to one array instance and logged-in
     * users see the same delivery list as guests.
     */
    CountryInfo(Country country,
                @StringRes int phone,
                @StringRes int supportDetails,
                AboutItems.Payment[] payments,
                AboutItems.Payment[] paymentsLoggedIn,
                AboutItems.Delivery[] deliveries,
                AboutItems.Refund refund
    ) {
        this(country, phone, supportDetails, payments, paymentsLoggedIn, deliveries, deliveries, refund);
    }


    /**
     * Walks the constants in declaration order and compares by identity. A Country with no
     * matching constant, or null, returns RU. For example, Country.MD matches only on the seventh
     * check, while an unlisted country falls through all seven and gets RU.
     */
    public static CountryInfo fromCountry(Country country) {
        for (CountryInfo c : values()) {
            if (c.country == country) return c;
        }
        return RU;
    }
}
