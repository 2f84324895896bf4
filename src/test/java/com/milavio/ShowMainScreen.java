/*
 * Starts one activity of the app under Robolectric, follows up to five activities that finish and
 * start another, then prints the view tree of the last one and renders it to a PNG. Setup state
 * comes first: `show` may mark the first run done and grant every requested permission before
 * `firstIntent` picks the starting intent. Each started activity is driven through setup and idle
 * time, and the application's queue of started intents links one pass to the next. `dump` walks
 * the final decor view recursively, and `screenshot` draws the same view into a bitmap.
 */
package com.milavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milavio.logic.PackageLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/**
 * "Start the program": starts the manifest's LAUNCHER activity under Robolectric (or the activity
 * named by -Dscreen=CLASS, with string extras from -Dextras=name=value,name=value; -Dtour=done starts
 * as a later start does, after the tour with its permissions granted), follows the
 * activities it starts while it finishes, prints what the last one shows and writes
 * target/screenshots/NAME.png. Not a test by name (surefire's default includes skip it); run it with
 *   mvn test -Dtest=ShowMainScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMainScreen {

    @Test
    public void show() throws Exception {
        HostParts.register();
        if ("done".equals(System.getProperty("tour"))) {
            // A later start: the tour was completed and its permissions granted.
            PackageLogic.getInstance().setFirstRunDone();
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            String[] permissions = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        Intent intent = firstIntent();
        Activity activity = null;
        // At most five activities are built. The loop ends early when an activity stays open or
        // finishes without starting another. Because `firstIntent` never returns null, at least
        // one pass runs and `activity` is set.
        for (int i = 0; i < 5 && intent != null; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // `setup()` drives the activity through create, start, resume and visible, so its
            // views are attached and measured before the looper runs.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // Moving the main looper three seconds ahead runs work posted with delays up to that
            // time, so a finish or hand-off scheduled on a timer is visible in the check below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            activity = controller.get();
            System.out.println("=== started " + cls.getName() + (activity.isFinishing() ? " (finished)" : ""));
            // A finishing activity is followed by the oldest intent still in the application's
            // started queue. If it started none, the null ends the loop.
            intent = activity.isFinishing() ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
        }
        // The decor view holds the whole window, so the printed size and the screenshot cover
        // everything the activity drew.
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + ") ===");
        dump(root, 0);
        File png = screenshot(root, activity.getClass().getSimpleName());
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }

    private static Intent firstIntent() {
        String screen = System.getProperty("screen");
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        if (screen == null || screen.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            // With no `-Dscreen`, the launcher intent is resolved against the manifest. `get(0)`
            // takes the first match and throws if no activity declares the launcher category.
            List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
            return main.setClassName(packageName, found.get(0).activityInfo.name);
        }
        Intent intent = new Intent().setClassName(packageName, screen);
        String extras = System.getProperty("extras", "");
        // Each entry is split at its first '=' only, so `-Dextras=a=1,b=x=y` puts a→"1" and
        // b→"x=y". Entries with no '=' or a leading '=' (eq ≤ 0) are skipped, including the single
        // empty entry when the property is unset.
        for (String extra : extras.split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
        }
        return intent;
    }

    /** Draws the view into a Bitmap and writes it as target/screenshots/NAME.png. */
    static File screenshot(View root, String name) throws Exception {
        // A width or height of zero makes `createBitmap` throw, so this needs a laid-out view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        // The directory is relative to the working directory. `mkdirs` does nothing when it
        // already exists.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /**
     * Prints one indented line per visible view, two spaces per depth, for example `  TextView
     * #title "Hi" [0,24 1080x63]`. A view that is not VISIBLE is skipped along with its whole
     * subtree.
     */
    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids with no resource entry, such as generated ids, make the lookup throw. The line
            // is then printed without a name.
            try { line.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) line.append(" \"").append(((TextView) v).getText()).append('"');
        // Left and top are relative to the parent, not to the screen.
        line.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
