/*
 * Sends edited profile fields, with the access token as a header, to "user/profile", the same path
 * UserPofileTask reads from. The six values are fixed at construction and sent as form pairs. The
 * result is success or failure only: null is returned on success and the Exception otherwise.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserPofileUpdateTask extends TaskBase<Void, Exception> {

	private Context mContext;
	
	private String mEmail;
	private String mFirstName;
	private String mLastName;
	private String mSex;
	private String mClubId;
	private String mBirthDate;

	public UserPofileUpdateTask(Context context, String eMail,
			String firstName, String lastName, String sex, String clubId,
			String birthDate) {
		super(context.getResources());
		mContext = context;
		mEmail = eMail;
		mFirstName = firstName;
		mLastName = lastName;
		mSex = sex;
		mClubId = clubId;
		mBirthDate = birthDate;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		// Cancellation is reported by returning an Exception before any request is built.
		if (isCancelled()) {
			return new Exception(
					mResources.getString(R.string.task_cancelled));
		}

		try {
			publishProgress(mResources.getString(R.string.task_working));

			List<NameValuePair> headerItems = new ArrayList<NameValuePair>();
			List<NameValuePair> contentItems = new ArrayList<NameValuePair>();

			String access_token = PublicSettings
					.getSecurePreferenseString("access_token",
							mContext);
			headerItems.add(new NameValuePair("access-token", access_token));

			// All six pairs are added in this order whatever their values, under the keys email,
			// first_name, last_name, sex, club_id and birth_date, so mClubId goes out as club_id.
			contentItems.add(new NameValuePair("email", mEmail));
			contentItems.add(new NameValuePair("first_name", mFirstName));
			contentItems.add(new NameValuePair("last_name", mLastName));
			contentItems.add(new NameValuePair("sex", mSex));
			contentItems.add(new NameValuePair("club_id", mClubId));
			contentItems.add(new NameValuePair("birth_date", mBirthDate));

			String response = Requests.sendApiRequest("user/profile",
					headerItems, contentItems);

			JSONObject jsonObj = new JSONObject(response);

			// An error body is thrown as EplApiException when it maps to Error and as UnknownError
			// otherwise.
			if (jsonObj.has("code")) {
				// error occured
				com.cytalix.fantasy.components.api.Error error = JSONSerializable
						.deserialize(jsonObj,
								com.cytalix.fantasy.components.api.Error.class);
				if (error != null) {
					throw new EplApiException(error);
				}
				throw new UnknownError("Invalid format");
			}

			// A body with neither "code" nor "status" counts as success. A non-ok status becomes
			// EplException 2000 with the server message, or with the status text when there is no
			// message.
			if (jsonObj.has("status")) {
				String status = jsonObj.getString("status");

				if (!"ok".equals(status)) {
					if (jsonObj.has("message")) {
						String message = jsonObj.getString("message");
						throw new EplException(2000, message);
					}
					throw new EplException(2000, status);
				}
			}

			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}
	}
}
