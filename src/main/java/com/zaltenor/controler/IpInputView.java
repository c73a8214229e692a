/*
 * Shows four EditText fields for an IPv4 address and converts between them and one int that keeps
 * the first octet in its lowest byte. The constructor fills the fields from that int and gives
 * each field a MyTextWatcher that also knows its neighbours; GetIp packs the fields back. Zero
 * stands for no address both ways: it leaves the fields empty on input and is returned for any
 * unusable entry.
 */
package com.zaltenor.controler;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IpInputView extends LinearLayout
{
	private View            inflate;
	private EditText[]      ip_edit; 
	private MyTextWatcher[] mTextWatcher;

	public IpInputView(Context context,int ip){
		super(context);
		int   loop;
		int   index=0;

		ip_edit = new EditText[4];
		mTextWatcher = new MyTextWatcher[4];

		inflate = inflate(getContext(), R.layout.ip_input, this);

		ip_edit[0]= (EditText) inflate.findViewById(R.id.IP_1);
		ip_edit[1]= (EditText) inflate.findViewById(R.id.IP_2);
		ip_edit[2]= (EditText) inflate.findViewById(R.id.IP_3);
		ip_edit[3]= (EditText) inflate.findViewById(R.id.IP_4);


		if (ip != 0){
			for(loop=0;loop<3;loop++){
				// Byte loop of ip is octet loop+1, so ip 0x0101A8C0 fills the fields with 192,
				// 168, 1 and 1.
				int data = (ip>>(loop*8))&0xFF;
				String text = String.valueOf(data);
				ip_edit[loop].setText(text);
				ip_edit[loop].setSelection(text.length());   
			}

			int data = (ip>>24)&0xFF;
			// A zero last byte leaves the fourth field empty, so 0x0001A8C0 shows 192, 168 and 1
			// and leaves the last octet to be typed.
			if(data != 0){
				String text = String.valueOf(data);
				ip_edit[3].setText(text);
				ip_edit[3].setSelection(text.length());  
			}
			// With a preset address focus goes to the last field, otherwise to the first.
			index=3;
		}

		// Each watcher gets its own field plus the previous and next field, with null at either
		// end.
		mTextWatcher[0]=new MyTextWatcher(ip_edit[0],null,ip_edit[1]);
		mTextWatcher[1]=new MyTextWatcher(ip_edit[1],ip_edit[0],ip_edit[2]);
		mTextWatcher[2]=new MyTextWatcher(ip_edit[2],ip_edit[1],ip_edit[3]);
		mTextWatcher[3]=new MyTextWatcher(ip_edit[3],ip_edit[2],null);

		for(loop=0;loop<4;loop++){
			ip_edit[loop].addTextChangedListener(mTextWatcher[loop]);
			ip_edit[loop].setOnKeyListener(mTextWatcher[loop]);
		}

		ip_edit[index].requestFocus();

	}

	public int GetIp(){
		String text_1=ip_edit[0].getText().toString();
		String text_2=ip_edit[1].getText().toString();
		String text_3=ip_edit[2].getText().toString();
		String text_4=ip_edit[3].getText().toString();

		int data_1,data_2,data_3,data_4;	
		try{	
			data_1 = Integer.parseInt(text_1);
			data_2 = Integer.parseInt(text_2);
			data_3 = Integer.parseInt(text_3);
			data_4 = Integer.parseInt(text_4);
		}catch(Exception e){
			return 0;
		}

		if( data_1>0xFF || data_2>0xFF || data_3>0xFF || data_4>0xFF ){
			return 0;
		}

		// The masks keep each octet in its own byte, so 192, 168, 1 and 1 pack to 0x0101A8C0, the
		// same value the constructor unpacks.
		return (data_1<<0)&0xFF | (data_2<<8)&0xFF00 | (data_3<<16)&0xFF0000 | (data_4<<24)&0xFF000000;
	}

	public void SetMessage(String msg){
		TextView text = ((TextView) inflate.findViewById(R.id.Message));
		text.setText(msg);
	}
}
