/*
 * Receives an update request's start, then the item's new totals as strings.
 */
package lantevik.hd.wallpaper.interfaces;

public interface UpdateListener {
    void onStart();
    void onEnd(String success, String totalDownloads, String resolution, String size, String totalSet, String totalShare);
}
