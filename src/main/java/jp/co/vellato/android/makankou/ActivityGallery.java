/*
 * Shows the gallery as three action-bar tabs: two of them, popular and recent, each get a
 * FragmentPopular told apart by its "tab_type" argument, and the third gets a FragmentMypage. A
 * fragment is found by its tab tag, added on its tab's first selection, and after that only
 * detached and attached, so each tab keeps its fragment instance across switches. The selected
 * position is saved in SettingManager so the next onCreate selects the same tab. sRefreshFlag is
 * set elsewhere, and onResume clears it and rebuilds My page's view.
 */
package jp.co.vellato.android.makankou;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * The gallery: tabs for popular and recent images (FragmentPopular) and My page (FragmentMypage).
 * It opens on the tab the user picked last.
 */
public class ActivityGallery extends SherlockFragmentActivity implements ActionBar.TabListener {
    /** Set when a new GIF was saved: My page reloads on the next resume. */
    public static boolean sRefreshFlag = false;

    private static final String TAG_MYPAGE = "mypage";
    /**
     * TAB_TAGS and TAB_TITLES are parallel: index i gives the fragment tag and title of the tab at
     * position i, and that position is what the tab index in SettingManager stores.
     */
    private static final String[] TAB_TAGS = { "popular", "recent", TAG_MYPAGE };
    private static final int[] TAB_TITLES = { R.string.tab_popular, R.string.tab_recent, R.string.tab_mypage };

    private SettingManager mSettingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingManager = SettingManager.getInstance(this);
        // a new gallery loads My page anyway
        sRefreshFlag = false;
        final ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        final int index = mSettingManager.getGalleryTabIndex();
        for (int i = 0; i < TAB_TAGS.length; i++) {
            // Only the tab whose position equals the stored index is added as selected, and
            // selecting it runs onTabSelected, which creates that tab's fragment.
            bar.addTab(bar.newTab().setText(TAB_TITLES[i]).setTag(TAB_TAGS[i]).setTabListener(this), i == index);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sRefreshFlag) {
            sRefreshFlag = false;
            final Fragment mypage = getSupportFragmentManager().findFragmentByTag(TAG_MYPAGE);
            // A detached My page is left alone, since attaching it here would show it over the
            // current tab; it gets a new view anyway when its tab is attached again.
            if (mypage != null && !mypage.isDetached()) {
                // Detach then attach in one transaction destroys and recreates the fragment's
                // view, so My page builds its content again.
                getSupportFragmentManager().beginTransaction().detach(mypage).attach(mypage).commit();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The position is saved on every selection, including the one made during onCreate.
        mSettingManager.setGalleyTabIndex(tab.getPosition());
        final String tag = (String) tab.getTag();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment found by the tag was detached by onTabUnselected; attaching it reuses it
        // rather than adding a second fragment under the same tag.
        if (fragment != null) {
            ft.attach(fragment);
            return;
        }
        if (TAG_MYPAGE.equals(tag)) {
            fragment = new FragmentMypage();
        } else {
            fragment = new FragmentPopular();
            final Bundle args = new Bundle();
            args.putString("tab_type", tag);
            fragment.setArguments(args);
        }
        // The tag given here is what findFragmentByTag looks up on later selections and in
        // onResume.
        ft.add(android.R.id.content, fragment, tag);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag((String) tab.getTag());
        if (fragment != null) {
            // Detaching keeps the instance in the fragment manager but drops its view.
            ft.detach(fragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
