// Stand-in for the WeCom SDK's WWAPIFactory (lib_wwapi, not served here).
package com.tencent.wework.api;

import android.content.Context;

public final class WWAPIFactory {
    public static IWWAPI createWWAPI(Context context) {
        return new WWAPIImpl(context);
    }
}
