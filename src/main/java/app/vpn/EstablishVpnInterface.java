/*
 * Builds and installs the VPN tunnel interface as a one-shot coroutine body: invoke hands its
 * scope argument to create, which copies the config and the owning ReconnectionFailedCreator into
 * a fresh instance, and invokeSuspend then does the work. invokeSuspend passes CREATING to the
 * owner's state, validates the config, builds a VpnService.Builder through
 * ReconnectionFailedCreator.createBuilder and calls establish. On success the new descriptor
 * replaces the owner's vpnInterface, ACTIVE is passed to state and the previous descriptor is
 * closed. On each path that yields no descriptor, ReconnectionFailedCreator.reset runs and a
 * failure value is returned in its place. Every stage logs timing and config metadata against the
 * scope.
 */
package app.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import app.typeface.TypefaceUtils;
import f4.p;
import q0.j_2;
import q4.a0_2;
import s3.f_2;
import s3.h_2;
import s3.u_2;
import t3.t_2;
import vpn.config.VpnConfig;
import w3.c_2;
import x3.a_2;
import y3.i;

import java.io.IOException;

public final class EstablishVpnInterface extends i implements p {
    public final VpnConfig $config;
    /**
     * Holds the scope passed to create; invokeSuspend casts it to a0_2 and uses it as the receiver
     * for every log call.
     */
    public Object p$0;
    /**
     * The owner whose state and vpnInterface fields this block reads and replaces.
     */
    public final ReconnectionFailedCreator this$0;

    public EstablishVpnInterface(VpnConfig vpnConfig, ReconnectionFailedCreator reconnectionFailedCreator, c_2 continuation) {
        super(2, continuation);
        this.$config = vpnConfig;
        this.this$0 = reconnectionFailedCreator;
    }

