// Stand-in for Yandex MapKit, which no registry serves: the geocoder's data. It reads the small geodata file named
// by the system property stand_in.geodata (stubs/yandex/geodata.json); without it nothing is found.
package com.yandex.mapkit.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Localities, streets and houses of the geodata, found by text (words) or by point (nearest house). */
final class Geodata {
    /** Half the side of a house's box, in degrees. */
    private static final double HOUSE_HALF = 0.0003;
    /** From this zoom on a point is answered with a house, below it with its locality. */
    private static final int HOUSE_ZOOM = 15;
    private static final int LIMIT = 10;

    /** One toponym: a locality, a street (house null) or a house. */
    static final class Entry {
        final String country;
        final String locality;
        final String district;
        final String street;
        final String house;
        final Point point;
        final BoundingBox box;
        final List<String> words = new ArrayList<>();

        Entry(String country, String locality, String district, String street, String house, Point point, BoundingBox box) {
            this.country = country;
            this.locality = locality;
            this.district = district;
            this.street = street;
            this.house = house;
            this.point = point;
            this.box = box;
            for (String part : new String[]{country, locality, street, house})
                if (part != null) words.addAll(words(part));
        }

        /** The address as a suggestion shows it: "street, house" or the street or the locality. */
        String title() {
            if (street == null) return locality;
            return house == null ? street : street + ", " + house;
        }

        GeoObject geo_object() {
            Address address = new Address();
            address.getComponents().add(new Address.Component(locality, List.of(Address.Component.Kind.LOCALITY)));
            if (district != null) address.getComponents().add(new Address.Component(district, List.of(Address.Component.Kind.DISTRICT)));
            if (street != null) address.getComponents().add(new Address.Component(street, List.of(Address.Component.Kind.STREET)));
            if (house != null) address.getComponents().add(new Address.Component(house, List.of(Address.Component.Kind.HOUSE)));
            return new GeoObject(box, new ToponymObjectMetadata(address, point));
        }
    }

    private static Geodata instance;
    final List<Entry> entries = new ArrayList<>();

    static synchronized Geodata get() {
        if (instance == null) instance = new Geodata(System.getProperty("stand_in.geodata"));
        return instance;
    }

