package net.torravo.home.rustyhama;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1, J2 and J3 through LoginActivity's own screen against the Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends DashboardHarness {
    private Activity login;

    private View on(String text) {
        View view = find(login.getWindow().getDecorView(), text);
        assertTrue("login shows " + text, view != null);
        return view;
    }

    private void type(String hint, String value) {
        ((EditText) on(hint)).setText(value);
    }

    private String status() {
        return String.join("|", texts(login.getWindow().getDecorView()));
    }

    /** Waits until LoginActivity opened the dashboard, and checks the stored pairing. */
    private void assertDashboardOpened(String pin) throws Exception {
        ShadowActivity shadow = shadowOf(login);
        waitFor(() -> login.isFinishing());
        assertTrue(shadow.getNextStartedService().getComponent().getClassName().endsWith("DeviceForegroundService"));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(SessionStore.hasPairedDevice(login));
        assertEquals(pin, SessionStore.getPrefs(login).getString("rustyhama_certificate_pin", ""));
    }

    private void startLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type("Home Assistant URL (HTTPS)", server.url());
    }

    @Test
    public void pairsByCodeAfterRefusingAnIncompleteAndAWrongCode() throws Exception {
        startLogin();
        ((CheckBox) on("Accept insecure certificate (unsafe; legacy Android only)")).setChecked(true);
        type("8-digit pairing code", "1234");
        on("Pair device").performClick();
        assertEquals("Enter the complete 8-digit code", ShadowToast.getTextOfLatestToast());

        String wrong = server.pairingCode().equals("00000000") ? "11111111" : "00000000";
        type("8-digit pairing code", wrong);
        on("Pair device").performClick();
        waitFor(() -> status().contains("invalid or already used"));

        type("8-digit pairing code", server.pairingCode());
        on("Pair device").performClick();
        assertDashboardOpened("");
        assertTrue(SessionStore.getPrefs(login).getBoolean("ha_ignore_ssl", false));
    }

    @Test
    public void pairsByQrCodeAndRefusesOtherCodes() throws Exception {
        startLogin();
        on("Scan QR code").performClick();
        Intent scan = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "hello"));
        waitFor(() -> status().contains("This is not a RustyHAMA pairing QR code"));

        shadowOf(login).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, server.qrPayload()));
        assertDashboardOpened(server.publicKeyPin());
    }

    @Test
    public void trustAndPinConfirmsTheCertificateAndPairs() throws Exception {
        startLogin();
        type("8-digit pairing code", server.pairingCode());
        on("Pair device").performClick();
        waitFor(() -> texts(screenOf(login)).stream().anyMatch(t -> t.contains(server.publicKeyPin())));
        find(screenOf(login), "Trust and pin").performClick();
        assertDashboardOpened(server.publicKeyPin());
    }

}
