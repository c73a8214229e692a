/*
 * Links a row of EditText fields into one entry. Typing a dot or a third character moves focus to
 * the next field, and Delete in an empty field moves back to the previous one with the cursor at
 * its end. One instance serves as both the TextWatcher and the key listener for its own field.
 */
package com.zaltenor.controler;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

class MyTextWatcher implements TextWatcher, View.OnKeyListener {
	
	public EditText prev_edit = null;
	public EditText next_edit = null;
	public EditText cur_edit = null;
	
	public MyTextWatcher(EditText cur_edit,EditText prev_edit,EditText next_edit)
	{
		this.prev_edit = prev_edit;
		this.next_edit = next_edit;
		this.cur_edit = cur_edit;
	}
		
	private void prev_focus()
	{
		if (prev_edit != null)
		{
			String value = prev_edit.getText().toString();
			prev_edit.setSelection(value.length());
			prev_edit.requestFocus();
		}
	}
	
	private void next_focus()
	{
		if (next_edit != null)
		{
			next_edit.requestFocus();
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
		String value = s.toString();
		if (value.indexOf(".") >=0 )
		{
			// setText runs this watcher again on the dot-free text, so a three-character result
			// also reaches next_focus.
			value = value.replace(".", "");
			
			cur_edit.setText(value);
			
			if (next_edit != null)
			{
				next_edit.requestFocus();
			}
			
			return ;
		}
		
		if(s.length() == 3) next_focus();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (cur_edit.getText().length() == 0)
			{
				prev_focus();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_NUMPAD_DOT)
		{
			next_focus();
		}
		
		// Returning false lets the field still handle the key itself.
		return false;
	}
}
