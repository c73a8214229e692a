/*
 * Runs a background thread that talks to a playback device over UDP and turns its replies into
 * Handler messages for the UI. run first loops for up to ten seconds. It sends device-find and
 * then disk-list requests until both replies arrive, then waits until one second has passed before
 * asking for the play UI. After that it sends a heartbeat each second and reports a disconnect
 * after five seconds without a datagram. Every reply goes through the one shared receive buffer:
 * run reads the 4-byte opcode and 2-byte payload length, and a parse method reads the payload,
 * stores results on the MainApplication and posts an update message.
 */
package com.zaltenor.controler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NetworkRecv extends Thread{
	
	private MainApplication app			=null;
	private Context context				=null;
	private Handler MsgHandler			=null;
	/**
	 * One receive buffer is reused for every datagram; run reads the header from it and the parse
	 * methods go on reading the payload from the same position, so they must run right after the
	 * header reads.
	 */
	private ByteBuffer recv_buf			=null;
	/**
	 * Cleared by another thread to end both loops in run; volatile so the change is seen at the
	 * next loop check.
	 */
	public volatile boolean thread_run	=false;
	
	public NetworkRecv(MainApplication app, Context ctx, Handler handler){
		recv_buf = ByteBuffer.allocate(1472);	
		// All opcodes, lengths and numeric fields from the device are read little-endian.
		recv_buf.order(ByteOrder.LITTLE_ENDIAN);
		MsgHandler = handler;
		this.app = app;
		context = ctx;
		thread_run = true;
	}

	@Override
	public void run(){
		boolean devce_info_recived = false;
		boolean disk_list_recived  = false;
		
		//tell ui to enter discover device stage, so it can make different ui for that
		send_progress_msg(R.string.discover_device);
		
		// Both the ten-second discovery limit and the one-second minimum below count from this
		// moment, so the limit covers the whole discovery, not each retry.
		long tm_start = System.currentTimeMillis();
		//find device
		while(thread_run){		
			if(tm_start + 10000 <= System.currentTimeMillis()){
				MsgHandler.sendEmptyMessage(FinalData.active_msg.error_device_not_find);
				return;
			}
			
			// Requests go out in order: device-find until the device info reply arrives, then
			// disk-list until the disk list arrives.
			if(!devce_info_recived)
				NetworkPacket.send_device_find();
			else if(!disk_list_recived)
				NetworkPacket.send_disk_list();
			
			// A non-positive result means nothing was received, so the loop re-checks the timeout
			// and resends.
			if(NetworkPacket.recv_udp_packet(recv_buf, 500) <= 0)
				continue;
				
			// Six bytes is the smallest header, a 4-byte opcode plus a 2-byte payload length;
			// shorter datagrams are dropped.
			if(recv_buf.limit() < 6)
				continue;

			int opcode = recv_buf.getInt();
			switch(opcode){
			// A current-path reply is stored but does not count toward finishing discovery.
			case FinalData.net_ctrl_cmd.cmd_cur_path:
				parse_cur_path(recv_buf.getShort());
				break;
			case FinalData.net_ctrl_cmd.cmd_disk_list:
				parse_disk_list(recv_buf.getShort());
				disk_list_recived = true;
				
				break;
			case FinalData.net_ctrl_cmd.cmd_device_info:
				parse_device_info(recv_buf.getShort());
				devce_info_recived = true;
				break;
			
			default:
				break;
			}
			
			if(devce_info_recived && disk_list_recived)
				break;
		}
		
		// A reply can only be missing here when thread_run was cleared, so the thread ends without
		// posting anything.
		if(!(devce_info_recived && disk_list_recived))
			return;
		
		//wait until at least one second has passed since discovery started
		long tm_now = System.currentTimeMillis();
		// Keeps the discovery stage visible for at least one second; e.g. if both replies came
		// after 300 ms, this sleeps about 700 ms before the play UI is shown.
		while(tm_start + 1000 > tm_now){
			thread_sleep(tm_start + 1000 - tm_now);
			tm_now = System.currentTimeMillis();
		}
		MsgHandler.sendEmptyMessage(FinalData.active_msg.ui_show_play_ui);
		
		//enter recv data loop now
		long tm_send_packet = System.currentTimeMillis();
		long tm_recv_datagram = System.currentTimeMillis();
		
		while(thread_run){
			// tm_send_packet holds the due time of the next heartbeat, set one second after each
			// send.
			if(tm_send_packet <= System.currentTimeMillis()){
				NetworkPacket.send_heart_beat();
				tm_send_packet = System.currentTimeMillis() + 1000;
			}
		
			//check network timeout
			if(tm_recv_datagram + 5000 <= System.currentTimeMillis()){
				MsgHandler.sendEmptyMessage(FinalData.active_msg.error_device_disconnect);
				return;
			}

			if(NetworkPacket.recv_udp_packet(recv_buf, 500) <= 0)
				continue;
				
			if(recv_buf.limit() < 6)
				continue;
				
			// Only datagrams holding a full header reset the five-second disconnect timer.
			tm_recv_datagram = System.currentTimeMillis();
			int opcode = recv_buf.getInt();
			switch(opcode){
			case FinalData.net_ctrl_cmd.cmd_shut_down:
				MsgHandler.sendEmptyMessage(FinalData.active_msg.device_shutdown);
				break;
			case FinalData.net_ctrl_cmd.cmd_disk_insert:
			// Both events post the same disk-change message without reading any payload.
			case FinalData.net_ctrl_cmd.cmd_disk_remove:
				MsgHandler.sendEmptyMessage(FinalData.active_msg.update_disk_change);
				break;
			case FinalData.net_ctrl_cmd.cmd_disk_list:
				parse_disk_list(recv_buf.getShort());
				break;
			case FinalData.net_ctrl_cmd.cmd_cur_path:
				parse_cur_path(recv_buf.getShort());
				break;
			case FinalData.net_ctrl_cmd.cmd_file_list:
				parse_file_list(recv_buf.getShort());
				break;
			case FinalData.net_ctrl_cmd.cmd_device_info:
				parse_device_info(recv_buf.getShort());
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds app.cur_file_list from one or more chunks sharing a random id. Each entry is a type
	 * byte, a name length byte in UTF-16 units and the name. Entries accumulate in
	 * app.file_list_count across calls. List type 2 reports failure at once. List type 1 ends the
	 * list and posts success only when every expected entry was collected. Other list types add
	 * entries silently.
	 */
	private void parse_file_list(short len){
		// 9 bytes is the fixed chunk header: 4-byte random id, 2-byte total, 2-byte current count
		// and 1-byte list type.
		if(len < 9)
			return;
			
		// The whole payload must lie inside the received datagram.
		if(len + 6 > recv_buf.limit())
			return;

		//get source random id first
		int source_random_id = recv_buf.getInt();
		short total_count = recv_buf.getShort();
		short cur_count = recv_buf.getShort();
		byte list_type = recv_buf.get();

		if(list_type == 2)
		{
			Message msg = new Message();
			Bundle bundle = new Bundle();
		
			msg.what = FinalData.active_msg.error_update_file_list;
			bundle.putInt("ramdom_id", source_random_id);
			msg.setData(bundle);
			MsgHandler.sendMessage(msg);
			return;
		}
			
		// A negative total count cannot size the array, so the chunk is ignored.
		if(total_count < 0)
			return;

		if(app.cur_file_list != null){
			// The stored list is dropped when its size differs from the new total, when a chunk
			// with cur_count 0 arrives while entries are held, or when the random id changed; a
			// fresh array is then started below.
			if(app.cur_file_list.length != total_count 						||
			  (cur_count == 0 && app.file_list_count != 0 )					||
			  (source_random_id != app.file_list_ramdom_id)){
				//invalid file list ,reset it
				app.cur_file_list = null;
				app.file_list_count = 0;
			}
		}
		
		if(app.cur_file_list == null){
			app.cur_file_list = new FileList[total_count];
			app.file_list_count = 0;
			app.file_list_ramdom_id = source_random_id;
		}
		
		int data_len = 15;  //opcode(4B)+len(2B)+random id(4B)+total_count(2B)+cur_count(2B)+list_type(1B)
		// Parsing continues while the two bytes of an entry's type and name length remain.
		while(data_len + 2 <= len + 6){

			try{
				// Entries beyond total_count end parsing, so the array is never written past its
				// end.
				if(app.file_list_count < total_count){
					app.cur_file_list[app.file_list_count] = new FileList();
					if(app.cur_file_list[app.file_list_count] != null){
						app.cur_file_list[app.file_list_count].file_type = recv_buf.get();
						data_len += 1;
						int name_len = recv_buf.get() & 0xff;
						data_len += 1;
				
						// The name must end inside the payload: with len 29 the payload ends at
						// byte 35, so at data_len 17 a 9-unit name (18 bytes) fits exactly while a
						// 10-unit name does not.
						if(data_len + 2 * name_len <= len + 6){
							if(name_len != 0){
								// Decoding reads array() by absolute index, which matches data_len
								// because an allocated buffer starts at array offset 0; the
								// position is then moved past the name so the next relative get
								// reads the following entry.
								app.cur_file_list[app.file_list_count].file_name = new String(recv_buf.array(), data_len, 2 * name_len, "UTF-16LE"); 			
								data_len += 2 * name_len;							
								((Buffer) recv_buf).position(data_len);
							}
							// An entry with an empty name still counts, with no name set.
							app.file_list_count ++;
						}
						else
							break;
					}
					else
						break;
				}
				else //invalid packet
					break;
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
				break;
			}
		}
		
		if(list_type == 1){
			Message msg = new Message();
			Bundle bundle = new Bundle();
			
			// E.g. if 40 entries were expected but only 38 were collected when the type-1 chunk
			// arrives, an error message carrying the random id is posted instead.
			if(app.file_list_count == total_count)
				msg.what = FinalData.active_msg.update_file_list;
			else
				msg.what = FinalData.active_msg.error_update_file_list;
			
			bundle.putInt("ramdom_id", source_random_id);
			msg.setData(bundle);
			MsgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Replaces app.cur_disk_list with the disks in one packet: a 2-byte count followed by entries
	 * of a 4-byte partition id, a 2-byte name length in UTF-16 units and the name. The array is
	 * sized by the count; if the payload runs out early, the remaining slots stay null and the
	 * update message is still posted.
	 */
	private void parse_disk_list(short len){
		if(len < 2)
			return;
		
		if(len + 6 > recv_buf.limit())
			return;
		
		short disk_count = recv_buf.getShort();
		if(disk_count < 0)
			return;
		
		// The 6-byte header plus the 2-byte disk count.
		int data_len = 8;
		DiskList list[] = new DiskList[disk_count];
		for(short i = 0;i < disk_count;i++){
			// Each entry needs at least its 4-byte id and 2-byte name length before the payload
			// end.
			if(data_len + 6 > len + 6)
				break;

			try{
				list[i] = new DiskList();
				if(list[i] != null){
					list[i].partion_id = recv_buf.getInt();
					data_len += 4;
				
					short name_len = recv_buf.getShort();
					data_len += 2;
				
					// A negative name length or a name past the payload end stops parsing, keeping
					// this entry's id without a name.
					if(name_len >= 0 && data_len + 2 * name_len <= len + 6){
						if(name_len != 0){
							list[i].partion_name = new String(recv_buf.array(), data_len, 2 * name_len, "UTF-16LE");
							data_len += 2 * name_len;
							((Buffer) recv_buf).position(data_len);	
						}
					}
					else
						break;
				}
				else
					break;
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
				break;
			}
		}
	
		app.cur_disk_list = list;
		MsgHandler.sendEmptyMessage(FinalData.active_msg.update_disk_list);
	}
	
	/**
	 * Reads the current partition, directory path, directory type and file name, and updates the
	 * app only when any of them differs from what is stored. Payload layout: 4-byte partition,
	 * 2-byte path length, path, 1-byte dir type, 2-byte file length, file name; lengths count
	 * UTF-16 units.
	 */
	private void parse_cur_path(short len){
		String path = "";
		String file = "";
		
		// 9 bytes is the smallest payload: partition, path length, dir type and file length with
		// both strings empty.
		if(len < 9)
			return;
		
		if(len + 6 > recv_buf.limit())
			return;
		
		int partion = recv_buf.getInt();
		byte dir_type = 0;
		
		try{
			short path_len = recv_buf.getShort();
			int data_len = 12;
			// The extra 3 bytes reserve room for the dir type and file length after the path; e.g.
			// path_len 5 needs 12+10+3 = 25 ≤ len+6, so len must be at least 19.
			if(path_len < 0 || data_len + 2 * path_len + 3 > len + 6)
				return;
			if(path_len != 0){
				path = new String(recv_buf.array(), 12, 2 * path_len, "UTF-16LE");
				data_len += 2 * path_len;
				((Buffer) recv_buf).position(data_len);
			}
			
			dir_type = recv_buf.get();
			data_len += 1;
			
			short file_len = recv_buf.getShort();
			data_len += 2;
			if(file_len < 0 || data_len + 2 * file_len > len + 6)
				return;
			if(file_len != 0){
				file = new String(recv_buf.array(), data_len, 2 * file_len, "UTF-16LE");
				data_len += 2 * file_len;
				((Buffer) recv_buf).position(data_len);
			}
			
		}catch(UnsupportedEncodingException  e){
			e.printStackTrace();
		}

		
		// The four fields are written together under app.mutex, and the message is posted only
		// when something changed.
		if((!app.cur_file.equals(file)) 			|| 
		   (!app.cur_path.equals(path)) 			||
		   (app.cur_partion != partion)				||
		   (app.cur_dir_type != dir_type)){
				synchronized(app.mutex){
					app.cur_partion = partion;
					app.cur_file = file;
					app.cur_path = path;
					app.cur_dir_type = dir_type;
				}

				MsgHandler.sendEmptyMessage(FinalData.active_msg.update_cur_file_info);
		}
	}
	
	/**
	 * Parses a status packet and merges it into app.dev_info, sorting each changed field under one
	 * of four change flags posted in a single message. Returns false, leaving dev_info untouched,
	 * when the packet is too short or a string runs past the payload; run ignores the result.
	 */
	private boolean parse_device_info(short len){
		boolean update_play = false;
		boolean update_info = false;
		boolean update_progress = false;
		boolean update_state = false;
		String title = null;
		String artist = null;
		String album = null;
		int hwversion = 0;
		int swversion = 0;
		int dev_id = 0;
		byte repeat_mode = 0;
		byte mute_status = 0;
		byte play_status = 0;
		byte screen_status = 0;
		
		byte max_vol = 0;
		byte cur_vol = 0;
		
		byte file_type = 0;
		byte smaple_size = 0;
		int sample_rate = 0;
		int bit_rate = 0;
		int cur_time = 0;
		int total_time = 0;
		int cur_partion = 0;
		
		// 44 is the fixed payload: 38 bytes of numeric fields plus three 2-byte string lengths
		// with empty strings; the two trailing volume bytes are optional.
		if(len < 44 || len + 6 > recv_buf.limit())
			return false;
		hwversion = recv_buf.getInt();
		swversion = recv_buf.getInt();
		dev_id = recv_buf.getInt();
		repeat_mode = recv_buf.get();
		mute_status = recv_buf.get();
		play_status = recv_buf.get();
		screen_status = recv_buf.get();
		
		file_type = recv_buf.get();
		smaple_size = recv_buf.get();
		sample_rate = recv_buf.getInt();
		bit_rate = recv_buf.getInt();
		// Integer division turns milliseconds into whole seconds, e.g. 61999 becomes 61.
		cur_time = recv_buf.getInt() / 1000; //ms
		total_time = recv_buf.getInt() / 1000; //ms
		cur_partion = recv_buf.getInt();
		
		try{
			short slen = 0;
			// 46 is where the title text starts: 6 header bytes, 38 fixed bytes and the 2-byte
			// title length.
			int data_len = 46;
		
			slen = recv_buf.getShort();
			// The +2 keeps room for the artist length that follows; the album check has no such
			// term because the volume bytes are checked separately.
			if(slen < 0 || data_len + 2 * slen + 2 > len + 6)
				return false;
			if(slen != 0){
				title = new String(recv_buf.array(), data_len, 2 * slen, "UTF-16LE");
				data_len += 2 * slen;
				((Buffer) recv_buf).position(data_len);
			}
		
			slen = recv_buf.getShort();
			data_len +=2;
			if(slen < 0 || data_len + 2 * slen + 2 > len + 6)
				return false;
			if(slen != 0){
				artist = new String(recv_buf.array(), data_len, 2 * slen, "UTF-16LE");
				data_len += 2 * slen;
				((Buffer) recv_buf).position(data_len);
			}
		
			slen = recv_buf.getShort();
			data_len +=2;
			if(slen < 0 || data_len + 2 * slen > len + 6)
				return false;
			if(slen != 0){
				album = new String(recv_buf.array(), data_len, 2 * slen, "UTF-16LE");
				data_len += 2 * slen;
				((Buffer) recv_buf).position(data_len);
			}
			
			// Counts the two volume bytes; they are read only if they fit in the payload,
			// otherwise both stay 0.
			data_len +=2;
			//check if the packet includes volume info
			if(data_len  <= len + 6){
				max_vol = recv_buf.get();
				cur_vol = recv_buf.get();
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			return false;
		}
		
		synchronized(app.mutex){	
			if(hwversion != app.dev_info.hw_version)
				app.dev_info.hw_version = hwversion;
			
			if(swversion != app.dev_info.sw_version)
				app.dev_info.sw_version = swversion;
			
			if(dev_id != app.dev_info.dev_id)
				app.dev_info.dev_id = dev_id;
			
			// A max volume of 0 means no volume info came, so the stored volume is kept.
			if(max_vol != 0){
				if(max_vol != app.dev_info.max_vol){
					app.dev_info.max_vol = max_vol;
					update_state  = true;
				}
				if(cur_vol != app.dev_info.cur_vol){
					app.dev_info.cur_vol = cur_vol;
					update_state  = true;
				}
			}
			
			// Repeat, mute, screen and volume changes set state_change; play status sets
			// play_change; cur_time sets progress_change; format, total time and the three strings
			// set info_change. Hardware, software, device id and partition are stored with no
			// flag.
			if(repeat_mode != app.dev_info.repeat_mode){
				app.dev_info.repeat_mode = repeat_mode;
				update_state = true;
			}
			
			if(mute_status != app.dev_info.mute_status){
				app.dev_info.mute_status = mute_status;
				update_state = true;
			}
			
			if(play_status != app.dev_info.play_status){
				app.dev_info.play_status = play_status;
				update_play = true;			
			}
			
			if(screen_status != app.dev_info.screen_status){
				app.dev_info.screen_status = screen_status;
				update_state = true;
			}
			
			if(file_type != app.dev_info.file_type){
				app.dev_info.file_type = file_type;
				update_info = true;
			}
			
			if(smaple_size != app.dev_info.sample_size){
				app.dev_info.sample_size = smaple_size;
				update_info = true;
			}
			
			if(sample_rate != app.dev_info.sample_rate){
				app.dev_info.sample_rate = sample_rate;
				update_info = true;
			}
			
			if(bit_rate != app.dev_info.bit_rate){
				app.dev_info.bit_rate = bit_rate;
				update_info = true;
			}
			
			if(cur_time != app.dev_info.cur_time){
				app.dev_info.cur_time = cur_time;
				update_progress = true;
			}
			
			if(total_time != app.dev_info.total_time){
				app.dev_info.total_time = total_time;
				update_info = true;
			}
			
			if(cur_partion != app.dev_info.cur_partion_id)
				app.dev_info.cur_partion_id = cur_partion;
			
			// Each string is compared null-aware: a cleared, newly set or different value replaces
			// the stored one and marks info_change.
			if(app.dev_info.file_title != null && title == null){
				app.dev_info.file_title = null;
				update_info = true;
			}else if(app.dev_info.file_title == null && title != null){
				app.dev_info.file_title = new String(title);
				update_info = true;
			}
			else if(app.dev_info.file_title != null && title != null &&
				!app.dev_info.file_title.equals(title)){
				app.dev_info.file_title = new String(title);
				update_info = true;
			}
			
			if(app.dev_info.file_artist != null && artist == null){
				app.dev_info.file_artist = null;
				update_info = true;
			}else if(app.dev_info.file_artist == null && artist != null){
				app.dev_info.file_artist = new String(artist);
				update_info = true;
			}
			else if(app.dev_info.file_artist != null && artist != null &&
					!app.dev_info.file_artist.equals(artist)){
				app.dev_info.file_artist = new String(artist);
				update_info = true;
			}
		
			if(app.dev_info.file_album != null && album == null){
				app.dev_info.file_album = null;
				update_info = true;
			}else if(app.dev_info.file_album == null && album != null){
				app.dev_info.file_album = new String(album);
				update_info = true;
			}
			else if(app.dev_info.file_album != null && album != null &&
					!app.dev_info.file_album.equals(album)){
				app.dev_info.file_album = new String(album);
				update_info = true;
			}
		}
		
		// Nothing is posted when no flagged field changed, e.g. a packet differing only in dev_id.
		if(update_play || update_info || update_progress || update_state){
			Message msg = new Message();
			Bundle bundle = new Bundle();
			
			msg.what = FinalData.active_msg.update_device_info;
			bundle.putBoolean("play_change", update_play);
			bundle.putBoolean("info_change", update_info);
			bundle.putBoolean("progress_change", update_progress);
			bundle.putBoolean("state_change", update_state);
			msg.setData(bundle);
			MsgHandler.sendMessage(msg);
		}
		
		return true;
	}
	
	/**
	 * Asks the UI to show the progress dialog with a string resource id, passed under the "string"
	 * key.
	 */
	private void send_progress_msg(int id){
		Message msg = new Message();
		Bundle bundle = new Bundle();
			
		msg.what = FinalData.active_msg.ui_show_progress_dialog;
		bundle.putInt("string", id);
		msg.setData(bundle);
		MsgHandler.sendMessage(msg);
	}

	/**
	 * An interrupt is printed and swallowed, so the one-second wait loop in run sleeps again if
	 * time remains.
	 */
	private void thread_sleep(long sleep_time){
		try{
			Thread.sleep(sleep_time);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
}
