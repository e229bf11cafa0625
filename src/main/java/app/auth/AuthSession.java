/*
 * Builds, sends and interprets the UDP packets of a sign-in handshake and keeps the network
 * settings the server hands back. A caller builds an OPEN packet with buildAuthRequest and sends
 * it with sendPacket. It then reads the reply with receivePacket and passes it to
 * handleAuthResponse. That method either applies OPEN_ACK attributes to the volatile ip, gateway,
 * dns, mtu and encryption fields or turns an OPEN_REJECT into an error via parseRejection,
 * parseErrorCode and formatAuthError. The shared StateHolder tracks the protocol state. sendClose
 * signs a CLOSE packet from the stored session id and token, sends it on the socket field and
 * moves the state to CLOSED.
 */
package app.auth;

import auth.support.AuthUtils;

import client.MonitoringClient;

import app.typeface.TypefaceUtils;

import protocol.Attribute;
import protocol.AttributeType;
import protocol.AuthMethod;
import protocol.DecodedPacket;
import protocol.PacketHeader;
import protocol.PacketType;
import protocol.ProtocolState;
import protocol.StateHolder;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the settings received in OPEN_ACK in volatile fields, so that a thread other than the one
 * that ran the handshake can read them.
 */
public final class AuthSession {
    public final String serverAddress;
    public final int port;
    public final StateHolder state;
    public AuthenticationFailedCreator cipher;
    public final PermissionDeniedCreator buffer;
    public final MonitoringClient attributeCodec;
    /**
     * Starts as NONE and is replaced only by an OPEN_ACK attribute that applyAttributes reads.
     */
    public volatile AuthMethod encryption;
    public volatile String ip;
    public volatile String gateway;
    public volatile String dns1;
    public volatile String dns2;
    /**
     * Null means no MTU passed the 576 to 9000 check in applyAttributes, either because the server
     * sent none or because its value was rejected.
     */
    public volatile Integer mtu;
    public final CoroutineScope scope;
    // the socket the session signed in on: CLOSE goes out on it
    public volatile DatagramSocket socket;

