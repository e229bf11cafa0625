// Replacement for the SD-WAN gateway (UDP) that the app signs in to; not the real server. It is
// written from the client's side of the protocol (protocol.*, app.auth.AuthSession): it checks the
// user name and the encrypted password against its own user list, hands out session id, token and
// a tunnel address from its pool with MTU, DNS and gateway, signs its replies, rejects with the
// texts the client maps to its codes, answers pings and heartbeats, ends a session on CLOSE (or
// on demand), and answers ICMP echo requests sent through the tunnel to its gateway address. With the setting
// fragment_size, a reply on the data path longer than that goes out as FRAGMENT packets of at most that many bytes
// (after the header: packet id, then index, last flag and length as AuthUtils.parseFragment reads them); no setting,
// no fragments.
// Start: java -cp target/classes gateway.SdwanGateway stubs/gateway/gateway.properties
package gateway;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import protocol.AttributeType;
import protocol.AuthMethod;
import protocol.PacketHeader;
import protocol.PacketType;

/**
 * Tunnel DATA that is not an ICMP echo request to the gateway address is only logged and then
 * dropped, unlike a real gateway, which carries tunnel traffic on to the network; here only the
 * echo reply ever goes back to the client.
 */
public final class SdwanGateway implements AutoCloseable {

    /** One signed-in client. */
    public static final class Session {
        public final String user;
        public final short sessionId;
        public final int token;
        public final String ip;
        public final AuthMethod method;
        final SocketAddress client;

        Session(String user, short sessionId, int token, String ip, AuthMethod method, SocketAddress client) {
            this.user = user;
            this.sessionId = sessionId;
            this.token = token;
            this.ip = ip;
            this.method = method;
            this.client = client;
        }
    }

    private final Map<String, String> users = new HashMap<>();
    private final String[] keyContexts;
    private final byte[] gateway;
    private final List<byte[]> dns = new CopyOnWriteArrayList<>();
    private final int mtu;
    private final int fragmentSize;
    private int fragmentId;
    private final AuthMethod offered;
    private final Deque<String> pool = new ArrayDeque<>();
    private final Map<Short, Session> sessions = new ConcurrentHashMap<>();
    /** What the gateway saw, one line an event ("OPEN_ACK alice 10.66.0.10", "CLOSE alice", ...). */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final DatagramSocket socket;
    private final Thread thread;

