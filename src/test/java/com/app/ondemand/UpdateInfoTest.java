/*
 * One Robolectric test of the update-info screen. It runs the splash screen, then creates and
 * signs in an account through ServerRule and opens AccountUpdateInfo in UPDATE_INFO mode. It
 * checks the fields filled from the signed-in user, changes the phone and name, submits and waits
 * for the success dialog. It then reads the account back from the server with a second sign-in and
 * confirms that the dialog's action closes the screen.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {

	@Rule
	public ServerRule rule = new ServerRule();

	@Test
	public void theFormIsFilledFromTheUserAndTheChangeIsStored() throws Exception {
		StartTest.launch();
		ServerRule.account("member@mail.example", true);
		ServerRule.login("member@mail.example");
		// The extra chooses the update-info mode of the screen, whose dialog title is checked
		// below.
		Intent intent = new Intent().putExtra(AccountUpdateInfo.PARAMS_TYPE, AccountUpdateInfo.UPDATE_INFO);
		final AccountUpdateInfo screen = Robolectric.buildActivity(AccountUpdateInfo.class, intent).setup().get();
		EditText phone = (EditText) screen.findViewById(R.id.phoneEditText);
		assertEquals("5550101", phone.getText().toString());
		assertEquals("member@mail.example", ((EditText) screen.findViewById(R.id.emailEditText)).getText().toString());
		assertEquals("94401", ((EditText) screen.findViewById(R.id.zipEditText)).getText().toString());

		phone.setText("5550199");
		((EditText) screen.findViewById(R.id.nameEditText)).setText("Alex Member");
		// ApiServer.updateUser runs the same email and password checks as registration, so this
		// request only succeeds if the screen sends the password and its confirmation along with
		// the changed fields.
		screen.findViewById(R.id.rightButton).performClick();

		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Update User Info successfully!".equals(ServerRule.dialogText(R.id.dlgContent1));
			}
		});
		assertEquals(screen.getString(R.string.accinfo_update_info), ServerRule.dialogText(R.id.dlgTitle));
		// The app's in-memory user takes the new phone number from the server's answer.
		assertEquals("5550199", AppData.LoginData.USER.phoneNumber);
		// A second sign-in reuses the account's existing token in ApiServer, and the answer gives
		// the stored name under "name", although the update request sets it through "username".
		JSONObject stored = ServerRule.login("member@mail.example");
		assertEquals("5550199", stored.getString("phone_number"));
		assertEquals("Alex Member", stored.getString("name"));
		ServerRule.clickAction();
		assertTrue(screen.isFinishing());
	}
}
