package com.zaltenor.controler;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import player.PlayerStandIn;

/**
 * The start: Robolectric does the phone's part and the player stand-in plays the device.
 * mvn -q test -Dtest=StartApp [-Dseconds=30] [-Ddisks=folder,folder]
 * Prints what the screen and any open dialog show each time that changes, then writes
 * target/screen.png. The app's clock (the main looper's) moves with real time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void run() throws Exception {
		String disks = System.getProperty("disks", "");
		Thread device = new Thread(() -> {
			try {
				PlayerStandIn.main(disks.isEmpty() ? new String[0] : disks.split(","));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		device.setDaemon(true);
		device.start();

		ShadowChoreographer.setPaused(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		RemoteCase.wifi(controller.get(), true);
		controller.create().start().postCreate(null).visible().resume();
		View screen = controller.get().getWindow().getDecorView();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		String shown = "";
		while (System.currentTimeMillis() < end) {
			RemoteCase.run(100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			String now = "screen:" + texts(screen);
			if (dialog != null && dialog.isShowing())
				now += "\n  dialog:" + texts(dialog.getWindow().getDecorView());
			if (!now.equals(shown))
				System.out.println(shown = now);
			Thread.sleep(100);
		}

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.pause();
	}

	/** The texts that a person reads on a view tree, buttons left out. */
	static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && !(view instanceof Button))
			return ((TextView) view).getText().length() == 0 ? "" : " | " + ((TextView) view).getText();
		String all = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all += texts(((ViewGroup) view).getChildAt(i));
		return all;
	}
}
