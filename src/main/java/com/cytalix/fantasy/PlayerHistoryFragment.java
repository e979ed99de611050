/*
 * Lists a player's past matchweeks as cards, each holding the matchweek number, game name, points
 * and a nested list of stat rows. onCreateView inflates the page and caches the inflater and the
 * card container, and onViewCreated passes the history from the constructor's PlayerInfo to
 * populateHistory. That method orders the items, clears the container and builds one card per
 * item, calling populatePlayerStat to fill the stats area inside each card. With no info or a null
 * history the page stays as inflated.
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
import com.cytalix.fantasy.components.api.widgets.players.PlayerHistoryItem;
import com.cytalix.fantasy.components.api.widgets.players.PlayerStatisticsItem;

import java.util.Collections;
import java.util.List;

public class PlayerHistoryFragment extends Fragment {
	PlayerInfo mPlayerInfo;

	public PlayerHistoryFragment() {
	}

	public PlayerHistoryFragment(PlayerInfo info) {
		mPlayerInfo = info;
	}

	LinearLayout mHistoryLayout;
	LayoutInflater mInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View v = inflater.inflate(R.layout.player_history_layout, null);
		mHistoryLayout = (LinearLayout) v.findViewById(R.id.history);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mPlayerInfo != null && mPlayerInfo.getHistory() != null) {
			populateHistory(mPlayerInfo.getHistory());
		}
	}

	private void populateHistory(List<PlayerHistoryItem> history) {
		// Sorts the given list in place by the items' natural ordering, so the card order follows
		// PlayerHistoryItem's compareTo.
		Collections.sort(history);
		// Clearing first makes a repeated call replace the cards instead of adding a second copy
		// of each.
		mHistoryLayout.removeAllViews();
		
		for (PlayerHistoryItem i : history) {
			View v = mInflater.inflate(R.layout.player_matchweek, null);

			TextView header_left = (TextView) v.findViewById(R.id.header_left);
			TextView header_right = (TextView) v.findViewById(R.id.header_right);
			TextView total = (TextView) v.findViewById(R.id.total);

			// For example, matchweek 7 is shown as "Matchweek 7".
			header_left.setText(CytaLixClient.format("Matchweek %d", i.getMatchWeek()));
			header_right.setText(i.getGameName());
			total.setText(CytaLixClient.format("%d", i.getMatchWeekPoints()));

			LinearLayout stats = (LinearLayout) v.findViewById(R.id.stats);
			// Stat rows go into this card's own stats layout, not into the page container.
			populatePlayerStat(stats, i.getPlayerStatistics());

			mHistoryLayout.addView(v);
		}
	}

	private void populatePlayerStat(LinearLayout stats, List<PlayerStatisticsItem> playerStatistics) {
		// A null statistics list leaves the card without stat rows, just as an empty list does.
		if (playerStatistics == null) {
			return;
		}

		for (PlayerStatisticsItem i : playerStatistics) {
			// Inflated with no parent, so the row's root layout attributes are not applied and
			// addView gives it default layout params.
			View v = mInflater.inflate(R.layout.stats_item, null);

			TextView title = (TextView) v.findViewById(R.id.title);
			TextView value = (TextView) v.findViewById(R.id.value);
			TextView points = (TextView) v.findViewById(R.id.points);

			title.setText(i.getTitle());
			value.setText(CytaLixClient.format("%d", i.getValue()));
			points.setText(CytaLixClient.format("%d", i.getScore()));

			stats.addView(v);
		}
	}
}
