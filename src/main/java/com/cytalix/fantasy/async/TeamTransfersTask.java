/*
 * Sends the user's chosen chips and player ids to the team transfers endpoint in the background
 * and keeps the parsed TransferInfo for the caller. The constructor fixes the request inputs.
 * doInBackground builds an access-token header from secure preferences and repeated form pairs,
 * posts them, and then either raises an error from the reply or deserializes it. The task returns
 * null on success and returns any failure, cancellation included, as an Exception, so
 * getTransferInfo is only meaningful after a null result.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.team.TransferInfo;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamTransfersTask extends TaskBase<Void, Exception> {

	private Context mContext;
	
	private String[] mChips;
	/**
	 * Filled from the varargs, so a call with no player ids gives an empty array and sends no
	 * players[] pairs.
	 */
	private int[] mPlayers;
	
	private String mMessage;
	
	public String getMessage() {
		return mMessage;
	}
	
	private TransferInfo mTransferInfo;
	
	public TransferInfo getTransferInfo() {
		return mTransferInfo;
	}

	
	public TeamTransfersTask(Context context, String[] chips, int... players){
		super(context.getResources());
		mContext = context;
		mChips = chips;
		mPlayers = players;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		if(isCancelled()){
    		return new Exception(mResources.getString(R.string.task_cancelled));
    	}
		
    	try{
    		publishProgress(mResources.getString(R.string.task_working));
    		
    		List<NameValuePair> headerItems = new ArrayList<NameValuePair>();
       		List<NameValuePair> contentItems = new ArrayList<NameValuePair>();
       		
       		String access_token = PublicSettings.getSecurePreferenseString("access_token", mContext);
       		
       		headerItems.add(new NameValuePair("access-token", access_token));
       		
       		// Each chip and each player becomes its own "chips[]" or "players[]" pair, chips
       		// first: chips {"x"} with players 5 and 12 gives chips[]=x, players[]=5, players[]=12.
       		// A null chips array throws NullPointerException here, and the catch below returns it.
       		for(String char_caller : mChips){
       			contentItems.add(new NameValuePair("chips[]", char_caller));
       		}
       		for(int player_caller : mPlayers){
       			contentItems.add(new NameValuePair("players[]", Integer.toString(player_caller)));
       		}
       		
       		String response = Requests.sendApiRequest("team/transfers", headerItems, contentItems);

        	JSONObject jsonObj = new JSONObject(response);
        	
        	// A "code" key marks an error body, which becomes EplApiException when it deserializes
        	// into Error and UnknownError otherwise.
        	if(jsonObj.has("code")){
				//error occured
				com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jsonObj, com.cytalix.fantasy.components.api.Error.class);
				if(error != null){
					throw new EplApiException(error);
				}
				throw new UnknownError("Invalid format");
			}
        	
        	mTransferInfo = JSONSerializable.deserialize(jsonObj, TransferInfo.class);
        
        	return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return e;
    	}
	}
}
