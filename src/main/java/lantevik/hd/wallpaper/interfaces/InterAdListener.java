package lantevik.hd.wallpaper.interfaces;

/**
 * Called once the interstitial ad step is over, with the values showInterAd was given.
 */
public interface InterAdListener {
    void onClick(int position, String type);
}
