package unnamed;

/**
 * The VPN server an attempt talks to, as OpenVPN reports it.
 */
public class ServerInfo {
    public String ip;
    public int port;
    public String protocol;

    public ServerInfo(String ip, int port, String protocol) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return ip + ":" + port + "/" + protocol;
    }
}