    public SdwanGateway(Properties settings) throws IOException {
        for (String entry : settings.getProperty("users", "").split(",")) {
            int colon = entry.indexOf(':');
            if (colon > 0) users.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
        }
        keyContexts = settings.getProperty("key_context", "").split(",", -1);
        gateway = InetAddress.getByName(settings.getProperty("gateway")).getAddress();
        for (String server : settings.getProperty("dns", "").split(",")) {
            if (!server.isBlank()) dns.add(InetAddress.getByName(server.trim()).getAddress());
        }
        mtu = Integer.parseInt(settings.getProperty("mtu", "1400"));
        fragmentSize = Integer.parseInt(settings.getProperty("fragment_size", "0"));
        offered = AuthMethod.valueOf(settings.getProperty("encryption", "XOR"));
        String[] range = settings.getProperty("pool").split("-");
        int first = ByteBuffer.wrap(InetAddress.getByName(range[0].trim()).getAddress()).getInt();
        int last = ByteBuffer.wrap(InetAddress.getByName(range[1].trim()).getAddress()).getInt();
        for (int address = first; address <= last; address++) pool.add(dotted(ByteBuffer.allocate(4).putInt(address).array()));
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(settings.getProperty("address")),
                Integer.parseInt(settings.getProperty("port"))));
        thread = new Thread(this::serve, "sdwan-gateway");
        thread.setDaemon(true);
    }

    public SdwanGateway start() {
        thread.start();
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public Session session(String user) {
        for (Session session : sessions.values()) if (session.user.equals(user)) return session;
        return null;
    }

    /** Ends a session from the gateway's side: a signed CLOSE to the client, the address back to the pool. */
    public synchronized void closeSession(short sessionId) throws IOException, GeneralSecurityException {
        Session session = sessions.remove(sessionId);
        if (session == null) return;
        pool.addFirst(session.ip);
        send(signed(new PacketHeader(PacketType.CLOSE, session.method, session.sessionId, session.token), new byte[0]), session.client);
        log("CLOSE_SENT " + session.user);
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                handle(Arrays.copyOf(buffer, datagram.getLength()), datagram.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) log("ERROR " + e.getMessage());
            } catch (RuntimeException | GeneralSecurityException e) {
                log("DROPPED " + e.getMessage());
            }
        }
    }

    private synchronized void handle(byte[] data, SocketAddress from) throws IOException, GeneralSecurityException {
        if (data.length < 8) throw new IllegalArgumentException("short datagram");
        PacketType type = null;
        for (PacketType candidate : PacketType.values()) if (candidate.code == data[0]) type = candidate;
        if (type == null) throw new IllegalArgumentException("unknown packet type " + data[0]);
        ByteBuffer in = ByteBuffer.wrap(data);
        short sessionId = in.getShort(2);
        int token = in.getInt(4);
        switch (type) {
            case OPEN:
                checkSignature(data);
                open(Arrays.copyOfRange(data, 24, data.length), from);
                break;
            case PING:
                PacketHeader pong = new PacketHeader(PacketType.PING_RESPONSE, AuthMethod.NONE, (short) 0xffff, 0xffffffff);
                send(concat(pong.toBytes(), md5(pong.toBytes(), "SALT".getBytes(StandardCharsets.UTF_8))), from);
                log("PING");
                break;
            case KEEPALIVE:
                Session alive = live(sessionId, token);
                send(signed(new PacketHeader(PacketType.KEEPALIVE_ACK, alive.method, sessionId, token), new byte[0]), from);
                break;
            case CLOSE:
                checkSignature(data);
                Session closed = live(sessionId, token);
                sessions.remove(sessionId);
                pool.addFirst(closed.ip);
                log("CLOSE " + closed.user);
                break;
            case DATA:
            case DATA_ENCRYPTED:
                Session owner = live(sessionId, token);
                boolean encrypted = type == PacketType.DATA_ENCRYPTED;
                byte[] packet = encrypted ? xor(owner, Arrays.copyOfRange(data, 8, data.length)) : Arrays.copyOfRange(data, 8, data.length);
                byte[] reply = echoReply(packet);
                if (reply == null) {
                    log("DATA " + owner.user + " " + packet.length + " to " + dotted(Arrays.copyOfRange(packet, 16, 20)));
                } else if (fragmentSize > 0 && reply.length > fragmentSize) {
                    sendFragments(new PacketHeader(PacketType.FRAGMENT, owner.method, sessionId, token), reply, from);
                    log("ICMP_ECHO " + owner.user + " in fragments");
                } else {
                    send(concat(Arrays.copyOf(data, 8), encrypted ? xor(owner, reply) : reply), from);
                    log("ICMP_ECHO " + owner.user);
                }
                break;
            default:
                throw new IllegalArgumentException("unexpected " + type);
        }
    }

    private void open(byte[] body, SocketAddress from) throws IOException, GeneralSecurityException {
        Map<AttributeType, byte[]> attributes = new HashMap<>();
        for (int pos = 0; pos < body.length; ) {
            int length = body[pos + 1] & 0xff;
            if (length < 2 || pos + length > body.length) throw new IllegalArgumentException("bad TLV");
            for (AttributeType candidate : AttributeType.values()) {
                if (candidate.code == body[pos]) attributes.put(candidate, Arrays.copyOfRange(body, pos + 2, pos + length));
            }
            pos += length;
        }
        String user = new String(attributes.getOrDefault(AttributeType.USERNAME, new byte[0]), StandardCharsets.UTF_8);
        byte[] verify = attributes.get(AttributeType.AUTH_VERIFY);
        String expected = users.get(user);
        if (expected == null) {
            reject(from, "UNKNOWN USERNAME", 2102, verify);
            return;
        }
        // The key is MD5("SALT" + user + the name the client gave this gateway): any of key_context.
        boolean matches = false;
        for (String keyContext : keyContexts) {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5("SALT".getBytes(StandardCharsets.UTF_8),
                    user.getBytes(StandardCharsets.UTF_8), keyContext.trim().getBytes(StandardCharsets.UTF_8)), "AES"));
            byte[] password = aes.doFinal(attributes.getOrDefault(AttributeType.PASSWORD, new byte[16]));
            matches |= Arrays.equals(password, Arrays.copyOf(expected.getBytes(StandardCharsets.UTF_8), 16));
        }
        if (!matches) {
            reject(from, "BAD PASSWORD", 2105, verify);
            return;
        }
        Session session = session(user);
        if (session == null || !session.client.equals(from)) {
            if (session != null) {
                sessions.remove(session.sessionId);
                pool.addFirst(session.ip);
            }
            if (pool.isEmpty()) {
                reject(from, "NO FREEIP", 2111, verify);
                return;
            }
            byte[] asked = attributes.get(AttributeType.ENCRYPT);
            AuthMethod method = asked != null && asked.length == 1 && asked[0] == offered.code ? offered : AuthMethod.NONE;
            short sessionId;
            do {
                sessionId = (short) (1 + random.nextInt(0xfffe));
            } while (sessions.containsKey(sessionId));
            session = new Session(user, sessionId, random.nextInt(), pool.poll(), method, from);
            sessions.put(sessionId, session);
        }
        ByteBuffer out = ByteBuffer.allocate(64);
        out.put(AttributeType.MTU.code).put((byte) 4).putShort((short) mtu);
        out.put(AttributeType.IP.code).put((byte) 6).put(InetAddress.getByName(session.ip).getAddress());
        out.put(AttributeType.DNS.code).put((byte) (2 + 4 * dns.size()));
        for (byte[] server : dns) out.put(server);
        out.put(AttributeType.GATEWAY.code).put((byte) 6).put(gateway);
        out.put(AttributeType.ENCRYPT.code).put((byte) 3).put(session.method.code);
        if (verify != null) out.put(AttributeType.AUTH_VERIFY.code).put((byte) 6).put(verify);
        PacketHeader header = new PacketHeader(PacketType.OPEN_ACK, session.method, session.sessionId, session.token);
        send(signed(header, Arrays.copyOf(out.array(), out.position())), from);
        log("OPEN_ACK " + user + " " + session.ip);
    }

    // The reason text, then the trailer the client looks for: code (1), AUTH_VERIFY echo (15).
    private void reject(SocketAddress to, String reason, int code, byte[] verify) throws IOException, GeneralSecurityException {
        ByteBuffer body = ByteBuffer.allocate(reason.length() + 10).put(reason.getBytes(StandardCharsets.UTF_8));
        if (verify != null) body.put((byte) 1).put((byte) 4).putShort((short) code).put(AttributeType.AUTH_VERIFY.code).put((byte) 6).put(verify);
        send(signed(new PacketHeader(PacketType.OPEN_REJECT, AuthMethod.NONE, (short) 0, 0), Arrays.copyOf(body.array(), body.position())), to);
        log("OPEN_REJECT " + reason);
    }

    private Session live(short sessionId, int token) {
        Session session = sessions.get(sessionId);
        if (session == null || session.token != token) throw new IllegalArgumentException("no such session " + (sessionId & 0xffff));
        return session;
    }

    private void checkSignature(byte[] data) throws GeneralSecurityException {
        byte[] header = Arrays.copyOf(data, 8);
        if (data.length < 24 || !Arrays.equals(Arrays.copyOfRange(data, 8, 24), md5(header, "mw".getBytes(StandardCharsets.UTF_8)))) {
            throw new IllegalArgumentException("bad signature");
        }
    }

    private static byte[] signed(PacketHeader header, byte[] body) throws GeneralSecurityException {
        return concat(header.toBytes(), md5(header.toBytes(), "mw".getBytes(StandardCharsets.UTF_8)), body);
    }

    // The client's payload cipher for DATA_ENCRYPTED: XOR with the token, big-endian, repeated.
    private static byte[] xor(Session session, byte[] data) {
        if (session.method != AuthMethod.XOR) return data;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ (session.token >>> (24 - 8 * (i % 4))));
        return out;
    }

    // An ICMP echo reply to an IPv4 echo request addressed to the gateway, else null.
    private byte[] echoReply(byte[] ip) {
        if (ip.length < 28 || (ip[0] >> 4) != 4 || ip[9] != 1) return null;
        int headerLength = (ip[0] & 0x0f) * 4;
        if (ip.length < headerLength + 8 || ip[headerLength] != 8 || !Arrays.equals(Arrays.copyOfRange(ip, 16, 20), gateway)) return null;
        byte[] reply = ip.clone();
        System.arraycopy(ip, 16, reply, 12, 4);
        System.arraycopy(ip, 12, reply, 16, 4);
        reply[8] = 64;
        reply[headerLength] = 0;
        checksum(reply, headerLength + 2, headerLength, reply.length);
        checksum(reply, 10, 0, headerLength);
        return reply;
    }

    private static void checksum(byte[] data, int at, int from, int to) {
        data[at] = 0;
        data[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2) sum += ((data[i] & 0xff) << 8) | (i + 1 < to ? data[i + 1] & 0xff : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        data[at] = (byte) (~sum >> 8);
        data[at + 1] = (byte) ~sum;
    }

    // Each fragment: the header, the packet id (big-endian), then index << 2 | length << 15 | last, little-endian,
    // then its part of the packet, unencrypted.
    private void sendFragments(PacketHeader header, byte[] packet, SocketAddress to) throws IOException {
        int id = ++fragmentId;
        for (int index = 0, at = 0; at < packet.length; index++, at += fragmentSize) {
            int length = Math.min(fragmentSize, packet.length - at);
            int info = index << 2 | length << 15 | (at + length == packet.length ? 1 : 0);
            send(concat(header.toBytes(), ByteBuffer.allocate(8).putInt(id).putInt(Integer.reverseBytes(info)).array(),
                    Arrays.copyOfRange(packet, at, at + length)), to);
        }
    }

    private void send(byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private void log(String event) {
        events.add(event);
        System.out.println("gateway: " + event);
    }

    private static byte[] md5(byte[]... parts) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        for (byte[] part : parts) digest.update(part);
        return digest.digest();
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer out = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) out.put(part);
        return out.array();
    }

    private static String dotted(byte[] address) {
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }

    /** Runs the gateway with the settings file given; "close USER" on standard input ends that user's session. */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            settings.load(reader);
        }
        SdwanGateway gateway = new SdwanGateway(settings).start();
        System.out.println("gateway: listening on " + settings.getProperty("address") + ":" + gateway.port());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("close") && gateway.session(words[1]) != null) {
                gateway.closeSession(gateway.session(words[1]).sessionId);
            }
        }
        gateway.thread.join();
    }
}
