/*
 * Runs a popup browser over a remote device's storage. It requests either the partition list or
 * one directory's file list over UDP, receives the replies through handleMessage, and shows them
 * in a PopupWindow backed by FileInfoAdapter. show() starts a session from the partition and path
 * held in MainApplication, and onItemClick then moves between partitions, directories and
 * playback. Each request schedules a one-second timeout message tagged with a random id: a
 * matching reply clears the id, while a matching timeout resends, up to 15 times, and then shows
 * an error. run_status gates every message, and exit_music_list or dismissing the popup ends the
 * session.
 */
package com.zaltenor.controler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Random;

public class MusicList implements AdapterView.OnItemClickListener,PopupWindow.OnDismissListener ,View.OnClickListener{

	private MainApplication app = null;
	private Context context = null;
	private Handler MsgHandler = null;
	
	
	/**
	 * True from show() until the session ends; handleMessage ignores every message while it is
	 * false.
	 */
	private boolean run_status = false;
	
	/**
	 * Chooses what the list shows: partitions when true, the entries of cur_path when false. Only
	 * the request methods set it, so it switches when a request is sent, before the reply arrives.
	 */
	private boolean disk_list = false;
	
	
	/**
	 * Ids of the outstanding file and disk requests. Replies and timeouts carrying any other id
	 * are stale and are ignored, and zero marks a request as answered.
	 */
	private int cur_random_id = 0;
	private int disk_random_id = 0;
	
	private PopupWindow window = null;
	
	
	private FileInfoAdapter list_adapter = null;
	private TextView list_title = null;
	private ListView list_context = null;
	/**
	 * Name of the entry to select once the next file list arrives: the directory just left by
	 * going up, or the app's current file at show().
	 */
	private String old_dir = null;
	
	
	/**
	 * Partition, directory type and slash-terminated path being browsed. They are copied from the
	 * app at show() and afterwards change only here, so they can differ from the app's own values.
	 */
	private int cur_partion;
	private byte cur_dir_type;	
	private String cur_path ;	
	
	public MusicList(MainApplication app,Context context,Handler MsgHandler)
	{
		this.MsgHandler = MsgHandler;		
		this.app = app;
		this.context = context;
		
		cur_partion = 0;
		cur_dir_type = 0;
		cur_path = null;
		
		list_adapter = new FileInfoAdapter(this.app,this.context);
	}
	
	/**
	 * Retry count for the current request. Disk and file requests share it, and each new request
	 * resets it.
	 */
	private int repeat_list_time = 0;	
	
