/*
 * Starts one screen the way the launcher would, renders it to target/screen.png and prints a text
 * view of it. The activity comes either from the manifest's first launcher or from -Dscreen.
 * ScreenHost supplies the application, the clips and pump, which runs before anything is read. The
 * printout lists the toolbar title, each visible list row with a marker when its state view shows,
 * the current track and times, the play/pause button and the stored shuffle and repeat modes.
 */
package com.mivorio.dev663676.app661982;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The README's start command: {@code mvn -q test -Dtest=StartApp [-Dscreen=Audio187034]} starts a
 * screen (by default the manifest's first launcher) in Robolectric through the manifest, draws it
 * into target/screen.png and prints what it shows. Surefire's default includes do not match this
 * class, so a plain {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        // Limited to the app's own package, so only its launcher activities are listed.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(launch, 0);
        String screen = System.getProperty("screen", "");
        // With no -Dscreen the first launcher is used, and if there is none get(0) throws. With
        // -Dscreen=Audio187034 the name becomes the package plus ".Audio187034".
        String name = screen.isEmpty() ? launchers.get(0).activityInfo.name : host.app.getPackageName() + "." + screen;
        launch.setClassName(host.app, name);
        // Passes the simple class name, the text after the last dot.
        host.withClips(name.substring(name.lastIndexOf('.') + 1));

        // setup() runs the lifecycle through resume and visible() attaches the window, so the
        // decor view has a size to draw. asSubclass throws if the name is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().visible().get();
        host.pump();

        View decor = activity.getWindow().getDecorView();
        // The qualifiers give 360 × 640 dp at xhdpi (2x), so the bitmap is 720 × 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder shown = new StringBuilder();
        shown.append("Screen ").append(name).append(" -> ").append(png.getAbsolutePath()).append('\n');
        shown.append("Title: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // " > " marks a row whose row_state view is visible; other rows are indented by three
            // spaces.
            shown.append(row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE ? " > " : "   ")
                    .append(text(row, R.id.row_title)).append(" | ").append(text(row, R.id.row_description)).append('\n');
        }
        shown.append("Now: ").append(text(activity, R.id.track_title)).append("  ").append(text(activity, R.id.time_current))
                .append(" / ").append(text(activity, R.id.time_total)).append('\n');
        // The screens draw the shuffle and repeat indicators from these stored modes
        SharedPreferences modes = host.app.getSharedPreferences("com.mivorio.dev663676.app661982.AudioActivity", 0);
        // A visible play view is printed as "Play", a hidden one as "Pause". With no stored modes
        // the defaults SEQUENTIAL and OFF are printed.
        shown.append("Button: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause")
                .append("; shuffle ").append(modes.getString("PLAYLIST_MODE", "SEQUENTIAL"))
                .append("; repeat ").append(modes.getString("REPEAT_MODE", "OFF")).append('\n');
        System.out.print(shown);
    }

    private static CharSequence text(Object parent, int id) {
        // An Activity and a View both find by id. The cast throws if the id names a view that is
        // not a TextView.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
