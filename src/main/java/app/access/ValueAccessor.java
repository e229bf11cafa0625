/*
 * Contract for reading indexed entries from a view: size gives the entry count, the typed getters
 * return a primitive or string at an index, and getObject wraps an entry as a ScalarValue. Some
 * getters take a DataSource and others a ConfigurationInvalidCreator, so each caller must supply
 * the type its method names. resolveObject and resolveValue also pass a ValueResolver and a
 * visited object through.
 */
package app.access;

import config.ConfigurationInvalidCreator;

import data.DataSource;

import resolver.ValueResolver;

public interface ValueAccessor {

    int size(ConfigurationInvalidCreator view);

    ScalarValue getObject(DataSource view, int index);

    Object resolveObject(
            ConfigurationInvalidCreator view,
            int index,
            ValueResolver strategy,
            Object visited
    );

    Object resolveValue(
            ConfigurationInvalidCreator view,
            int index,
            ValueResolver strategy,
            Object visited
    );

    void reset(ConfigurationInvalidCreator view);

    char getChar(DataSource view, int index);

    short getShort(DataSource view, int index);

    byte getByte(DataSource view, int index);

    int getInt(ConfigurationInvalidCreator view, int index);

    long getLong(ConfigurationInvalidCreator view, int index);

    float getFloat(DataSource view, int index);

    double getDouble(DataSource view, int index);

    boolean getBoolean(ConfigurationInvalidCreator view, int index);

    String getString(ConfigurationInvalidCreator view, int index);
}
