// Stand-in for the WeCom SDK's BaseMessage (lib_wwapi, not served here): the base of requests and responses.
package com.tencent.wework.api.model;

public abstract class BaseMessage {
}