    @Override
    public final c_2 create(Object obj, c_2 continuation) {
        // A new instance per call keeps the config and owner but takes the given continuation, so
        // each invocation runs on its own copy with its own p$0.
        EstablishVpnInterface establishVpnInterface = new EstablishVpnInterface(this.$config, this.this$0, continuation);
        establishVpnInterface.p$0 = obj;
        return establishVpnInterface;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((EstablishVpnInterface) create((a0_2) obj, (c_2) obj2)).invokeSuspend(u_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object objResult;
        a_2 coroutine_suspended = a_2.COROUTINE_SUSPENDED;
        j_2.W(obj);
        a0_2 coroutineScope = (a0_2) this.p$0;
        // Start time for total_duration_ms; the catch blocks also subtract from it, so a start at
        // 1000 and a failure at 1340 logs 340.
        long jCurrentTimeMillis = System.currentTimeMillis();
        try {
            String strSummarize = this.$config.summarize();
            f_2 pairs = new f_2("config", strSummarize);
            String currentState = ((ServerUnavailableCreator) this.this$0.state.f()).name();
            f_2 pairs2 = new f_2("current_state", currentState);
            // Records whether a previous descriptor is present, the same check that later decides
            // whether one must be closed.
            Boolean boolBoxBoolean = this.this$0.vpnInterface != null;
            f_2 pairs3 = new f_2("has_existing_interface", boolBoxBoolean);
            f_2 pairs4 = new f_2("start_time", Long.valueOf(jCurrentTimeMillis));
            TypefaceUtils.logDebugWithMetadata(coroutineScope, "Starting VPN interface establishment", t_2.f0(new f_2[]{pairs, pairs2, pairs3, pairs4}));
            // CREATING is passed to state before validation, so even an invalid config goes
            // through this step before reset runs.
            this.this$0.state.h(null, ServerUnavailableCreator.CREATING);
            TypefaceUtils.logDebug(coroutineScope, "State updated to CREATING");
            boolean isValid = this.$config.isValid();
            f_2 pairs5 = new f_2("is_valid", Boolean.valueOf(isValid));
            f_2 pairs6 = new f_2("local_ip", this.$config.localIP);
            f_2 pairs7 = new f_2("prefix_length", Integer.valueOf(this.$config.prefixLength));
            f_2 pairs8 = new f_2("mtu", Integer.valueOf(this.$config.mtu));
            f_2 pairs9 = new f_2("dns_servers_count", Integer.valueOf(this.$config.dnsServers.size()));
            f_2 pairs10 = new f_2("routes_count", Integer.valueOf(this.$config.routes.size()));
            TypefaceUtils.logDebugWithMetadata(coroutineScope, "Configuration validation", t_2.f0(new f_2[]{pairs5, pairs6, pairs7, pairs8, pairs9, pairs10}));
            // The IllegalArgumentException is built, not thrown, so the catch blocks are skipped,
            // reset runs only once, and the method returns here instead of reaching the final
            // return.
            if (!isValid) {
                String strSummarize2 = this.$config.summarize();
                f_2 pairs11 = new f_2("config", strSummarize2);
                TypefaceUtils.logWarningWithMetadata(coroutineScope, "Invalid VPN configuration", t_2.e0(pairs11), null);
                ReconnectionFailedCreator.reset(this.this$0);
                return new h_2(j_2.p(new IllegalArgumentException("Invalid VPN configuration")));
            }
            long jCurrentTimeMillis2 = System.currentTimeMillis();
            TypefaceUtils.logDebug(coroutineScope, "Building VPN interface configuration");
            // Exceptions from createBuilder or establish, such as a SecurityException, are not
            // handled inline and go to the catch blocks below.
            VpnService.Builder builderCreateBuilder = ReconnectionFailedCreator.createBuilder(this.this$0, this.$config);
            f_2 pairs12 = new f_2("builder_duration_ms", Long.valueOf(System.currentTimeMillis() - jCurrentTimeMillis2));
            TypefaceUtils.logDebugWithMetadata(coroutineScope, "VPN interface builder created", t_2.e0(pairs12));
            long jCurrentTimeMillis3 = System.currentTimeMillis();
            TypefaceUtils.logDebug(coroutineScope, "Establishing VPN interface with system");
            ParcelFileDescriptor parcelFileDescriptorEstablish = builderCreateBuilder.establish();
            // Only the establish call is timed here; a start at 2000 and a return at 2150 give
            // interface_duration_ms of 150.
            long jCurrentTimeMillis4 = System.currentTimeMillis() - jCurrentTimeMillis3;
            // establish may return null; that case is turned into an IOException result after
            // reset, again built rather than thrown.
            if (parcelFileDescriptorEstablish == null) {
                f_2 pairs13 = new f_2("interface_duration_ms", Long.valueOf(jCurrentTimeMillis4));
                String strSummarize3 = this.$config.summarize();
                f_2 pairs14 = new f_2("builder_config", strSummarize3);
                TypefaceUtils.logWarningWithMetadata(coroutineScope, "VPN interface establishment failed - system denied", t_2.f0(new f_2[]{pairs13, pairs14}), null);
                ReconnectionFailedCreator.reset(this.this$0);
                return new h_2(j_2.p(new IOException("Failed to establish VPN interface - system denied")));
            }
            f_2 pairs15 = new f_2("interface_duration_ms", Long.valueOf(jCurrentTimeMillis4));
            int fd = parcelFileDescriptorEstablish.getFd();
            f_2 pairs16 = new f_2("interface_fd", Integer.valueOf(fd));
            f_2 pairs17 = new f_2("interface_valid", Boolean.valueOf(parcelFileDescriptorEstablish.getFileDescriptor().valid()));
            TypefaceUtils.logDebugWithMetadata(coroutineScope, "VPN interface established successfully", t_2.f0(new f_2[]{pairs15, pairs16, pairs17}));
            long jCurrentTimeMillis5 = System.currentTimeMillis();
            TypefaceUtils.logDebug(coroutineScope, "Storing new interface and closing old one");
            // The old descriptor is swapped out before it is closed, so vpnInterface already
            // points at the new descriptor even if closing the old one fails.
            ParcelFileDescriptor parcelFileDescriptor = this.this$0.vpnInterface;
            this.this$0.vpnInterface = parcelFileDescriptorEstablish;
            this.this$0.state.h(null, ServerUnavailableCreator.ACTIVE);
            if (parcelFileDescriptor == null) {
                TypefaceUtils.logDebug(coroutineScope, "No old interface to close");
            } else {
                TypefaceUtils.logDebug(coroutineScope, "Closing old interface");
                // A close failure is only logged; it neither resets the owner nor changes the
                // successful result.
                try {
                    parcelFileDescriptor.close();
                    TypefaceUtils.logDebug(coroutineScope, "Old interface closed");
                } catch (Exception e) {
                    String message2 = e.getMessage();
                    String str = message2 != null ? message2 : "unknown";
                    f_2 pairs18 = new f_2("error", str);
                    TypefaceUtils.logErrorWithMetadata(coroutineScope, "Failed to close old interface after rotate", t_2.e0(pairs18), null);
                }
            }
            // store_duration_ms covers the swap, the state call and the close, while
            // total_duration_ms runs from the start time taken before any logging.
            long jCurrentTimeMillis6 = System.currentTimeMillis() - jCurrentTimeMillis5;
            long jCurrentTimeMillis7 = System.currentTimeMillis() - jCurrentTimeMillis;
            f_2 pairs19 = new f_2("interface_fd", Integer.valueOf(parcelFileDescriptorEstablish.getFd()));
            f_2 pairs20 = new f_2("local_ip", this.$config.localIP);
            f_2 pairs21 = new f_2("mtu", Integer.valueOf(this.$config.mtu));
            f_2 pairs22 = new f_2("routes_count", Integer.valueOf(this.$config.routes.size()));
            f_2 pairs23 = new f_2("interface_valid", Boolean.valueOf(parcelFileDescriptorEstablish.getFileDescriptor().valid()));
            // final_state logs the name taken from state after ACTIVE was passed in.
            f_2 pairs24 = new f_2("final_state", ((ServerUnavailableCreator) this.this$0.state.f()).name());
            f_2 pairs25 = new f_2("store_duration_ms", Long.valueOf(jCurrentTimeMillis6));
            f_2 pairs26 = new f_2("total_duration_ms", Long.valueOf(jCurrentTimeMillis7));
            TypefaceUtils.logDebugWithMetadata(coroutineScope, "VPN interface establishment completed successfully", t_2.f0(new f_2[]{pairs19, pairs20, pairs21, pairs22, pairs23, pairs24, pairs25, pairs26}));
            objResult = parcelFileDescriptorEstablish;
        } catch (SecurityException e) {
            // Missing VPN permission is reported apart from other failures
            f_2 pairs27 = new f_2("total_duration_ms", Long.valueOf(System.currentTimeMillis() - jCurrentTimeMillis));
            f_2 pairs28 = new f_2("error_type", "SecurityException");
            String message3 = e.getMessage();
            String str2 = message3 != null ? message3 : "unknown";
            f_2 pairs29 = new f_2("error_message", str2);
            String strSummarize4 = this.$config.summarize();
            f_2 pairs30 = new f_2("config", strSummarize4);
            TypefaceUtils.logWarningWithMetadata(coroutineScope, "VPN permission denied", t_2.f0(new f_2[]{pairs27, pairs28, pairs29, pairs30}), e);
            ReconnectionFailedCreator.reset(this.this$0);
            // The caller gets a new SecurityException whose message joins the "VPN permission
            // required: " prefix with e's message; e itself goes only to the log above.
            objResult = j_2.p(new SecurityException(androidx.activity.h_2.t("VPN permission required: ", e.getMessage())));
        } catch (Exception e) {
            f_2 pairs31 = new f_2("total_duration_ms", Long.valueOf(System.currentTimeMillis() - jCurrentTimeMillis));
            String name2 = e.getClass().getSimpleName();
            f_2 pairs32 = new f_2("error_type", name2);
            String message4 = e.getMessage();
            if (message4 == null) {
                message4 = "unknown";
            }
            f_2 pairs33 = new f_2("error_message", message4);
            String strSummarize5 = this.$config.summarize();
            f_2 pairs34 = new f_2("config", strSummarize5);
            f_2 pairs35 = new f_2("is_io_exception", Boolean.valueOf(e instanceof IOException));
            f_2 pairs36 = new f_2("is_illegal_argument", Boolean.valueOf(e instanceof IllegalArgumentException));
            TypefaceUtils.logWarningWithMetadata(coroutineScope, "Failed to establish VPN interface", t_2.f0(new f_2[]{pairs31, pairs32, pairs33, pairs34, pairs35, pairs36}), e);
            ReconnectionFailedCreator.reset(this.this$0);
            objResult = j_2.p(e);
        }
        // The success path and both catch paths fall through to here and wrap objResult in h_2;
        // the two early returns above wrap their own failures.
        return new h_2(objResult);
    }
}
