// Stand-in for the WeCom SDK's IWWAPI (lib_wwapi, not served here): the members the app calls.
package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

public interface IWWAPI {
    /** Registers the app's callback schema; answers to requests sent afterwards come back to this API. */
    boolean registerApp(String schema);

    /** Sends a request to the WeCom app; its answer reaches handler. False when it cannot be sent. */
    boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler);

    /** Lets go of the context: no more answers are delivered. */
    void detach();
}
