/*
 * Starts the stub server, builds the manifest's launcher activity under Robolectric with native
 * graphics so views really draw, and saves its screen as target/launch.png. Only when the user
 * property is set does it fill and tap the login form, wait on SecondActivity until its balance
 * text is filled, and save that screen as well. The server is stopped in finally whichever step
 * fails.
 */
package plus.sbs.NTIT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import plus.sbs.NTIT.server.StubServer;

/**
 * The host's part of the start command (README), outside the test run: starts stubs/server,
 * launches the manifest's launcher activity in Robolectric and writes a PNG of the screen it shows.
 * With -Duser=NAME -Dpass=PASSWORD it then logs in there as a user does and writes the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        StubServer server = new StubServer().start();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Looks the launcher up from the manifest instead of naming a class; get(0) throws if
            // no activity matches.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0).get(0);
            main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            // setup() takes the activity through create, start, resume and visible, so the decor
            // view is attached and laid out before shoot measures it.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
            shoot(screen, "launch.png");
            if (System.getProperty("user") != null) {
                AppDriver.type(screen, R.id.et_user_name, System.getProperty("user"));
                AppDriver.type(screen, R.id.et_password, System.getProperty("pass"));
                AppDriver.tap(screen, R.id.btn_login);
                Activity dashboard = AppDriver.follow(screen, SecondActivity.class);
                // Waits for a non-empty balance text, the sign used here that the dashboard has
                // filled in its data, so the shot shows it.
                AppDriver.waitFor(() -> dashboard.findViewById(R.id.user_balance) != null
                        && ((android.widget.TextView) dashboard.findViewById(R.id.user_balance)).length() > 0);
                shoot(dashboard, "dashboard.png");
            }
        } finally {
            server.stop();
        }
    }

    private static void shoot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + file);
    }
}
