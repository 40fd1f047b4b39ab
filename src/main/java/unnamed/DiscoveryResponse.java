/*
 * Parses the discovery reply in one pass over a JsonReader. The top-level loop takes the source
 * region, copies the options object into an ordered map, and hands each server object to
 * readEntry, which fills the hosts and, through readPorts, the UDP and TCP port lists. Unknown
 * names at either level are skipped. After parsing, getLocationForIp searches the entries' host
 * lists for an address.
 */
package unnamed;

import android.util.JsonReader;

import com.drariro.sdk.api.GeoLocations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply of v2/discover.json: the servers of the chosen region, the region the device is in, and
 * the OpenVPN options to add to the profile. Data layout:
 * {"source_geo":"CC","options":{"name":"value",..},
 *  "servers":[{"geo":{"country":..,"country_code":..},"hosts":[..],"udp_ports":[..],"tcp_ports":[..]}]}
 */
public class DiscoveryResponse extends ApiResult implements JsonReadable {

    /**
     * One server group; each field stays null when its key is missing from the object.
     */
    public static class DiscoveryEntry {
        public GeoLocations.GeoLocation name;
        public List<String> hosts;
        public List<Integer> udpPorts;
        public List<Integer> tcpPorts;
    }

    private List<DiscoveryEntry> entries;
    private String sourceRegion;
    private Map<String, String> options;

    @Override
    public boolean readJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("source_geo")) {
                sourceRegion = reader.nextString();
            } else if (name.equals("options")) {
                // LinkedHashMap keeps the options in reply order. A boolean, null or nested option
                // value makes nextString throw, while a number is taken as its text.
                options = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    options.put(reader.nextName(), reader.nextString());
                }
                reader.endObject();
            } else if (name.equals("servers")) {
                // A repeated "servers" key replaces the earlier list instead of extending it.
                entries = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    entries.add(readEntry(reader));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Success means only that a servers array was read, even an empty one. A reply without it
        // returns false, though region and options may already be set.
        return entries != null;
    }

    private DiscoveryEntry readEntry(JsonReader reader) throws IOException {
        DiscoveryEntry entry = new DiscoveryEntry();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("geo")) {
                entry.name = parseGeoLocation(reader);
            } else if (name.equals("hosts")) {
                entry.hosts = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    entry.hosts.add(reader.nextString());
                }
                reader.endArray();
            } else if (name.equals("udp_ports")) {
                entry.udpPorts = readPorts(reader);
            } else if (name.equals("tcp_ports")) {
                entry.tcpPorts = readPorts(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return entry;
    }

    private List<Integer> readPorts(JsonReader reader) throws IOException {
        List<Integer> ports = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // nextInt also accepts a quoted "443", but a value such as 443.5 throws
            // NumberFormatException.
            ports.add(reader.nextInt());
        }
        reader.endArray();
        return ports;
    }

    public List<DiscoveryEntry> getEntries() {
        return entries;
    }

    public String getSourceRegion() {
        return sourceRegion;
    }

    /**
     * @return the OpenVPN options, or null when the reply had none
     */
    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * @return the region of the entry that lists this host, or null
     */
    public GeoLocations.GeoLocation getLocationForIp(String ip) {
        // Before a parse, or after one without servers, there is nothing to search.
        if (entries == null) {
            return null;
        }
        for (DiscoveryEntry entry : entries) {
            if (entry.hosts != null && entry.hosts.contains(ip)) {
                return entry.name;
            }
        }
        return null;
    }
}
