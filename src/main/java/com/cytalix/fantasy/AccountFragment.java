/*
 * Builds the account-and-help screen. It shows the saved phone number (fetching the profile first
 * if none is stored), a VIP panel, and the current language with its flag. It also wires each
 * button to open another activity or a web help page. Logout asks for confirmation, clears the
 * saved phone number, signs out of Google and Facebook, then hands a logout task to
 * mAsyncTaskManager. That manager reports back through onTaskComplete, which clears the session
 * and restarts the app at the splash screen. mAsyncTaskManager is only created in onAttach, so
 * logout relies on the fragment being attached first.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.UserLogoutTask;
import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.settings.components.Language;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnTaskCompleteListener so that the AsyncTaskManager built in onAttach can deliver
 * finished tasks to onTaskComplete.
 */
public class AccountFragment extends BaseFragment implements OnTaskCompleteListener {

    /**
     * Callbacks for fixture and team loading; registered instances are kept in
     * mOnDataLoadedListeners.
     */
    public interface OnDataLoadedListener {
        void onFixturesLoaded();
        void onTeamLoaded();
    }

    /**
     * Null until onAttach runs; it is built there with this fragment as its completion listener.
     */
    AsyncTaskManager mAsyncTaskManager;

    private static final int CHANGE_LANG_REQUEST_CODE = 134;

    private View mButtonProfile;
    private View mButtonNotifications;
    private View mButtonRules;
    private View mButtonPrivacyPolicy;
    private View mButtonTermsOfUse;
    private View mButtonContactUs;
    private View mButtonLogout;
    private View mButtonLanguage;
    private TextView mLanguage;
    private ImageView mLanguageFlag;
    /**
     * Created in the constructor, so listeners can be added even before the fragment is attached.
     */
    private List<OnDataLoadedListener> mOnDataLoadedListeners;

