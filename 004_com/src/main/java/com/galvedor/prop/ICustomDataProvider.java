package com.galvedor.prop;

import java.util.Map;

/**
 * An object holding custom data of the application, by key, e.g. the data object shown by a list item.
 */
public interface ICustomDataProvider {

    /**
     * Gets the map of the custom data. Not to be used directly: use {@link #getCustomData(String, Class)} and
     * {@link #putCustomData(String, Object)}.
     *
     * @param create true to create the map if it doesn't exist
     * @return the map, null if it doesn't exist and isn't created
     */
    @Deprecated
    Map<String, Object> forbiddenGetCustomDataMap(boolean create);

    /**
     * Gets custom data.
     *
     * @param <T> the class of the data
     * @param key the key
     * @param cls the class of the data
     * @return the data, null if none
     * @throws ClassCastException if the data is of another class
     */
    @SuppressWarnings("deprecation")
    default <T> T getCustomData(final String key, final Class<T> cls) {
        final Map<String, Object> map = forbiddenGetCustomDataMap(false);
        if (map == null) {
            return null;
        }
        synchronized (this) {
            return cls.cast(map.get(key));
        }
    }

    /**
     * Sets custom data.
     *
     * @param key   the key
     * @param value the data, null to remove it
     * @return the previous data, null if none
     */
    @SuppressWarnings("deprecation")
    default Object putCustomData(final String key, final Object value) {
        if (value == null) {
            final Map<String, Object> map = forbiddenGetCustomDataMap(false);
            if (map == null) {
                return null;
            }
            synchronized (this) {
                return map.remove(key);
            }
        }
        final Map<String, Object> map = forbiddenGetCustomDataMap(true);
        synchronized (this) {
            return map.put(key, value);
        }
    }
}
