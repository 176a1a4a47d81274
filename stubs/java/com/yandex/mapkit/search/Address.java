// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.search;

import java.util.ArrayList;
import java.util.List;

public final class Address {
    public static final class Component {
        public enum Kind { LOCALITY, HOUSE, STREET, DISTRICT }

        private final String name;
        private final List<Kind> kinds;

        public Component(String name, List<Kind> kinds) {
            this.name = name;
            this.kinds = kinds;
        }

        public String getName() {
            return name;
        }

        public List<Kind> getKinds() {
            return kinds;
        }
    }

    private final List<Component> components = new ArrayList<>();

    public List<Component> getComponents() {
        return components;
    }
}
