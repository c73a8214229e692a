/*
 * Checks the file-list adapter's rows against the application's shared state (cur_file_list,
 * cur_partion, cur_path, cur_file) and the folder passed to set_cur_path. Each row is read back as
 * its text, its colour in hex and the resource name of its icon, so one string shows all three.
 * ffff8000 marks the playing entry and ffffffff the others.
 */
package com.zaltenor.controler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileInfoAdapterTest {
	MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
	FileInfoAdapter adapter = new FileInfoAdapter(app, app);

	/** A row's text, its colour, and the drawable of its icon. */
	String row(int position) {
		View view = adapter.getView(position, null, null);
		TextView text = view.findViewById(R.id.file_name);
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) view.findViewById(R.id.file_icon)).getDrawable();
		// Disk rows have no icon drawable and print as a dash.
		Bitmap bitmap = icon == null ? null : icon.getBitmap();
		return text.getText() + " " + Integer.toHexString(text.getCurrentTextColor()) + " "
				+ (bitmap == null ? "-" : app.getResources().getResourceEntryName(shadowOf(bitmap).getCreatedFromResId()));
	}

	static FileList file(int type, String name) {
		FileList file = new FileList();
		file.file_type = (byte) type;
		file.file_name = name;
		return file;
	}

	@Test
	public void filesGetTheirIconsAndThePlayingOnesAreHighlighted() {
		// With no list loaded, only the back row is counted.
		assertEquals(1, adapter.getCount());
		app.cur_file_list = new FileList[] { file(0, "rock"), file(1, "live.cue"), file(6, "b.flac"), file(6, "c.flac") };
		app.cur_partion = 1;
		app.cur_path = "/music/rock/";
		app.cur_file = "b.flac";
		adapter.set_cur_path(1, "/music/");
		// Four entries plus the back row at position 0.
		assertEquals(5, adapter.getCount());
		assertEquals("返回 ffffffff icon_return", row(0));
		// At /music/ the folder rock is highlighted because the playing path /music/rock/ runs
		// through it on the same partition.
		assertEquals("rock ffff8000 icon_dir", row(1));
		assertEquals("live.cue ffffffff icon_cd", row(2));
		assertEquals("b.flac ffffffff icon_music", row(3));
		adapter.set_cur_path(1, "/music/rock/");
		assertEquals("rock ffffffff icon_dir", row(1));
		assertEquals("b.flac ffff8000 icon_music", row(3));
		assertEquals("c.flac ffffffff icon_music", row(4));
		// Partition 2 is not the playing one (1), so nothing is highlighted even with the same
		// path.
		adapter.set_cur_path(2, "/music/rock/");
		assertEquals("b.flac ffffffff icon_music", row(3));
	}

	@Test
	public void theDiskBeingPlayedIsHighlighted() {
		adapter.set_is_disk_list(true);
		// In disk-list mode there is no back row, so an empty disk list counts 0.
		assertEquals(0, adapter.getCount());
		DiskList usb = new DiskList(), sd = new DiskList();
		usb.partion_id = 1;
		usb.partion_name = "USB";
		sd.partion_id = 2;
		sd.partion_name = "SD";
		app.cur_disk_list = new DiskList[] { usb, sd };
		app.cur_partion = 2;
		assertEquals(2, adapter.getCount());
		assertEquals("USB ffffffff -", row(0));
		assertEquals("SD ffff8000 -", row(1));
	}
}
