// Stand-in for Mindbox's Firebase push provider (no registry serves it): a marker handed to Mindbox.init.
package cloud.mindbox.mindbox_firebase;

import cloud.mindbox.mobile_sdk.pushes.MindboxPushService;

public final class MindboxFirebase implements MindboxPushService {
    public static final MindboxFirebase INSTANCE = new MindboxFirebase();

    private MindboxFirebase() {
    }
}
