/*
 * An error with a numeric code whose message text may be a JSON object keyed by a message ID.
 */
package com.cytalix.fantasy.components;

import org.json.JSONObject;

public class EplException extends Exception {

	private static final long serialVersionUID = 1L;

	private int			mCode;
	private String mCustomMessage;
	private String mMessageId;

	public static final int		ERROR_CODE_NO_ENOUGH_MONEY					= 101;
	public static final int		ERROR_CODE_MAX_FROM_ONE_TEAM				= 102;
	public static final int		ERROR_CODE_PLAYER_ALREADY_IN_TEAM			= 103;
	public static final int		ERROR_CODE_WRONG_POSITION					= 104;
	public static final int		ERROR_CODE_MAX_POSITION						= 105;

	public EplException(int code, String message) {
		super(message);
		mCode = code;


		// A message containing "{" is parsed as JSON: the first key becomes the message ID and its
		// value becomes the message. For example, {"no_money":"Too expensive"} yields "Too
		// expensive". Text that fails to parse is kept whole.
		try {
			if(message.contains("{") ){
				JSONObject obj = new JSONObject(message);
				mCustomMessage = obj.getString(obj.names().getString(0));
				mMessageId = obj.names().getString(0);
			}
			else{
					mCustomMessage = new String(message);
			}


			} catch (Exception e) {
				mCustomMessage = new String(message);
			}
	}

	public String getMessage(){
		return mCustomMessage;
	}

	public int getCode() {
		return mCode;
	}
}
