/*
 * Shows three how-to-play slides in a ViewPager, with previous and next arrows, three page
 * indicator views and a title that all follow the selected page. It also has buttons to open the
 * rules URI or to jump straight to PickTeamActivity. The adapter creates one
 * HowtoPlaySliderFragment per position. The page-change listener updates the title, indicators and
 * arrows, and counts every page selection in pageCount, which onStop sends with an analytics
 * event. Each analytics call sits in its own try block, so a failure there does not interrupt
 * navigation.
 */
package com.cytalix.fantasy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HowToPlayActivity extends BaseActivity {

    ViewPager mViewPager;

    View mPrev;
    View mNext;

    View page_c1;
    View page_c2;
    View page_c3;

    /**
     * Counts page selections, not distinct pages; swiping 0 to 1 and back to 0 gives 2.
     */
    int pageCount = 0;

    /**
     * The position is set through a setter, not fragment arguments, and kept in the saved state
     * for a restored slide. Only 0 to 2 inflate a layout; any other value returns null.
     */
    public static class HowtoPlaySliderFragment extends Fragment {
        int mPosition;

        public HowtoPlaySliderFragment() {
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // A fragment the system recreates has no setter call, so the saved position takes
                // over here.
                mPosition = savedInstanceState.getInt("position", mPosition);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("position", mPosition);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = null;
            switch (mPosition) {
                case 0:
                    view = inflater.inflate(R.layout.how_to_play_slide1, null);
                    return view;
                case 1:
                    view = inflater.inflate(R.layout.how_to_play_slide2, null);
                    return view;
                case 2:
                    view = inflater.inflate(R.layout.how_to_play_slide3, null);
                    return view;
            }

            return view;
        }
    }

    /**
     * FragmentPagerAdapter keeps the fragments it has made in the fragment manager, so getItem
     * only runs for positions that have no fragment yet.
     */
    FragmentPagerAdapter mPagerAdapter = new FragmentPagerAdapter(
            getSupportFragmentManager()) {

        @Override
        public Fragment getItem(int position) {
            HowtoPlaySliderFragment sliderFragment = new HowtoPlaySliderFragment();
            sliderFragment.setPosition(position);
            return sliderFragment;
        }

        @Override
        public int getCount() {
            // Must match the three layouts in onCreateView and the bounds 0 and 2 that the arrow
            // buttons check.
            return 3;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restarts the count for each creation of the activity.
        pageCount = 0;
        setContentView(R.layout.how_to_play);
        try {
            Bundle bundle = new Bundle();
            ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "howToPlay", bundle, "UX");
        } catch (Exception e) {}

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);


        mPrev = findViewById(R.id.btn_previous);
        mNext = findViewById(R.id.btn_next);

        page_c1 = findViewById(R.id.page_c1);
        page_c2 = findViewById(R.id.page_c2);
        page_c3 = findViewById(R.id.page_c3);
        // ViewPager does not fire onPageSelected for the first page it shows, so the first
        // indicator is selected here by hand.
        page_c1.setSelected(true);

        findViewById(R.id.game_rules).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the URI to whichever app handles its scheme.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("eplman://rules"));
                startActivity(browserIntent);
            }

        });

        findViewById(R.id.btn_play_now).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HowToPlayActivity.this,
                        PickTeamActivity.class);
                startActivity(intent);
                try {
                    Bundle bundle = new Bundle();
                    ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "howToPlay_playNow", bundle, "UX");
                } catch (Exception e) {}
                // Finishing this screen means going back from PickTeamActivity does not return to
                // the tutorial.
                HowToPlayActivity.this.finish();
            }

        });

        mPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int i = mViewPager.getCurrentItem();
                // On the first page the click does nothing and logs no event.
                if (i > 0) {
                    mViewPager.setCurrentItem(i - 1, true);
                    try {
                        Bundle bundle = new Bundle();
                        ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "howToPlay_arrow", bundle, "UX");
                    } catch (Exception e) {}
                }
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int i = mViewPager.getCurrentItem();
                // 2 is the last index of the three pages.
                if (i < 2) {

                    mViewPager.setCurrentItem(i + 1, true);
                     try {
                        Bundle bundle = new Bundle();
                        ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "howToPlay_arrow", bundle, "UX");
                    } catch (Exception e) {}
                }
            }
        });



        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Arrow clicks also go through setCurrentItem, which fires this callback, so they
                // are counted too.
                pageCount++;
                switch (position) {
                    case 0:
                        setTitle(R.string.htp_pick_team);
                        page_c1.setSelected(true);
                        page_c2.setSelected(false);
                        page_c3.setSelected(false);

                        // The previous arrow is hidden on the first page and the next arrow on the
                        // last page.
                        mPrev.setVisibility(View.GONE);
                        mNext.setVisibility(View.VISIBLE);

                        break;
                    case 1:
                        setTitle(R.string.htp_score_points);
                        page_c1.setSelected(false);
                        page_c2.setSelected(true);
                        page_c3.setSelected(false);

                        mPrev.setVisibility(View.VISIBLE);
                        mNext.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        setTitle(getString(R.string.htp_take_the_challenge));
                        page_c1.setSelected(false);
                        page_c2.setSelected(false);
                        page_c3.setSelected(true);

                        mPrev.setVisibility(View.VISIBLE);
                        mNext.setVisibility(View.GONE);
                        break;
                }
                try {
                    Bundle bundle = new Bundle();
                    ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "howToPlay_swipe", bundle, "UX");
                } catch (Exception e) {}
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // onStop also runs when the tutorial leaves for PickTeamActivity, so "howToPlay_back" is
        // logged on any exit.
        super.onStop();
        try {
            Bundle bundle = new Bundle();
            // The count is sent as a string value.
            bundle.putString("slideCount",pageCount+"");
            ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "howToPlay_back", bundle, "UX");
        } catch (Exception e) {}
    }
}
