package com.talvirel.unimobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: the program in its host, Robolectric. MainApplication and MainActivity start as Android would; then
 * each line of standard input, {@code <channel> <method> [json]}, is delivered to that channel as the Dart side
 * would, the main looper runs until the reply, and the reply is printed; every event on mobile_client/events is
 * printed as it comes. A line whose first word is a host command does what the OS or the user would.
 */
public final class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A host command: what the OS or the user does, given the rest of the line. */
    interface HostCommand {
        void run(Session session, String arg) throws Exception;
    }

    static final Map<String, HostCommand> HOST = new LinkedHashMap<>();

    static {
        // consent granted|denied|<result code>: the user answers the VPN consent dialog (request 1001).
        HOST.put("consent", (s, arg) -> s.consent(arg));
        // battery allow|deny: the user answers the battery-optimization request (request 1002).
        HOST.put("battery", (s, arg) -> s.battery(arg));
        // tun write <hex>: an IP packet arrives on the VPN's TUN interface; tun read: what the app wrote into it.
        HOST.put("tun", (s, arg) -> s.tun(arg));
        // wait <ms>: time passes while the main looper runs.
        HOST.put("wait", (s, arg) -> s.runFor(Long.parseLong(arg.trim())));
        // wecom approve CODE|approve|cancel|fail ERRCODE [MESSAGE]|none: how the WeCom app answers the next sign-ins.
        HOST.put("wecom", (s, arg) -> com.tencent.wework.api.WWAPIImpl.answer = arg);
        // service <ACTION> [json extras]: an intent to the app's VPN service, as another component or the system sends it.
        HOST.put("service", (s, arg) -> s.service(arg));
        // revoke: the system takes the VPN consent back and tells the running VPN service (onRevoke).
        HOST.put("revoke", (s, arg) -> s.revoke());
        // screen off|on: the system broadcasts ACTION_SCREEN_OFF / ACTION_SCREEN_ON.
        HOST.put("screen", (s, arg) -> s.broadcast(new Intent(arg.equals("off") ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON)));
        // network <interface> <ipv4>|lost: the physical network changes, and the registered network callbacks hear it.
        HOST.put("network", (s, arg) -> s.network(arg));
        // notification: the title and text of each notification the app has posted, as the status bar shows them.
        HOST.put("notification", (s, arg) -> s.notifications());
        HOST.put("quit", (s, arg) -> s.quit = true);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private static final String EVENTS = "mobile_client/events";
        private static final String EOF = new String("EOF");

        FlutterActivity activity;
        DartExecutor dart;
        boolean quit;
        private boolean listening;
        private long lastPump = System.nanoTime();

        @Test
        public void run() throws Exception {
            // The OS has not been asked for VPN consent yet, so VpnService.prepare answers with its dialog.
            ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
            // The launcher activity of the manifest, started as the launcher would.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
            ActivityController<? extends FlutterActivity> controller =
                    Robolectric.buildActivity(Class.forName(name).asSubclass(FlutterActivity.class), launch).setup();
            activity = controller.get();
            dart = activity.getFlutterEngine().getDartExecutor();

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception ignored) {
                }
                lines.add(EOF);
            }, "stdin");
            reader.setDaemon(true);
            reader.start();
            print("ready");

            while (!quit) {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                pump();
                if (line == EOF) {
                    break;
                }
                if (line == null || line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                try {
                    handle(line.trim());
                } catch (Exception e) {
                    print("host error: " + e);
                }
            }
            controller.pause().stop().destroy();
            pump();
        }

        private void handle(String line) throws Exception {
            String[] parts = line.split("\\s+", 3);
            HostCommand command = HOST.get(parts[0]);
            if (command != null) {
                command.run(this, line.substring(parts[0].length()).trim());
                return;
            }
            String channel = parts[0].contains("/") ? parts[0] : "mobile_client/" + parts[0];
            if (parts.length < 2) {
                print("usage: <channel> <method> [json] | " + String.join(" | ", HOST.keySet()));
                return;
            }
            Object args = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
            AtomicBoolean done = new AtomicBoolean();
            dart.invokeMethod(channel, parts[1], args, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    print(parts[1] + " -> success " + toJson(result));
                    done.set(true);
                }

                @Override
                public void error(String code, String message, Object details) {
                    print(parts[1] + " -> error " + code + ": " + message + (details == null ? "" : " " + toJson(details)));
                    done.set(true);
                }

                @Override
                public void notImplemented() {
                    print(parts[1] + " -> notImplemented");
                    done.set(true);
                }
            });
            while (!done.get()) {
                Thread.sleep(5);
                pump();
            }
            listenForEvents();
        }

        /** Subscribes to the event channel once it is registered, as the Dart side does. */
        private void listenForEvents() {
            if (listening || dart.getHandler(EVENTS) == null) {
                return;
            }
            listening = dart.listen(EVENTS, null, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    print("event " + toJson(event));
                }

                @Override
                public void error(String code, String message, Object details) {
                    print("event error " + code + ": " + message);
                }

                @Override
                public void endOfStream() {
                    print("event end");
                }
            });
        }

        void consent(String answer) {
            int code = answer.equals("granted") ? Activity.RESULT_OK
                    : answer.equals("denied") ? Activity.RESULT_CANCELED : Integer.parseInt(answer);
            if (answerRequest(1001, code) && code == Activity.RESULT_OK) {
                // The OS keeps the consent: VpnService.prepare answers null from now on.
                ShadowVpnService.setPrepareResult(null);
            }
        }

        void tun(String arg) throws Exception {
            host.TunDevice tun = host.TunDevice.current();
            if (tun == null) {
                print("tun: no interface");
            } else if (arg.startsWith("write ")) {
                tun.write(java.util.HexFormat.of().parseHex(arg.substring(6).trim()));
                runFor(200);
            } else {
                for (byte[] packet; (packet = tun.read(0)) != null; ) {
                    print("tun " + java.util.HexFormat.of().formatHex(packet));
                }
            }
        }

        /**
         * The intent goes to the service that answers android.net.VpnService in the manifest; a short action NAME
         * stands for com.talvirel.unimobile.NAME. A JSON string is a String extra, true/false a boolean, a whole
         * number an int, or a long when it does not fit an int or its name ends in _ms (a span of time, kept in
         * a long as Android keeps them).
         */
        void service(String arg) throws Exception {
            String[] words = arg.split("\\s+", 2);
            Application app = RuntimeEnvironment.getApplication();
            ServiceInfo vpn = app.getPackageManager().queryIntentServices(
                    new Intent(VpnService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).serviceInfo;
            Intent intent = new Intent(words[0].contains(".") ? words[0] : "com.talvirel.unimobile." + words[0])
                    .setClassName(app, vpn.name);
            JSONObject extras = new JSONObject(words.length > 1 ? words[1] : "{}");
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                if (value instanceof Integer && !key.endsWith("_ms")) intent.putExtra(key, (int) value);
                else if (value instanceof Integer || value instanceof Long) intent.putExtra(key, ((Number) value).longValue());
                else if (value instanceof Boolean) intent.putExtra(key, (boolean) value);
                else intent.putExtra(key, String.valueOf(value));
            }
            app.startService(intent);
            runFor(100);
        }

        void revoke() throws InterruptedException {
            ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
            for (android.app.Service service : Services.running()) {
                if (service instanceof VpnService) ((VpnService) service).onRevoke();
            }
            runFor(100);
        }

        void broadcast(Intent intent) throws InterruptedException {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
            runFor(100);
        }

        /** Sets the link properties of the first network that is not a VPN, or takes it away, and tells the callbacks. */
        void network(String arg) throws Exception {
            ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
            ShadowConnectivityManager shadow = shadowOf(cm);
            Network network = null;
            for (Network candidate : cm.getAllNetworks()) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(candidate);
                if (network == null && (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                    network = candidate;
                }
            }
            if (network == null) {
                print("network: none");
                return;
            }
            String[] words = arg.split("\\s+");
            LinkProperties link = new LinkProperties();
            if (words[0].equals("lost")) {
                shadow.removeNetwork(network);
            } else {
                link.setInterfaceName(words[0]);
                link.addLinkAddress(new LinkAddress(words[1] + "/24"));
                shadow.setLinkProperties(network, link);
            }
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
                if (words[0].equals("lost")) callback.onLost(network);
                else callback.onLinkPropertiesChanged(network, link);
            }
            runFor(100);
        }

        void notifications() {
            for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                print("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }

        void battery(String answer) {
            boolean allow = answer.equals("allow");
            shadowOf(activity.getSystemService(android.os.PowerManager.class))
                    .setIgnoringBatteryOptimizations(activity.getPackageName(), allow);
            answerRequest(1002, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        }

        /** Hands the result of the open request with this request code back to the activity. */
        private boolean answerRequest(int requestCode, int resultCode) {
            ShadowActivity shadow = shadowOf(activity);
            for (ShadowActivity.IntentForResult request; (request = shadow.getNextStartedActivityForResult()) != null; ) {
                if (request.requestCode == requestCode) {
                    shadow.receiveResult(request.intent, resultCode, null);
                    pump();
                    return true;
                }
            }
            print("no request " + requestCode + " is open");
            return false;
        }

        /** Runs the main looper for a span of real time. */
        void runFor(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(10);
                pump();
            }
        }

        /** Runs what is due on the main looper, its clock moved on by the real time passed. */
        private void pump() {
            Services.deliver();
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastPump));
            lastPump = now;
        }

        private static synchronized void print(String text) {
            System.out.println(text);
            System.out.flush();
        }

        private static String toJson(Object value) {
            Object wrapped = JSONObject.wrap(value);
            String json = wrapped == null ? "null" : wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
            return json.replace("\\/", "/");
        }

        private static Object fromJson(Object value) throws Exception {
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                Map<String, Object> map = new LinkedHashMap<>();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, fromJson(object.get(key)));
                }
                return map;
            }
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(fromJson(array.get(i)));
                }
                return list;
            }
            return value == JSONObject.NULL ? null : value;
        }
    }
}