    /**
     * The server address is only stored here; it is resolved again on each sendPacket call.
     */
    public AuthSession(String serverAddress, int port) {
        this.serverAddress = serverAddress;
        this.port = port;
        this.state = new StateHolder();
        this.cipher = new MonitoringClient(16);
        this.buffer = new PermissionDeniedCreator();
        this.attributeCodec = new MonitoringClient(18);
        // A SupervisorJob lets one failing child coroutine fail without cancelling the scope's
        // other children.
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));
        this.encryption = AuthMethod.NONE;
    }

    // targetIp: the address to send to (null: serverAddress); useAuthVerify: send an AUTH_VERIFY
    // nonce (default true); keyContext: the text after the user name in the password key.
    public static Object authenticate(AuthSession authSession, DatagramSocket datagramSocket, String username, String password, short mtu, String targetIp, boolean useAuthVerify, String keyContext, Continuation continuation, int defaults) {
        // The method is fixed to XOR here, whatever the caller passes.
        AuthMethod authMethod = AuthMethod.XOR;
        // Bit 0x20 of defaults marks targetIp as not given, so it becomes null and sendPacket
        // falls back to serverAddress.
        String target = (defaults & 0x20) != 0 ? null : targetIp;
        // Bit 0x40 of defaults is passed on to AuthCoroutine as a separate flag, next to the
        // explicit useAuthVerify value.
        boolean authVerifyByDefault = (defaults & 0x40) != 0;
        // Runs the handshake coroutine on the IO dispatcher and returns whatever withContext
        // yields for the continuation.
        return BuildersKt.withContext(Dispatchers.getIO(), new AuthCoroutine(
                authSession, username, password, authMethod, datagramSocket, useAuthVerify, mtu, null, keyContext, false, target, authVerifyByDefault, null), continuation);
    }

    public final String getDns2() {
        return this.dns2;
    }

    public final String getDns1() {
        return this.dns1;
    }

    public final String getGateway() {
        return this.gateway;
    }

    public final AuthMethod getEncryption() {
        return this.encryption;
    }

    public final String getIp() {
        return this.ip;
    }

    /**
     * Reads the current state under the holder's lock, so the value matches what the holder's
     * other users see under that lock.
     */
    public final boolean isDataState() {
        StateHolder holder = this.state;
        ProtocolState current;
        synchronized (holder.lock) {
            current = holder.current;
        }
        return current == ProtocolState.DATA;
    }

    /**
     * Resolves the destination on every call, so DNS changes to serverAddress take effect without
     * a new session.
     */
    public final void sendPacket(DatagramSocket socket, byte[] data, String targetIp) throws IOException {
        String address = this.serverAddress;
        InetAddress target;
        // If targetIp cannot be resolved, the error is logged and serverAddress is used. A failure
        // to resolve serverAddress itself is not caught and reaches the caller.
        if (targetIp != null) {
            try {
                target = InetAddress.getByName(targetIp);
            } catch (Exception e) {
                String message = e.getMessage();
                TypefaceUtils.logErrorWithMetadata(this, "Failed to use resolved IP, falling back to serverAddress",
                        MapsKt.mapOf(new Pair("target_ip", targetIp), new Pair("server_address", address),
                                new Pair("error", message == null ? "unknown" : message)), null);
                target = InetAddress.getByName(address);
            }
        } else {
            target = InetAddress.getByName(address);
        }
        // The port is always this.port, even when targetIp names another host.
        socket.send(new DatagramPacket(data, data.length, target, this.port));
    }

    /**
     * Returns a success carrying the session id, token and latency, or a failure with a message
     * and optional code. Exceptions during parsing are caught and turned into failure results.
     */
    public static final AuthResult handleAuthResponse(AuthSession authSession, DecodedPacket data, Integer latencyMs, Integer authVerify) {
        String format;
        String message2;
        PacketHeader header = data.header;
        // ordinal 1: OPEN_ACK, ordinal 0: OPEN_REJECT
        int n = header.type.ordinal();
        // The OPEN_ACK path: the signature is split off header plus payload, and only the
        // remaining bytes are parsed as attributes.
        if (n == 1) {
            try {
                Pair splitSignature = AuthUtils.splitSignature(header, ArraysKt.plus(header.toBytes(), data.payload));
                ArrayList parsedAttributes = authSession.attributeCodec.parseAttributes((byte[]) splitSignature.getSecond());
                // The echo check runs only when a nonce was sent. Only the first AUTH_VERIFY
                // attribute counts, and a missing or shorter than 4 byte attribute is let through
                // unchecked.
                if (authVerify != null) {
                    Object found = null;
                    Iterator iterator = parsedAttributes.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        Object next = iterator.next();
                        if (((Attribute) next).type == AttributeType.AUTH_VERIFY) {
                            found = next;
                            break;
                        }
                    }
                    Attribute verifyAttr = (Attribute) found;

                    if (verifyAttr != null) {
                        byte[] b = verifyAttr.value;
                        if (b.length >= 4) {
                            // Big-endian assembly: bytes 12 34 56 78 give 0x12345678, which must
                            // equal the sent nonce.
                            int echoed = ((b[3] & 255) << 0) | (((b[1] & 255) << 16) | ((b[0] & 255) << 24) | ((b[2] & 255) << 8));

                            int sent = authVerify;

                            // A mismatch is treated as a failed sign-in with code 6006, and no
                            // attributes are applied.
                            if (echoed != sent) {
                                format = String.format("AUTHVERIFY echo mismatch: sent=0x%08x, got=0x%08x", sent, echoed);
                                TypefaceUtils.logWarningWithMetadata(authSession, "OPENACK AUTHVERIFY echo mismatch", MapsKt.mapOf(new Pair("detail", format)), null);
                                return new AuthResult(false, null, null, format, 6006, null, 38);
                            }
                        }
                    }
                }
                // Attributes are applied only after the echo check passed, so a mismatched reply
                // never changes ip, dns or mtu.
                authSession.applyAttributes(parsedAttributes);
                return new AuthResult(true, header.sessionId, header.token, null, null, latencyMs, 24);
            } catch (Exception e) {
                message2 = e.getMessage();
                TypefaceUtils.logWarning(authSession, "Failed to process OPENACK packet", e);
                return new AuthResult(false, null, null, "Failed to process OPENACK packet: " + message2, null, null, 54);
            }
        } else {
            // Any packet type other than OPEN_ACK or OPEN_REJECT gives a failure with no code.
            if (n != 0) {
                TypefaceUtils.logWarningWithMetadata(authSession, "Invalid packet type for authentication response", MapsKt.mapOf(new Pair("expected", "OPEN_ACK/OPEN_REJECT"), new Pair("actual", header.type.toString())), null);
                return new AuthResult(false, null, null, "Invalid authentication response packet type", null, null, 54);
            }
            try {
                // parseRejection catches its own errors and returns a RejectInfo with code 0
                // instead of throwing.
                RejectInfo attr = authSession.parseRejection(data);
                TypefaceUtils.logWarningWithMetadata(authSession, "Authentication rejected by server", MapsKt.mapOf(new Pair("error_message", attr.message)), null);
                if (authVerify != null) {
                    Integer echoed = attr.authVerify;
                    // Only compared when the reject carried an AUTH_VERIFY value; a reject without
                    // one is accepted as is.
                    if (echoed != null && !echoed.equals(authVerify)) {
                        format = String.format("AUTHVERIFY echo mismatch: sent=0x%08x, got=0x%08x", authVerify, echoed);
                        TypefaceUtils.logWarningWithMetadata(authSession, "OPENREJ AUTHVERIFY echo mismatch", MapsKt.mapOf(new Pair("detail", format)), null);
                        return new AuthResult(false, null, null, format, 6006, null, 38);
                    }
                }
                // The rejection's own message and code go to the caller, for example 2105 with
                // "Authentication failed, Invalid password (...)".
                return new AuthResult(false, null, null, attr.message, attr.code, null, 38);
            } catch (Exception e2) {
                // Falls back to a generic rejection with code 2000 when handling the reject itself
                // throws.
                TypefaceUtils.logWarning(authSession, "Failed to process OPENREJECT packet", e2);
                return new AuthResult(false, null, null, "Authentication rejected by server", 2000, null, 38);
            }
        }
    }

    /**
     * Returns true when the message contains any of five credential phrases, ignoring case. Null
     * gives false.
     */
    public static final boolean isInvalidCredentials(AuthSession authSession, String message) {
        if (message == null) {
            return false;
        }
        // Lower-cased with Locale.ROOT, so the match does not depend on the device locale.
        String lowerCase = message.toLowerCase(Locale.ROOT);
        // These phrases match what formatAuthError produces for codes 2102 to 2105, so
        // "Authentication failed, Account expired (X)" counts as invalid credentials.
        List keywords = CollectionsKt.listOf(new String[]{"invalid username", "invalid password", "account expired", "account disabled", "invalid token"});
        if (!keywords.isEmpty()) {
            Iterator iterator = keywords.iterator();
            while (iterator.hasNext()) {
                if (StringsKt.contains(lowerCase, (String) iterator.next(), false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a code from parseErrorCode to readable text and appends the raw detail in brackets.
     */
    public static String formatAuthError(int code, String detail) {
        // This starting value is kept for 2101, 2106 and 2110, which only break. For example, 2106
        // with "POOL" yields "Authentication failed, Invalid resource pool (POOL)".
        String reason = "Invalid resource pool";
        switch (code) {
            case 2100:
                reason = "Username too long";
                break;
            case 2101:
            case 2106:
            case 2110:
                break;
            case 2102:
                reason = "Invalid username";
                break;
            case 2103:
                reason = "Account disabled";
                break;
            case 2104:
                reason = "Account expired";
                break;
            case 2105:
                reason = "Invalid password";
                break;
            case 2107:
                reason = "Maximum access users reached";
                break;
            case 2108:
                reason = "PPPoE client not found";
                break;
            case 2109:
                reason = "IP binding failed";
                break;
            case 2111:
                reason = "No available IP in resource pool";
                break;
            case 2112:
                reason = "Please check whether the server license is valid or has exceeded its limit";
                break;
            case 2113:
                reason = "Invalid username or password";
                break;
            case 2114:
                reason = "Invalid resource pool ID";
                break;
            case 2115:
                reason = "Resource pool full or empty";
                break;
            case 2116:
                reason = "PPPoE installation failed";
                break;
            default:
                reason = "Unknown OpenACK error";
                break;
        }
        return "Authentication failed, " + reason + " (" + detail + ")";
    }

    /**
     * Maps free reject text to a code by the first keyword it contains. Returns 2999 when no
     * keyword matches.
     */
    public static int parseErrorCode(String message) {
        // Trimmed and upper-cased with Locale.ROOT so that keyword matching ignores case.
        String upperCase = StringsKt.trim((CharSequence) message).toString().toUpperCase(Locale.ROOT);
        // keyword -> error code, checked in order
        Pair[] patterns = new Pair[]{
                new Pair("TOOLONG", 2100),
                new Pair("FREEIP", 2111),
                new Pair("PPPOECLNT", 2108),
                new Pair("PPOECLNT", 2108),
                new Pair("CLNT", 2108),
                new Pair("PPPOE_INSTAL", 2112),
                new Pair("PPOE_INSTAL", 2112),
                new Pair("PPPOEINSTALL", 2112),
                new Pair("PPOEINSTALL", 2112),
                new Pair("PPPOE", 2112),
                new Pair("PPOE", 2112),
                new Pair("FAIL", 2116),
                new Pair("NAME", 2102),
                new Pair("PASS", 2105),
                new Pair("ABLED", 2103),
                new Pair("PIRED", 2104),
                new Pair("FULL", 2115),
                new Pair("EMPTY", 2115),
                new Pair("POOL", 2106),
                new Pair("NO_ENTRY", 2107),
                new Pair("ENTRY", 2107),
                new Pair("BIND", 2109),
                new Pair("NULL", 2110),
                new Pair("POLL", 2101)
        };
        // Order decides ties, and the first match wins. "PPPOE INSTALL FAILED" stops at "PPPOE"
        // (2112) before "FAIL", and "USERNAME OR PASSWORD" stops at "NAME" (2102) before "PASS".
        for (Pair pattern : CollectionsKt.listOf(patterns)) {
            String keyword = (String) pattern.getFirst();
            int code = ((Number) pattern.getSecond()).intValue();
            if (StringsKt.contains(upperCase, keyword, false)) {
                return code;
            }
        }
        // 2999 tells parseRejection to use the raw text instead of formatAuthError.
        return 2999;
    }

    /**
     * Accepts only an exact 24-byte PING_RESPONSE with session id 0xffff, token 0xffffffff and a
     * valid MD5 signature. Any other reply throws IllegalArgumentException.
     */
    public static void validatePingResponse(byte[] response) throws NoSuchAlgorithmException {
        // Two separate checks, so short and long packets get different messages.
        if (response.length < 24) {
            throw new IllegalArgumentException(
                    "Invalid ping response size: expected at least 24 bytes, got " + response.length);
        }
        if (response.length != 24) {
            throw new IllegalArgumentException(
                    "Invalid ping response size: expected 24 bytes, got " + response.length);
        }
        // The header occupies the first 8 bytes, since the signature starts at offset 8.
        PacketHeader header = AuthUtils.parseHeader(response);
        PacketType type = header.type;
        if (type != PacketType.PING_RESPONSE) {
            throw new IllegalArgumentException("Invalid packet type: expected PING_RESPONSE, got " + type);
        }
        short sessionId = header.sessionId;
        // The short is compared with (short) 65535, which is -1, and printed masked so the message
        // shows unsigned hex.
        if (sessionId != (short) 65535) {
            CharsKt.checkRadix(16);
            String hex = Integer.toString(sessionId & 0xffff, 16);
            throw new IllegalArgumentException("Invalid ping response SID: expected 0xffff, got 0x".concat(hex));
        }
        int token = header.token;
        // A token of -1 is 0xffffffff. The mask prints any other value as unsigned hex.
        if (token != -1) {
            CharsKt.checkRadix(16);
            throw new IllegalArgumentException(
                    "Invalid ping response Token: expected 0xffffffff, got 0x" + Long.toString(token & 0xffffffffL, 16));
        }
        // signature is MD5(header + salt) in the last 16 bytes
        byte[] signature = ArraysKt.copyOfRange(response, 8, 24);
        // The length check always passes, because the range 8 to 24 always yields 16 bytes.
        boolean valid;
        if (signature.length != 16) {
            valid = false;
        } else {
            // Signs the re-encoded header, not the received bytes 0 to 7, so the header must
            // survive parseHeader and toBytes unchanged.
            byte[] signed = ArraysKt.plus(header.toBytes(), "SALT".getBytes(Charsets.UTF_8));
            byte[] expected = MessageDigest.getInstance("MD5").digest(signed);
            // Arrays.equals compares lengths first, so a digest of another size can never match.
            valid = Arrays.equals(signature, expected);
        }
        if (!valid) {
            throw new IllegalArgumentException("Ping response signature verification failed");
        }
    }

    /**
     * Pulls the reject code, message and optional AUTH_VERIFY echo out of an OPEN_REJECT. Any
     * failure gives code 0 instead of an exception.
     */
    public final RejectInfo parseRejection(DecodedPacket response) {
        try {
            // Rebuilds the full packet so the offsets below count from the start of the header.
            byte[] responseData = ArraysKt.plus(response.header.toBytes(), response.payload);
            // A header-only reply has no reason text.
            if (responseData.length <= 8) {
                return new RejectInfo(0, "Unknown rejection reason", null);
            }

            // Drops the 8 header bytes.
            byte[] payload = ArraysKt.sliceArray(responseData, RangesKt.until(8, responseData.length));
            // Drops the next 16 bytes; anything up to 16 bytes long therefore carries no reason.
            if (payload.length <= 16) {
                return new RejectInfo(0, "Unknown rejection reason", null);
            }

            // What remains may be plain text, or text followed by an attribute chain.
            byte[] payload2 = ArraysKt.sliceArray(payload, RangesKt.until(16, payload.length));

            // Look for the first offset from which the rest parses as a chain of
            // type/length attributes holding a code (1) and an AUTHVERIFY value (15),
            // optionally followed by a message (16).
            int length = payload2.length;
            // Stays null when no start offset gives a complete chain, and then the whole remainder
            // is treated as text.
            RawAuthVerify richAuthVerify = null;
            if (length >= 2) {
                // Tries every offset, so leading text before the chain is skipped. For "NAME" then
                // 01 03 05 0F 06 AA BB CC DD, offsets 0 to 3 fail and offset 4 parses to the end.
                for (int start = 0; start < length && richAuthVerify == null; start++) {
                    Integer verifyValue = null;
                    byte[] messageBytes = null;
                    boolean hasCode = false;
                    boolean valid = true;
                    int pos = start;
                    while (pos < length) {
                        // A single trailing byte cannot hold type and length, so the chain at this
                        // offset is rejected.
                        if (length - pos < 2) {
                            valid = false;
                            break;
                        }
                        int attrType = payload2[pos] & 0xff;
                        int attrLen = payload2[pos + 1] & 0xff;
                        int endPos = pos + attrLen;
                        // The length counts its own 2 header bytes, so values below 2 would never
                        // advance pos, and a chain overrunning the buffer is rejected.
                        if (attrLen < 2 || endPos > length) {
                            valid = false;
                            break;
                        }
                        if (attrType == 1) {
                            hasCode = true;
                        } else if (attrType == 15) {
                            // AUTH_VERIFY must carry exactly 4 value bytes, which are read
                            // big-endian below.
                            if (attrLen != 6) {
                                valid = false;
                                break;
                            }
                            verifyValue = (((payload2[pos + 2] & 255) << 24) | ((payload2[pos + 3] & 255) << 16)
                                    | ((payload2[pos + 4] & 255) << 8) | (payload2[pos + 5] & 255));
                        } else if (attrType == 16) {
                            // A type 16 value replaces the leading text as the message.
                            messageBytes = ArraysKt.copyOfRange(payload2, pos + 2, endPos);
                        }
                        pos = endPos;
                    }
                    // Accepts the chain only if it ends exactly at the buffer end and contains
                    // both a code and an AUTH_VERIFY attribute.
                    if (valid && pos == length && hasCode && verifyValue != null) {
                        richAuthVerify = new RawAuthVerify(messageBytes, start, verifyValue);
                    }
                }
            }

            // The attribute value 1's content is not read; only its presence is required.
            Integer authVerify = richAuthVerify != null ? Integer.valueOf(richAuthVerify.value) : null;
            if (richAuthVerify != null) {
                byte[] customMessage = richAuthVerify.message;
                if (customMessage != null) {
                    payload2 = customMessage;
                } else {
                    // Without a type 16 message, the text is the bytes before the chain; in the
                    // earlier example that is "NAME".
                    payload2 = ArraysKt.copyOfRange(payload2, 0, richAuthVerify.offset);
                }
            }
            // Decoded as UTF-8 and trimmed, so whitespace-only text falls through to "Unknown
            // rejection reason".
            String string = StringsKt.trim((CharSequence) new String(payload2, Charsets.UTF_8)).toString();
            if (string.length() > 0) {
                int errorCode = parseErrorCode(string);
                // "NAME" gives 2102 and "Authentication failed, Invalid username (NAME)".
                // Unmatched text keeps code 2999 and is appended as is.
                return errorCode != 2999 ? new RejectInfo(errorCode, formatAuthError(errorCode, string), authVerify) : new RejectInfo(2999, "Authentication failed, ".concat(string), authVerify);
            }

            return new RejectInfo(0, "Unknown rejection reason", authVerify);

        } catch (Exception e) {
            // Logged and reported with code 0 and no echo, so the caller skips the AUTH_VERIFY
            // comparison.
            TypefaceUtils.logWarning(this, "Failed to parse OPENREJECT packet", e);
            return new RejectInfo(0, "Failed to parse rejection reason", null);
        }

    }

    /**
     * Applies OPEN_ACK attributes to this session in list order, so a later attribute of the same
     * type overwrites an earlier one. Types other than the five handled here are ignored.
     */
    public final void applyAttributes(ArrayList attributes) {
        int size = attributes.size();
        for (int index = 0; index < size; index++) {
            Attribute attribute = (Attribute) attributes.get(index);
            // The branches below rely on AttributeType's declaration order; the inline comments
            // name the type each ordinal stands for.
            int ordinal = attribute.type.ordinal();
            String errorText = "unknown";
            if (ordinal == 2) {
                // MTU
                try {
                    int value = MonitoringClient.readInt(attribute);
                    // Bounds are inclusive. 1500 is stored, while 500 or 9001 clear mtu to null.
                    if (576 <= value && value <= 9000) {
                        this.mtu = value;
                        TypefaceUtils.logDebugWithMetadata(this, "MTU from OPENACK parsed and validated",
                                MapsKt.mapOf(new Pair("mtu", String.valueOf(value))));
                    } else {
                        TypefaceUtils.logErrorWithMetadata(this, "MTU from OPENACK out of valid range, using default MTU",
                                MapsKt.mapOf(new Pair("original_mtu", String.valueOf(value)),
                                        new Pair("min_mtu", String.valueOf(576)),
                                        new Pair("max_mtu", String.valueOf(9000)),
                                        new Pair("default_mtu", "1400")), null);
                        // Cleared rather than left unchanged, so an earlier valid MTU does not
                        // survive a bad one.
                        this.mtu = null;
                    }
                } catch (IllegalArgumentException e) {
                    String message = e.getMessage();
                    if (message != null) {
                        errorText = message;
                    }
                    TypefaceUtils.logWarningWithMetadata(this, "Failed to parse MTU from OPENACK, using default MTU",
                            MapsKt.mapOf(new Pair("error", errorText)), null);
                    // Only IllegalArgumentException from readInt is caught here; other exceptions
                    // reach the caller.
                    this.mtu = null;
                }
            } else if (ordinal == 3) {
                // IP
                String address = MonitoringClient.readAddress(attribute);
                // A null from readAddress leaves the previous ip unchanged and only logs.
                if (address != null) {
                    this.ip = address;
                } else {
                    TypefaceUtils.logError(this, "Invalid IP attribute: size=" + attribute.value.length + ", expected 4 bytes", null);
                }
            } else if (ordinal == 4) {
                // DNS: primary address, optionally a secondary one in the last 4 bytes
                String primary = MonitoringClient.readAddress(attribute);
                // Stays empty when no primary address can be read, which leads to the error branch
                // below.
                List servers = CollectionsKt.emptyList();
                if (primary != null) {
                    byte[] value = attribute.value;
                    // With fewer than 8 bytes there is no room for a second address.
                    if (value.length < 8) {
                        servers = CollectionsKt.listOf(primary);
                    } else {
                        int count = Math.max(value.length - 4, 0);
                        ArrayList<Byte> tail = new ArrayList<>(count);
                        for (int i = value.length - count; i < value.length; i++) {
                            tail.add(Byte.valueOf(value[i]));
                        }
                        // Each byte is masked with 0xff, so 0xC0 prints as 192, not -64.
                        String secondary = CollectionsKt.joinToString(CollectionsKt.take(tail, 4), ".", "", "", -1, "...",
                                b -> String.valueOf(((Byte) b) & 0xff));
                        // An all-zero second address means none, leaving dns2 null.
                        if ("0.0.0.0".equals(secondary)) {
                            servers = CollectionsKt.listOf(primary);
                        } else {
                            servers = CollectionsKt.listOf(new String[]{primary, secondary});
                        }
                    }
                }
                // A failed DNS attribute keeps the earlier dns1 and dns2.
                if (!servers.isEmpty()) {
                    this.dns1 = (String) servers.get(0);
                    Object second = null;
                    if (1 < servers.size()) {
                        second = servers.get(1);
                    }
                    // Set to null when only one server is known, which clears any earlier
                    // secondary.
                    this.dns2 = (String) second;
                } else {
                    TypefaceUtils.logError(this,
                            "Invalid DNS attribute: size=" + attribute.value.length + ", expected 4 bytes, skipping", null);
                }
            } else if (ordinal == 5) {
                // GATEWAY
                String address = MonitoringClient.readAddress(attribute);
                if (address != null) {
                    this.gateway = address;
                } else {
                    TypefaceUtils.logError(this, "Invalid GATEWAY attribute: size=" + attribute.value.length + ", expected 4 bytes", null);
                }
            } else if (ordinal == 7) {
                // peer encryption method
                try {
                    // Only the low byte of readInt is kept, and it is compared with each
                    // AuthMethod code.
                    byte raw = (byte) MonitoringClient.readInt(attribute);
                    AuthMethod method = null;
                    for (AuthMethod candidate : AuthMethod.values()) {
                        if (candidate.code == raw) {
                            method = candidate;
                            break;
                        }
                    }
                    // An unknown code falls back to NONE instead of failing.
                    if (method == null) {
                        method = AuthMethod.NONE;
                    }
                    this.encryption = method;
                    TypefaceUtils.logDebugWithMetadata(this, "OPENACK peer encryption parsed",
                            MapsKt.mapOf(new Pair("peer_encrypt", this.encryption.name()), new Pair("raw", String.valueOf(raw & 0xff))));
                } catch (Exception e) {
                    // Any parsing error also resets the method to NONE.
                    this.encryption = AuthMethod.NONE;
                    String message = e.getMessage();
                    if (message != null) {
                        errorText = message;
                    }
                    TypefaceUtils.logErrorWithMetadata(this, "Failed to parse OPENACK peer encryption, using NONE",
                            MapsKt.mapOf(new Pair("error", errorText)), null);
                }
            }
        }
    }

    /**
     * Blocks on socket.receive and returns the packet split into header and payload. It returns
     * null on an exception (including receive errors), on a packet shorter than 8 bytes, or on a
     * failed checksum.
     */
    public static final DecodedPacket receivePacket(AuthSession authSession, DatagramSocket socket) {
        try {
            // Datagrams longer than 4096 bytes are cut to this size by the socket.
            byte[] bArr = new byte[4096];
            DatagramPacket datagramPacket = new DatagramPacket(bArr, 4096);
            socket.receive(datagramPacket);
            // Trimmed to the received length, so stale buffer bytes never reach the checksum.
            byte[] buffer = Arrays.copyOf(bArr, datagramPacket.getLength());
            if (buffer.length < 8) {
                throw new IllegalArgumentException("Packet data must be at least 8 bytes");
            }
            PacketHeader header = AuthUtils.parseHeader(buffer);
            byte[] payload = ArraysKt.copyOfRange(buffer, 8, buffer.length);
            DecodedPacket result = new DecodedPacket(header, payload);
            // The checksum covers the whole received buffer, header included.
            return AuthUtils.isValidChecksum(header, buffer) ? result : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends a signed, empty CLOSE for the current session and always marks the state CLOSED, even
     * when sending fails.
     */
    public static final void sendClose(AuthSession authSession) throws NoSuchAlgorithmException {
        // The ids come from the shared StateHolder, so they are those of the last completed
        // handshake.
        Pair ids = authSession.state.sessionInfo();
        // the ids are kotlin.UShort and kotlin.UInt: read back from their unsigned decimal form
        short sessionId = (short) Integer.parseInt(ids.getFirst().toString());
        // "65535" parses to 65535 and casts to short -1; "4294967295" parses as a long and casts
        // to int -1.
        int token = (int) Long.parseLong(ids.getSecond().toString());
        // Uses the method reported by the cipher object, not the encryption field.
        byte[] close = AuthUtils.computeSignature(new PacketHeader(PacketType.CLOSE, authSession.cipher.encryptionMethod(), sessionId, token), new byte[0]);
        try {
            // A null target sends to serverAddress. Only IOException is caught, so the state
            // change below still runs after a send error.
            authSession.sendPacket(authSession.socket, close, null);
        } catch (IOException e) {
            TypefaceUtils.logWarning(authSession, "Failed to send close packet", e);
        }
        authSession.state.transition(ProtocolState.CLOSED, "Client sent close packet");
    }

    /**
     * Builds the signed OPEN request: the password is AES-encrypted with a key derived from the
     * user name, followed by MTU, user name, encrypted password, method, and optional LINK and
     * AUTH_VERIFY attributes.
     */
    public static final Object buildAuthRequest(AuthSession authSession, String username, String password, short mtu, AuthMethod authMethod, Integer link, Integer authVerify, String keyContext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key is MD5 over "SALT", user name and keyContext. The 16-byte digest makes it an
        // AES-128 key.
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        Charset charset = Charsets.UTF_8;
        byte[] bytes = username.getBytes(charset);
        // key derivation prefix
        byte[] bytes2 = {'S', 'A', 'L', 'T'};
        messageDigest.update(bytes2);
        messageDigest.update(bytes);
        byte[] bytes3 = keyContext.getBytes(charset);
        messageDigest.update(bytes3);
        byte[] bArrDigest = messageDigest.digest();
        byte[] bytes4 = password.getBytes(charset);
        // The password is copied into a zero-filled buffer, so "secret" becomes 6 bytes followed
        // by zeros. Bytes past 32 are dropped.
        byte[] bArr = new byte[32];
        int length = Math.min(bytes4.length, 32);
        System.arraycopy(bytes4, 0, bArr, 0, length);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bArrDigest, "AES"));
        // Only the first 16 bytes are encrypted, so password characters after byte 16 never reach
        // the server.
        byte[] bytesToEncrypt = Arrays.copyOf(bArr, 16);
        byte[] bytesEncrypted = cipher.doFinal(bytesToEncrypt);
        ArrayList<Attribute> attributes = new ArrayList<>();
        // The MTU is sent as a 2-byte big-endian short: 1400 becomes 05 78.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        ByteOrder bigEndianBuffer = ByteOrder.BIG_ENDIAN;
        ByteBuffer bufferOrder = buffer.order(bigEndianBuffer);
        bufferOrder.putShort(mtu);
        byte[] mtuBytes = bufferOrder.array();
        attributes.add(new Attribute(AttributeType.MTU, mtuBytes));
        byte[] usernameAttrBytes = username.getBytes(charset);

        AttributeType attributeType = AttributeType.USERNAME;

        attributes.add(new Attribute(attributeType, usernameAttrBytes));
        // One ECB block of input always gives 16 bytes, so this check only guards the attribute
        // size.
        if (bytesEncrypted.length != 16) {
            throw new IllegalArgumentException("Encrypted password must be 16 bytes");
        }
        AttributeType attributeType2 = AttributeType.PASSWORD;
        byte[] passwordAttrBytes = bytesEncrypted;

        attributes.add(new Attribute(attributeType2, passwordAttrBytes));
        AttributeType attributeType3 = AttributeType.ENCRYPT;
        byte[] encryptAttrBytes = new byte[]{authMethod.code};

        attributes.add(new Attribute(attributeType3, encryptAttrBytes));
        // LINK is added only when given, as 4 big-endian bytes.
        if (link != null) {
            ByteBuffer buffer2 = ByteBuffer.allocate(4).order(bigEndianBuffer);
            buffer2.putInt(link);
            byte[] linkAttrBytes = buffer2.array();

            attributes.add(new Attribute(AttributeType.LINK, linkAttrBytes));
        }
        // The nonce is written big-endian, the same order handleAuthResponse uses to read the echo
        // back.
        if (authVerify != null) {
            int i = authVerify;
            // 0x12345678 becomes 12 34 56 78.
            byte[] authVerifyAttrBytes = {(byte) ((i >>> 24) & 255), (byte) ((i >>> 16) & 255), (byte) ((i >>> 8) & 255), (byte) (i & 255)};
            AttributeType type4 = AttributeType.AUTH_VERIFY;

            attributes.add(new Attribute(type4, authVerifyAttrBytes));
        }
        // OPEN carries session id 0 and token 0, because the server assigns both in its OPEN_ACK.
        PacketHeader header = new PacketHeader(PacketType.OPEN, authMethod, (short) 0, 0);
        byte[] attributeBytes = new byte[0];
        Iterator<Attribute> iterator = attributes.iterator();
        while (iterator.hasNext()) {
            Attribute next = iterator.next();
            byte[] value = next.value;
            // Each attribute is a type byte, a length byte and the value. "alice" gives type, 7,
            // then 5 bytes.
            ByteBuffer buffer3 = ByteBuffer.allocate(value.length + 2).order(ByteOrder.BIG_ENDIAN);
            buffer3.put(next.type.code);
            // The length counts its own 2 header bytes, matching the chain rule parseRejection
            // checks.
            buffer3.put((byte) (value.length + 2));
            buffer3.put(value);
            byte[] attrLine = buffer3.array();
            attributeBytes = ArraysKt.plus(attributeBytes, attrLine);
        }
        // The attributes go out in insertion order, signed together with the OPEN header.
        return AuthUtils.computeSignature(header, attributeBytes);
    }

}
