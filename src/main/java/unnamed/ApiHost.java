/*
 * Describes one endpoint as a server name, an optional host, a trust label and a port, mapped to
 * and from JSON by Gson through the serialized names. It has value equality so lists of hosts can
 * be compared.
 */
package unnamed;

public class ApiHost {
    @com.google.gson.annotations.SerializedName("host")
    private String host;
    @com.google.gson.annotations.SerializedName("port")
    private int port;
    @com.google.gson.annotations.SerializedName("server")
    private String server;
    @com.google.gson.annotations.SerializedName("trust")
    private String trust;

    /**
     * The port is fixed at 443 only on this path. Gson fills fields without calling this
     * constructor, so a deserialized host takes its port from the JSON "port" key.
     */
    public ApiHost(String server, String host, String trust) {
        this.server = server;
        this.host = host;
        this.trust = trust;
        port = 443;
    }

    public Integer getPort() {
        return port;
    }

    public String getServer() {
        return server;
    }

    /**
     * Falls back to the server when no host was given. For example, ApiHost(s, null, t).getHost()
     * returns s.
     */
    public String getHost() {
        return host == null ? server : host;
    }

    public String getTrust() {
        return trust;
    }

    //region Overrides

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiHost)) return false;

        ApiHost that = (ApiHost) o;

        // Equality and hashCode cover server, host and trust but not port, so two hosts differing
        // only in port are equal.
        if (server != null ? !server.equals(that.server) : that.server != null) return false;
        if (host != null ? !host.equals(that.host) : that.host != null) return false;
        return trust != null ? trust.equals(that.trust) : that.trust == null;
    }

    @Override
    public int hashCode() {
        // Null fields count as 0 in the 31-multiplier fold, which keeps the hash consistent with
        // equals.
        int result = server != null ? server.hashCode() : 0;
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (trust != null ? trust.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DrariRoApiHost{" +
                "server='" + server + '\'' +
                ", host='" + host + '\'' +
                ", trust='" + trust + '\'' +
                '}';
    }

    //endregion
}
