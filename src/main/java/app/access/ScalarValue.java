/*
 * Contract for a single value that can be queried for emptiness and presence, converted to
 * primitive types, copied under another owner, and unwrapped through a ValueResolver strategy.
 */
package app.access;

import config.ConfigurationInvalidCreator;

import resolver.ValueResolver;

public interface ScalarValue {

    ValueAccessor getAccessor(ConfigurationInvalidCreator parent);

    boolean isEmpty();

    boolean isPresent();

    int indexOf(ConfigurationInvalidCreator parent);

    int getSize();

    char toChar();

    short toShort();

    byte toByte();

    ScalarValue copyWith(ConfigurationInvalidCreator owner);

    long toLong();

    Object unwrap(ValueResolver strategy);

    double toDouble();

    float toFloat();

    String describe();

}
