/*
 * Robolectric tests that drive MainActivity through sign-in, account refresh, sign-out and the VPN
 * tunnel, against stubs/AccountService.java run as a separate JVM before each test and killed
 * after it. Two shadows replace the VPN platform: Device hands TunnelService one end of a pipe as
 * its interface, and Protect makes protect a no-op. Controller works on background threads, so
 * each check polls through until, which also advances the paused main looper so the activity's
 * polling can run. Views are looked up by their text, hint or content description with a recursive
 * walk of the window.
 */
package com.lansara.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/** Drives the app from MainActivity against the stand-in account service, started from stubs/ for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Device.class, MainActivityTest.Protect.class})
public class MainActivityTest {
    /** The device's TUN interface: a pipe whose other end the test writes packets into. */
    @Implements(VpnService.Builder.class)
    public static class Device {
        /**
         * Static because Robolectric makes the shadow instances itself; each establish replaces
         * it, so after a reconnect it holds the second interface's pipe.
         */
        static ParcelFileDescriptor[] pipe;
        @Implementation protected ParcelFileDescriptor establish() throws IOException { pipe = ParcelFileDescriptor.createPipe(); return pipe[0]; }
    }

    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        /**
         * Answers true and does nothing with the socket; TunnelService ignores the result anyway.
         */
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }

    // Opened with truncation on each start, so after a restart the log holds only the new
    // process's output and until waits for its own startup line.
    private static final File LOG = new File("target/stub.log");
    private Process stub;
    private Application app;
    private Activity activity;

    // The application is fetched first because startStub reads the port from its string resource.
    @Before public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startStub();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Waiting for exit frees the port for the next start; tests also call it mid-test to make the
    // service stop answering or, with a restart, forget every session it held.
    @After public void stopStub() throws InterruptedException { stub.destroy(); stub.waitFor(); }

    private void startStub() throws Exception {
        // The same address Controller.service uses, so the app's HTTP calls and TunnelService's
        // UDP handshake both reach this process.
        String port = String.valueOf(URI.create(app.getString(R.string.account_service)).getPort());
        // Uses the running JDK's launcher in single-file source mode; the relative path resolves
        // against the test's working directory.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AccountService.java", port)
                .redirectErrorStream(true).redirectOutput(LOG).start();
        until(() -> log().contains("account service on port"));
    }

    // An unreadable or missing log reads as empty, so until simply keeps polling.
    private static String log() {
        try { return Files.readString(LOG.toPath()); } catch (IOException e) { return ""; }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms of real time for background threads and the stub, then runs 100
        // ms of main-looper work; after 200 rounds, about 10 s, the final assert fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        assertTrue(done.getAsBoolean());
    }

    // Depth-first, checking a view before its children, so the first match in layout order wins;
    // null when nothing matches.
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    private TextView text(String value) { return find(activity.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().equals(value)); }
    private EditText field(String hint) { return find(activity.getWindow().getDecorView(), EditText.class, v -> hint.equals(String.valueOf(v.getHint()))); }
    // Throws NullPointerException when no details text is on screen.
    private String details() { return find(activity.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().startsWith("Plan:")).getText().toString(); }

    // Does not wait; callers poll for the outcome.
    private void signIn(String user, String password) {
        field("Username").setText(user); field("Password").setText(password); text("Sign in").performClick();
    }

    private void signedIn(String user) throws InterruptedException {
        // Any user other than alice is given bob's password.
        signIn(user, user.equals("alice") ? "wonderland" : "builder");
        until(() -> text("YOUR ACCOUNT") != null);
        assertNotNull(text(user));
    }

    /** Presses the power button and answers the system's consent screen. */
    private void pressConnect(int consent) {
        // With the account signed in, the click starts the system's consent activity for a result.
        text("CONNECT").performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, consent, null);
    }

    private ServiceController<TunnelService> connect() {
        pressConnect(Activity.RESULT_OK);
        // Robolectric does not run started services itself, so the test builds TunnelService from
        // the intent the activity started and delivers start id 1, which Connection later passes
        // to stopSelf.
        return Robolectric.buildService(TunnelService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test public void signsInShowsTheAccountRefreshesItAndSignsOut() throws Exception {
        assertNotNull(text("Welcome back"));
        signedIn("alice");
        assertEquals("Plan: Premium\nStatus: Active\nExpires: 2099-12-31\nDevices: 1 of 5", details());
        // A second login as alice makes a second session in the stub, which counts sessions per
        // account, so the refreshed details go from 1 of 5 to 2 of 5.
        Controller elsewhere = new Controller(app);
        elsewhere.login("alice", "wonderland");
        until(() -> elsewhere.signedIn);
        text("Refresh account").performClick();
        until(() -> details().endsWith("Devices: 2 of 5"));
        text("Sign out").performClick();
        until(() -> text("Welcome back") != null);
    }

    @Test public void refusesEmptyFieldsWrongPasswordsAndAServiceThatDoesNotAnswer() throws Exception {
        // Empty fields are refused before any request is made.
        text("Sign in").performClick();
        until(() -> text("Enter your username and password.") != null);
        signIn("alice", "wrong");
        until(() -> text("Wrong username or password.") != null);
        // With nothing listening, the connection fails with an IOException, which Controller
        // reports as the service not answering.
        stopStub();
        signIn("alice", "wonderland");
        until(() -> text("The account service did not answer.") != null);
        assertNotNull(text("Welcome back"));
    }

    @Test public void anEndedSessionSignsOutOnRefresh() throws Exception {
        signedIn("alice");
        // The restarted stub has no sessions, so GET /account answers 401 and Controller signs out
        // with its own message.
        stopStub(); startStub();
        text("Refresh account").performClick();
        until(() -> text("Your session has ended. Sign in again.") != null && text("Welcome back") != null);
    }

    // The landscape qualifier loads the landscape layout; nothing here needs the stub or
    // background threads, so no polling is used.
    @Test @Config(qualifiers = "land")
    public void showsThePasswordAndTheLocationDialogInLandscape() {
        EditText password = field("Password");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        text("Show password").performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        find(activity.getWindow().getDecorView(), View.class, v -> "Poland, Warsaw. Choose location".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().equals("Done")).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test public void connectsRelaysPacketsDisconnectsAndSignsOutWhileConnected() throws Exception {
        signedIn("alice");
        ServiceController<TunnelService> service = connect();
        until(() -> text("Connected") != null);
        // A 28-byte buffer whose first byte marks it as an IPv4 packet; TunnelService reads it
        // from the interface's read end and sends it as one datagram.
        byte[] packet = new byte[28];
        packet[0] = 0x45;
        new FileOutputStream(Device.pipe[1].getFileDescriptor()).write(packet);
        until(() -> log().contains("packet from alice 10.77.0.2: 28 bytes"));
        text("DISCONNECT").performClick();
        until(() -> text("Disconnected") != null && text("CONNECT") != null);
        // Closing the tunnel closed the interface end, so reading its descriptor now throws.
        assertThrows(IllegalStateException.class, Device.pipe[0]::getFd);
        // The reconnect reaches the same service, as when the system has not yet destroyed it.
        pressConnect(Activity.RESULT_OK);
        // Start id 2 on the same service makes a new Connection, with a new socket and a new
        // Device.pipe.
        service.startCommand(0, 2);
        until(() -> text("Connected") != null);
        text("Sign out").performClick();
        until(() -> text("Welcome back") != null);
        // Signing out while connected closes the tunnel first; the assert checks the second
        // interface, since pipe was replaced at reconnect.
        assertThrows(IllegalStateException.class, Device.pipe[0]::getFd);
    }

    @Test public void declinedConsentStartsNoTunnel() throws Exception {
        signedIn("alice");
        pressConnect(Activity.RESULT_CANCELED);
        until(() -> text("VPN permission declined. Select Connect to try again.") != null);
        // Declined consent must not start TunnelService at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void aRefusedSessionEndsDisconnected() throws Exception {
        signedIn("alice");
        // The app still holds its old token, which the restarted stub's UDP handshake does not
        // know, so it answers "refused Unknown session."
        stopStub(); startStub();
        connect();
        until(() -> text("The VPN endpoint refused the session: Unknown session.") != null && text("Disconnected") != null);
        // Controller.ended clears busy, so CONNECT is enabled again.
        assertTrue(text("CONNECT").isEnabled());
    }

    @Test public void anExpiredAccountCannotConnect() throws Exception {
        signedIn("bob");
        // The stub reports an expired account with access false, which keeps CONNECT disabled.
        assertTrue(details().contains("Status: Expired"));
        assertFalse(text("CONNECT").isEnabled());
    }
}
