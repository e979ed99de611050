/*
 * Requests one page of the player list from "widgets/players", built from view, sort, maximum
 * price, filters and page number, and keeps the parsed Players for getPlayers. doInBackground
 * returns null on success and the caught Exception otherwise, so the getter is meaningful only
 * after a null result. Unlike the other widget tasks here, the request is sent once, with no retry
 * and no language parameter.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.Players;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WidgetsGetPlayersTask extends TaskBase<Void, Exception> {
	private static String message;
	
	private Players mPlayers; 
	
	private Context mContext;
	private String mView;	
	private String mSort;
	private String mMaxPrice;
	private int mPage;
	private String[] mFilters;
	
	public Players getPlayers() {
		return mPlayers;
	}
	
	public static String getMessage() {
		return message;
	}
	
	/**
	 * filter may be null, and page is sent as given, with no range check here.
	 */
	public WidgetsGetPlayersTask(Context context, String view, String sort,
			String maxPrice, String[] filter, int page) {
		super(context.getResources());
		mContext = context;
		mView = view;
		mSort = sort;
		mMaxPrice = maxPrice;
		mFilters = filter;
		mPage = page;
	}
	
	@Override
	protected Exception doInBackground(Void... voids) {
	
		if (isCancelled())
			return (new Exception(mResources.getString(R.string.task_cancelled)));
		
		try {
			
			publishProgress(mResources.getString(R.string.task_working));
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Null or empty view, sort and maxPrice are left out of the request rather than sent
			// blank; for example, sort "" adds no "sort" pair.
			if (!TextUtils.isEmpty(mView))
				params.add(new NameValuePair("view", mView));
			if (!TextUtils.isEmpty(mSort))
				params.add(new NameValuePair("sort", mSort));
			if (!TextUtils.isEmpty(mMaxPrice))
				params.add(new NameValuePair("maxprice", mMaxPrice));
			// Each filter becomes its own "filter[]" pair, so {"a","b"} sends two pairs with the
			// same name, and a null array sends none.
			if (mFilters != null)
				for (String filter : mFilters) 
					params.add(new NameValuePair("filter[]", filter));	
			params.add(new NameValuePair("page", Integer.toString(mPage)));
			
			String jsonString = Requests.sendApiRequest("widgets/players", params);
				
			JSONObject json = new JSONObject(jsonString);
			// An object holding "code" is an API error reply, not a player list.
			if (json.has("code")) {
				com.cytalix.fantasy.components.api.Error err = JSONSerializable.deserialize(json,
						com.cytalix.fantasy.components.api.Error.class);
				if (err != null) {
					throw new EplApiException(err);
				} else {
					throw new UnknownError("Invalid format");
				}
			}

			mPlayers = JSONSerializable.deserialize(json, Players.class);						
		} catch (Exception e) {
			e.printStackTrace();	
			return e;
		}
			
		return null;	
	}
}
