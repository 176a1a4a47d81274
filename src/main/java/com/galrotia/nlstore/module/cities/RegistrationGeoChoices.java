/*
 * Holds the registration choices sent by the server: a map from region id strings to names, and a
 * list of countries that each name their region ids. Both accessors build new sorted lists, and
 * regions can be filtered down to one country's ids. Within this file, Country means the nested
 * class, which hides the enum of the same package.
 */
package com.galrotia.nlstore.module.cities;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationGeoChoices implements Serializable {
    private final List<Country> countries;
    private final HashMap<String,String> regions;

    public RegistrationGeoChoices(HashMap<String,String> regions, List<Country> countries) {
        this.regions = regions;
        this.countries = countries;
    }

    /**
     * Copies before sorting so the stored list keeps its order; a null list gives an empty result.
     */
    public ArrayList<Country> countries() {
        ArrayList<Country> countries_list = new ArrayList<>();
        if (countries != null) {
            countries_list.addAll(countries);
            Collections.sort(countries_list);
        }
        return countries_list;
    }

    /**
     * A null country returns every region. Entries with a non-integer key throw inside the try and
     * are skipped, as is every entry when the country's regions list is null. For example, keys
     * "12" and "x" with a country listing 12 yield only region 12. The map itself must not be
     * null, since entrySet is called outside the try.
     */
    public ArrayList<Region> regions(Country country) {
        ArrayList<Region> regions_list = new ArrayList<>();
        for(Map.Entry<String, String> temp_region: regions.entrySet()) {
            try{
                Region region = new Region(temp_region);
                if(country != null) {
                    if(country.regions.contains(region.id)) {
                        regions_list.add(region);
                    }
                }
                else {
                    regions_list.add(region);
                }
            }
            catch (Exception ignored){ }
        }
        Collections.sort(regions_list);
        return regions_list;
    }

    public static class Region implements Serializable, Comparable<Region> {
        public final int id;
        public final String name;

        /**
         * Key "77" becomes id 77; a null or non-numeric key throws NumberFormatException, which
         * regions() catches.
         */
        public Region(Map.Entry<String, String> temp_region) throws NumberFormatException, NullPointerException {
            this.id = Integer.parseInt(temp_region.getKey());
            this.name = temp_region.getValue();
        }

        /**
         * Orders by plain String.compareTo, which compares char codes rather than locale rules,
         * and sorts null names last.
         */
        @Override
        public int compareTo(@NonNull Region another_region) {
            int compare_result;
            if (name == null && another_region.name == null) { compare_result = 0; }
            else if (name == null) { compare_result = 1; }
            else if (another_region.name == null) { compare_result = -1; }
            else { compare_result = name.compareTo(another_region.name); }
            return compare_result;
        }

        @NonNull
        @Override
        public String toString() {
            if(name != null) { return name; }
            else { return "ошибка: без названия"; }
        }
    }

    public static class Country implements Serializable, Comparable<Country> {
        public final List<Integer> regions;
        public final int id;
        public final String title;

        public Country(List<Integer> regions, int id, String title) {
            this.regions = regions;
            this.id = id;
            this.title = title;
        }

        /**
         * Same null-last ordering as Region, applied to title.
         */
        @Override
        public int compareTo(@NonNull Country another_country) {
            int compare_result;
            if (title == null && another_country.title == null) { compare_result = 0; }
            else if (title == null) { compare_result = 1; }
            else if (another_country.title == null) { compare_result = -1; }
            else { compare_result = title.compareTo(another_country.title); }
            return compare_result;
        }

        @NonNull
        @Override
        public String toString() {
            return title;
        }
    }
}
