/*
 * Receives a rating request's start, then its answer, on the main thread.
 */
package lantevik.hd.wallpaper.interfaces;

public interface RatingListener {
    void onStart();
    void onEnd(String success, String isRate, String message, int avgRate);
}