    private Geodata(String file) {
        if (file == null) return;
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(Path.of(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("geodata " + file + ": " + e, e);
        }
        for (JsonElement l : root.getAsJsonArray("localities")) {
            JsonObject locality = l.getAsJsonObject();
            String country = locality.get("country").getAsString(), name = locality.get("name").getAsString();
            JsonArray box = locality.getAsJsonArray("box");
            entries.add(new Entry(country, name, null, null, null, point(locality.getAsJsonArray("point")),
                    new BoundingBox(point(box.get(0).getAsJsonArray()), point(box.get(1).getAsJsonArray()))));
            for (JsonElement s : locality.getAsJsonArray("streets")) {
                JsonObject street = s.getAsJsonObject();
                String street_name = street.get("name").getAsString();
                String district = street.has("district") ? street.get("district").getAsString() : null;
                List<Entry> houses = new ArrayList<>();
                for (JsonElement h : street.getAsJsonArray("houses")) {
                    JsonObject house = h.getAsJsonObject();
                    Point p = point(house.getAsJsonArray("point"));
                    houses.add(new Entry(country, name, district, street_name, house.get("number").getAsString(), p,
                            new BoundingBox(new Point(p.getLatitude() - HOUSE_HALF, p.getLongitude() - HOUSE_HALF),
                                    new Point(p.getLatitude() + HOUSE_HALF, p.getLongitude() + HOUSE_HALF))));
                }
                // a street's box spans its houses; its point is the box's centre
                double s_lat = 90, s_lng = 180, n_lat = -90, n_lng = -180;
                for (Entry house : houses) {
                    s_lat = Math.min(s_lat, house.box.getSouthWest().getLatitude());
                    s_lng = Math.min(s_lng, house.box.getSouthWest().getLongitude());
                    n_lat = Math.max(n_lat, house.box.getNorthEast().getLatitude());
                    n_lng = Math.max(n_lng, house.box.getNorthEast().getLongitude());
                }
                entries.add(new Entry(country, name, district, street_name, null, new Point((s_lat + n_lat) / 2, (s_lng + n_lng) / 2),
                        new BoundingBox(new Point(s_lat, s_lng), new Point(n_lat, n_lng))));
                entries.addAll(houses);
            }
        }
    }

    private static Point point(JsonArray a) {
        return new Point(a.get(0).getAsDouble(), a.get(1).getAsDouble());
    }

    /** Lower-case words of a text ("ё" read as "е"); punctuation separates them. */
    static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).replace('ё', 'е').split("[^\\p{L}\\p{N}]+"))
            if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** Whether every word of the query is a word of the entry (or, for a suggestion, begins one). */
    private static boolean matches(Entry entry, List<String> query, boolean prefix) {
        if (query.isEmpty()) return false;
        for (String q : query) {
            boolean found = false;
            for (String w : entry.words)
                if (prefix ? w.startsWith(q) : w.equals(q)) {
                    found = true;
                    break;
                }
            if (!found) return false;
        }
        return true;
    }

    /** Toponyms whose words hold all the text's words, the most exact (fewest other words) first. */
    List<GeoObject> search(String text) {
        List<String> query = words(text);
        List<Entry> found = new ArrayList<>();
        // Only exact whole words match here, while MapKit's geocoder also matches partial and
        // misspelt ones.
        for (Entry e : entries)
            if (matches(e, query, false)) found.add(e);
        found.sort(Comparator.comparingInt(e -> e.words.size()));
        List<GeoObject> out = new ArrayList<>();
        for (Entry e : found.subList(0, Math.min(LIMIT, found.size()))) out.add(e.geo_object());
        return out;
    }

    /** Streets and houses whose words begin with the text's words, streets first. */
    List<SuggestItem> suggest(String text) {
        List<String> query = words(text);
        List<Entry> found = new ArrayList<>();
        for (Entry e : entries)
            if (e.street != null && matches(e, query, true)) found.add(e);
        found.sort(Comparator.comparing(e -> e.house != null));
        List<SuggestItem> out = new ArrayList<>();
        for (Entry e : found.subList(0, Math.min(LIMIT, found.size()))) out.add(new SuggestItem(e.title()));
        return out;
    }

    /**
     * What lies at a point: at house zoom the nearest house of the locality whose box holds the point, at a lower
     * zoom that locality; nothing outside every locality.
     */
    List<GeoObject> at(Point p, Integer zoom) {
        Entry locality = null;
        for (Entry e : entries)
            if (e.street == null && inside(e.box, p)) {
                locality = e;
                break;
            }
        if (locality == null) return new ArrayList<>();
        Entry best = locality;
        if (zoom != null && zoom >= HOUSE_ZOOM) {
            double best_distance = Double.MAX_VALUE;
            for (Entry e : entries) {
                if (e.house == null || !e.locality.equals(locality.locality)) continue;
                double distance = distance(e.point, p);
                if (distance < best_distance) {
                    best_distance = distance;
                    best = e;
                }
            }
        }
        return new ArrayList<>(Arrays.asList(best.geo_object()));
    }

    private static boolean inside(BoundingBox box, Point p) {
        return p.getLatitude() >= box.getSouthWest().getLatitude() && p.getLatitude() <= box.getNorthEast().getLatitude()
                && p.getLongitude() >= box.getSouthWest().getLongitude() && p.getLongitude() <= box.getNorthEast().getLongitude();
    }

    /** Distance in degrees of latitude, longitude scaled by the cosine of the latitude. */
    private static double distance(Point a, Point b) {
        double d_lat = a.getLatitude() - b.getLatitude();
        double d_lng = (a.getLongitude() - b.getLongitude()) * Math.cos(Math.toRadians(a.getLatitude()));
        return Math.sqrt(d_lat * d_lat + d_lng * d_lng);
    }
}
