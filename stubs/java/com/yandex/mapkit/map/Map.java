// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public final class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final List<CameraListener> camera_listeners = new ArrayList<>();
    private final List<InputListener> input_listeners = new ArrayList<>();
    private CameraPosition camera_position = new CameraPosition(new Point(), 0, 0, 0);
    public boolean tilt_gestures_enabled = true;

    /**
     * Held strongly here; MapKit holds these listeners weakly, so callers must keep a reference.
     */
    public void addCameraListener(CameraListener listener) {
        camera_listeners.add(listener);
    }

    public void addInputListener(InputListener listener) {
        input_listeners.add(listener);
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tilt_gestures_enabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return camera_position;
    }

    /** Moves at once: every camera listener hears of it as a finished move. */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        camera_position = position;
        for (CameraListener listener : new ArrayList<>(camera_listeners))
            listener.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, true);
        if (callback != null) callback.onMoveFinished(true);
    }
}
