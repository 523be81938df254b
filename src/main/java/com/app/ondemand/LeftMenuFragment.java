/*
 * Left sliding menu that lists the R.array.left_menu strings and turns row clicks into actions.
 * onAttach requires the host to implement OnSettingItemListener. onCreateView casts the host to
 * SearchSlidingFragmentActivity, whose currentSelected field and toggle method settingActionItem
 * uses. Rows 0 to 3 pass an AppData action id to the host. Row 4 signs out through ApiHelper, then
 * clears the stored login and returns to LandingActivity whether or not the request succeeds.
 */
package com.app.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.utils.Alerts;

public class LeftMenuFragment extends SherlockFragment implements
        AdapterView.OnItemClickListener {
    SearchSlidingFragmentActivity mActivity;
    OnSettingItemListener mSettingCallback;

    /**
     * Implemented by the host activity to switch its main content to the chosen AppData action id.
     */
    public interface OnSettingItemListener {
        public void onSettingSelected(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mActivity = (SearchSlidingFragmentActivity) getSherlockActivity();

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.setting_layout,
                container, false);

        ListView lv = (ListView) view.findViewById(R.id.leftMenuList);

        lv.setAdapter(new MenuAdapter());

        lv.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Fails at attach time rather than on the first click when the host lacks the
            // callback.
            mSettingCallback = (OnSettingItemListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    private String[] getMenuString() {
        return getResources().getStringArray(R.array.left_menu);
    }


    public class MenuAdapter extends BaseAdapter {
        /**
         * Read when MenuAdapter is constructed in onCreateView, after attach, so getResources has
         * a host to resolve against.
         */
        private String[] data = getMenuString();

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the label's hash, so two identical labels would get the same id.
            return data[position].hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView title;
            if (convertView == null) {
                LayoutInflater inflate = LayoutInflater
                        .from(getActivity());

                // Inflated without a parent, so the root layout params from result_view are not
                // applied.
                view = inflate.inflate(R.layout.result_view, null);
            } else {
                view = convertView;
            }

            title = (TextView) view.findViewById(R.id.tvData);
            // Every row gets white bold text regardless of which item is selected.
            title.setTextColor(getResources().getColor(R.color.white));
            title.setTypeface(null, Typeface.BOLD);
            if (title != null) {
                title.setText(data[position]);
            }
            return view;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position order must match R.array.left_menu: 0 maps to SEARCH, 1 to YOUR_COLLECTION, 2 to
        // PAST_REDEMPT, 3 to ACCOUNT_INFO and 4 signs out. Reordering the array changes the action
        // each row triggers.
        switch (position) {
            case 0:
                settingActionItem(AppData.SEARCH);
                break;
            case 1:
                settingActionItem(AppData.YOUR_COLLECTION);
                break;
            case 2:
                settingActionItem(AppData.PAST_REDEMPT);
                break;
            case 3:
                settingActionItem(AppData.ACCOUNT_INFO);
                break;
            case 4:
                signout();
                break;

            default:
                break;
        }

    }

    /**
     * Notifies the host only when the action differs from the current one, so choosing the open
     * screen again causes no reload. It still records the choice and toggles the sliding menu in
     * both cases.
     */
    private void settingActionItem(int actionID) {

        if (mActivity.currentSelected != actionID) {
            mSettingCallback.onSettingSelected(actionID);
        }
        mActivity.currentSelected = actionID;
        mActivity.toggle();

    }

    private void signout() {
        // The loading dialog stays up until one of the handler callbacks below dismisses it.
        Alerts.Loading.show(getActivity(), false, null);

        HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {

            @Override
            public void taskFailed(int status_code, String error) {
                // On failure the dialog is dismissed and the app leaves for landing only when
                // Alerts.Loading.isCancel reports false. The success path does both
                // unconditionally.
                if (!Alerts.Loading.isCancel()) {
                    Alerts.Loading.dismiss();
                    startLoginAct();
                }
            }

            @Override
            public void taskCompletedSuccessful(int status_code, String result) {
                Alerts.Loading.dismiss();
                startLoginAct();
            }
        };
        // Sends the stored auth token; startLoginAct clears it only after a callback runs.
        ApiHelper.getInstance().signout(getActivity(),
                AppData.LoginData.authToken, handler);
    }

    private void startLoginAct() {
        // Stored login data is cleared before returning to landing, whatever the server answered,
        // even when the menu is no longer attached.
        AppData.LoginData.clearLoggedData();
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), LandingActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }
}
