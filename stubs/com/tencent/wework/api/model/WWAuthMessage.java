// Stand-in for the WeCom SDK's WWAuthMessage (lib_wwapi, not served here): the sign-in request and its answer.
package com.tencent.wework.api.model;

public final class WWAuthMessage {
    public static final class Req extends BaseMessage {
        public String sch;
        public String appId;
        public String agentId;
        public String state;
    }

    public static final class Resp extends BaseMessage {
        public String code;
        public String state;
        public int errCode;
        public String errMsg;
    }
}
