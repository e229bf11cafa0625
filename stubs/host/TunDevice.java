// Stand-in for the TUN device of the OS (not served under Robolectric): one interface that
// ShadowVpnServiceBuilder.establish() makes. The app gets a descriptor; the other end is the network
// side, which the start and the tests write IP packets into and read the app's packets from.
// Needs the JVM flags --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
package host;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class TunDevice {
    private static volatile TunDevice current;

    /** What the app's builder set up for this interface. */
    public final List<String> addresses;
    public final List<String> routes;
    public final List<String> excludedRoutes;
    public final List<String> dnsServers;
    public final int mtu;

    private final SocketChannel network;
    // The app's end; kept referenced, its descriptor belongs to the ParcelFileDescriptor.
    private final SocketChannel appEnd;
    private final ParcelFileDescriptor descriptor;
    private final BlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    TunDevice(List<String> addresses, List<String> routes, List<String> excludedRoutes, List<String> dnsServers, int mtu)
            throws IOException {
        this.addresses = Collections.unmodifiableList(new ArrayList<>(addresses));
        this.routes = Collections.unmodifiableList(new ArrayList<>(routes));
        this.excludedRoutes = Collections.unmodifiableList(new ArrayList<>(excludedRoutes));
        this.dnsServers = Collections.unmodifiableList(new ArrayList<>(dnsServers));
        this.mtu = mtu;
        Path dir = Files.createTempDirectory("tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("tun.sock"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            network = SocketChannel.open(address);
            appEnd = server.accept();
        }
        Files.deleteIfExists(address.getPath());
        Files.deleteIfExists(dir);
        descriptor = wrap(appEnd);
        Thread reader = new Thread(this::readFromApp, "tun-network-side");
        reader.setDaemon(true);
        reader.start();
        current = this;
    }

    /** The interface the app established last. */
    public static TunDevice current() {
        return current;
    }

    /** Waits up to timeoutMs for the app to establish an interface (other than previous). */
    public static TunDevice await(TunDevice previous, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while ((current == null || current == previous) && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return current == previous ? null : current;
    }

    ParcelFileDescriptor descriptor() {
        return descriptor;
    }

    /** Delivers an IP packet into the TUN, as if the OS routed it there; the app reads it. */
    public void write(byte[] packet) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        synchronized (network) {
            while (buffer.hasRemaining()) network.write(buffer);
        }
    }

    /** The next IP packet the app wrote into the TUN, or null after timeoutMs. */
    public byte[] read(long timeoutMs) throws InterruptedException {
        return fromApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public boolean isClosed() {
        return closed;
    }

    // The socket is a byte stream: the app's packets are split again by their IPv4 total length.
    private void readFromApp() {
        ByteBuffer header = ByteBuffer.allocate(4);
        try {
            while (true) {
                header.clear();
                if (!fill(header)) break;
                int length = ((header.get(2) & 0xff) << 8) | (header.get(3) & 0xff);
                ByteBuffer packet = ByteBuffer.allocate(Math.max(length, 4));
                packet.put(header.array());
                if (!fill(packet)) break;
                fromApp.add(packet.array());
            }
        } catch (IOException ignored) {
            // the network side was closed
        }
        closed = true;
    }

    private boolean fill(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (network.read(buffer) < 0) return false;
        }
        return true;
    }

    // A ParcelFileDescriptor (Robolectric backs it with a RandomAccessFile) on the app's socket:
    // its file's descriptor is pointed at the socket; closing it wakes the network side.
    private ParcelFileDescriptor wrap(SocketChannel channel) throws IOException {
        File placeholder = File.createTempFile("tun", ".fd");
        placeholder.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE,
                new Handler(closer().getLooper()), e -> closeNetworkSide());
        try {
            Field fdField = FileDescriptor.class.getDeclaredField("fd");
            fdField.setAccessible(true);
            Method getFd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD");
            getFd.setAccessible(true);
            int socketFd = fdField.getInt(getFd.invoke(channel));
            // The placeholder's own descriptor stays open: the file's cleaner may still close it.
            fdField.setInt(pfd.getFileDescriptor(), socketFd);
        } catch (ReflectiveOperationException e) {
            throw new IOException("TUN stand-in needs --add-opens java.base/java.io and java.base/sun.nio.ch", e);
        }
        return pfd;
    }

    private static HandlerThread closeThread;

    private static synchronized HandlerThread closer() {
        if (closeThread == null || !closeThread.isAlive()) {
            closeThread = new HandlerThread("tun-close");
            closeThread.start();
        }
        return closeThread;
    }

    private void closeNetworkSide() {
        try {
            network.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
