// Stand-in for the Baidu speech SDK's EventManagerFactory (the real SDK is not served here). Only the
// recogniser ("asr") is stood in for.
package com.baidu.speech;

import android.content.Context;

public final class EventManagerFactory {
    private EventManagerFactory() {
    }

    public static EventManager create(Context context, String name) {
        return new EventManager(context);
    }
}
