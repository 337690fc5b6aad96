/*
 * Looks up the banner again on every content change, so adLayout is null before setContentView and
 * whenever the layout has no ad_layout view.
 */
package unnamed;

import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.ui.views.AdMobWrapperLayout;

/** Base of the home screen: holds its banner, when the layout has one. */
public class BaseActivity extends BaseFragmentActivity {
    public AdMobWrapperLayout adLayout;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        adLayout = findViewById(R.id.ad_layout);
    }
}
