/*
 * Receives a feed request's start, then its status fields and the parsed page of items.
 */
package lantevik.hd.wallpaper.interfaces;

import java.util.ArrayList;

import lantevik.hd.wallpaper.item.ItemWallpaper;

public interface WallpaperListener {
    void onStart();
    void onEnd(String success, String verifyStatus, String message, ArrayList<ItemWallpaper> arrayList);
}
