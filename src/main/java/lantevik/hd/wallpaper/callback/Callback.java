package lantevik.hd.wallpaper.callback;

import java.util.ArrayList;

import lantevik.hd.wallpaper.item.ItemWallpaper;

/**
 * State shared between the screens.
 */
public class Callback {

    /**
     * The API server's address: this machine, where the stand-in server in stubs/ listens.
     */
    public static String API_URL = "http://localhost:8080/api";

    public static ArrayList<ItemWallpaper> arrayList = new ArrayList<>();
    public static ArrayList<ItemWallpaper> arrayListLiveWallpapers = new ArrayList<>();

    /**
     * True only once a subscription is bought; null or false means unpaid.
     */
    public static Boolean isPurchases = false;
}
