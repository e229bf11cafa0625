/*
 * Final success outcome wrapping the map that completeWith sends as the Flutter result's success
 * value; equality and hashing delegate to that map.
 */
package app.wecom.auth;

import auth.support.AuthUtils;

import java.util.Map;

public final class AuthSuccessMap extends AuthUtils {
    /**
     * Typed Object but always set from the Map constructor argument, so equals and hashCode need
     * it non-null.
     */
    public final Object map;

    public AuthSuccessMap(Map<String, ? extends Object> map) {
        this.map = map;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AuthSuccessMap) {
                AuthSuccessMap authSuccessMap = (AuthSuccessMap) obj;
                if (this.map.equals(authSuccessMap.map)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.map.hashCode();
    }

    @Override
    public final String toString() {
        return "SuccessMap(map=" + this.map + ')';
    }
}
