/*
 * Receives a status request's start, then its success, favourite state and message.
 */
package lantevik.hd.wallpaper.interfaces;

public interface SuccessListener {
    void onStart();
    void onEnd(String success, String isFav, String message);
}
