/*
 * Starts the app's launcher activity under Robolectric and renders its window to a PNG file. The
 * activity is found the way a launcher finds it, by asking the package manager for a MAIN/LAUNCHER
 * intent limited to this package; the first match is built, laid out at 480 by 800 pixels and
 * drawn into a bitmap. NATIVE graphics mode makes the drawing put real pixels into the picture.
 */
package com.ixlatec.team.sport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;

import com.ixlatec.stub.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as its launcher does, under Robolectric, and writes a picture of the first
 * screen to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Contacts queries resolve to the stub provider, as in the team screen tests.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Only the first match is used; get(0) throws if no launcher activity is declared.
		Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

		View screen = activity.getWindow().getDecorView();
		// Exact measure specs force the decor view to the bitmap's size before it is laid out and
		// drawn.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target", "start.png");
		// The target folder must already exist; try-with-resources closes the stream even if
		// compress throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
		System.out.println("Started " + launcher.getName() + "; its screen is in " + png.getAbsolutePath());
	}
}