	public void handleMessage(Message msg) {

		if (run_status == false ) return;
		
		Log.i("zaltenor", "msg:" + msg.what);
		
		switch(msg.what)
		{
			// current path updated
			case FinalData.active_msg.update_cur_file_info:
				{
					// Redraws only when file rows are shown, both paths are known, and the browser
					// is on the same partition as the app.
					if (disk_list == true || cur_path == null || app.cur_path == null ) break;
					
					if (cur_partion != app.cur_partion) break;
					
					list_adapter.notifyDataSetChanged();
				}
				break;
			// disk list received
			case FinalData.active_msg.update_disk_list:
				{
					// Zeroing the id makes the pending timeout stop matching, which ends the
					// retries.
					disk_random_id = 0;
					if (disk_list == false)
					{
						
						// While files are shown, a new disk list matters only if it no longer
						// contains the partition being browsed; in that case the session closes.
						if (app.cur_disk_list != null)
						{
							int i;
							
							for(i=0;i<app.cur_disk_list.length;i++)
							{
								if (cur_partion == app.cur_disk_list[i].partion_id) break;
							}
							
							if (i>=app.cur_disk_list.length)
							{
								exit_music_list();
							}
						}
						else
						{
							exit_music_list();
						}
						
					}
					else
					{
						// The first reply of a session builds the popup. Later replies reuse it
						// and switch the adapter to partition rows.
						ShowProgreeDialog.CloseProgressDialog();
						if (window == null)
						{
							popAwindow();
						}
						else
						{
							list_adapter.set_is_disk_list(true);
							list_adapter.notifyDataSetChanged();
							
							if (list_title != null)
							{
								list_title.setText(R.string.string_device_list);
							}
						}
					}
				}
				break;
			// disk list request timed out
			case FinalData.active_msg.error_update_disk_list:
				{
					if (msg.getData().getInt("ramdom_id") == disk_random_id)
					{
						// The count starts at 0, so a request is resent 15 times at one-second
						// intervals, and the error dialog appears after about 16 seconds without a
						// reply.
						if(repeat_list_time < 15)
						{
							repeat_disk_list();
						}
						else
						{
							GetListError();
						}
					}			
				}
				break;
			// file list received
			case FinalData.active_msg.update_file_list:
				{
					if (msg.getData().getInt("ramdom_id") == cur_random_id)
					{
						// Clearing the id makes later timeouts and duplicate replies for this
						// request fall through.
						cur_random_id = 0;
						ShowProgreeDialog.CloseProgressDialog();			
							
						list_adapter.set_cur_path(cur_partion, cur_path);
						
						if (window == null)
						{
							popAwindow();
						}
						else
						{
							list_adapter.set_is_disk_list(false);
							list_adapter.notifyDataSetChanged();
							if (list_title != null)
							{									
								// At a partition's root, the title shows the partition name plus a
								// slash, or just "/" if the partition is no longer in the disk
								// list.
								if(cur_path.equals("/"))
								{
									String tmp = GetCurPartionName();
									if (tmp == null) tmp = "/";
									else tmp += "/";
									list_title.setText(tmp);
								}
								else
								{
									list_title.setText(cur_path);
								}	
							}
						}
						
						
						// Row 0 is the go-up row, so entry i of cur_file_list sits at row i + 1.
						// Example: coming back from "rock" found at index 2 selects row 3. A name
						// that is not found falls back to index 0 and selects row 1, and an empty
						// list selects row 0.
						if (list_context != null)
						{
							if (old_dir != null && app.cur_file_list != null)
							{
								int i;
								for(i=0;i<app.cur_file_list.length;i++)
								{
									if (old_dir.equals(app.cur_file_list[i].file_name) == true) break;
								}
								
								if (i>=app.cur_file_list.length) i=0;
								if(app.cur_file_list.length>0)
								{
									list_context.setSelection(i+1);
								}
								else
								{
									list_context.setSelection(i);
								}
							}	
							else
							{
								list_context.setSelection(0);
							}
						}
						
					}
				}
				break;
			// file list request timed out
			case FinalData.active_msg.error_update_file_list:
				{
					if (msg.getData().getInt("ramdom_id") == cur_random_id)
					{
						if(repeat_list_time < 15)
						{
							repeat_file_list();
						}
						else
						{
							GetListError();
						}
					}			
				}
				break;
		}
		Log.i("zaltenor", "msg:" + msg.what +"end");
	}
	
	
	/**
	 * Does nothing while a session is running. With no known partitions it goes straight to the
	 * error dialog. With an empty path it lists the partitions; otherwise it lists the app's
	 * current directory and preselects the app's current file.
	 */
	public void show()
	{
		if (run_status == true) return;
		
		run_status = true;
		
		// app.mutex guards the app's three path fields, so they are copied as one consistent set.
		synchronized (app.mutex) {
			cur_partion = app.cur_partion;
			cur_dir_type = app.cur_dir_type;
			cur_path = new String(app.cur_path);
		}
		
		if (app.cur_disk_list == null || app.cur_disk_list.length == 0)
		{
			
			GetListError();
		}
		else
		{
			if (cur_path == null || cur_path.length() == 0)
			{
				get_disk_list();
			}
			else
			{
				old_dir = app.cur_file;
				get_file_list();
			}
		}
	}
	
