/*
 * Builds the whole screen in code and switches between a sign-in form and an account view that has
 * a connect button, according to the shared Controller's signedIn flag. A self-rescheduling ticker
 * on the main thread calls update() every 500 ms. update() copies Controller fields into the
 * widgets, or rebuilds everything through render() when the sign-in state has flipped. Connecting
 * first asks the system for VPN consent. The consentPending flag blocks a second request while
 * that screen is open, survives recreation through the saved bundle, and is cleared in
 * onActivityResult, which then starts the connection.
 */
package com.lansara.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainActivity extends Activity {
    /**
     * VPN_REQUEST is the request code passed with the consent intent and checked in
     * onActivityResult, so other results are ignored.
     */
    private static final int GREEN = 0xFF34D399, AMBER = 0xFFFBBF24, CYAN = 0xFF22D3EE, BG = 0xFF081321, CARD = 0xFF101F31, LINE = 0xFF294056, INK = 0xFFE7EFF9, MUTED = 0xFF9AAFC4, VPN_REQUEST = 41;

    /**
     * Bound to the main looper, so ticker and every update() run on the UI thread and may touch
     * views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Controller controller;
    /**
     * True from launching the consent screen until its result arrives; while set, the power button
     * is disabled and its click does nothing.
     */
    private boolean consentPending;
    /**
     * Holds !controller.signedIn as of the last render(); it tells update() which group of widget
     * fields is populated.
     */
    private boolean renderedLogin;
    private EditText username, password;
    /**
     * Fields for the layout not currently shown stay null; update() uses renderedLogin to touch
     * only the populated ones.
     */
    private TextView status, signIn, power, refresh, signOut, message, details;
    /**
     * Polls the Controller rather than waiting for callbacks, so any change to its fields shows up
     * within about half a second.
     */
    private final Runnable ticker = new Runnable() { public void run() { update(); handler.postDelayed(this, 500); } };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        controller = ((MirlaxApp) getApplication()).controller;
        // Restoring the flag keeps the power button disabled if the activity is recreated while
        // the consent screen is still up.
        consentPending = state != null && state.getBoolean("vpnConsent");
        // Keeps the screen out of screenshots and the recents preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        render();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("vpnConsent", consentPending);
        super.onSaveInstanceState(state);
    }

    /**
     * Removing before posting keeps repeated onStart calls from starting two parallel tick chains;
     * onStop ends polling while the screen is hidden.
     */
    @Override protected void onStart() { super.onStart(); handler.removeCallbacks(ticker); handler.post(ticker); }
    @Override protected void onStop() { handler.removeCallbacks(ticker); super.onStop(); }

    /**
     * Rounds to whole pixels, e.g. 18 dp at density 2.75 is 49.5 and becomes 50 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius));
        // A stroke of 0 means no border at all, so a fully transparent stroke colour cannot be
        // requested.
        if (stroke != 0) d.setStroke(dp(2), stroke); return d;
    }
    /**
     * A state list uses the first entry whose states match, so disabled overrides pressed, pressed
     * overrides focused, and only focus shows the given stroke colour; otherwise the border is
     * LINE.
     */
    private StateListDrawable interactive(int fill, int stroke, int radius) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{-android.R.attr.state_enabled}, shape(0xFF172333, LINE, radius));
        d.addState(new int[]{android.R.attr.state_pressed}, shape(0xFF23455A, CYAN, radius));
        d.addState(new int[]{android.R.attr.state_focused}, shape(fill, stroke, radius));
        d.addState(new int[0], shape(fill, LINE, radius)); return d;
    }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }
    private LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.HORIZONTAL); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private void add(LinearLayout parent, View child, int height, int topDp) {
        // Negative heights pass through unchanged as MATCH_PARENT (-1) or WRAP_CONTENT (-2); zero
        // or more is treated as dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height >= 0 ? dp(height) : height);
        params.topMargin = dp(topDp); parent.addView(child, params);
    }
    private TextView button(String label, boolean primary, Runnable action) {
        TextView out = text(label, 16, primary ? BG : INK, true); out.setGravity(Gravity.CENTER);
        out.setPadding(dp(12), dp(10), dp(12), dp(10)); out.setMinHeight(dp(48));
        // Primary buttons get a cyan fill with dark text and a white focus ring; others get a card
        // fill with a cyan focus ring.
        out.setBackground(interactive(primary ? CYAN : CARD, primary ? Color.WHITE : CYAN, 14));
        out.setFocusable(true); out.setClickable(true); out.setOnClickListener(v -> action.run()); return out;
    }
    private LinearLayout panel() {
        LinearLayout out = col(); out.setPadding(dp(18), dp(16), dp(18), dp(16));
        out.setBackground(shape(CARD, LINE, 20)); return out;
    }
    private EditText field(String description, boolean password) {
        EditText out = new EditText(this); out.setTextColor(INK); out.setHintTextColor(MUTED); out.setTextSize(17);
        out.setSingleLine(true); out.setHint(description); out.setContentDescription(description);
        // The variation or flag must be combined with TYPE_CLASS_TEXT to form a valid input type.
        out.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT);
        // Save is disabled so typed credentials are not written into the saved instance state;
        // autofill is turned off where the API supports it.
        out.setPadding(dp(14), dp(8), dp(14), dp(8)); out.setBackground(interactive(BG, CYAN, 12)); out.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) out.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return out;
    }

    private void render() {
        // Every widget reference is cleared first, so nothing from the previous layout is reused
        // after setContentView swaps the tree.
        renderedLogin = !controller.signedIn; username = password = null; status = signIn = power = refresh = signOut = message = details = null;
        boolean wide = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG); scroll.setClipToPadding(false);
        // Pads the scroll view by the system bars and cutout, plus the keyboard on API 30 and
        // above, so content stays visible; the insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout root = col(); root.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout content = col();
        content.setPadding(dp(wide ? 28 : 18), dp(wide ? 12 : 24), dp(wide ? 28 : 18), dp(20));
        // Content is capped at 500 dp in portrait or 920 dp in landscape, or the screen width if
        // that is smaller; at density 3 on a 1080 px portrait screen, max is 1500 and the width is
        // 1080.
        int max = dp(wide ? 920 : 500); root.addView(content, new LinearLayout.LayoutParams(Math.min(max, getResources().getDisplayMetrics().widthPixels), LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout top = row(); ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.app_icon);
        top.addView(mark, new LinearLayout.LayoutParams(dp(46), dp(46)));
        TextView name = text("LANSARA", 23, INK, true); LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        weight.leftMargin = dp(10); top.addView(name, weight); top.addView(text("BETA 0.2", 11, MUTED, true));
        add(content, top, -2, 0);
        LinearLayout location = row(); location.setPadding(dp(16), dp(12), dp(16), dp(12)); location.setBackground(interactive(CARD, CYAN, 16));
        ImageView flag = new ImageView(this); flag.setImageResource(R.drawable.poland); flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
        location.addView(flag, new LinearLayout.LayoutParams(dp(40), dp(30))); LinearLayout labels = col();
        weight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); weight.leftMargin = dp(14); location.addView(labels, weight);
        labels.addView(text("Poland — Warsaw", 17, INK, true));
        labels.addView(text("VPN location", 13, MUTED, false));
        location.addView(text("›", 28, CYAN, true));
        location.setFocusable(true); location.setClickable(true); location.setContentDescription("Poland, Warsaw. Choose location");
        location.setOnClickListener(view -> chooseLocation()); add(content, location, -2, 14);

        // In landscape the two columns sit side by side with equal weight and an 18 dp gap; in
        // portrait they stack.
        LinearLayout columns = wide ? row() : col(); columns.setGravity(Gravity.TOP); add(content, columns, -2, 16);
        LinearLayout left = col(), right = col();
        if (wide) { columns.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); p.leftMargin = dp(18); columns.addView(right, p); }
        else { columns.addView(left, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); columns.addView(right, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); }

        if (renderedLogin) {
            TextView title = text("Welcome back", wide ? 30 : 28, INK, true); add(left, title, -2, wide ? 12 : 0);
            TextView sub = text(wide ? "Sign in to your account and connect in one tap." : "Sign in to your account.", wide ? 16 : 15, MUTED, false);
            add(left, sub, -2, wide ? 10 : 4);
            LinearLayout card = panel(); add(card, text("USERNAME", 12, MUTED, true), -2, 0);
            username = field("Username", false); add(card, username, 50, 8); add(card, text("PASSWORD", 12, MUTED, true), -2, 14);
            password = field("Password", true); add(card, password, 50, 8);
            CheckBox show = new CheckBox(this); show.setText("Show password"); show.setTextColor(MUTED); show.setFocusable(true);
            // Switching between visible and hidden password types, then moving the cursor back to
            // the end of the text.
            show.setOnCheckedChangeListener((button, checked) -> { password.setInputType((checked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT); password.setSelection(password.length()); });
            add(card, show, -2, 6); signIn = button("Sign in", true, () -> {
                String user = username.getText().toString().trim(), secret = password.getText().toString();
                // Username is trimmed but the password is not; the message is only stored on the
                // Controller and appears on the next tick.
                if (user.isEmpty() || secret.isEmpty()) { controller.message = "Enter your username and password."; return; }
                InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); keyboard.hideSoftInputFromWindow(password.getWindowToken(), 0);
                // The field is cleared before login so the secret does not stay in the widget.
                password.setText(""); controller.login(user, secret);
            }); add(card, signIn, 52, 8); add(right, card, -2, wide ? 0 : 16);
        } else {
            LinearLayout hero = panel(); hero.setGravity(Gravity.CENTER_HORIZONTAL);
            status = text("Disconnected", 24, MUTED, true); status.setGravity(Gravity.CENTER); add(hero, status, -2, 0);
            power = button("CONNECT", false, () -> {
                // While up, the button disconnects; otherwise it connects only when nothing is
                // busy and no consent request is pending.
                if (controller.up) controller.disconnect(false);
                else if (!controller.busy && !consentPending) {
                    // A null consent intent means permission is already granted, so the code
                    // connects immediately without launching anything.
                    Intent consent = VpnService.prepare(this);
                    if (consent == null) controller.connect();
                    else { consentPending = true; try { startActivityForResult(consent, VPN_REQUEST); } catch (Exception e) { consentPending = false; controller.message = "VPN permission unavailable on this device."; } }
                }
            }); power.setTextSize(19); power.setGravity(Gravity.CENTER);
            // mutate() gives this button its own drawable state, so the tinting in update() does
            // not affect other uses of the icon.
            Drawable icon = getDrawable(R.drawable.ic_power).mutate(); icon.setBounds(0,0,dp(30),dp(30)); power.setCompoundDrawables(null, icon, null, null);
            power.setCompoundDrawablePadding(dp(8)); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(wide ? 120 : 150), dp(wide ? 120 : 150));
            pp.topMargin = dp(14); pp.bottomMargin = dp(6); hero.addView(power, pp); add(left, hero, -2, 0);
            LinearLayout account = panel(); add(account, text("YOUR ACCOUNT", 12, CYAN, true), -2, 0);
            add(account, text(controller.username, 22, INK, true), -2, 8); details = text("", 15, INK, false); details.setLineSpacing(dp(5), 1); add(account, details, -2, 10);
            // Refresh is disabled while the tunnel is up and whenever the Controller is busy (see
            // update()).
            refresh = button("Refresh account", false, controller::refresh); add(account, refresh, 48, 12);
            signOut = button("Sign out", false, () -> controller.disconnect(true)); add(account, signOut, 48, 10); add(right, account, -2, wide ? 0 : 14);
        }
        message = text("", 14, MUTED, false); message.setGravity(Gravity.CENTER);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Insets are requested again because the new scroll view replaces the old one, focus goes
        // to the location row for key navigation, and update() fills in live values right away.
        add(content, message, -2, 14); setContentView(scroll); scroll.requestApplyInsets(); location.requestFocus(); update();
    }

    /**
     * Shows the only available location; both the row and Done just dismiss, and no selection
     * state changes. FLAG_SECURE is set again because the dialog has its own window.
     */
    private void chooseLocation() {
        final Dialog dialog = new Dialog(this); LinearLayout card = panel();
        add(card, text("Choose location", 24, INK, true), -2, 0);
        add(card, text("Available locations", 14, MUTED, false), -2, 6);
        LinearLayout poland = row(); poland.setPadding(dp(16), dp(12), dp(16), dp(12)); poland.setBackground(interactive(CARD, CYAN, 16));
        ImageView flag = new ImageView(this); flag.setImageResource(R.drawable.poland); flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
        poland.addView(flag, new LinearLayout.LayoutParams(dp(40), dp(30))); LinearLayout labels = col();
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); weight.leftMargin = dp(14); poland.addView(labels, weight);
        labels.addView(text("Poland — Warsaw", 17, INK, true)); labels.addView(text("Selected location", 13, MUTED, false));
        poland.addView(text("✓", 28, CYAN, true));
        poland.setFocusable(true); poland.setClickable(true); poland.setContentDescription("Poland, Warsaw. Selected location");
        poland.setOnClickListener(view -> dialog.dismiss());
        add(card, poland, -2, 18); add(card, button("Done", true, dialog::dismiss), 52, 18); dialog.setContentView(card);
        if (dialog.getWindow() != null) { dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); }
        // The width is set after show() so it applies to the created window: 460 dp, or the screen
        // width minus 32 dp if that is narrower.
        dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(Math.min(dp(460), getResources().getDisplayMetrics().widthPixels - dp(32)), WindowManager.LayoutParams.WRAP_CONTENT);
        poland.requestFocus();
    }

    /**
     * Called on every tick and after each render(); it returns right after rebuilding, because
     * render() itself calls update() again.
     */
    private void update() {
        // renderedLogin holds !signedIn from the last render, so equality means the sign-in state changed.
        if (renderedLogin == controller.signedIn) { render(); return; }
        // Text is replaced only when it differs, so the polite live region is not updated every
        // 500 ms with the same message.
        if (message != null && !message.getText().toString().equals(controller.message)) message.setText(controller.message);
        if (renderedLogin) { signIn.setEnabled(!controller.busy); username.setEnabled(!controller.busy); password.setEnabled(!controller.busy); signIn.setText(controller.busy ? "Signing in…" : "Sign in"); return; }
        // Green when the status reads exactly "Connected", amber while up but not yet connected,
        // and cyan when down.
        status.setText(controller.status); int color = controller.status.equals("Connected") ? GREEN : controller.up ? AMBER : CYAN;
        status.setTextColor(color); power.setText(controller.up ? "DISCONNECT" : "CONNECT");
        // The tag caches the last colour, so the background and tint are rebuilt only when the
        // colour changes; index 1 is the top icon set in render().
        if (!Integer.valueOf(color).equals(power.getTag())) { power.setTag(color); power.setBackground(interactive(0xFF132A37, color, 100)); power.setTextColor(color); power.getCompoundDrawables()[1].setTint(color); }
        // Enabled only when idle with no consent pending, and either up (so it can disconnect) or
        // with access and an available location.
        power.setEnabled(!controller.busy && !consentPending && (controller.up || controller.access && controller.locationAvailable));
        signOut.setEnabled(!controller.busy); refresh.setEnabled(!controller.busy && !controller.up);
        details.setText("Plan: " + controller.plan + "\nStatus: " + controller.accountStatus + "\nExpires: " + controller.expiry + "\nDevices: " + controller.devices);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The flag is cleared for any result of the consent request, whether granted or not.
        super.onActivityResult(request, result, data); if (request != VPN_REQUEST) return; consentPending = false;
        if (result == RESULT_OK) controller.connect();
        else controller.message = "VPN permission declined. Select Connect to try again.";
    }
    /**
     * Back sends the task to the background instead of finishing the activity, so the ticker
     * simply stops in onStop.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }
}
