/*
 * Checks the four-field IP address view: how an int address is split into the fields and read
 * back, and how focus moves between fields while typing.
 */
package com.zaltenor.controler;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IpInputViewTest {
	static final int[] FIELDS = { R.id.IP_1, R.id.IP_2, R.id.IP_3, R.id.IP_4 };

	static EditText field(IpInputView view, int i) {
		return view.findViewById(FIELDS[i]);
	}

	@Test
	public void fieldsHoldTheOctetsFirstInTheLowestByte() {
		// 0x0100A8C0 holds bytes C0 A8 00 01 from the lowest up, which read 192.168.0.1.
		IpInputView view = new IpInputView(RuntimeEnvironment.getApplication(), 0x0100A8C0);
		for (int i = 0; i < 4; i++)
			assertEquals(new String[] { "192", "168", "0", "1" }[i], field(view, i).getText().toString());
		assertEquals(0x0100A8C0, view.GetIp());
		field(view, 3).setText("256");
		// An octet above 255, or an empty field, makes GetIp return 0.
		assertEquals(0, view.GetIp());
		field(view, 3).setText("");
		assertEquals(0, view.GetIp());
	}

	@Test
	public void focusMovesOnAndBack() {
		IpInputView view = new IpInputView(RuntimeEnvironment.getApplication(), 0);
		assertTrue(field(view, 0).isFocused());
		field(view, 0).setText("192");
		assertTrue(field(view, 1).isFocused());
		// A dot ends the field early: it is removed and focus moves on.
		field(view, 1).setText("1.");
		assertEquals("1", field(view, 1).getText().toString());
		assertTrue(field(view, 2).isFocused());
		// Delete in an empty field goes back to the previous field, with the cursor after its last
		// digit.
		field(view, 2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertTrue(field(view, 1).isFocused());
		assertEquals(1, field(view, 1).getSelectionStart());
	}
}
