// Stand-in for the WeCom SDK's IWWAPIEventHandler (lib_wwapi, not served here).
package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

public interface IWWAPIEventHandler {
    void handleResp(BaseMessage response);
}
