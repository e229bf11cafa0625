package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the main-thread Handler that the WeCom AuthSession (kind 9) posts its time-out on.
 */
public final class ConfigStore {
    public final Object handler;

    public ConfigStore(int kind) {
        this.handler = new Handler(Looper.getMainLooper());
    }
}
