/*
 * Pairs a handler holder with the timeout runnable so completeWith can remove that runnable from
 * the Handler.
 */
package app.wecom.auth;

import util.ConfigStore;

public final class TimeoutState {
    public final ConfigStore handlerHolder;
    public final Runnable timeoutTask;

    public TimeoutState(ConfigStore handlerHolder, Runnable timeoutTask) {
        this.handlerHolder = handlerHolder;
        this.timeoutTask = timeoutTask;
    }
}
