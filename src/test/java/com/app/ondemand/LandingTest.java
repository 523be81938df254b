/*
 * Checks that the landing screen's sign-up button starts SignupActivity and finishes the landing
 * screen, and that its login button starts LoginActivity.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

	@Rule
	public ServerRule rule = new ServerRule();

	@Test
	public void eachButtonOpensItsScreen() throws Exception {
		// The landing screen is built with the intent that StartTest.launch() returns.
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, StartTest.launch()).setup().get();
		landing.findViewById(R.id.signupButton).performClick();
		assertEquals(SignupActivity.class.getName(),
				shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
		assertTrue(landing.isFinishing());

		// A fresh landing activity is built for the login button because the first one is already
		// finishing.
		landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		landing.findViewById(R.id.loginButton).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
	}
}
