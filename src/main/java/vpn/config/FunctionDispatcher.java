/*
 * Packs many small one-argument callbacks into one Function1 class: the int given to the
 * constructor picks a branch of invoke, and that branch casts its argument and returns a result.
 * The branches fall into a few groups: RouteInfo to CIDR text, bytes to unsigned decimal or
 * two-digit hex, ints passed to Clock.format, a Pair or map entry joined into text, a kotlinx JSON
 * builder given two flags, a Throwable's cause, a byte array ignored, and singleton definitions
 * added to a Koin Module. VpnConfig.summarize uses opcodes 0 and 1 with joinToString. Instances
 * share no state, and invoke never changes the opcode.
 */
package vpn.config;

import app.auth.AuthenticationFailedCreator;
import app.auth.PermissionDeniedCreator;

import app.vpn.VpnPermissionChecker;

import app.vpn.config.VpnConfigController;

import app.vpn2.AppContext;
import app.vpn2.FactoryLambda;
import app.vpn2.VpnConnectionController;

import app.routing.RoutingConfigStore;

import com.talvirel.unimobile.infrastructure.error.ErrorHandler;

import dns.DnsEngine;
import dns.DnsEngineCore;
import dns.DnsEngineState;
import dns.DnsRoutes;

import dnsconfig.DnsConfig;
import dnsconfig.DnsSettings;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.definition.KoinDefinition;
import org.koin.core.instance.SingleInstanceFactory;
import org.koin.core.module.Module;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.registry.ScopeRegistry;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import service.ServiceEngine;

import kotlin.collections.CollectionsKt;

import util.Clock;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One Function1 implementation whose behaviour is picked by opcode. Each case casts p0 to the type it
 * expects, so passing any other type throws ClassCastException.
 */
public final class FunctionDispatcher implements Function1 {
    /**
     * Fixed at construction and read on every invoke call; 0 through 28 have their own branch, and
     * every other value, negatives included, reaches the default hex branch.
     */
    public final int opcode;

    /**
     * No range check is done here, so an unknown opcode shows up only as default-branch behaviour
     * once invoke runs.
     */
    public FunctionDispatcher(int i) {
        this.opcode = i;
    }

