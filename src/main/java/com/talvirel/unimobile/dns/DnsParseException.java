package com.talvirel.unimobile.dns;

/**
 * DNS parsing exception
 *
 * Thrown when a DNS message cannot be parsed.
 */
public final class DnsParseException extends Exception {

    /**
     * Checked, so callers must handle or declare a malformed DNS message.
     */
    public DnsParseException(String message) {
        super(message);
    }

}
