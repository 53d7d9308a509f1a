/*
 * Hands out EventBus's process-wide default instance, so every caller shares one bus.
 */
package lantevik.hd.wallpaper.utils;

import org.greenrobot.eventbus.EventBus;

public class GlobalBus {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