    public AccountFragment() {
        super();
        mOnDataLoadedListeners = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is read after super.onAttach, when getContext() already returns the attached
        // context.
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);
    }

    /**
     * Appends without checking for duplicates, so adding the same listener twice stores it twice.
     */
    public void addOnOnDataLoadedListener(OnDataLoadedListener listener) {
        mOnDataLoadedListeners.add(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root element's layout_ attributes from the XML are
        // not applied.
        View view = inflater.inflate(R.layout.account_and_help, null);

        mButtonProfile = view.findViewById(R.id.btn_profile);
        mButtonNotifications = view.findViewById(R.id.btn_notifications);
        mButtonRules = view.findViewById(R.id.btn_rules);
        mButtonPrivacyPolicy = view.findViewById(R.id.btn_privacy);
        mButtonTermsOfUse = view.findViewById(R.id.btn_termofuse);
        mButtonContactUs = view.findViewById(R.id.btn_contact);
        mButtonLogout = view.findViewById(R.id.btn_logout);
        mButtonLanguage = view.findViewById(R.id.btn_language);
        mLanguage = (TextView) view.findViewById(R.id.language);
        mLanguageFlag = (ImageView) view.findViewById(R.id.lang_flag);

        final TextView phone = (TextView) view.findViewById(R.id.phone);
        // TextUtils.isEmpty treats null and "" alike, so both a missing number and one cleared at
        // logout trigger a profile fetch.
        if(TextUtils.isEmpty(PublicSettings.getSharedPreferenseString("phone_num",getActivity()))){
           // onPostExecute runs on the UI thread once the task ends and rereads the preference
           // whether or not e is null. The "" default keeps null out of setText.
           new UserPofileTask(getActivity()){
               @Override
               protected void onPostExecute(Exception e) {
                   super.onPostExecute(e);
                   phone.setText(PublicSettings.getSharedPreferenseString("phone_num", "", getActivity()));
               }
           }.execute();
        }else {
            phone.setText(PublicSettings.getSharedPreferenseString("phone_num", "", getActivity()));
        }

        // mClient is inherited from BaseFragment; the VIP panel is only ever made visible here,
        // never hidden.
        if(mClient.getTeamStatus().isVip()){
            view.findViewById(R.id.vip_panel).setVisibility(View.VISIBLE);
        }

        // Falls back to "en" when no language has been saved yet.
        String currentLangKey =  PublicSettings.getSharedPreferenseString("curr_language", "en", getActivity() );

        List<Language> langList = mClient.getConfiguration().getLanguages();
        // The loop does not break, so if several entries share the key, the last match sets the
        // text and flag. With no match, both views keep their layout defaults.
        for (Language language : langList){
            if(language.getKey().equals(currentLangKey)){
                mLanguage.setText(language.getValue());

                // The flag is read from the app assets; for example, a flag id of 7 gives the
                // asset path "flags/7.png".
                String iconStr = "flags/" + language.getFlagId() + ".png";
                // get input stream
                try (InputStream  ims = getContext().getResources().getAssets().open(iconStr)) {
                    // load image as Drawable
                    Drawable d = Drawable.createFromStream(ims, null);
                    mLanguageFlag.setImageDrawable(d);

                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        mButtonLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountFragment.this.getContext(),
                        SettingsChangeLanguageActivity.class);
                AccountFragment.this.startActivity(intent);
            }
        });

        mButtonProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(AccountFragment.this.getContext(),
                        ProfileActivity.class);
                AccountFragment.this.startActivity(intent);
            }
        });

        mButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(AccountFragment.this.getContext(),
                        SettingsNotificationsActivity.class);
                AccountFragment.this.startActivity(intent);
            }
        });

        mButtonContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(AccountFragment.this.getContext(),
                         ContactUsActivity.class);
                AccountFragment.this.startActivity(intent);
            }
        });

        // The rules, privacy and terms buttons all open WebViewActivity. Only the "path" extra and
        // the localized "title" extra differ between them.
        mButtonRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountFragment.this.getContext(), WebViewActivity.class);

                intent.putExtra("path", "help/rules");
                intent.putExtra("title", getResources().getString(R.string.rules));
                AccountFragment.this.startActivity(intent);
            }
        });

        mButtonPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountFragment.this.getContext(), WebViewActivity.class);

                intent.putExtra("path", "help/privacy");
                intent.putExtra("title", getResources().getString(R.string.privacy_policy));
                AccountFragment.this.startActivity(intent);
            }
        });

        mButtonTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountFragment.this.getContext(), WebViewActivity.class);

                intent.putExtra("path", "help/terms");
                intent.putExtra("title", getResources().getString(R.string.terms_of_use));
                AccountFragment.this.startActivity(intent);
            }
        });

        mButtonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog title, message and both button labels are passed through
                // mClient.translate before display.
                new AlertDialog.Builder(AccountFragment.this.getContext())
                        .setTitle(AccountFragment.this.mClient.translate(getResources().getString(R.string.logout_alert_title)))
                        .setMessage(AccountFragment.this.mClient.translate(getResources().getString(R.string.logout_alert_message)))
                        .setPositiveButton(AccountFragment.this.mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Each sign-out step has its own try block, so a failure in one
                                // neither skips the others nor stops the logout task from being
                                // queued.
                                try{
                                    // Storing null clears the number, so the next onCreateView
                                    // fetches the profile again.
                                    PublicSettings.setSharedPreferenseString("phone_num",null,getActivity());
                                }catch (Exception ex){}

                                try{
                                    // The sign-in options are rebuilt here only to obtain a
                                    // client; the result returned by signOut is not awaited or
                                    // checked.
                                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestIdToken(getString(R.string.google_oauth_web_client))
                                            .requestEmail()
                                            .build();
                                    GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
                                    mGoogleSignInClient.signOut();
                                }catch (Exception ex){
                                }

                                try{
                                    LoginManager.getInstance().logOut();
                                }catch (Exception ex){
                                }

                                // The manager runs the task and then calls onTaskComplete on this
                                // fragment.
                                mAsyncTaskManager.setupTask(new UserLogoutTask(AccountFragment.this.getContext()));
                            }
                        })
                        .setNegativeButton(AccountFragment.this.mClient.translate(getResources().getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        });

        return view;
    }

    @Override
    protected String getTitle() {
        return "Account & Help";
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {


        // A null task is ignored.
        if(task == null){
            return;
        }

        // A cancelled task only shows a toast, so a cancelled logout leaves the local session in
        // place.
        if (task.isCancelled()) {
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        Object result = null;

        // If get() throws, the error is printed and result stays null, which suppresses the error
        // dialog below.
        try {
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The logout branch does not look at result, so the local session is cleared even if the
        // server call failed.
        if (task instanceof UserLogoutTask) {
            // The access token is overwritten with "" rather than removed.
            PublicSettings.setSecurePreferenseString("access_token", "", getContext().getApplicationContext());
            mClient.logout();
            com.facebook.login.LoginManager.getInstance().logOut();
            Intent intent = new Intent(AccountFragment.this.getContext(),
                     SplashScreen.class);
            // FLAG_ACTIVITY_CLEAR_TASK together with FLAG_ACTIVITY_NEW_TASK replaces the whole
            // task stack with the splash screen, so Back cannot return to signed-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getActivity().finish();
        }else if(result != null) {
            // Any other task's non-null result is treated as an Exception. Its message is
            // translated and shown in a dialog with a single OK button.
            Exception ex = (Exception) result;
            new AlertDialog.Builder(getContext())
                    .setMessage(mClient.translate(ex.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }
}
