/*
 * Startup screen that reads launch extras and deep links, shows stored push notifications, checks
 * for a newer app version, then loads data and opens the login or game screen. Control moves
 * through a chain of async tasks: onStart, continueAfterPush, init, completeInit, loadTeamStatus.
 * Each step starts from the previous task's onPostExecute or from a dialog listener, so the order
 * comes from callbacks rather than direct calls. Shared state lives in the CytaLixClient instance
 * and in stored preferences such as access_token and curr_language. An empty access token leads to
 * LoginActivity, and any other token leads to a team status request.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cytalix.fantasy.async.GetCountryLanguageTask;
import com.cytalix.fantasy.async.GetDefaultConfigurationTask;
import com.cytalix.fantasy.async.GetVersionTask;
import com.cytalix.fantasy.async.LanguageTranslationsTask;
import com.cytalix.fantasy.async.TeamGetTeamStatusTask;
import com.cytalix.fantasy.async.VersionAppTask;
import com.cytalix.fantasy.async.WidgetsGetCountryListTask;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.io.Requests;
import com.cytalix.fantasy.settings.VersionSettings;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;

public class SplashScreen extends Activity {


    public static final String EXTRA_GET_LANGUAGE = "get_language";
	public static final String EXTRA_SHOW_PICK_TEAM = "show_pick_team";

	final static String TAG = "SplashScreen";

	CytaLixClient mClient;

	VersionSettings mVersionSettings;

    /**
     * When true and a configuration is already loaded, completeInit reloads translations for the
     * current language before it navigates.
     */
    boolean mGetLanguage = false;
	/**
	 * When true, the loaded team status has showPointsAfterSignin turned off before the check in
	 * loadTeamStatus.
	 */
	private boolean mShowPickTeam;

	/**
	 * {@code SharedPreferences} key for the registration ID.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Application's {@code SharedPreferences}.
	 */
	static SharedPreferences getGCMPreferences(Context context) {
		// The preferences file is named after the class's simple name and opened in private mode.
		return context.getSharedPreferences(SplashScreen.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	/**
	 * {@code SharedPreferences} key for whether the token is registered on the backend.
	 */
	public static final String PROPERTY_REGISTER_ON_BACKEND = "register_on_backend";
	/**
	 * Registration ID.
	 */
	public static String getRegistrationId() {
	    // An empty string replaces a missing token, so callers never receive null.
	    String token = FirebaseInstanceId.getInstance().getToken();
        return token == null ? "" : token;
	}


	/**
	 * Application's version code from the {@code PackageManager}.
	 */
	static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The checked lookup failure is rethrown unchecked, so callers need no handling.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Splashscreen", "OnCreate");
		setContentView(R.layout.splash_screen);
		mClient = CytaLixClient.getInstance(getApplicationContext());
        // getExtras() returns null when the intent has no extras; the resulting exception is
        // swallowed and the field keeps its default of false.
        try
        {
			if (getIntent().getExtras().containsKey(EXTRA_SHOW_PICK_TEAM)) {
				mShowPickTeam = getIntent().getExtras().getBoolean(EXTRA_SHOW_PICK_TEAM);
			}
        }
        catch (Exception ignore) {}
        try
        {
            if (getIntent().getExtras().containsKey(EXTRA_GET_LANGUAGE)) {
                mGetLanguage = getIntent().getExtras().getBoolean(EXTRA_GET_LANGUAGE);
            }
        }
        catch (Exception ignore) {}
        // A link carried directly by the launch intent is stored at once; the deferred link
        // fetched below may replace it later.
        Uri uri = getIntent().getData();
		Log.d("Splashscreen", "Data: " + uri);
        if (uri != null) {
			mClient.setFBDeepLinkData(uri);
		}
		// The deferred link arrives on its own schedule, independent of the startup chain, so it
		// may be stored after navigation has begun.
		AppLinkData.fetchDeferredAppLinkData(this,
				new AppLinkData.CompletionHandler() {
					@Override
					public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
						if (appLinkData == null) {
							Log.d("AppLink", "Empty link");
                            return;
                        }
						Uri uri = appLinkData.getTargetUri();
						if (uri == null) {
							Log.d("AppLink", "Empty uri");
                            return;
                        }
						mClient.setFBDeepLinkData(uri);
					}
				}
		);

	}

    @Override
    protected void onStart() {
        super.onStart();
        // Translations are requested with no language and the result is not awaited; the rest of
        // startup runs alongside it.
        LanguageTranslationsTask task = new LanguageTranslationsTask(SplashScreen.this, null) {
            @Override
            protected void onPostExecute(final Exception exception) {
                super.onPostExecute(exception);
            }
        };
        task.execute();
        try {
            // Stored pushes form one string: records are separated by "__p__" and fields by
            // "__d__". Field 0 is the title, field 2 the message and field 3 the expiry in Unix
            // seconds.
            String notifications = PublicSettings.getSharedPreferenseString("notifications", "", getApplicationContext());
            if (!TextUtils.isEmpty(notifications)) {
                // Only the first dialog shown gets the dismiss listener that resumes startup, so
                // dismissing any other dialog does not start it twice.
                boolean show = true;
                try {
                    String[] arrayNotifications = notifications.split("__p__");
                    for (String strPush : arrayNotifications) {
                        String[] parts = strPush.split("__d__");
                        boolean expired = false;
                        try
                        {
                            // Seconds are converted to milliseconds, for example 1700000000
                            // becomes 1700000000000. A missing or unparsable field leaves expired
                            // false, so the push is still shown.
                            Date expiration = new Date((long)Long.parseLong(parts[3])*1000L);
                            if(expiration.getTime() < new Date().getTime()) {
                                expired = true;
                            }
                        } catch (Exception ignore) {}
                        if(!expired) {
                            // A record with fewer than three fields throws when indexed; the catch
                            // below stops the loop and skips the remaining records.
                            AlertDialog adialog = new AlertDialog.Builder(this).setTitle(parts[0]).setMessage(parts[2]).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                            if(show) {
                                adialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        continueAfterPush();
                                    }
                                });
                                show=false;
                            }
                            adialog.show();
                        }
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
                // The store is cleared after the loop, even if parsing failed, so each push is
                // shown at most once.
                PublicSettings.setSharedPreferenseString("notifications", "", getApplicationContext());
                // If a dialog was shown, startup resumes from its dismissal; otherwise control
                // falls through to continueAfterPush below.
                if(!show) return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        continueAfterPush();
    }

    private void continueAfterPush() {
        new VersionAppTask(this) {
            @Override
            protected void onPostExecute(Exception exception) {
                super.onPostExecute(exception);
                if(exception == null) {
                    // The installed versionCode is compared with the server value, for example 41
                    // against 42 shows the update dialog. Equal versions, or a failed request, go
                    // straight to init.
                    if(getAppVersion(SplashScreen.this) < getVersion()) {
                        AlertDialog dialog = new AlertDialog.Builder(SplashScreen.this).
                                setMessage(mClient.translate(getResources().getString(R.string.new_app_version))).
                                setPositiveButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cytalix.fantasy"));
                                        try {
                                            startActivity(intent);
                                        } catch (Exception ignored) {
                                        }
                                        // The flag is set before cancel because cancelling also
                                        // fires the dismiss listener, which must then skip init;
                                        // onCancel then finishes the activity.
                                        updateApply = true;
                                        dialog.cancel();
                                    }
                                }).
                                setNegativeButton(mClient.translate(getResources().getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismissing without cancelling leaves updateApply false,
                                        // so the dismiss listener continues startup with init. A
                                        // back press cancels and finishes instead.
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                updateApply = true;
                                finish();
                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if(!updateApply) {
                                    init();
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        init();
                    }
                } else {
                    init();
                }
            }
        }.execute();
    }

    /**
     * Marks that the user chose to update, which stops the dismiss listener from continuing
     * startup.
     */
    private boolean updateApply = false;

    private void init(){
		try {
			// Any failure to read the instance ID is ignored, leaving the unique ID unset.
			Requests.setUniqueId(FirebaseInstanceId.getInstance().getId());
		} catch (Exception ignored) {
		}
		// Version settings load in parallel, and nothing later in the chain waits for them.
		new GetVersionTask(SplashScreen.this) {
			@Override
			protected void onPostExecute(Exception exception) {
				super.onPostExecute(exception);
				if (exception == null) {
					mVersionSettings = getVersionSettings();
					VersionSettings.getVersionSettings(getApplicationContext());
				}
			}
		}.execute();
		final String access_token = PublicSettings.getSecurePreferenseString("access_token",getApplicationContext());
		// The country language lookup runs only when no language is saved and the user is not
		// logged in. completeInit follows whatever the task's outcome.
		if (TextUtils.isEmpty(PublicSettings.getSharedPreferenseString("curr_language", this)) && TextUtils.isEmpty(access_token)) {
            GetCountryLanguageTask task  = new GetCountryLanguageTask(this){
				@Override
				protected void onPostExecute(final Exception exception) {
					super.onPostExecute(exception);
                    completeInit(access_token);
                }
			};
			task.execute();
        }else{
            completeInit(access_token);
        }
	}

    private void completeInit(final String access_token) {
        // Falls back to "en" when no language is saved.
        final String currLanguage =  PublicSettings.getSharedPreferenseString("curr_language", "en", this);
        // A missing country list triggers loading both translations and the list. Neither task is
        // awaited before the navigation below.
        final boolean needTranslations = mClient.getCountryList() == null;
        if(needTranslations) {
            LanguageTranslationsTask task = new LanguageTranslationsTask(SplashScreen.this,currLanguage) {
                @Override
                protected void onPostExecute(final Exception exception) {
                    super.onPostExecute(exception);
                }
            };
            task.execute();
            new WidgetsGetCountryListTask(SplashScreen.this) {
                @Override
                protected void onPostExecute(Exception exception) {
                    super.onPostExecute(exception);
                    if (exception == null) {
                        mClient.setCountryList(getCountryList());
                    }
                }
            }.execute();
        }
        // Without a configuration, navigation waits for it. On failure, a non-cancelable "No
        // connection" dialog is shown, and its OK button finishes the activity.
        if(mClient.getConfiguration() == null) {
            new GetDefaultConfigurationTask(SplashScreen.this) {
                @Override
                protected void onPostExecute(Exception exception) {
                    super.onPostExecute(exception);
                    if (exception == null) {
                        mClient.setConfiguration(getConfiguration());
                        if (TextUtils.isEmpty(access_token)) {
                            Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                            startActivity(intent);
                        } else {
                            loadTeamStatus();
                        }
                    } else {
                        // Any exception from building or showing the dialog is swallowed.
                        try {
                            new AlertDialog.Builder(SplashScreen.this).setMessage("No connection").setPositiveButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).setCancelable(false).create().show();
                        }catch (Exception ignore){}
                    }
                }
            }.execute();
        }else if(mGetLanguage){
            LanguageTranslationsTask task = new LanguageTranslationsTask(SplashScreen.this, currLanguage) {
                @Override
                protected void onPostExecute(final Exception exception) {
                    super.onPostExecute(exception);
                    if (TextUtils.isEmpty(access_token)) {
                        Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        loadTeamStatus();
                    }
                }
            };
            task.execute();
        } else {
            if (TextUtils.isEmpty(access_token)) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            } else {
                loadTeamStatus();
            }
        }
    }

    /**
     * A successful request with a non-null status stores it and opens GameActivity. A null status
     * leaves this screen as it is, and a failed request opens LoginActivity.
     */
    private void loadTeamStatus() {
		TeamGetTeamStatusTask task = new TeamGetTeamStatusTask(this) {
			@Override
			protected void onPostExecute(Exception exception) {
				super.onPostExecute(exception);
				if (exception == null) {
					if(getTeamStatus() != null) {
						mClient.setTeamStatus(getTeamStatus());
						if (mShowPickTeam){
							mClient.getTeamStatus().setShowPointsAfterSignin(false);
						}
						if (mClient.getTeamStatus().showPointsAfterSignin()) {
							Intent intent = new Intent(SplashScreen.this, GameActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(SplashScreen.this, GameActivity.class);
							startActivity(intent);
						}
					}
				} else {
					Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		};
		task.execute();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Returns true only for SUCCESS. A user-resolvable error shows the Play Services dialog
		// with request code PLAY_SERVICES_RESOLUTION_REQUEST.
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * True only when the backend flag is set and the stored version equals the current
	 * versionCode. The Integer.MIN_VALUE default makes a version that was never stored count as a
	 * change.
	 */
	private boolean isTokenRegisteredOnGCMBackend() {
		final SharedPreferences prefs = getGCMPreferences(this);
		boolean isRegisteredOnServer = prefs.getBoolean(
				PROPERTY_REGISTER_ON_BACKEND, false);
		if (!isRegisteredOnServer) {
			return false;
		}

		final int storedVersion = prefs.getInt(PROPERTY_APP_VERSION_BACKEND,
				Integer.MIN_VALUE);
		final int currentVersion = getAppVersion(this);
		if (storedVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return false;
		}
		return isRegisteredOnServer;
	}


	/**
	 * {@code SharedPreferences} key for the app version.
	 */
	static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * {@code SharedPreferences} key for backend registration version.
	 */
	private static final String PROPERTY_APP_VERSION_BACKEND = "appVersionBackend";

	/**
	 * Request code for the Google Play Services error dialog.
	 */
	static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

}
