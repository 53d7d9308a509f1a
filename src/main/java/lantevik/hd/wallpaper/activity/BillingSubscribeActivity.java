package lantevik.hd.wallpaper.activity;

import androidx.lantevik.lk.AppCompat;
import androidx.lantevik.lk.AppCompatActivity;

import lantevik.hd.wallpaper.R;
import lantevik.hd.wallpaper.utils.ApplicationUtil;

/**
 * Stand-in for the billing service's subscribe screen, which is not rebuilt here: it says that the
 * item is premium content and sells nothing, so Callback.isPurchases stays unpaid.
 */
public class BillingSubscribeActivity extends AppCompatActivity {

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_billing_subscribe;
    }

    @Override
    public int setApplicationThemes() {
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }
}
