/*
 * Groups the codes shared across the app into nested constant classes: message codes, network
 * command words, a device port, playback control bytes, and value sets for play status, repeat
 * mode, file type and UI screen. Nothing here is computed; other code compares fields such as
 * DeviceInfo.play_status or FileList.file_type against these values, so changing a value changes
 * every comparison that uses it and values within a group must stay distinct.
 */
package com.zaltenor.controler;

public class FinalData{
	/**
	 * Codes fall into bands by their high bits: ui_ codes at 0x1000xxxx, update_ codes at
	 * 0x2000xxxx and error_ codes at 0xf00xxxxx.
	 */
	public static final class active_msg{
		public static final int ui_show_progress_dialog =   0x10000001;
		public static final int ui_show_play_ui =  			0x10000002; 
		public static final int ui_restart_scan =  			0x10000003; 

		public static final int update_device_info =  		0x20000001;
		public static final int update_cur_file_info =  	0x20000002;
		public static final int update_disk_change =  		0x20000003;
		public static final int update_disk_list =  		0x20000004;
		public static final int update_file_list =  		0x20000005;
		public static final int device_shutdown =  			0x20000006;

		/**
		 * Literals with the top bit set are negative as Java ints, so every error code compares
		 * below every ui_ and update_ code.
		 */
		public static final int error_device_not_find = 	0xf0020001;  
		public static final int error_device_disconnect = 	0xf0020005;  

		public static final int error_update_disk_list = 	0xf0020004;  
		public static final int error_update_file_list = 	0xf0020003;  
		public static final int error_network_wifi_disconnect = 	0xf0010001;  
	}
	
	public static final class net_ctrl_cmd{
		/**
		 * The ten command words share their upper three bytes and differ only in the low byte,
		 * which runs 0x00 to 0x09 without gaps.
		 */
		public static final int cmd_heart_beat 	   	 = 	0x43544C00;
		public static final int cmd_device_find 	 = 	0x43544C01;

		public static final int cmd_device_ctrl 	 = 	0x43544C02;
		public static final int cmd_shut_down		 =  0x43544C03;
		public static final int cmd_cur_path 		 = 	0x43544C04;
		public static final int cmd_disk_list 	  	 = 	0x43544C05;
		public static final int cmd_file_list 	 	 = 	0x43544C06;
		public static final int cmd_device_info 	 = 	0x43544C07;
		
		public static final int cmd_disk_insert 	 = 	0x43544C08;
		public static final int cmd_disk_remove 	 = 	0x43544C09;		
	}
	
	public static final class sys_param{
		public static final int device_port = 	5007;
	}
	
	public static final class device_ctrl_cmd{
		/**
		 * Single-byte control codes numbered 0 to 13 without gaps, typed byte so they fit a byte
		 * field with no cast.
		 */
		public static final byte    device_play = 			0;
		public static final byte    device_pause = 			1;
		public static final byte    device_resume = 		2;
		public static final byte    device_forward = 		3;
		public static final byte    device_backward = 		4;
		public static final byte    device_lastmusic = 		5;
		public static final byte    device_nextmusic = 		6;
	
		public static final byte    device_repeatmode = 	7;
		public static final byte    device_mute = 	    	8;
		public static final byte    device_unmute = 	    9;
		public static final byte    device_screen_off = 	10;
		public static final byte    device_screen_on = 		11;
		public static final byte    device_vol_up = 		12;
		public static final byte    device_vol_down = 		13;
	}
	
	public static final class play_status{
		/**
		 * Compared against DeviceInfo.play_status, a byte field; the values 0 to 2 fit it.
		 */
		public static final int		play_status_stop   = 0;
		public static final int              play_status_play   = 1;
		public static final int		play_status_pause  = 2;
	}
	
	public static final class repeat_mode{
		public static final int	         repeat_mode_loop   = 0;
		public static final int	         repeat_mode_random = 1;
		public static final int	         repeat_mode_signal = 2;
		public static final int	         repeat_mode_dir    = 3;
		/**
		 * repeat_mode_max is one past the last mode and equals the number of modes, 0 to 3.
		 */
		public static final int	         repeat_mode_max    = 4;
	}

	public static final class file_type{
		/**
		 * Order matters: FileInfoAdapter treats values up to file_type_sacd (0 to 2) as entries
		 * that contain the current path and anything greater as a playable file, so new playable
		 * types need values above 2.
		 */
		public static final int	file_type_dir   = 0;
		public static final int	file_type_cue   = 1;
		public static final int	file_type_sacd  = 2;

		public static final int	file_type_mp3   = 3;
		public static final int	file_type_wav   = 4;
		public static final int	file_type_ape   = 5;
		public static final int	file_type_flac  = 6;
		public static final int	file_type_wma   = 7;
		public static final int	file_type_dts   = 8; 
		public static final int	file_type_aac   = 9;
		
		public static final int	file_type_dsf   = 10;
		public static final int	file_type_dff   = 11;
		public static final int	file_type_sacd_dst   = 12;
		public static final int	file_type_sacd_dsd   = 13;
		public static final int	file_type_aiff   = 14;
		public static final int	file_type_m4a    = 15;
		public static final int	file_type_alac   = 16;
		public static final int file_type_m4a_aac= 17; 
	}

	public static final class ui_status{
		/**
		 * Screen states numbered 0 to 2.
		 */
		public static final int ui_status_logo   = 0;
		public static final int ui_status_play   = 1;
		public static final int ui_status_list   = 2;

	}
}
