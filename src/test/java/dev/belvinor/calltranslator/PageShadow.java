/*
 * A Robolectric WebView shadow that records every script passed to evaluateJavascript, with
 * helpers the tests share. start launches MainActivity with an empty record, call invokes the
 * page's AndroidBridge object by reflection, ringtoneIsPlayable registers the raw ringtone with
 * the MediaPlayer shadow, and await polls the main looper until a probe succeeds. The static
 * script list is shared by every WebView in the process and is cleared only by start.
 */
package dev.belvinor.calltranslator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records every script the app hands to a WebView, with its callback (robolectric.properties). */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    /**
     * The list is static, so it holds scripts from every WebView until start clears it.
     * Copy-on-write lets await stream it while more scripts are added.
     */
    static final List<Map.Entry<String, ValueCallback<String>>> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Map.entry throws on a null key or value, so a null callback becomes a no-op. Tests can
        // then call the recorded callback without a null check.
        scripts.add(Map.entry(script, callback == null ? v -> { } : callback));
        // Calling super keeps ShadowWebView's own record of the last evaluated script.
        super.evaluateJavascript(script, callback);
    }

    /** Starts MainActivity as Android does, with the page's recorded scripts cleared. */
    static MainActivity start(android.content.Intent intent) {
        // Clearing before setup stops scripts from an earlier test from matching this test's
        // await.
        scripts.clear();
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        android.content.Intent first = shadowOf(activity).peekNextStartedActivity();
        // If setup first started a permission request, it is popped here, so the next started
        // activity a test reads is one the app started itself.
        if (first != null && first.getAction().endsWith("REQUEST_PERMISSIONS")) shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    /** Calls the AndroidBridge interface as the page does. */
    static Object call(MainActivity activity, String method, Object... args) {
        Object bridge = ((PageShadow) shadowOf((WebView) activity.findViewById(R.id.webview))).getJavascriptInterface("AndroidBridge");
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            // Methods match on name and argument count only, and the first match wins. For
            // example, call(activity, "googleSignIn") picks a zero-argument googleSignIn.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    // getMethods lists public methods even when their declaring class is not
                    // public, and such a class would block invoke without this.
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    // This also wraps an exception thrown inside the bridge method, which arrives
                    // as InvocationTargetException.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no AndroidBridge." + method);
    }

    /** Lets Robolectric's MediaPlayer play the app's raw ringtone, a one-second sound. */
    static void ringtoneIsPlayable() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // MediaInfo(1000, 0) is a duration of 1000 ms with no preparation delay, keyed to the same
        // android.resource URI the app plays.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app,
                        android.net.Uri.parse("android.resource://" + app.getPackageName() + "/raw/ringtone")),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the main looper until a script containing the fragment arrives, and returns it. */
    static Map.Entry<String, ValueCallback<String>> await(String fragment) {
        return await(fragment, () -> scripts.stream().filter(e -> e.getKey().contains(fragment)).findFirst().orElse(null));
    }

    /**
     * A probe result of null or Boolean.FALSE means not yet, and any other value ends the wait and
     * is returned. Each round runs pending main-looper tasks, then sleeps 20 ms, within a
     * 15-second wall-clock limit. On timeout or interrupt, fail throws with every recorded script
     * listed, so the return null is never reached.
     */
    static <T> T await(String what, java.util.function.Supplier<T> probe) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = probe.get();
            if (found != null && !Boolean.FALSE.equals(found)) return found;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        fail("not seen: " + what + " in " + scripts.stream().map(Map.Entry::getKey).toList());
        return null;
    }
}
