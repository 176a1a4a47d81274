// Stand-in for the Mindbox SDK's configuration (no registry serves the SDK): it holds what the builder is given.
package cloud.mindbox.mobile_sdk;

import android.content.Context;

public final class MindboxConfiguration {
    public final String domain;
    public final String endpoint_id;
    public final boolean should_create_customer;
    public final boolean subscribe_customer_if_created;
    public final String previous_device_uuid;
    public final String previous_installation_id;

    private MindboxConfiguration(Builder builder) {
        domain = builder.domain;
        endpoint_id = builder.endpoint_id;
        should_create_customer = builder.should_create_customer;
        subscribe_customer_if_created = builder.subscribe_customer_if_created;
        previous_device_uuid = builder.previous_device_uuid;
        previous_installation_id = builder.previous_installation_id;
    }

    public static final class Builder {
        private final String domain;
        private final String endpoint_id;
        private boolean should_create_customer;
        private boolean subscribe_customer_if_created;
        private String previous_device_uuid;
        private String previous_installation_id;

        /**
         * The context is ignored in this stub, unlike in the Mindbox SDK, whose builder reads the
         * app's package name and version from it.
         */
        public Builder(Context context, String domain, String endpoint_id) {
            this.domain = domain;
            this.endpoint_id = endpoint_id;
        }

        public Builder shouldCreateCustomer(boolean value) {
            should_create_customer = value;
            return this;
        }

        public Builder subscribeCustomerIfCreated(boolean value) {
            subscribe_customer_if_created = value;
            return this;
        }

        public Builder setPreviousDeviceUuid(String value) {
            previous_device_uuid = value;
            return this;
        }

        public Builder setPreviousInstallationId(String value) {
            previous_installation_id = value;
            return this;
        }

        public MindboxConfiguration build() {
            return new MindboxConfiguration(this);
        }
    }
}
