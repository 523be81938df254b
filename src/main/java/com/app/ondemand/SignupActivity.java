/*
 * Runs a two-step sign-up flow in signup_container. Step 1 is added on first creation with the
 * launch extras, moveToStep2 replaces it with step 2 on a named back-stack entry, and backToStep1
 * pops that entry. gotoSearchAct leaves for the search screen and closes sign-up.
 */
package com.app.ondemand;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.app.ondemand.fragment.SignupStep1Fragment;
import com.app.ondemand.fragment.SignupStep2Fragment;

public class SignupActivity extends FragmentActivity {
	public String nameInput = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_layout);
		// Check that the activity is using the layout version with
		// the signup_container
		if (findViewById(R.id.signup_container) != null) {
			// On re-creation the fragment manager restores the step fragment, so adding step 1
			// again would stack a second one.
			if (savedInstanceState != null) {
				return;
			}

			SignupStep1Fragment firstFragment = new SignupStep1Fragment();
			firstFragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.signup_container, firstFragment)
					.commit();
		}
	}

	public void moveToStep2(int feeChargeType) {
		SignupStep2Fragment frag = new SignupStep2Fragment();

		Bundle data = new Bundle();
		data.putInt(AppData.FEE_CHARGE_TYPE, feeChargeType);
		frag.setArguments(data);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		String tag = SignupStep2Fragment.class.getName();

		transaction.replace(R.id.signup_container, frag);

		// The entry name is the step 2 class name, the same one backToStep1 pops inclusively to
		// return to step 1.
		transaction.addToBackStack(tag);
		transaction.commit();
	}
	
    public void gotoSearchAct() {
        // Skips the launch once finishing has begun, and finish keeps the back key from returning
        // to sign-up.
        if (!isFinishing()) {
            Intent i = new Intent(this, SearchSlidingFragmentActivity.class);
            startActivity(i);
            finish();
        }
    }

	public void backToStep1() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack(SignupStep2Fragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
