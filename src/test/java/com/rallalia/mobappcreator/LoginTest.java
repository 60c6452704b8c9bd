/*
 * Exercises the login gate and the login, register and phone forms against a config where the
 * login section is active. configWithLogin prepares that config before each test, send clicks a
 * form button and waits for the outcome, and the tests pass each started intent's result back by
 * hand with receiveResult. The last test swaps the app's server for a local recorder to check how
 * the forms send their fields.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.Login.LoginFormView;
import com.rallalia.mobappcreator.Login.LoginVC;
import com.rallalia.mobappcreator.Login.PhoneRegisterFormView;
import com.rallalia.mobappcreator.Login.RegisterFormView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	// The sample's LoginVC section moved from sections_off to the end of sections: the saved config and the served one.
	@Before
	public void configWithLogin() {
		// The served config stays edited across tests, so once section 126 has moved the edit is
		// skipped; the saved config is still written every time.
		String conf = server.config();
		if (!conf.contains("\"sections_off\": []")) {
			// Cuts the section from its opening brace to the first closing brace after it, so the
			// section must hold no nested object. Emptying sections_off leaves its old closing
			// bracket before the final brace, which the regex removes.
			int login = conf.indexOf("{\"sectionID\": \"126\"");
			String section = conf.substring(login, conf.indexOf("}", login) + 1);
			conf = conf.replace(section, "").replace("\"sections_off\": [", "\"sections_off\": []").replaceFirst("\\s*\\]\\s*\\}\\s*$", "}");
			// Puts the section back as the last element of sections, found by the tab-indented end
			// of that array just before sections_startup; if that text is not found, nothing is
			// inserted.
			conf = conf.replace("\t],\n\t\"sections_startup\"", "\t\t," + section + "\n\t],\n\t\"sections_startup\"");
			server.setConfig(conf);
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE)
			.edit().putString("appConfig", conf).commit();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	// Clicks the button and waits for the form to finish or to show a message; the message, or null when it finished.
	private static String send(final Activity form, int button) throws Exception {
		// Clears earlier toasts so a message from a previous send is not taken for this click's.
		ShadowToast.reset();
		form.findViewById(button).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing() || ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// Null means the form finished; when it both finished and showed a toast, finishing wins.
		return form.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
	}

	private static Intent result(Activity a) {
		return new Intent().putExtra("code", shadowOf(a).getResultCode());
	}

	@Test
	public void theLoginGateShowsTheIntroPagesAndASuccessfulLoginOpensTheHomeMenu() throws Exception {
		// With the login section active, MainActivity starts LoginVC instead of the menu.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent gate = nextActivity(main);
		assertEquals(LoginVC.class.getName(), gate.getComponent().getClassName());
		final Activity login = open(gate);
		// The pager gets its adapter asynchronously, so the test waits for it before counting the
		// two intro pages.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) login.findViewById(R.id.pager);
				return pager.getAdapter() != null;
			}
		});
		assertEquals(2, ((ViewPager) login.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, login.findViewById(R.id.indicator).getVisibility());

		login.findViewById(R.id.login_btn).performClick();
		Intent formIntent = shadowOf(login).getNextStartedActivity();
		assertEquals(LoginFormView.class.getName(), formIntent.getComponent().getClassName());
		Activity form = open(formIntent);
		type(form, R.id.email_edit, "demo@sampleapp.example");
		type(form, R.id.password_edit, "demo123");
		assertEquals(null, send(form, R.id.login_form_button));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// The form's OK result is handed to the gate by hand, which then finishes; its own result
		// code goes to MainActivity, which moves on to the grid menu.
		shadowOf(login).receiveResult(formIntent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		shadowOf(main).receiveResult(gate, shadowOf(login).getResultCode(), null);
		assertEquals(GridMenuActivity.class.getName(), nextActivity(main).getComponent().getClassName());
	}

	@Test
	public void theIntroPagesShowAgainWhenTheGateIsRecreatedOnRotation() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<LoginVC> gate = Robolectric.buildActivity(LoginVC.class, nextActivity(main)).setup();
		// Checks the two pages on the first instance and, after one recreate, on the new instance
		// gate.get() returns.
		for (int k = 0; k < 2; k++) {
			final Activity login = gate.get();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ((ViewPager) login.findViewById(R.id.pager)).getAdapter() != null;
				}
			});
			assertEquals(2, ((ViewPager) login.findViewById(R.id.pager)).getAdapter().getCount());
			if (k == 0)
				gate.recreate();
		}
	}

	@Test
	public void formsRefuseBadFieldsWithTheirMessageAndTheServersAnswerDecides() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity login = open(new Intent(app, LoginFormView.class));
		// Each step corrects one field and expects the next refusal: an address without a dotted
		// domain, the three-letter password abc, then a well-formed password the server rejects
		// with its own message.
		type(login, R.id.email_edit, "demo@sampleapp");
		assertEquals(app.getString(R.string.login_form_wrong_email), send(login, R.id.login_form_button));
		type(login, R.id.email_edit, "demo@sampleapp.example");
		type(login, R.id.password_edit, "abc");
		assertEquals(app.getString(R.string.login_form_wrong_password), send(login, R.id.login_form_button));
		type(login, R.id.password_edit, "wrong1");
		assertEquals("Wrong e-mail or password", send(login, R.id.login_form_button));

		Activity register = open(new Intent(app, RegisterFormView.class));
		// Registration refuses a one-letter name and an address already registered; a new address
		// succeeds with RESULT_OK and starts the phone step.
		type(register, R.id.name_edit, "A");
		assertEquals(app.getString(R.string.register_form_wrong_name), send(register, R.id.register_form_button));
		type(register, R.id.name_edit, "Ana Tester");
		type(register, R.id.email_edit, "demo@sampleapp.example");
		type(register, R.id.password_edit, "secret");
		assertEquals("This e-mail is already registered", send(register, R.id.register_form_button));
		type(register, R.id.email_edit, "ana@sampleapp.example");
		assertEquals(null, send(register, R.id.register_form_button));
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		Intent phoneStep = shadowOf(register).getNextStartedActivity();
		assertEquals(PhoneRegisterFormView.class.getName(), phoneStep.getComponent().getClassName());

		Activity phone = open(phoneStep);
		type(phone, R.id.area_edit, "11");
		// A number with a dash is refused with wrong_phone, and the digits-only one goes through.
		type(phone, R.id.phone_edit, "12-34");
		assertEquals(app.getString(R.string.wrong_phone), send(phone, R.id.confirm_button));
		type(phone, R.id.phone_edit, "5551234");
		assertEquals(null, send(phone, R.id.confirm_button));

		// the new account logs in
		login = open(new Intent(app, LoginFormView.class));
		type(login, R.id.email_edit, "ana@sampleapp.example");
		type(login, R.id.password_edit, "secret");
		assertEquals(null, send(login, R.id.login_form_button));
	}

	@Test
	public void formsPostTheEmailAndPasswordInTheBodyNotInTheUrl() throws Exception {
		// a server that answers "ok" and keeps each request as method, URL and body
		final List<String[]> seen = new ArrayList<String[]>();
		// Port 0 lets the system pick a free port; the handler records method, URI and body of
		// each request and always answers status ok, so every form step succeeds.
		HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", ex -> {
			seen.add(new String[] {ex.getRequestMethod(), ex.getRequestURI().toString(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
			byte[] ok = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, ok.length);
			ex.getResponseBody().write(ok);
			ex.close();
		});
		recorder.start();
		// The app takes its server address from this property; the finally block stops the
		// recorder and points the property back at the shared test server even when a step fails.
		System.setProperty("mobappcreator.server", "http://127.0.0.1:" + recorder.getAddress().getPort());
		try {
			Context app = RuntimeEnvironment.getApplication();
			Activity login = open(new Intent(app, LoginFormView.class));
			type(login, R.id.email_edit, "demo@sampleapp.example");
			type(login, R.id.password_edit, "demo123");
			assertEquals(null, send(login, R.id.login_form_button));
			Activity register = open(new Intent(app, RegisterFormView.class));
			type(register, R.id.name_edit, "Ana Tester");
			type(register, R.id.email_edit, "ana@sampleapp.example");
			type(register, R.id.password_edit, "secret");
			assertEquals(null, send(register, R.id.register_form_button));
			Activity phone = open(shadowOf(register).getNextStartedActivity());
			type(phone, R.id.area_edit, "11");
			type(phone, R.id.phone_edit, "5551234");
			assertEquals(null, send(phone, R.id.confirm_button));
		} finally {
			recorder.stop(0);
			System.setProperty("mobappcreator.server", server.url());
		}
		// The three requests must arrive in order login, register and registerPhone, each a POST
		// whose URL holds neither password nor email and whose body carries m= with the method
		// name and the password typed for it.
		String[] methods = {"loginModule_login", "loginModule_register", "loginModule_registerPhone"};
		assertEquals(3, seen.size());
		for (int k = 0; k < 3; k++) {
			assertEquals("POST", seen.get(k)[0]);
			assertFalse(seen.get(k)[1], seen.get(k)[1].contains("password") || seen.get(k)[1].contains("email"));
			assertTrue(seen.get(k)[2], seen.get(k)[2].contains("m=" + methods[k]) && seen.get(k)[2].contains("password=" + (k == 0 ? "demo123" : "secret")));
		}
	}
}
