/*
 * Shows a player's upcoming matches as a vertical list of rows. onCreateView inflates the page and
 * keeps both the inflater and the row container in fields, then onViewCreated hands the matches
 * from the PlayerInfo given to the constructor to populateMatches, which inflates and fills one
 * row per match.
 */
package com.cytalix.fantasy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.PlayerInfo;
import com.cytalix.fantasy.components.api.widgets.players.Match;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PlayerFixtureFragment extends Fragment {
	PlayerInfo mPlayerInfo;

	public PlayerFixtureFragment() {
	}

	public PlayerFixtureFragment(PlayerInfo info) {
		mPlayerInfo = info;
	}

	LinearLayout mUpcomingMatchesLayout;
	LayoutInflater mInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept because populateMatches runs after this method returns and needs an inflater for
		// each row.
		mInflater = inflater;
		View v = inflater.inflate(R.layout.player_fixture_layout, null);
		mUpcomingMatchesLayout = (LinearLayout) v.findViewById(R.id.upcoming_matches);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Missing info or a null list leaves the page empty, and an empty list adds no rows.
		if (mPlayerInfo != null && mPlayerInfo.getUpcomingMatches() != null) {
			populateMatches(mPlayerInfo.getUpcomingMatches());
		}
	}

	private void populateMatches(List<Match> upcomingMatches) {
		if (upcomingMatches == null) {
			return;
		}
		// Rows are appended in list order, one inflated player_match_item per match.
		for (Match i : upcomingMatches) {
			View v = mInflater.inflate(R.layout.player_match_item, null);

			TextView matchweek = (TextView) v.findViewById(R.id.matchweek);
			TextView opponent = (TextView) v.findViewById(R.id.opponent);
			TextView date = (TextView) v.findViewById(R.id.date);

			matchweek.setText(CytaLixClient.format("%d", i.getMatchDay()));
			// The opponent shows the team alias with the side in brackets, e.g. alias "ARS" and
			// side "H" give "ARS (H)".
			opponent.setText(CytaLixClient.format(Locale.US, "%s (%s)", i.getTeamAlias(), i.getSide()));
			
			// The pattern gives text such as "05 Mar 19:30", with month names and time taken from
			// the device's default locale and time zone.
			date.setText(new SimpleDateFormat("dd MMM HH:mm").format(i.getDate()));

			mUpcomingMatchesLayout.addView(v);
		}
	}
}
