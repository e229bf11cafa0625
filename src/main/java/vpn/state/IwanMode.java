package vpn.state;

/** A connection to one server of the list. */
public final class IwanMode extends ConnectionMode {
    public final ServerInfo server;

    public IwanMode(ServerInfo server) {
        this.server = server;
    }

    @Override
    public String toString() {
        return "IwanMode(server=" + server + ")";
    }
}
