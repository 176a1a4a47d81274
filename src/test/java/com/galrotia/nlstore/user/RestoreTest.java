/*
 * Walks LoginRestoreActivity through the phone, code and success steps. submit types into a field,
 * presses submit_button, and waits until the backend has logged any new request, RestoreVM's
 * progress is off and the expected block is visible. The code and the new password are read back
 * from the backend's SMS log by sms. The new password then signs in through the shared sign-in
 * step.
 */
package com.galrotia.nlstore.user;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.LoginRestoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Password restore: LoginRestoreActivity and RestoreVM against the backend stand-in, then sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class RestoreTest {

    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
    }

    @After
    public void stop() {
        backend.close();
    }

    /** The last SMS text "sent" to the phone that matches the pattern: its first group. */
    private String sms(String phone, String pattern) {
        List<String> sent = backend.sms;
        // Only the last SMS is matched, with the phone and ": " taken literally. matches needs the
        // whole text to fit; an empty log is matched as "" and fails with the log printed.
        Matcher m = Pattern.compile(Pattern.quote(phone + ": ") + pattern).matcher(sent.isEmpty() ? "" : sent.get(sent.size() - 1));
        assertTrue(sent.toString(), m.matches());
        return m.group(1);
    }

    private void submit(LoginRestoreActivity activity, int field, String text, int shown) {
        ((EditText) activity.findViewById(field)).setText(text);
        // Any new request counts, not only restore ones, so the visible block in the condition
        // matters too.
        int before = backend.requests.size();
        activity.findViewById(R.id.submit_button).performClick();
        assertTrue("answered", waitFor(() -> backend.requests.size() > before
                && !app().getRestoreVM().progress_subject.getValue()
                && activity.findViewById(shown).getVisibility() == View.VISIBLE, 8000));
    }

    private static String text(LoginRestoreActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void codeFromSmsSetsNewPasswordThatSignsIn() {
        LoginRestoreActivity activity = Robolectric.buildActivity(LoginRestoreActivity.class).setup().get();

        // An unknown phone keeps the phone block shown, with the error under it.
        submit(activity, R.id.phone_field, "+7 900 000-00-00", R.id.phone_block);
        assertEquals("Пользователь с таким номером телефона не найден.", text(activity, R.id.phone_error));

        submit(activity, R.id.phone_field, "+7 916 555-12-34", R.id.code_block);
        // The SMS log uses the normalized number: +7 916 555-12-34 becomes +79165551234.
        String code = sms("+79165551234", "Код для восстановления пароля: (\\d{4})");
        // One more than the real code, wrapped and padded to four digits: 9999 gives 0000, so it
        // never equals the code.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);

        // A wrong code keeps the code block visible, with its error text.
        submit(activity, R.id.code_field, wrong, R.id.code_block);
        assertEquals("Неверный код подтверждения.", text(activity, R.id.code_error));

        submit(activity, R.id.code_field, code, R.id.code_block);
        // On success a dialog is shown, and a second SMS with the new password becomes the last
        // one in the log.
        Dialog ok = ShadowDialog.getLatestDialog();
        assertTrue("the screen reports success", ok != null && ok.isShowing());
        String password = sms("+79165551234", "Ваш новый пароль: (\\w+)");
        ok.findViewById(R.id.ok_button).performClick();
        assertTrue(activity.isFinishing());

        // Signs in with login 1000123 and the password from the SMS; the full name confirms the
        // restored account.
        assertEquals("Иванова Мария Петровна", signIn("1000123", password).full_name);
    }
}
