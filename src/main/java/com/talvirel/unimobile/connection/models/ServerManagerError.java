/*
 * Defines checked exceptions for server-management failures. PingFailed and UpdateFailed carry a
 * reason and build their message from it, while NoServersAvailable is one shared instance with a
 * fixed message. Each subclass overrides getMessage, because the base constructor passes no
 * message to Exception.
 */
package com.talvirel.unimobile.connection.models;

import kotlin.jvm.internal.Intrinsics;

public abstract class ServerManagerError extends Exception {
    /**
     * The int is ignored: this constructor only delegates to the private one, and every subclass
     * here passes 0.
     */
    public ServerManagerError(int marker) {
        this();
    }

    private ServerManagerError() {
    }

    public static final class PingFailed extends ServerManagerError {

        public final String reason;
        public final String message;

        /**
         * reason must be non-null, because String.concat throws NullPointerException on null and
         * hashCode dereferences it. Example: "timeout" gives the message "Ping operation failed:
         * timeout".
         */
        public PingFailed(String reason) {
            super(0);
            this.reason = reason;
            this.message = "Ping operation failed: ".concat(reason);
        }

        @Override
        public final String getMessage() {
            return message;
        }

        @Override
        public final String toString() {
            return "PingFailed(reason=" + reason + ")";
        }

        /**
         * Equality and hashCode depend on reason alone, so two PingFailed("timeout") are equal
         * even with different stack traces.
         */
        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PingFailed)) return false;
            if (!Intrinsics.areEqual(reason, ((PingFailed) other).reason)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            return this.reason.hashCode();
        }
    }

    public static final class NoServersAvailable extends ServerManagerError {

        public static final NoServersAvailable INSTANCE;
        public static final String MESSAGE = "No servers available for selection";

        static {
            // Built once when the class initializes; as a Throwable, it keeps the stack trace
            // captured then, not the one from where it is later thrown.
            NoServersAvailable instance = new ServerManagerError.NoServersAvailable();
            INSTANCE = instance;
        }

        private NoServersAvailable() {
            super(0);
        }

        @Override
        public final String getMessage() {
            return MESSAGE;
        }
    }


    public static final class UpdateFailed extends ServerManagerError {

        public final String reason;
        public final String message;

        /**
         * Same rules as PingFailed: reason must be non-null. Example: "timeout" gives "Server list
         * update failed: timeout".
         */
        public UpdateFailed(String reason) {
            super(0);
            this.reason = reason;
            this.message = "Server list update failed: ".concat(reason);
        }

        @Override
        public final String getMessage() {
            return message;
        }

        @Override
        public final String toString() {
            return "UpdateFailed(reason=" + reason + ")";
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof UpdateFailed)) return false;
            if (!Intrinsics.areEqual(reason, ((UpdateFailed) other).reason)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            return this.reason.hashCode();
        }
    }
}
