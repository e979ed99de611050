/*
 * Common base for the app's fragments: on attach it pushes getTitle() to the host activity when a
 * subclass returns one, and on detach it cancels and forgets every AsyncTask recorded in
 * asyncTasks. Subclasses can report selection through an optional listener. getBaseParentFragment
 * falls back to getFragment(0), which here returns null.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cytalix.fantasy.components.CytaLixClient;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";
    public static final DrawerItem[] NavDrawerItems = {};
    /**
     * Subclasses must add the tasks they start so onDetach can cancel them; a task that is never
     * added keeps running after the fragment leaves.
     */
    protected List<AsyncTask> asyncTasks = new ArrayList<>();
    /**
     * Fetched with a null context because it runs at construction, before the fragment is attached
     * to any activity.
     */
    protected CytaLixClient mClient = CytaLixClient.getInstance(null);
    private OnFragmentSelectedListener mFragmentSelectedListener;
    private BaseFragment mBaseParentFragment;

    public void setTitle(String title) {
        getActivity().setTitle(title);
    }

    public void setTitle(int resId) {
        getActivity().setTitle(getResources().getString(resId));
    }

    public void setOnFragmentSelectedListener(OnFragmentSelectedListener listener) {
        mFragmentSelectedListener = listener;
    }

    protected void notifyFragmentSelected(BaseFragment fragment) {
        if (mFragmentSelectedListener != null) {
            mFragmentSelectedListener.onFragmentSelected(fragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * An empty hook that callers can invoke on any BaseFragment; it has an effect only when a
     * subclass overrides it.
     */
    public void setResult(Bundle result) {

    }

    public void setBaseParentFragment(BaseFragment fragment) {
        mBaseParentFragment = fragment;
    }

    /**
     * Returns the explicitly set parent, or otherwise whatever getFragment(0) gives, which is null
     * in this class.
     */
    public BaseFragment getBaseParentFragment() {
        if (mBaseParentFragment == null) {
            return getFragment(0);
        }
        return mBaseParentFragment;
    }

    public static BaseFragment getFragment(int position) {
        return null;
    }

    /**
     * cancel(true) may interrupt tasks that are already running; clearing the list means a later
     * re-attach starts with no stale tasks.
     */
    @Override
    public void onDetach() {
        for (AsyncTask task : asyncTasks) {
            task.cancel(true);
        }
        asyncTasks.clear();
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getTitle returns null by default, so the activity title is changed only by subclasses
        // that override it.
        String title = getTitle();
        if (title != null) activity.setTitle(title);
    }

    protected String getTitle() {
        return null;
    }

    public static class DrawerItem {
        int mLevel;
        int mDrawable;
        String mName;

        public DrawerItem(String name, int drawable) {
            mName = name;
            mDrawable = drawable;
        }

        /**
         * The two-argument constructor leaves mLevel at 0.
         */
        public DrawerItem(String name, int drawable, int level) {
            this(name, drawable);
            mLevel = level;
        }
    }

    public interface OnFragmentSelectedListener {
        void onFragmentSelected(BaseFragment fragment);
    }

}
