// The start command's host, for Robolectric: it starts the backend stand-in, then the app as Android does (the
// Application named in the manifest, then the launcher activity's intent, with optional data and extras), follows
// the activities it starts until the screen settles, prints what the screen shows and writes a PNG of it.
// Run by the README's start command: mvn -B test -Dtest=AppStart [-Dstart.data=URI] [-Dstart.extras=k=v,...].
package com.galrotia.nlstore.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.nlstore.data.NLPrefs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static ShopBackend backend;

    /**
     * Starts the stand-in before the app exists (Robolectric creates NLApp before each test), so that the app's
     * first request meets a running server. One request to it before Robolectric puts Conscrypt first among the
     * security providers keeps the JDK's TLS server answering afterwards.
     */
    @BeforeClass
    public static void start_backend() throws Exception {
        backend = ShopBackend.start();
        HttpsURLConnection first = (HttpsURLConnection) new URL("https://www.shop.example/").openConnection();
        first.setRequestMethod("HEAD");
        first.getResponseCode();
        first.disconnect();
    }

    @AfterClass
    public static void stop_backend() {
        if (backend != null) backend.close();
    }

    /** The launcher's intent for this app, as Android builds it from the manifest. */
    public static Intent launcher_intent() {
        Application app = RuntimeEnvironment.getApplication();
        // This intent carries no flags, while a launcher starts the app with
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(app, info.activityInfo.name);
    }

    /** Creates the content providers the manifest declares, as Android does before the app runs. */
    @SuppressWarnings("unchecked")
    public static void install_providers() throws Exception {
        // The providers are created here only after Robolectric has already made the Application,
        // while Android creates them before Application.onCreate runs.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers)
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
    }

    /** The activities started by run, by class name, for the launch modes that hand a new intent to a running one. */
    private static final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();

    /**
     * Starts an activity as Android does under its manifest launch mode: a running singleTask (or singleInstance)
     * activity, or a singleTop one that is shown, gets the intent through onNewIntent; else a new one is created.
     */
    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent, Activity shown) throws Exception {
        String name = intent.getComponent().getClassName();
        Application app = RuntimeEnvironment.getApplication();
        int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        ActivityController<? extends Activity> running = started.get(name);
        // A running singleTask activity gets the new intent here, but the activities started above
        // it stay, while Android finishes them on such a launch.
        if (running != null && running.get().getApplication() == app && !running.get().isFinishing()
                && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || mode == ActivityInfo.LAUNCH_SINGLE_TOP && running.get() == shown))
            return running.newIntent(intent).get();
        ActivityController<? extends Activity> created = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
        started.put(name, created);
        return created.get();
    }

    /**
     * Starts the intent's activity, then each activity that the shown one starts, until no new one comes and the
     * main looper has been idle for settle_ms (or max_ms have passed). Returns the activity shown last.
     */
    public static Activity run(Intent intent, long settle_ms, long max_ms) throws Exception {
        Activity shown = launch(intent, null);
        long start = System.currentTimeMillis(), last_change = start;
        while (System.currentTimeMillis() - start < max_ms && System.currentTimeMillis() - last_change < settle_ms) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = launch(next, shown);
                last_change = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** The texts of the shown views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** A string extra, or a boolean one for true and false (as a push's flags are read). */
    private static void put_extra(Intent intent, String name, String value) {
        if (value.equals("true") || value.equals("false")) intent.putExtra(name, Boolean.parseBoolean(value));
        else intent.putExtra(name, value);
    }

    @Test
    public void start() throws Exception {
        install_providers();
        if (Boolean.getBoolean("start.returning")) {
            // A device on which the app has run before: the welcome screens were passed and the city is recent.
            NLPrefs.setPrefFirstTime(RuntimeEnvironment.getApplication(), false);
            NLPrefs.prolongCity(RuntimeEnvironment.getApplication());
        }
        Intent intent = launcher_intent();
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) put_extra(intent, extra.substring(0, eq), extra.substring(eq + 1));
        }
        for (String name : System.getProperties().stringPropertyNames())
            if (name.startsWith("start.extra.")) put_extra(intent, name.substring("start.extra.".length()), System.getProperty(name));
        long settle_ms = Long.getLong("start.settle_ms", 4000), max_ms = Long.getLong("start.max_ms", 60000);
        Activity shown = run(intent, settle_ms, max_ms);
        String then = System.getProperty("start.then_data", "");
        if (!then.isEmpty()) {
            // A link opened while the app runs: the launcher's activity again, with the link.
            System.out.println("=== Shown before the link: " + shown.getClass().getName());
            shown = run(launcher_intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(then)), settle_ms, max_ms);
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("=== Shown: " + shown.getClass().getName());
        for (String text : texts(root)) System.out.println("  " + text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog:");
            for (String text : texts(dialog.getWindow().getDecorView())) System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screen: " + png);
    }
}
