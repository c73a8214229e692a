/*
 * Holds a snapshot of player state (versions, id, repeat, mute, play and screen status, track
 * format, timing, partition, tags, volume); each field starts at zero or null.
 */
package com.zaltenor.controler;

public class DeviceInfo {
	int	hw_version=0;
	int	sw_version=0;
	int	dev_id=0;

	byte  repeat_mode=0;
	byte  mute_status=0;		//静音状态
	byte  play_status=0;		//播放状态

	byte  screen_status=0;		//屏幕状态

	byte  file_type=0;
	byte  sample_size=0;
	int   sample_rate=0;
	int   bit_rate=0;

	int   cur_time=0;
	int   total_time=0;

	int	  cur_partion_id=0;
	String file_title=null;
	String file_artist=null;
	String file_album=null;

	byte  max_vol=0;
	byte  cur_vol=0;
}
