/*
 * onContentChanged runs after each setContentView, so bannerLayout follows the current layout and
 * is null when that layout has no ad_layout.
 */
package unnamed;

import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.ui.views.AdMobWrapperLayout;

/** Base of the preview screen: holds its banner, when the layout has one. */
public class PreviewBaseActivity extends BaseFragmentActivity {
    public AdMobWrapperLayout bannerLayout;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        bannerLayout = findViewById(R.id.ad_layout);
    }
}