    @Override
    public final Object invoke(Object p0) {
        // Several opcodes share identical bodies: 0 and 1; 2 and 3; 4, 5, 7 and 9 through 12; 8,
        // 13, 25, 27, 28 and default; 15 through 18; 23 and 24. Changing one of them leaves its
        // twins as they are.
        switch (this.opcode) {
            case 0: {
                RouteInfo route = (RouteInfo) p0;
                // A null route is rejected before toCidr is reached, and the exception message
                // names the parameter 'it'.
                Intrinsics.checkNotNullParameter(route, "it");
                return route.toCidr();
            }
            case 1: {
                RouteInfo excludedRoute = (RouteInfo) p0;
                Intrinsics.checkNotNullParameter(excludedRoute, "it");
                // VpnConfig.summarize uses this opcode for excluded routes, so both route lists
                // render the same way.
                return excludedRoute.toCidr();
            }
            case 2:
                // Masking with 255 turns the signed byte into its unsigned value before printing:
                // (byte)-1 becomes "255" rather than "-1", and (byte)10 stays "10".
                return String.valueOf(((Byte) p0).byteValue() & 255);
            case 3:
                return String.valueOf(((Byte) p0).byteValue() & 255);
            case 4:
                // A null argument throws NullPointerException on unboxing, and a non-Integer
                // throws ClassCastException before Clock.format is called.
                return Clock.format(((Integer) p0).intValue());
            case 5:
                return Clock.format(((Integer) p0).intValue());
            case 6: {
                // The first and second values must be Numbers. The first goes through
                // Clock.format, and the second is appended unchanged after a colon.
                kotlin.Pair pair = (kotlin.Pair) p0;
                Intrinsics.checkNotNullParameter(pair, "it");
                // The Number casts accept any boxed numeric type and intValue narrows it, so
                // Pair(5L, 30L) reaches Clock.format with 5 and the text ends in ":30".
                int first = ((Number) pair.getFirst()).intValue();
                int second = ((Number) pair.getSecond()).intValue();
                return Clock.format(first) + ":" + second;
            }
            case 7:
                return Clock.format(((Integer) p0).intValue());
            case 8:
                // Formatter treats a negative Byte as an unsigned 8-bit value, so (byte)-1 gives
                // "ff" and (byte)10 gives "0a"; the one-element array only serves as the varargs
                // list for format.
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) p0}, 1));
            case 9:
                return Clock.format(((Integer) p0).intValue());
            case 10:
                return Clock.format(((Integer) p0).intValue());
            case 11:
                return Clock.format(((Integer) p0).intValue());
            case 12:
                return Clock.format(((Integer) p0).intValue());
            case 13:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) p0}, 1));
            case 14: {
                // Sets two flags on the receiver in place and returns Unit.INSTANCE, not the builder.
                kotlinx.serialization.json.JsonBuilder jsonBuilder = (kotlinx.serialization.json.JsonBuilder) p0;
                Intrinsics.checkNotNullParameter(jsonBuilder, "$this$Json");
                // With ignoreUnknownKeys, keys missing from the target class are skipped instead
                // of failing decoding, and lenient mode accepts input that strict JSON rejects,
                // such as unquoted strings.
                jsonBuilder.setIgnoreUnknownKeys(true);
                jsonBuilder.setLenient(true);
                return Unit.INSTANCE;
            }
            case 15: {
                Throwable throwable = (Throwable) p0;
                Intrinsics.checkNotNullParameter(throwable, "it");
                // The result is null when the Throwable has no cause, which is how the end of a
                // cause chain shows.
                return throwable.getCause();
            }
            case 16: {
                Throwable throwable = (Throwable) p0;
                Intrinsics.checkNotNullParameter(throwable, "it");
                return throwable.getCause();
            }
            case 17: {
                Throwable throwable = (Throwable) p0;
                Intrinsics.checkNotNullParameter(throwable, "it");
                return throwable.getCause();
            }
            case 18: {
                Throwable throwable = (Throwable) p0;
                Intrinsics.checkNotNullParameter(throwable, "it");
                return throwable.getCause();
            }
            case 19: {
                Module module = (Module) p0;
                // The receiver must be a Koin Module; this branch adds ErrorHandler and then
                // RoutingConfigStore as root-scope singletons, each built by its own
                // FactoryLambda.
                Intrinsics.checkNotNullParameter(module, "$this$module");
                Unit unit = Unit.INSTANCE;
                FactoryLambda factoryLambda = new FactoryLambda(3);
                ScopeRegistry.Companion companion = ScopeRegistry.Companion;
                StringQualifier rootScopeQualifier = companion.getRootScopeQualifier();
                Kind kind = Kind.Singleton;
                // An empty secondary-type list means each bean is bound only to its primary class
                // and cannot be looked up by a supertype.
                List emptyList = CollectionsKt.emptyList();
                // BeanDefinition arguments are, in order: scope qualifier, primary class, bean
                // qualifier (null here, so unnamed), factory, kind and secondary types.
                SingleInstanceFactory singleInstanceFactory = new SingleInstanceFactory(new BeanDefinition(rootScopeQualifier, Reflection.getOrCreateKotlinClass(ErrorHandler.class), null, factoryLambda, kind, emptyList));
                // Indexing under the primary type is what makes the definition resolvable by class
                // in this module.
                module.indexPrimaryType(singleInstanceFactory);
                // Only when the module was declared with createdAtStart is the singleton queued
                // for eager creation at start; otherwise Koin builds it on first lookup.
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory);
                }
                // The KoinDefinition wrapper is dropped; it exists for chained options such as
                // extra bindings, and none are added here.
                new KoinDefinition(module, singleInstanceFactory);
                FactoryLambda factoryLambda2 = new FactoryLambda(4);
                // Reuses the root qualifier, kind and empty list from the first definition; only
                // the class and the FactoryLambda differ.
                SingleInstanceFactory singleInstanceFactory2 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(RoutingConfigStore.class), null, factoryLambda2, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory2);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory2);
                }
                new KoinDefinition(module, singleInstanceFactory2);
                // The caller gets Unit back; the only effect is the definitions now held in the
                // module.
                return unit;
            }
            case 20: {
                Module module = (Module) p0;
                // Adds PermissionDeniedCreator and AuthenticationFailedCreator as unqualified
                // root-scope singletons, in the same steps as opcode 19.
                Intrinsics.checkNotNullParameter(module, "$this$module");
                Unit unit = Unit.INSTANCE;
                FactoryLambda factoryLambda = new FactoryLambda(5);
                ScopeRegistry.Companion companion = ScopeRegistry.Companion;
                StringQualifier rootScopeQualifier = companion.getRootScopeQualifier();
                Kind kind = Kind.Singleton;
                List emptyList = CollectionsKt.emptyList();
                SingleInstanceFactory singleInstanceFactory = new SingleInstanceFactory(new BeanDefinition(rootScopeQualifier, Reflection.getOrCreateKotlinClass(PermissionDeniedCreator.class), null, factoryLambda, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory);
                }
                new KoinDefinition(module, singleInstanceFactory);
                FactoryLambda factoryLambda2 = new FactoryLambda(6);
                SingleInstanceFactory singleInstanceFactory2 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(AuthenticationFailedCreator.class), null, factoryLambda2, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory2);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory2);
                }
                new KoinDefinition(module, singleInstanceFactory2);
                return unit;
            }
            case 21: {
                Module module = (Module) p0;
                // Adds a single definition, VpnPermissionChecker, as an unqualified root-scope
                // singleton.
                Intrinsics.checkNotNullParameter(module, "$this$module");
                Unit unit = Unit.INSTANCE;
                FactoryLambda factoryLambda = new FactoryLambda(7);
                ScopeRegistry.Companion companion = ScopeRegistry.Companion;
                StringQualifier rootScopeQualifier = companion.getRootScopeQualifier();
                Kind kind = Kind.Singleton;
                List emptyList = CollectionsKt.emptyList();
                SingleInstanceFactory singleInstanceFactory = new SingleInstanceFactory(new BeanDefinition(rootScopeQualifier, Reflection.getOrCreateKotlinClass(VpnPermissionChecker.class), null, factoryLambda, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory);
                }
                new KoinDefinition(module, singleInstanceFactory);
                return unit;
            }
            case 22: {
                Module module = (Module) p0;
                Intrinsics.checkNotNullParameter(module, "$this$module");
                // Only the CoroutineScope definition carries the "vpnServiceScope" qualifier, so lookups for
                // it must use that same name. Every other type here is registered without a
                // qualifier.
                Qualifier named = QualifierKt.named("vpnServiceScope");
                Unit unit = Unit.INSTANCE;
                FactoryLambda factoryLambda = new FactoryLambda(10);
                ScopeRegistry.Companion companion = ScopeRegistry.Companion;
                StringQualifier rootScopeQualifier = companion.getRootScopeQualifier();
                Kind kind = Kind.Singleton;
                List emptyList = CollectionsKt.emptyList();
                SingleInstanceFactory singleInstanceFactory = new SingleInstanceFactory(new BeanDefinition(rootScopeQualifier, Reflection.getOrCreateKotlinClass(CoroutineScope.class), named, factoryLambda, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory);
                }
                new KoinDefinition(module, singleInstanceFactory);
                FactoryLambda factoryLambda2 = new FactoryLambda(12);
                // The remaining ten definitions follow the same steps, each an unqualified
                // singleton bound only to its own class: AppContext, DnsRoutes, DnsEngineCore,
                // ServiceEngine, DnsEngineState, DnsEngine, VpnConnectionController,
                // VpnConfigController, DnsSettings and DnsConfig.
                SingleInstanceFactory singleInstanceFactory2 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(AppContext.class), null, factoryLambda2, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory2);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory2);
                }
                new KoinDefinition(module, singleInstanceFactory2);
                FactoryLambda factoryLambda3 = new FactoryLambda(13);
                SingleInstanceFactory singleInstanceFactory3 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(DnsRoutes.class), null, factoryLambda3, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory3);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory3);
                }
                new KoinDefinition(module, singleInstanceFactory3);
                FactoryLambda factoryLambda4 = new FactoryLambda(14);
                SingleInstanceFactory singleInstanceFactory4 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(DnsEngineCore.class), null, factoryLambda4, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory4);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory4);
                }
                new KoinDefinition(module, singleInstanceFactory4);
                FactoryLambda factoryLambda5 = new FactoryLambda(15);
                SingleInstanceFactory singleInstanceFactory5 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(ServiceEngine.class), null, factoryLambda5, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory5);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory5);
                }
                new KoinDefinition(module, singleInstanceFactory5);
                FactoryLambda factoryLambda6 = new FactoryLambda(16);
                SingleInstanceFactory singleInstanceFactory6 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(DnsEngineState.class), null, factoryLambda6, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory6);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory6);
                }
                new KoinDefinition(module, singleInstanceFactory6);
                FactoryLambda factoryLambda7 = new FactoryLambda(17);
                SingleInstanceFactory singleInstanceFactory7 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(DnsEngine.class), null, factoryLambda7, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory7);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory7);
                }
                new KoinDefinition(module, singleInstanceFactory7);
                FactoryLambda factoryLambda8 = new FactoryLambda(18);
                SingleInstanceFactory singleInstanceFactory8 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(VpnConnectionController.class), null, factoryLambda8, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory8);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory8);
                }
                new KoinDefinition(module, singleInstanceFactory8);
                // The FactoryLambda numbers here are not in ascending order; each class is tied
                // only to the number passed beside it, so blocks can be reordered as long as each
                // class keeps its own number.
                FactoryLambda factoryLambda9 = new FactoryLambda(8);
                SingleInstanceFactory singleInstanceFactory9 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(VpnConfigController.class), null, factoryLambda9, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory9);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory9);
                }
                new KoinDefinition(module, singleInstanceFactory9);
                FactoryLambda factoryLambda10 = new FactoryLambda(9);
                SingleInstanceFactory singleInstanceFactory10 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(DnsSettings.class), null, factoryLambda10, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory10);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory10);
                }
                new KoinDefinition(module, singleInstanceFactory10);
                FactoryLambda factoryLambda11 = new FactoryLambda(11);
                SingleInstanceFactory singleInstanceFactory11 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(DnsConfig.class), null, factoryLambda11, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory11);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory11);
                }
                new KoinDefinition(module, singleInstanceFactory11);
                return unit;
            }
            case 23:
                // Acts as a do-nothing callback: the byte array is only checked for null and then
                // Unit is returned.
                Intrinsics.checkNotNullParameter((byte[]) p0, "<unused var>");
                return Unit.INSTANCE;
            case 24:
                Intrinsics.checkNotNullParameter((byte[]) p0, "<unused var>");
                return Unit.INSTANCE;
            case 25:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) p0}, 1));
            case 26: {
                Map.Entry entry = (Map.Entry) p0;
                Intrinsics.checkNotNullParameter(entry, "it");
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Plain string concatenation, so an entry a→1 gives "a=1" and a null key or value
                // prints as "null".
                return key + "=" + value;
            }
            case 27:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) p0}, 1));
            case 28:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) p0}, 1));
            default:
                // Any opcode without its own case, negatives included, formats its argument as
                // two-digit hex and throws ClassCastException unless it is a Byte.
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) p0}, 1));
        }
    }
}
