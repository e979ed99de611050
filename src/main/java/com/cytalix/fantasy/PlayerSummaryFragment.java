/*
 * Shows the summary tab: position, selected-by percentage, total points and a card for each of the
 * latest matchweeks with its stat rows. onCreateView inflates the layout and caches the text
 * views, the card container and the inflater. onViewCreated then fills them from the constructor's
 * PlayerInfo, calling populateMatchWeek for each latest matchweek, and that method uses
 * populatePlayerStat for the card's stats. With no info the inflated layout stays as it is.
 */
package com.cytalix.fantasy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.PlayerInfo;
import com.cytalix.fantasy.components.api.widgets.players.PlayerMatchWeek;
import com.cytalix.fantasy.components.api.widgets.players.PlayerStatisticsItem;

import java.util.List;

public class PlayerSummaryFragment extends Fragment {
	PlayerInfo mPlayerInfo;
	TextView mPosition;
	TextView mSelectedBy;
	TextView mTotalPoints;
	LinearLayout mLastMatchweek;
	/**
	 * Kept so cards and stat rows can be inflated after onCreateView returns.
	 */
	LayoutInflater mInflater;

	public PlayerSummaryFragment() {
	}

	public PlayerSummaryFragment(PlayerInfo info) {
		mPlayerInfo = info;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View v = inflater.inflate(R.layout.player_summary_layout, null);

		mPosition = (TextView) v.findViewById(R.id.position);
		mSelectedBy = (TextView) v.findViewById(R.id.selected_by);
		mTotalPoints = (TextView) v.findViewById(R.id.total_points);
		mLastMatchweek = (LinearLayout) v.findViewById(R.id.last_matchweek);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mPlayerInfo == null) {
			return;
		}
		mPosition.setText(mPlayerInfo.getPlayer().getPosition());
		// The percentage sign is appended to the formatted value, e.g. "12.5" becomes "12.5%".
		mSelectedBy.setText(EPLFormat.formatDecimal(mPlayerInfo.getPlayer().getSelected()) + "%");
		mTotalPoints.setText(CytaLixClient.format("%d", mPlayerInfo.getPlayer().getTotalScore()));

		// The container is cleared only when there is at least one matchweek; a null or empty list
		// leaves it untouched.
		if (mPlayerInfo.getLatestMatchWeek() != null && mPlayerInfo.getLatestMatchWeek().size() > 0) {
			mLastMatchweek.removeAllViews();
			// Cards are appended in list order.
			for (int i = 0; i < mPlayerInfo.getLatestMatchWeek().size(); i++) {
				populateMatchWeek(mPlayerInfo.getLatestMatchWeek().get(i));
			}
		}
	}

	private void populateMatchWeek(PlayerMatchWeek playerMatchWeek) {
		// Inflating against the container with attachToRoot false applies its layout params
		// without attaching the view, which is then added once by addView below.
		View v = mInflater.inflate(R.layout.player_last_matchweek, mLastMatchweek, false);

		TextView header_left = (TextView) v.findViewById(R.id.header_left);
		TextView header_right = (TextView) v.findViewById(R.id.header_right);
		TextView total = (TextView) v.findViewById(R.id.total);

		// For example, matchweek 7 gives "Matchweek 7".
		header_left.setText(CytaLixClient.format("Matchweek %d", playerMatchWeek.getMatchWeek()));
		header_right.setText(""); // Match info not implemented yet
		total.setText(CytaLixClient.format("%d", playerMatchWeek.getMatchWeekPoints()));

		LinearLayout stats = (LinearLayout) v.findViewById(R.id.stats);
		populatePlayerStat(stats, playerMatchWeek.getPlayerStatistics());

		mLastMatchweek.addView(v);
	}

	/**
	 * Fills one card's stats layout with one last_matchweek_stats_item row per statistic; a null
	 * list adds no rows.
	 */
	private void populatePlayerStat(LinearLayout stats, List<PlayerStatisticsItem> playerStatistics) {
		if (playerStatistics == null) {
			return;
		}

		for (PlayerStatisticsItem i : playerStatistics) {
			// Inflated with no parent, so the row's root layout attributes are not applied and
			// addView gives it default layout params.
			View v = mInflater.inflate(R.layout.last_matchweek_stats_item, null);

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
