// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit;

import com.yandex.mapkit.geometry.BoundingBox;

import java.util.HashMap;
import java.util.Map;

public final class GeoObject {
    private final MetadataContainer metadata = new MetadataContainer();
    private final BoundingBox bounding_box;

    public GeoObject(BoundingBox bounding_box, Object metadata_item) {
        this.bounding_box = bounding_box;
        metadata.items.put(metadata_item.getClass(), metadata_item);
    }

    public static final class MetadataContainer {
        private final Map<Class<?>, Object> items = new HashMap<>();

        public <T> T getItem(Class<T> type) {
            return type.cast(items.get(type));
        }
    }

    public MetadataContainer getMetadataContainer() {
        return metadata;
    }

    public BoundingBox getBoundingBox() {
        return bounding_box;
    }
}
