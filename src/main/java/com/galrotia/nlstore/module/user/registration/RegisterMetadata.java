/*
 * Deserialised setup data for a registration form: allowed mobile prefixes, a minimum birthdate,
 * the registration month and any personal details already known, plus a status and error text.
 * RegisterVM fetches it for a client card through fetch_reg_metadata.
 */
package com.galrotia.nlstore.module.user.registration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class RegisterMetadata implements Serializable {
    @SerializedName("allowed_mobile_prefixes")
    public final String[] allowed_mobile_prefixes;

    @SerializedName("min_birthdate")
    public final Date min_birthdate;

    @SerializedName("registration_month")
    public final Date registration_month;

    @SerializedName("personal_information")
    public final RegistrationUserdata personal_information;

    @SerializedName("status")
    public final String status;

    /**
     * The JSON key is "errors", but it is read into a single String.
     */
    @SerializedName("errors")
    public final String error;


    public RegisterMetadata(String[] allowed_mobile_prefixes, Date min_birthdate, Date registration_month, RegistrationUserdata personal_information, String status, String error) {
        this.allowed_mobile_prefixes = allowed_mobile_prefixes;
        this.min_birthdate = min_birthdate;
        this.registration_month = registration_month;
        this.personal_information = personal_information;
        this.status = status;
        this.error = error;
    }

    /**
     * Only a status of "errors", in any case, counts as failure. A null or missing status counts
     * as success, unlike the status checks in AuthSelfRegisterResponse and StatusCards.
     */
    public boolean isOk(){
        return status == null || !status.equalsIgnoreCase("errors");
    }

    public static class RegistrationUserdata implements Serializable {
        @SerializedName("name")
        public final String name;

        @SerializedName("surname")
        public final String surname;

        /**
         * Kept as raw text, unlike the Date fields of the outer class.
         */
        @SerializedName("birthdate")
        public final String birthdate;

        @SerializedName("phone")
        public final String phone;

        @SerializedName("email")
        public final String email;

        public RegistrationUserdata(String name, String surname, String birthdate, String phone, String email) {
            this.name = name;
            this.surname = surname;
            this.birthdate = birthdate;
            this.phone = phone;
            this.email = email;
        }
    }
}