	/**
	 * Builds and shows the popup, with the title and rows chosen by disk_list. It is reached only
	 * while window is null, that is, on the first reply after show() or after a dismissal.
	 */
	private void popAwindow()
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		Point screen_point = new Point();		
		// getSize exists only from HONEYCOMB_MR2 on; older versions read the width and height
		// separately.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			((Activity)context).getWindowManager().getDefaultDisplay().getSize(screen_point);
		}
		else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			screen_point.x = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
			screen_point.y = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();	
		}
	
		View parant_view = inflater.inflate(R.layout.activity_play, null);
		
		View view = inflater.inflate(R.layout.music_pop_list,null);
		// Full width and two thirds of the screen height, e.g. 1280 pixels on a screen 1920 pixels
		// tall; the last argument makes the popup focusable.
		if (window == null)	window = new PopupWindow(view, LayoutParams.MATCH_PARENT, screen_point.y * 2 / 3 ,true);
		
		list_title = (TextView)view.findViewById(R.id.music_list_title);
		list_context = (ListView)view.findViewById(R.id.music_list_view);
		
		Button list_close_btn = (Button)view.findViewById(R.id.music_list_close_btn);
		
		if (disk_list == false)
		{
			list_title.setText(cur_path);
		}
		else
		{
			list_title.setText(R.string.string_device_list);			
		}
		list_adapter.set_is_disk_list(disk_list);
		list_context.setAdapter(list_adapter);
		
				
		list_context.setOnItemClickListener(this);
		list_close_btn.setOnClickListener(this);
		
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);		
		window.setOnDismissListener(this);
		window.setTouchable(true);
		window.update();
		window.showAtLocation(parant_view,Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL,0,0);

	}

	/**
	 * In file mode, row 0 goes up and any row p > 0 is entry p - 1. In disk mode, row p is
	 * partition p.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (disk_list == false)
		{
			// the first row goes up one directory
			if (position == 0)
			{
				// Going up from a partition's root returns to the partition list.
				if (cur_path.equals("/")) 
				{
					old_dir = null;
					get_disk_list();
					return;
				}
				
				// cur_path always ends in a slash, so the search skips that last slash. Example:
				// "/music/rock/" gives off = 6, old_dir = "rock" and cur_path = "/music/".
				int off = cur_path.substring(0, cur_path.length() - 1).lastIndexOf("/");
				
				if (off <0) return;
			
				old_dir = cur_path.substring(off+1, cur_path.length() - 1);
				cur_path = cur_path.substring(0,off+1);
				
				// The parent's own type is not kept, so 0 is sent, the same value used for a
				// partition root.
				cur_dir_type = 0;
				get_file_list();
			}
			else
			{
				if (app.cur_file_list == null || position > app.cur_file_list.length ) return;
				
				// Types up to file_type_sacd are opened as directories, appended with a trailing
				// slash. Any other type is sent to the device to play, and the browser then
				// closes.
				if( app.cur_file_list[position -1].file_type <= FinalData.file_type.file_type_sacd )
				{
					cur_path += app.cur_file_list[position -1].file_name + "/";	
					
					cur_dir_type = app.cur_file_list[position -1].file_type;
	
					get_file_list();
				}
				else
				{
					NetworkPacket.send_cmd_play(cur_partion, cur_path, app.cur_file_list[position -1].file_name);	
					exit_music_list();
				}
				
				old_dir = null;
			}
		}
		else
		{
			if (app.cur_disk_list == null) return;
			if (position >= app.cur_disk_list.length) return;
			
			// Choosing a partition starts at its root "/".
			cur_partion = app.cur_disk_list[position].partion_id;
			cur_path = "/";
			cur_dir_type = 0;
			
			get_file_list();
			old_dir = null;
		}
	}
	
	
	/**
	 * Starts a new disk request: a new id, a reset retry count, the progress dialog, then a
	 * timeout message one second later that carries the id.
	 */
	private void get_disk_list()
	{
		disk_list = true;
		
		Random rand = new Random(System.currentTimeMillis());
		
		disk_random_id = rand.nextInt();
		
		repeat_list_time = 0;
		
		ShowProgreeDialog.ShowProgressDialog(context.getString(R.string.string_get_list));
		NetworkPacket.send_disk_list();
		
		Message tmp_msg = new Message();
		Bundle bl = new Bundle();
		tmp_msg.what = FinalData.active_msg.error_update_disk_list;
		bl.putInt("ramdom_id", disk_random_id);
		tmp_msg.setData(bl);
		MsgHandler.sendMessageDelayed(tmp_msg, 1000);
	}
	
	/**
	 * Resends under the same id, so a reply to any earlier send still matches, and schedules the
	 * next timeout.
	 */
	private void repeat_disk_list()
	{
		disk_list = true;
		repeat_list_time++;
		
		NetworkPacket.send_disk_list();
		
		Message tmp_msg = new Message();
		Bundle bl = new Bundle();
		tmp_msg.what = FinalData.active_msg.error_update_disk_list;
		bl.putInt("ramdom_id", disk_random_id);
		tmp_msg.setData(bl);
		MsgHandler.sendMessageDelayed(tmp_msg, 1000);
	}
	
	/**
	 * Works like get_disk_list for the current partition and path, except that the id also travels
	 * in the request. If the packet can't be built, the error dialog appears and no timeout is
	 * scheduled.
	 */
	private boolean get_file_list()
	{
		disk_list = false;
		Random rand = new Random(System.currentTimeMillis());
		repeat_list_time = 0;
		cur_random_id = rand.nextInt();
		
		ShowProgreeDialog.ShowProgressDialog(context.getString(R.string.string_get_list));
		if (NetworkPacket.send_file_list(cur_partion, cur_dir_type, cur_path, cur_random_id) == false)
		{
			GetListError();
			return false;
		}
		
		Message tmp_msg = new Message();
		Bundle bl = new Bundle();
		tmp_msg.what = FinalData.active_msg.error_update_file_list;
		bl.putInt("ramdom_id", cur_random_id);
		tmp_msg.setData(bl);
		MsgHandler.sendMessageDelayed(tmp_msg, 1000);
		
		return true;
	}
	
	private boolean repeat_file_list()
	{
		disk_list = false;
		repeat_list_time++;
		if (NetworkPacket.send_file_list(cur_partion, cur_dir_type, cur_path, cur_random_id) == false)
		{
			GetListError();
			return false;
		}
		
		Message tmp_msg = new Message();
		Bundle bl = new Bundle();
		tmp_msg.what = FinalData.active_msg.error_update_file_list;
		bl.putInt("ramdom_id", cur_random_id);
		tmp_msg.setData(bl);
		MsgHandler.sendMessageDelayed(tmp_msg, 1000);
		
		return true;
	}
	
	/**
	 * Looks up cur_partion in the disk list; returns null when the list is missing or the
	 * partition is not in it.
	 */
	private String GetCurPartionName()
	{
		if (app.cur_disk_list == null) return null;
		
		int i;
		for(i=0;i<app.cur_disk_list.length;i++)
		{
			if (app.cur_disk_list[i].partion_id == cur_partion) break;
		}
		
		if (i == app.cur_disk_list.length) return null;
		
		return app.cur_disk_list[i].partion_name;
	}
	
	/**
	 * The dialog can't be cancelled, so its OK button is the only way out, and pressing it ends
	 * the session.
	 */
	private void GetListError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		ShowProgreeDialog.CloseProgressDialog();
		builder.setMessage(context.getString(R.string.string_get_list_error));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.string_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exit_music_list();
			}
		});
		
		builder.show();
	}
	
	void exit_music_list()
	{
		run_status = false;
		// Closed here too, since with no popup yet no onDismiss follows.
		ShowProgreeDialog.CloseProgressDialog();
		if (window != null)
		{
			window.dismiss();
		}
	}

	@Override
	public void onDismiss() {
		run_status = false;
		ShowProgreeDialog.CloseProgressDialog();
		window = null;
	}

	/**
	 * Only the close button is registered for clicks, so any click here dismisses the popup, and
	 * onDismiss then ends the session.
	 */
	@Override
	public void onClick(View v) {
		if(window != null)
		{
			window.dismiss();
		}
	}
}
