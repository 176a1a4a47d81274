/*
 * Describes one delivery method offered to the user: label, name, verbose text, an active flag and
 * an ID enum value. The ID enum lists the known methods with their numeric ids. Gson maps JSON
 * values such as "1" to the constants through @SerializedName. delivery_name turns a numeric id
 * back into the enum's display name by scanning all constants.
 */
package com.galrotia.nlstore.module.delivery2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeliveryType implements Serializable {
    public final String label;
    public final ID id;
    public final String name;
    public final boolean active;
    public final String verbose;

    public DeliveryType(String label, ID id, String name, boolean active, String verbose) {
        this.label = label;
        this.id = id;
        this.name = name;
        this.active = active;
        this.verbose = verbose;
    }

    /**
     * Returns "" for a null or unknown id. For example, 24 returns PICK_UP_POINT's name.
     */
    public static String delivery_name(Integer delivery_id) {
        if (delivery_id == null) return "";
        for (ID id : ID.values()) {
            // delivery_id is unboxed, so the comparison is numeric.
            if (id.id == delivery_id) {
                return id.name;
            }
        }
        return "";
    }

    public enum ID {
        @SerializedName("1")
        TO_OFFICE(1, "До офиса"),

        @SerializedName("2")
        TO_DOOR(2, "До двери"),

        @SerializedName("3")
        TO_RUSSIA(3, "Доставка в любую точку РФ"),

        @Deprecated
        @SerializedName("4")
        TO_POSTAMAT(4, "Постамат"),

        @SerializedName("5")
        TO_UKRAINE(5, "Доставка в любую точку Украины"),

        @SerializedName("8")
        FAST(8, "Срочная доставка"),

        @SerializedName("9")
        TO_KAZAKHSTAN(9, "По Казахстану"),

        @SerializedName("10")
        TO_BELARUS(10, "По Белоруси"),

        @SerializedName("11")
        RUSSIA_POST(11, "Почтой России"),

        @SerializedName("15")
        TO_UZBEKISTAN(15, "Доставка в любую точку Узбекистана"),

        @SerializedName("21")
        CDEK(21, "СДЭК (до двери)"),

        @SerializedName("24")
        PICK_UP_POINT(24, "Пункт выдачи заказов"),

        @SerializedName("31")
        MOLDOVA_POST(31, "Почта Молдовы"),

        @SerializedName("14")
        WORLDWIDE(14, "Международная доставка"),

        @SerializedName("19")
        RU_FROM_KZ(19, "Из Казахстана в Россию"),

        @SerializedName("20")
        WORLDWIDE_DHL(20, "Международная доставка DHL"),

        @SerializedName("28")
        OZON(28, "OZON (до двери)"),

        @SerializedName("36")
        YANDEX_1(36, "Яндекс-экспресс"),

        /**
         * Shares its display name with YANDEX_1, so delivery_name gives the same text for ids 36
         * and 37.
         */
        @SerializedName("37")
        YANDEX_EXPRESS(37, "Яндекс-экспресс"),

        @SerializedName("12")
        NO_DELIVERY(12, "Доставка не требуется");

        /**
         * The numeric key used by CartResponse.Extra.availability and by delivery_name.
         */
        public final int id;

        @Deprecated
        private final String name;

        ID(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
