package com.cytalix.fantasy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown by GameActivity in place of the team, points, transfers and fixtures screens while the game
 * is closed for the season break. It only tells the user so.
 */
public class SeasonBreakFragment extends BaseFragment {

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.season_break_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.season_break, container, false);
    }
}
