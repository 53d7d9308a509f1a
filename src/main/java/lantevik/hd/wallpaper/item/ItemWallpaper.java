/*
 * Holds one wallpaper or GIF entry of a feed as the server sent it, keeping counts and sizes as
 * strings rather than numbers. The id, image, names and premium flag are fixed at creation.
 * Counts, favourite state and the user's own rating change later through setters, so a screen can
 * show new totals without reloading the feed. The vibrant colour is not part of the feed and stays
 * 0 until a caller sets it.
 */
package lantevik.hd.wallpaper.item;

public class ItemWallpaper {

    /**
     * cName is filled from the feed's category_name field by LoadWallpaper.
     */
    private final String id, image, imageName, cName;
    /**
     * Kept as strings, so "" can stand for a missing field; a caller must parse them before any
     * arithmetic.
     */
    private String resolution, size, totalViews, totalRate, averageRate, totalShare, totalSet, totalDownloads;
    /**
     * The current user's own rating and message for this item, "" when the feed gave none.
     */
    private String userRating, userMessage;
    private boolean isFav;
    private final boolean isPremium;
    private int vibrantColor = 0;

    /**
     * Twelve strings come first and the compiler cannot tell them apart, so arguments must follow
     * this order exactly, as LoadWallpaper passes them.
     */
    public ItemWallpaper(String id, String image, String imageName, String cName, String resolution, String size,
                         String totalViews, String totalRate, String averageRate, String totalShare, String totalSet,
                         String totalDownloads, boolean isFav, boolean isPremium, String userRating, String userMessage) {
        this.id = id;
        this.image = image;
        this.imageName = imageName;
        this.cName = cName;
        this.resolution = resolution;
        this.size = size;
        this.totalViews = totalViews;
        this.totalRate = totalRate;
        this.averageRate = averageRate;
        this.totalShare = totalShare;
        this.totalSet = totalSet;
        this.totalDownloads = totalDownloads;
        this.isFav = isFav;
        this.isPremium = isPremium;
        this.userRating = userRating;
        this.userMessage = userMessage;
    }

    public String getId() { return id; }

    public String getImage() { return image; }

    public String getImageName() { return imageName; }

    public String getCName() { return cName; }

    public String getResolution() { return resolution; }

    public void setResolution(String resolution) { this.resolution = resolution; }

    public String getSize() { return size; }

    public void setSize(String size) { this.size = size; }

    public String getTotalViews() { return totalViews; }

    public void setTotalViews(String totalViews) { this.totalViews = totalViews; }

    public String getTotalRate() { return totalRate; }

    public void setTotalRate(String totalRate) { this.totalRate = totalRate; }

    public String getAverageRate() { return averageRate; }

    public void setAverageRate(String averageRate) { this.averageRate = averageRate; }

    public String getTotalShare() { return totalShare; }

    public void setTotalShare(String totalShare) { this.totalShare = totalShare; }

    public String getTotalSet() { return totalSet; }

    public void setTotalSet(String totalSet) { this.totalSet = totalSet; }

    public String getTotalDownloads() { return totalDownloads; }

    public void setTotalDownloads(String totalDownloads) { this.totalDownloads = totalDownloads; }

    public boolean getIsFav() { return isFav; }

    public void setIsFav(boolean isFav) { this.isFav = isFav; }

    public boolean isPremium() { return isPremium; }

    public int getVibrantColor() { return vibrantColor; }

    public void setVibrantColor(int vibrantColor) { this.vibrantColor = vibrantColor; }

    public String getUserRating() { return userRating; }

    public void setUserRating(String userRating) { this.userRating = userRating; }

    public String getUserMessage() { return userMessage; }

    public void setUserMessage(String userMessage) { this.userMessage = userMessage; }
}
