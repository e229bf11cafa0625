package vpn.state;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One IWAN server of the server list. hostname is what the connection resolves and signs in to,
 * address is the server's own address, configuredIp the tunnel address the list may fix for it.
 */
public final class ServerInfo {
    public final String id;
    public final String name;
    public final String hostname;
    public final String address;
    public final int port;
    public final String configuredIp;

    public ServerInfo(String id, String name, String hostname, String address, int port, String configuredIp) {
        this.id = id;
        this.name = name;
        this.hostname = hostname;
        this.address = address;
        this.port = port;
        this.configuredIp = configuredIp;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("hostname", hostname);
        map.put("address", address);
        map.put("port", port);
        map.put("ip", configuredIp);
        return map;
    }

    @Override
    public String toString() {
        return "ServerInfo(id=" + id + ", name=" + name + ", hostname=" + hostname + ", port=" + port + ")";
    }
}
