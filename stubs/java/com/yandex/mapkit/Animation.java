// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit;

public final class Animation {
    public enum Type { SMOOTH, LINEAR }

    public final Type type;
    public final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }
}
