package lantevik.hd.wallpaper.utils;

/**
 * Posted (sticky) on GlobalBus when a download has been saved, so the screen counts it.
 */
public class EventAction {
}
