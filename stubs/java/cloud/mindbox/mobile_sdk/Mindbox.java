// Stand-in for the Mindbox marketing SDK, which no registry serves: it sends nothing. It keeps what the app
// gives it (configuration, push token, operations, push clicks) and answers the device-UUID subscription with the
// previous UUID from the configuration, or one it makes once.
package cloud.mindbox.mobile_sdk;

import android.content.Context;

import cloud.mindbox.mobile_sdk.pushes.MindboxPushService;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Mindbox {
    public static final Mindbox INSTANCE = new Mindbox();

    /** An operation the app asked to send: its system name and its body as JSON. */
    public static final class Operation {
        public final String name;
        public final String body;

        Operation(String name, String body) {
            this.name = name;
            this.body = body;
        }
    }

    public MindboxConfiguration configuration;
    public List<MindboxPushService> push_services;
    public String push_token;
    public String device_uuid;
    public final List<Operation> operations = new ArrayList<>();
    public final List<String[]> push_clicks = new ArrayList<>();

    private Mindbox() {
    }

    public synchronized void init(Context context, MindboxConfiguration configuration, List<MindboxPushService> push_services) {
        this.configuration = configuration;
        this.push_services = push_services;
        device_uuid = configuration.previous_device_uuid != null ? configuration.previous_device_uuid : UUID.randomUUID().toString();
    }

    public synchronized void subscribeDeviceUuid(Function1<String, Unit> subscription) {
        if (device_uuid == null) device_uuid = UUID.randomUUID().toString();
        subscription.invoke(device_uuid);
    }

    public synchronized void updatePushToken(Context context, String token) {
        push_token = token;
    }

    public synchronized <T> void executeAsyncOperation(Context context, String operation_name, T body) {
        operations.add(new Operation(operation_name, new Gson().toJson(body)));
    }

    public synchronized void onPushClicked(Context context, String unique_key, String button_unique_key) {
        push_clicks.add(new String[]{unique_key, button_unique_key});
    }
}
