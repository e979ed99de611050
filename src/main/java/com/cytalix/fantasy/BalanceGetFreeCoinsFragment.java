/*
 * Shows the user's invitation link and lets them share it or copy it, as the way to earn free
 * coins. On view creation it queues an invitation task; when it finishes, onTaskComplete stores
 * the invitation, shows its URL and, if the invitation has a popup, asks the game activity to show
 * it. Both the share button and the link do nothing until the invitation has loaded.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.UserInvitationTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.leagues.Invitation;

public class BalanceGetFreeCoinsFragment extends BaseFragment implements OnTaskCompleteListener {

    private View mButtonShare;
    private TextView mLink;
    private TextView mTapLinkHint;

    AsyncTaskManager mAsyncTaskManager;

    /**
     * Null until the invitation task succeeds; the click handlers and populate check it first.
     */
    private Invitation mInvitation;

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.get_free_coins_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);
        View ret = inflater.inflate(R.layout.balance_get_free_coins, null);
        mLink = ret.findViewById(R.id.link);
        mButtonShare = ret.findViewById(R.id.btn_share);
        mTapLinkHint = ret.findViewById(R.id.tap_link_hint);

        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the invitation has loaded are ignored.
                if (mInvitation == null) {
                    return;
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String shortContent = mInvitation.getShortContent();
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
                        .getString(R.string.invite_to_play));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shortContent);
                sendIntent.setType("text/plain");
                // Opens a chooser so the user picks the app to share the short invitation text
                // with.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));

            }
        });

        mLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInvitation == null) {
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the full invitation URL, not the shorter share text, and then changes the
                // hint to confirm the copy.
                ClipData clip = ClipData.newPlainText("link", mInvitation.getUrl());
                clipboard.setPrimaryClip(clip);

                mTapLinkHint.setText(R.string.fc_the_invitation_link_copied);
            }
        });

        // Queued after the listeners are set, so its result can be shown as soon as it arrives.
        mAsyncTaskManager.setupTask(new UserInvitationTask(getContext()));
        return ret;

    }

    private void populate() {

        if (mInvitation == null) {
            return;
        }

        mLink.setText(mInvitation.getUrl());
    }

    /**
     * A null task result means success; a non-null result is an Exception whose translated message
     * is shown in a dialog.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }

        if (task.isCancelled()) {
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {
            Object result = null;
            try {
                result = task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result == null) {

                if (task instanceof UserInvitationTask) {
                    UserInvitationTask invitationTask = (UserInvitationTask) task;
                    mInvitation = invitationTask.getInvitation();
                    populate();
                    // The popup can be shown only when the host is a GameActivity; with any other
                    // host the cast fails and the exception is swallowed.
                    if(invitationTask.getInvitation().getPopup() != null) {
                        try {
                            ((GameActivity) getActivity()).showPopup(invitationTask.getInvitation().getPopup());
                        } catch(Exception e) {

                        }
                    }
                }

            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setMessage(mClient.translate(((Exception) result).getMessage()))
                        .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        }
    }
}
