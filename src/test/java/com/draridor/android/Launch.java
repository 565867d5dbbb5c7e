package com.draridor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): the app started on a phone under Robolectric as Android starts it,
 * against the API server from stubs/ in-process. Prints the screen it shows after the splash and
 * saves a picture of it as target/launch.png. Not a test: surefire runs it only when named
 * (mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		try {
			// what a phone has: a GPS fix, a network, the Google Maps app
			TestSupport.gpsFix(40.60, -111.63, 2600, System.currentTimeMillis());
			ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			PackageInfo maps = new PackageInfo();
			maps.packageName = "com.google.android.apps.maps";
			shadowOf(TestSupport.app().getPackageManager()).installPackage(maps);

			Activity shown = ScreenTestSupport.launch().get();

			System.out.println("Showing: " + shown.getClass().getSimpleName());
			for (String text : ScreenTestSupport.visibleTexts(shown.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
			View screen = shown.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File png = new File("target/launch.png");
			try (OutputStream out = new FileOutputStream(png)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved: " + png.getPath() + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
		} finally {
			TestSupport.stopServer();
		}
	}
}
