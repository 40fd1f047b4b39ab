/*
 * Parses an API response that holds a list of countries into a sorted list of GeoLocation values.
 * readJson walks the top-level object with Android's JsonReader and skips every key except the
 * geos array. readGeoArray appends each entry and then sorts the whole list by country name.
 * readJsonStream does the same with Gson's streaming reader, but looks for the list under mGeos.
 * All entries accumulate in one list created by the constructor, so reading twice into the same
 * instance appends and re-sorts instead of replacing.
 */
package com.drariro.sdk.api;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ApiResult;
import unnamed.JsonReadable;

public class GeoLocations extends ApiResult implements JsonReadable {

    private JsonReader pendingReader;

    /**
     * Holds the entries from every read on this instance, re-sorted by country after each array is
     * consumed.
     */
    private ArrayList<GeoLocation> geoLocations;

    public GeoLocations() {
        this.geoLocations = new ArrayList<>();
    }

    /**
     * Special parsing because this API call returns a mix between an object and an array of country codes
     *
     * ie,
     * {
     *  "locale": "US",
     *  "geos": [
     *              {"country": "Australia", "country_code": "AU"},
     *              {"country": "Hungary", "country_code": "HU"},
     *              {"country": "United States of America", "country_code": "US"},
     *           ]
     * }
     */
    @Override
    public boolean readJson(JsonReader reader) throws IOException {
        // Keys may arrive in any order. locale and any unknown key have their whole value skipped,
        // nested objects included, so only geos affects the result.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("locale")) {
                reader.skipValue();
            } else if (name.equals("geos")) {
                readGeoArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (this.pendingReader != null) {
            readPending();
        }

        // Returns true whenever parsing completes; malformed input shows up as an exception rather
        // than a false result.
        return true;
    }

    // Same layout as readJson for the stream reader; here the list is stored under "mGeos"
    public boolean readJsonStream(com.google.gson.stream.JsonReader reader) throws IOException {
        // This reader expects the key mGeos, so a payload that uses geos produces no entries here.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("locale")) {
                reader.skipValue();
            } else if (name.equals("mGeos")) {
                readGeoArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if(pendingReader != null) {
            readPending();
        }

        return this.geoLocations != null;
    }

    private void readGeoArray(JsonReader reader) throws IOException {
        // Entries are appended as the array is read, and the list is sorted only after the array
        // ends, so the order in the response does not matter. Example: Hungary, Australia, United
        // States of America are stored as Australia, Hungary, United States of America.
        reader.beginArray();
        while (reader.hasNext()) {
            GeoLocation loc = parseGeoLocation(reader);

            this.geoLocations.add(loc);
        }
        reader.endArray();

        // Orders by String.compareTo on country, which is case-sensitive and compares UTF-16 code
        // units, so "algeria" sorts after "Zambia". Collections.sort is stable, so entries with
        // the same country keep their appended order.
        Collections.sort(this.geoLocations, new Comparator() {

            public int compare(Object obj1, Object obj2) {

                return compareCountries((GeoLocation)obj1, (GeoLocation)obj2);
            }

            public int compareCountries(GeoLocation location1, GeoLocation location2) {
                return location1.country.compareTo(location2.country);
            }

        });
    }

    /**
     * Same flow as the Android reader variant, but each element is parsed with
     * parseGeoLocationStream.
     */
    private void readGeoArray(com.google.gson.stream.JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            GeoLocation loc = parseGeoLocationStream(reader);

            this.geoLocations.add(loc);
        }
        reader.endArray();

        Collections.sort(this.geoLocations, new Comparator() {

            public int compare(Object obj1, Object obj2) {

                return compareCountries((GeoLocation)obj1, (GeoLocation)obj2);
            }

            public int compareCountries(GeoLocation location1, GeoLocation location2) {
                return location1.country.compareTo(location2.country);
            }

        });
    }

    private void readPending() throws IOException {
        JsonReader reader = pendingReader;
        if (reader == null) return;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("locale")) {
                reader.skipValue();
            } else if (name.equals("geos")) {
                readGeoArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Returns the live internal list, so changes the caller makes to it alter this result's
     * contents.
     */
    public List<GeoLocation> getGeoLocations() { return this.geoLocations; }

    /**
     * Serializable value for one country. Equality and hashing use both country and code, while
     * toString prints only the code, for example AU.
     */
    public static class GeoLocation implements Serializable {

        public static final long serialVersionUID = 2L;

        private String country;

        private String country_code;

        public GeoLocation(String country, String countryCode) {
            this.country = country;
            this.country_code = countryCode;

        }

        public GeoLocation() {
        }

        /**
         *
         * @return The country
         */
        public String getCountry() {
            return country;
        }

        /**
         *
         * @param country The country
         */
        public void setCountry(String country) { this.country = country; }

        /**
         *
         * @return The country_code
         */
        public String getCountryCode() {
            return country_code;
        }

        /**
         *
         * @param country_code The country_code
         */
        public void setCountryCode(String country_code) {
            this.country_code = country_code;
        }

        @Override
        public String toString() {
            return this.country_code;
        }

        @Override
        public int hashCode() {
            // Computes 31 * hash(country) + hash(code), with a null field counting as 0. For
            // example, with country null the result equals the code's hashCode.
            int hash = 0;

            hash += (country != null ? country.hashCode(): 0);
            hash *= 31;
            hash += (country_code != null ? country_code.hashCode() : 0);

            return hash;
        }

        @Override
        public boolean equals(Object o) {
            // The instanceof check rejects null before the cast. Country and code are then
            // compared with String.equals, so both must match exactly, consistent with hashCode.
            if (!(o instanceof GeoLocation)) {
                return false;
            }
            if (o == this) {
                return true;
            }

            GeoLocation geoLocation = (GeoLocation)o;

            if (! this.getCountry().equals(geoLocation.getCountry())) {
                return false;
            }

            if (! this.getCountryCode().equals(geoLocation.getCountryCode())) {
                return false;
            }

            return true;
        }
    }
}
