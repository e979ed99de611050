/*
 * Shared base for the app's screens: on creation it fetches the analytics instance and the client
 * singleton, and if the client has no configuration yet it sends the user back to the splash
 * screen and finishes. Overriding setContentView wires the custom action bar in each layout: back
 * and close finish the screen, help opens a help dialog, and cancel, submit and share forward to
 * listeners that subclasses register. The mNeedUpdate flag and the visibility of the
 * action-buttons row change together, and both cancel and submit clear the flag and hide the row.
 * Purchase results arriving in onActivityResult go to a registered listener and then to a
 * confirmation alert, and a points dialog offers Facebook or plain-text sharing.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cytalix.fantasy.components.CytaLixClient;
import com.facebook.share.model.ShareLinkContent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {

    /**
     * These help types select the layout in showHelp(int); HELP_PICK_TEAM is also what the
     * no-argument showHelp uses, and it is the only type that logs analytics events.
     */
    public static final int HELP_PICK_TEAM = 0;
    public static final int HELP_PICK_TEAM_GAME = 1;
    public static final int HELP_TRANSFERS = 2;

    protected FirebaseAnalytics mFirebaseAnalytics;
    protected CytaLixClient mClient;
    /**
     * Called only when a result with request code 1028 comes back with RESULT_OK.
     */
    private OnPurchaseCompleteListener mOnPurchaseCompleteListener;
    private View.OnClickListener mOnActionBarActionCancelClickListener;
    private View.OnClickListener mOnActionBarActionSubmitClickListener;
    private View.OnClickListener mOnActionBarActionShareClickListener;
    /**
     * Tracks whether the cancel/submit row should be visible; setNeedUpdate changes the flag and
     * the row together, while the cancel and submit click handlers reset the flag to false
     * directly.
     */
    private boolean mNeedUpdate;

    /**
     * Wraps startIntentSenderForResult so callers need not handle SendIntentException; if that
     * exception occurs, only its stack trace is printed and no result arrives in onActivityResult.
     */
    public void startPurcahseIntentSenderForResult(IntentSender intentSender,
                                                   int requestCode, Intent fillInIntent, int flagsMask,
                                                   int flagsValues, int extraFlags) {
        try {
            startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask,
                    flagsValues, extraFlags);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public interface OnPurchaseCompleteListener {
        void onPurchaseComplete(Intent data);
    }

    public void setOnPurchaseCompleteListener(OnPurchaseCompleteListener listener) {
        mOnPurchaseCompleteListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1028 is treated as a purchase result; every other code goes to the
        // superclass so fragments still receive their results. A 1028 result that is not RESULT_OK
        // is ignored with no message.
        if (requestCode == 1028) {
            if (resultCode == RESULT_OK) {
                data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Log.i("INAPP", "" + purchaseData);
                Log.i("INAPP", "" + dataSignature);
                // The listener runs before parsing, so it receives the intent even when the
                // purchase JSON later fails to parse.
                if (mOnPurchaseCompleteListener != null) {
                    mOnPurchaseCompleteListener.onPurchaseComplete(data);
                }
                // Reading productId works as the check: malformed JSON or a missing productId key
                // throws JSONException, and the failure alert replaces the success alert.
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    jo.getString("productId");
                    alert(getString(R.string.purchase_success));
                } catch (JSONException e) {
                    alert("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both the message and the button label go through mClient.translate, so this may only be
     * called after onCreate has set mClient.
     */
    public void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(mClient.translate(message));
        bld.setPositiveButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        bld.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mClient = CytaLixClient.getInstance(getBaseContext());
        // With no configuration loaded, the splash screen is started with show_pick_team and
        // CLEAR_TOP and this task's activities are closed. finishAffinity exists only from Jelly
        // Bean, so older releases finish just this activity. Subclasses should check isFinishing
        // after super.onCreate, as BillingActivity does.
        if (mClient.getConfiguration() == null) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.putExtra("show_pick_team", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public boolean isNeedUpdate() {
        return mNeedUpdate;
    }

    /**
     * The row is looked up on every call, so calling this before setContentView, or in a layout
     * without the row, stores only the flag.
     */
    public void setNeedUpdate(boolean needUpdate) {
        mNeedUpdate = needUpdate;
        if (needUpdate) showActionButtons();
        else
            hideActionButtons();
    }

    public void setOnActionBarActionCancelClickListener(View.OnClickListener listener) {
        mOnActionBarActionCancelClickListener = listener;
    }

    public void setOnActionBarActionSubmitClickListener(View.OnClickListener listener) {
        mOnActionBarActionSubmitClickListener = listener;
    }

    public void setOnActionBarActionShareClickListener(View.OnClickListener listener) {
        mOnActionBarActionShareClickListener = listener;
    }

    /**
     * Writes the title into the custom action_bar_header TextView when the current layout has one,
     * then passes it to the framework. Any exception from the lookup is swallowed so the framework
     * title is still set.
     */
    @Override
    public void setTitle(CharSequence title) {
        try {
            TextView tv = findViewById(R.id.action_bar_header);
            if (tv != null) tv.setText(title);
        } catch (Exception e) {
        }
        super.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        try {
            TextView tv = findViewById(R.id.action_bar_header);
            if (tv != null) tv.setText(titleId);
        } catch (Exception e) {
        }
        super.setTitle(titleId);
    }

    /**
     * Does nothing when the current layout has no action-buttons row.
     */
    public void showActionButtons() {
        View actionBarButtonsLayout = findViewById(R.id.action_bar_action_buttons);
        if (actionBarButtonsLayout != null)
            actionBarButtonsLayout.setVisibility(View.VISIBLE);
    }

    public void hideActionButtons() {
        View actionBarButtonsLayout = findViewById(R.id.action_bar_action_buttons);
        if (actionBarButtonsLayout != null)
            actionBarButtonsLayout.setVisibility(View.GONE);
    }

    /**
     * Every screen built on this base is locked to portrait. Each action-bar control is wired only
     * if the inflated layout contains it, so a layout may include any subset. Only this int
     * overload is overridden, so views set through the other setContentView overloads get no
     * action-bar wiring.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View btnBack = findViewById(R.id.action_bar_btn_back);
        View btnHelp = findViewById(R.id.action_bar_btn_help);
        View btnClose = findViewById(R.id.action_bar_btn_close);
        View actionBarActionCancel = findViewById(R.id.action_bar_action_btn_cancel);
        View actionBarActionSubmit = findViewById(R.id.action_bar_action_btn_submit);
        View actionBarActionShare = findViewById(R.id.action_bar_btn_share);
        View actionBarButtonsLayout = findViewById(R.id.action_bar_action_buttons);

        // Cancel and submit run the subclass listener first, then clear the flag and hide the row
        // captured at this call, without going through setNeedUpdate.
        if (actionBarActionCancel != null)
            actionBarActionCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnActionBarActionCancelClickListener != null) {
                        mOnActionBarActionCancelClickListener.onClick(view);
                    }
                    mNeedUpdate = false;
                    actionBarButtonsLayout.setVisibility(View.GONE);
                }
            });
        if (actionBarActionSubmit != null)
            actionBarActionSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnActionBarActionSubmitClickListener != null) {
                        mOnActionBarActionSubmitClickListener.onClick(view);
                    }
                    mNeedUpdate = false;
                    actionBarButtonsLayout.setVisibility(View.GONE);
                }
            });

        // Share only forwards the click; it leaves the flag and the row as they are.
        if (actionBarActionShare != null)
            actionBarActionShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnActionBarActionShareClickListener != null) {
                        mOnActionBarActionShareClickListener.onClick(view);
                    }
                }
            });

        // Back and close behave the same: both just finish this activity.
        if (btnBack != null)
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        if (btnClose != null)
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        if (btnHelp != null)
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelp();
                }
            });
    }

    public void showHelp() {
        showHelp(HELP_PICK_TEAM);
    }

    /**
     * HELP_PICK_TEAM and any unknown type keep the generic help layout; for example type 2
     * inflates help_transfers_layout. Every help layout must contain btn_close, which dismisses
     * the dialog. For HELP_PICK_TEAM, opening and closing are logged as analytics events, and any
     * exception from logging, including the cast of the application context, is ignored so the
     * dialog still shows.
     */
    public void showHelp(final int type) {
        int layout = R.layout.help_layout;
        switch (type) {
            case HELP_PICK_TEAM:
                // Logs an app event.
                try {
                    Bundle params = new Bundle();
                    ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "newTeam_help", params, "UX");
                } catch (Exception e) {
                }
                break;
            case HELP_PICK_TEAM_GAME:
                layout = R.layout.help_pick_team_game_layout;
                break;
            case HELP_TRANSFERS:
                layout = R.layout.help_transfers_layout;
                break;
        }
        View help = getLayoutInflater().inflate(layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(help).create();
        help.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (type == HELP_PICK_TEAM) {
                    try {
                        // Logs an app event.
                        Bundle params = new Bundle();
                        ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "newTeam_helpClosed", params, "UX");
                    } catch (Exception e) {
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Fills in the matchweek and points; for example, matchWeek 5 and earned 42 show "In Matchweek
     * 5 You Earned" and "42 PTS". The Facebook share button gets link content with shareUrl, or a
     * default link when shareUrl is null, and tapping it also dismisses the dialog.
     */
    public void showFBShareDialog(int matchWeek, int earned, String shareUrl) {
        View view = getLayoutInflater().inflate(R.layout.dialog_share_points_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.text)).setText(CytaLixClient.format("In Matchweek %d You Earned", matchWeek));
        ((TextView) view.findViewById(R.id.points)).setText(CytaLixClient.format("%d PTS", earned));
        com.facebook.share.widget.ShareButton fbShareButton = (com.facebook.share.widget.ShareButton) view.findViewById(R.id.fb_share_button);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentDescription(CytaLixClient.format("In Matchweek %d I've earned %d PTS", matchWeek, earned))
                .setContentTitle("EPL Manager")
                .setContentUrl(Uri.parse(shareUrl != null ? shareUrl : "https://scoreapp.example"))
                .build();
        fbShareButton.setShareContent(content);
        fbShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Sends the points message as plain text, targeting the first activity that can handle
        // ACTION_SEND and whose package starts with the Facebook app's package. If there is none,
        // the intent is replaced by a browser view of the web sharer, which carries only the fixed
        // link and not the message.
        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                String message = CytaLixClient.format("I've earned %d PTS this week.", earned);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                boolean test = false;
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                // Prefer the Facebook app; otherwise fall back to the web sharer.
                List<ResolveInfo> apps = getPackageManager().queryIntentActivities(sendIntent, 0);
                for (int i = 0; i < apps.size(); i++) {
                    ResolveInfo o = apps.get(i);
                    String packageName = o.activityInfo.packageName;
                    if (packageName.toLowerCase().startsWith("com.facebook.katana")) {
                        test = true;
                        sendIntent.setPackage(packageName);
                        break;
                    }
                }
                if (!test) {
                    String surl = "https://www.facebook.com/sharer/sharer.php?s=100&p[url]=" + URLEncoder.encode("https://scoreapp.example");
                    sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
                }
                startActivity(sendIntent);
            }
        });
        dialog.show();
    }

}
