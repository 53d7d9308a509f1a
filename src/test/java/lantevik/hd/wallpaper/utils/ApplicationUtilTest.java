package lantevik.hd.wallpaper.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApplicationUtilTest {

    @Test
    public void formatShortensCountsForThePanel() {
        assertEquals("0", ApplicationUtil.format(0));
        assertEquals("999", ApplicationUtil.format(999));
        assertEquals("1K", ApplicationUtil.format(1000));
        assertEquals("1.5K", ApplicationUtil.format(1500));
        // Rounded down, so a count never shows more than it is.
        assertEquals("1.9K", ApplicationUtil.format(1999));
        assertEquals("999.9K", ApplicationUtil.format(999999));
        assertEquals("2M", ApplicationUtil.format(2000000));
        assertEquals("2.1B", ApplicationUtil.format(2147483647));
    }

    @Test
    public void getImageTypeReadsTheFilesExtension() {
        assertEquals("JPG", ApplicationUtil.getImageType("http://localhost:8080/images/wallpaper/25.jpg"));
        assertEquals("GIF", ApplicationUtil.getImageType("http://localhost:8080/images/gif/3.gif?size=small"));
        assertEquals("", ApplicationUtil.getImageType("http://localhost:8080/images/wallpaper/25"));
        assertEquals("", ApplicationUtil.getImageType(""));
    }
}
