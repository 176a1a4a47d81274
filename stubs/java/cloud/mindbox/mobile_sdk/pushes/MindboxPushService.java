// Stand-in for the Mindbox SDK's push provider type (no registry serves the SDK).
package cloud.mindbox.mobile_sdk.pushes;

public interface MindboxPushService {
}
