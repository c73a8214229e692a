/*
 * Android remote control screen for a networked audio player. onResume chooses the logo or play
 * layout, opens the network through NetworkPacket and starts a NetworkRecv thread that posts to
 * MsgHandler. The handler turns device updates into view refreshes, passes list messages to
 * MusicList, and raises the exit, not-found and IP-entry dialogs. Device state lives in the shared
 * MainApplication.dev_info and is read under app.mutex. onPause closes dialogs, stops the receiver
 * and closes the network, so every resume rebuilds this wiring. Button handlers only send commands
 * and leave the views to the next reported state.
 */
package com.zaltenor.controler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity {
	private MainApplication app = null;
	private NetworkRecv recv_thread = null;
	private MusicList music_list = null;
	private Context context = null;
	/**
	 * Chooses the layout onResume restores; it starts at the logo and show_play_ui moves it to
	 * play, and nothing here sets it back.
	 */
	private int ui_status = FinalData.ui_status.ui_status_logo;
	/**
	 * Last percentage pushed to the seek bar, so set_audio_progress calls setProgress only on a
	 * change; it is reset to 0 whenever a fresh play layout is inflated.
	 */
	private	int cur_progress = 0;
	/**
	 * Set once the user confirms a shutdown, so the later device_shutdown message exits at once
	 * instead of showing the device-closed dialog.
	 */
	private boolean power_on_press = false;
	
	/**
	 * Both views stay null while the logo layout is shown; set_audio_progress relies on that to do
	 * nothing.
	 */
	TextView audio_cur_time_view = null;
	ProgressSeekBar audio_progress_view = null;
	/**
	 * The one dialog currently tracked; alert_dismiss closes and forgets it, alert_clean only
	 * forgets it.
	 */
	AlertDialog alertDialog = null;
	
	/**
	 * Built on the main thread, so messages posted by the receiver thread are handled here on the
	 * UI thread, where touching views is allowed.
	 */
	private Handler MsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FinalData.active_msg.error_network_wifi_disconnect:
				ExitAppDialog(getString(R.string.network_error),
						getString(R.string.wifi_disconnect));
				break;
			case FinalData.active_msg.error_device_not_find:
				NotFindDeviceDialog(null, getString(R.string.not_find_device));
				break;
			case FinalData.active_msg.error_update_file_list:
			case FinalData.active_msg.error_update_disk_list:
				music_list.handleMessage(msg);
				break;
			case FinalData.active_msg.error_device_disconnect:
				ExitAppDialog(null,
						getString(R.string.string_device_disconnect));
				break;
			case FinalData.active_msg.ui_show_progress_dialog:
				// The sender puts a string resource id under the key "string".
				ShowProgreeDialog.ShowProgressDialog(getString(msg.getData().getInt("string")));
				break;
			case FinalData.active_msg.ui_show_play_ui:
				show_play_ui();
				break;
			case FinalData.active_msg.ui_restart_scan:
				restart_scan_device();
				break;
			case FinalData.active_msg.update_device_info:
				update_device_info(msg);
				break;
			case FinalData.active_msg.update_cur_file_info:
				music_list.handleMessage(msg);
				break;
			case FinalData.active_msg.update_disk_change:
				// A disk change only asks the device for its disk list again; the views are not
				// touched here.
				NetworkPacket.send_disk_list();
				break;
			case FinalData.active_msg.update_disk_list:
			case FinalData.active_msg.update_file_list:
				music_list.handleMessage(msg);
				break;
			case FinalData.active_msg.device_shutdown:
				if (power_on_press) {
					ExitApp();
				} else {
					ExitAppDialog(null,
							getString(R.string.string_device_close));
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = this.getWindow();
		// Keeps the screen on while this window is visible.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		if (ui_status == FinalData.ui_status.ui_status_logo) {
			setContentView(R.layout.activity_logo);
			audio_cur_time_view = null;
			audio_progress_view = null;
		} else if (ui_status == FinalData.ui_status.ui_status_play){
			setContentView(R.layout.activity_play);
			// The bar in the newly inflated layout starts at 0, so the cached value must match it.
			cur_progress = 0;
			audio_cur_time_view = (TextView) findViewById(R.id.audio_cur_time);
			audio_progress_view = (ProgressSeekBar) findViewById(R.id.audio_progress);
		}
		
		app = ((MainApplication) getApplication());
		context = this;
		// The list is built once and kept across pause and resume; later resumes call
		// exit_music_list on the existing one instead.
		if (music_list == null) {
			music_list = new MusicList(app, context,
					MsgHandler);
		} else {
			music_list.exit_music_list();
		}
		// Rebinds the progress dialog helper to this activity on each resume.
		ShowProgreeDialog.init(this);
		// On failure the wifi error is posted, which shows a non-cancelable exit dialog, and the
		// receiver thread is not started.
		if (!NetworkPacket.NetworkInit(this)) {
			MsgHandler.sendEmptyMessage(FinalData.active_msg.error_network_wifi_disconnect);
		} else {
			start_recv_thread();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The receiver thread is stopped before the network is closed.
		ShowProgreeDialog.CloseProgressDialog();
		alert_dismiss();
		close_recv_thread();
		NetworkPacket.NetworkClose();
		super.onPause();
	}

	/**
	 * Switches to the play layout for good, fills every part of it from dev_info and then attaches
	 * the button listeners to the new views.
	 */
	private void show_play_ui() {
		ui_status = FinalData.ui_status.ui_status_play;
		setContentView(R.layout.activity_play);
		// The new layout's bar starts at 0, so the cache follows it.
		cur_progress = 0;
		audio_cur_time_view = (TextView) findViewById(R.id.audio_cur_time);
		audio_progress_view = (ProgressSeekBar) findViewById(R.id.audio_progress);
		ShowProgreeDialog.CloseProgressDialog();
		alert_dismiss();
		set_play_status();
		set_audio_info();
		set_audio_progress();
		set_system_status();
		set_btn_callback();
	}

	private void set_btn_callback() {
		Button play_music = (Button) findViewById(R.id.play_music_btn);
		Button repeat_mode = (Button) findViewById(R.id.repeat_btn);
		Button prev_music = (Button) findViewById(R.id.prev_music_btn);
		Button next_music = (Button) findViewById(R.id.next_music_btn);
		Button prev_dir = (Button) findViewById(R.id.backward_btn);
		Button next_dir = (Button) findViewById(R.id.forward_btn);
		Button power_btn = (Button) findViewById(R.id.power_btn);
		Button list_btn = (Button) findViewById(R.id.list_btn);
		Button screen_btn = (Button) findViewById(R.id.screen_state);
		Button mute_btn = (Button) findViewById(R.id.mute_state);
		Button vol_up = (Button) findViewById(R.id.vol_up);
		Button vol_dow = (Button) findViewById(R.id.vol_down);

		play_music.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopped playback ignores the button; play sends pause, pause sends resume.
				if (app.dev_info.play_status == FinalData.play_status.play_status_stop) {
					return;
				}
				if (app.dev_info.play_status == FinalData.play_status.play_status_play) {
					NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_pause);
				} else if (app.dev_info.play_status == FinalData.play_status.play_status_pause) {
					NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_resume);
				}
			}
		});

		repeat_mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the next mode is sent; dev_info.repeat_mode and its icon change when the
				// device reports back.
				byte value = app.dev_info.repeat_mode;
				value++;
				// four repeat modes, wrap back to the first
				if (value >= FinalData.repeat_mode.repeat_mode_max) {
					value = 0;
				}
				NetworkPacket.send_repeat_mod(value);
			}
		});

		prev_music.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.dev_info.play_status == FinalData.play_status.play_status_stop) {
					return;
				}
				NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_lastmusic);
			}
		});
		
		next_music.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.dev_info.play_status == FinalData.play_status.play_status_stop) {
					return;
				}
				NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_nextmusic);
			}
		});
		
		prev_dir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.dev_info.play_status == FinalData.play_status.play_status_stop) {
					return;
				}
				NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_backward);
			}
		});
		
		next_dir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.dev_info.play_status == FinalData.play_status.play_status_stop) {
					return;
				}
				NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_forward);
			}
		});

		screen_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A screen_status of 1 is drawn as switch_on in set_system_status, so this toggles
				// it.
				if (app.dev_info.screen_status == 1) {
					NetworkPacket
							.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_screen_off);
				} else {
					NetworkPacket
							.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_screen_on);
				}
			}
		});
		
		mute_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.dev_info.mute_status == 1) {
					NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_unmute);
				} else {
					NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_mute);
				}
			}
		});
		
		power_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Shutdown_Device();
			}
		});
		
		list_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				music_list.show();
			}
		});

		vol_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A max_vol of 0 hides the volume controls; up is sent only below max_vol and down
				// only above 0.
				if (app.dev_info.max_vol == 0) {
					return;
				}
				if (app.dev_info.cur_vol < app.dev_info.max_vol) {
					NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_vol_up);
				}
			}
		});
		
		vol_dow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.dev_info.max_vol == 0) {
					return;
				}
				if (app.dev_info.cur_vol > 0) {
					NetworkPacket.send_ctrl_cmd(FinalData.device_ctrl_cmd.device_vol_down);
				}
			}
		});
	}

	private void set_play_status() {
		Button playView = (Button) findViewById(R.id.play_music_btn);
		// dev_info is read under app.mutex, the lock MainApplication provides for multi-thread
		// access.
		synchronized (app.mutex) {
			if (app.dev_info.play_status == FinalData.play_status.play_status_play) {
				playView.setBackgroundResource(R.drawable.pause);
			} else {
				playView.setBackgroundResource(R.drawable.play);
			}
		}
	}

	private void set_system_status() {
		Button repeatView = (Button) findViewById(R.id.repeat_btn);
		Button screenView = (Button) findViewById(R.id.screen_state);
		Button muteView = (Button) findViewById(R.id.mute_state);
		Button volup = (Button) findViewById(R.id.vol_up);
		Button voldow = (Button) findViewById(R.id.vol_down);
		TextView voltitle = (TextView) findViewById(R.id.vol_title_view);
		TextView voltext = (TextView) findViewById(R.id.vol_text_view);
		synchronized (app.mutex) {
			// Any unknown repeat value falls back to the loop icon.
			if (app.dev_info.repeat_mode == FinalData.repeat_mode.repeat_mode_loop) {
				repeatView.setBackgroundResource(R.drawable.repeat_loop);
			} else if (app.dev_info.repeat_mode == FinalData.repeat_mode.repeat_mode_random) {
				repeatView.setBackgroundResource(R.drawable.repeat_random);
			} else if (app.dev_info.repeat_mode == FinalData.repeat_mode.repeat_mode_signal) {
				repeatView.setBackgroundResource(R.drawable.repeat_signal);
			} else if (app.dev_info.repeat_mode == FinalData.repeat_mode.repeat_mode_dir) {
				repeatView.setBackgroundResource(R.drawable.repeat_dir);
			} else {
				repeatView.setBackgroundResource(R.drawable.repeat_loop);
			}
			if (app.dev_info.screen_status == 1) {
				screenView.setBackgroundResource(R.drawable.switch_on);
			} else {
				screenView.setBackgroundResource(R.drawable.switch_off);
			}
			if (app.dev_info.mute_status == 1) {
				muteView.setBackgroundResource(R.drawable.switch_on);
			} else {
				muteView.setBackgroundResource(R.drawable.switch_off);
			}
			if (app.dev_info.max_vol == 0) {
				volup.setVisibility(View.INVISIBLE);
				voldow.setVisibility(View.INVISIBLE);
				voltitle.setVisibility(View.INVISIBLE);
				voltext.setVisibility(View.INVISIBLE);
			} else {
				volup.setVisibility(View.VISIBLE);
				voldow.setVisibility(View.VISIBLE);
				voltitle.setVisibility(View.VISIBLE);
				voltext.setVisibility(View.VISIBLE);
				// Two digits, for example a volume of 7 shows as "07".
				String progress = String.format("%02d", app.dev_info.cur_vol);
				voltext.setText(progress);
			}
		}
	}

	private void set_audio_progress() {
		// Nothing to do while the logo layout is shown.
		if (audio_cur_time_view == null || audio_progress_view == null) {
			return;
		}
		synchronized (app.mutex) {
			if (app.dev_info.play_status == FinalData.play_status.play_status_stop) {
				audio_cur_time_view.setText(null);
				audio_progress_view.setProgress(0);
				cur_progress = 0;
			} else {
				// Example: cur_time 125 and total_time 250 give "02:05" and 125*100/250 = 50
				// percent; integer division truncates, and a total of 0 gives 0 rather than a
				// division by zero.
				int min, sec;
				int progress;
				min = app.dev_info.cur_time / 60;
				sec = app.dev_info.cur_time % 60;
				String str = String.format("%02d:%02d", min, sec);
				audio_cur_time_view.setText(str);
				if (app.dev_info.total_time == 0) {
					progress = 0;
				} else {
					progress = app.dev_info.cur_time * 100
							/ app.dev_info.total_time;
				}
				// Skips setProgress when the percentage has not moved.
				if (cur_progress != progress){
					audio_progress_view.setProgress(progress);
					cur_progress = progress;
				}
			}
		}
	}

	private void set_audio_info() {
		TextView totalTime = (TextView) findViewById(R.id.audio_total_time);
		TextView audioType = (TextView) findViewById(R.id.audio_type);
		TextView audioRate = (TextView) findViewById(R.id.auido_sample_rate);
		TextView audioBit = (TextView) findViewById(R.id.audio_bit_size);
		MarqueeTextView audioTitle = (MarqueeTextView) findViewById(R.id.audio_title);
		TextView audioAlbum = (TextView) findViewById(R.id.audio_album);
		TextView audioArtist = (TextView) findViewById(R.id.audio_artis);
		synchronized (app.mutex) {
			if (app.dev_info.play_status == FinalData.play_status.play_status_stop) {
				audioType.setText(null);
				audioRate.setText(null);
				audioBit.setText(null);
				audioTitle.setText(R.string.play_stop);
				audioAlbum.setText(null);
				audioArtist.setText(null);
				totalTime.setText(null);
			} else {
				int min, sec;
				String str;
				audioType.setText(GetFileTypeString(app.dev_info.file_type));
				// DSD rates are multiplied by 16 before formatting, so 176400 becomes 2822400 and
				// shows as "2.8224MHZ"; 44100 shows as "44.1KHZ" and 48000 as "48KHZ".
				int sample_rate = app.dev_info.sample_rate;
				// DSD file types
				if (app.dev_info.file_type == FinalData.file_type.file_type_dsf
						|| app.dev_info.file_type == FinalData.file_type.file_type_dff
						|| app.dev_info.file_type == FinalData.file_type.file_type_sacd_dsd
						|| app.dev_info.file_type == FinalData.file_type.file_type_sacd_dst) {
					sample_rate = sample_rate * 16;
				}
				if (sample_rate >= 1000000) {
					double d = sample_rate;
					str = String.format("%.4fMHZ", d / 1000000);
				} else if ((sample_rate % 1000) != 0) {
					double d = sample_rate;
					str = String.format("%.1fKHZ", d / 1000);
				} else {
					str = String.format("%dKHZ", sample_rate / 1000);
				}
				audioRate.setText(str);
				// The bit field shows the bit rate in KBit for MP3, a fixed "1Bit" for DSD types
				// and the sample size for all others.
				if (app.dev_info.file_type == FinalData.file_type.file_type_mp3) {
					str = String
							.format("%dKBit", app.dev_info.bit_rate);
				} else if (app.dev_info.file_type == FinalData.file_type.file_type_dsf
						|| app.dev_info.file_type == FinalData.file_type.file_type_dff
						|| app.dev_info.file_type == FinalData.file_type.file_type_sacd_dsd
						|| app.dev_info.file_type == FinalData.file_type.file_type_sacd_dst) {
					str = "1Bit";
				} else {
					str = String.format("%dBit", app.dev_info.sample_size);
				}
				audioBit.setText(str);
				audioTitle.setText(app.dev_info.file_title);
				audioAlbum.setText(app.dev_info.file_album);
				audioArtist.setText(app.dev_info.file_artist);
				// total_time is in seconds and is shown as mm:ss.
				min = app.dev_info.total_time / 60;
				sec = app.dev_info.total_time % 60;
				str = String.format("%02d:%02d", min, sec);
				totalTime.setText(str);
			}
		}
	}

	private void update_device_info(Message msg) {
		// Keys missing from the bundle read as false.
		boolean play_info_change = msg.getData().getBoolean("play_change");
		boolean file_info_change = msg.getData().getBoolean("info_change");
		boolean progress_change = msg.getData().getBoolean("progress_change");
		boolean system_change = msg.getData().getBoolean("state_change");

		// A file change asks for the current path even while the logo layout is shown, so this
		// runs before the layout check.
		if (file_info_change) {
			NetworkPacket.send_cur_path();
		}
		// The remaining refreshes need views that exist only in the play layout.
		if (ui_status != FinalData.ui_status.ui_status_play) {
			return;
		}
		if (play_info_change) {
			set_play_status();
		}
		if (file_info_change) {
			set_audio_info();
		}
		if (progress_change) {
			set_audio_progress();
		}
		if (system_change) {
			set_system_status();
		}
	}

	/**
	 * start_recv_thread stops any running receiver first, so this is a clean restart.
	 */
	private void restart_scan_device() {
		ShowProgreeDialog.init(this);
		start_recv_thread();
	}

	/**
	 * Asks before powering the device off; on OK it marks power_on_press, shows a progress dialog
	 * and sends the shutdown, and the later device_shutdown message then exits directly. This
	 * dialog is not stored in alertDialog.
	 */
	private void Shutdown_Device() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(getString(R.string.power_off));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.string_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alert_clean();
						power_on_press = true;
						ShowProgreeDialog
								.ShowProgressDialog(getString(R.string.string_close_now));
						NetworkPacket.send_shut_down();
					}
				});
		builder.setNegativeButton(getString(R.string.string_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alert_clean();
					}
				});
		builder.show();
	}

	/**
	 * Non-cancelable dialog whose only button exits; it closes the progress dialog and any tracked
	 * dialog first so only one shows. Title and icon appear only when a title is given.
	 */
	private void ExitAppDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ShowProgreeDialog.CloseProgressDialog();
		alert_dismiss();
		if (title != null) {
			builder.setTitle(title);
			builder.setIcon(android.R.drawable.ic_dialog_info);
		}
		if (msg != null) {
			builder.setMessage(msg);
		}
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alert_clean();
						ExitApp();
					}
				});
		alertDialog = builder.show();
	}
	
	/**
	 * The device IP is kept as an int under "ip_addr" in the "setting" preferences; 0 when nothing
	 * was saved.
	 */
	private int get_ip_data(){
		int ip = 0;
		SharedPreferences prfs = getSharedPreferences("setting", MODE_PRIVATE);
		ip = prfs.getInt("ip_addr", 0);
		return ip;
	}
	
	private void save_ip_data(int ip){
		SharedPreferences mySharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt("ip_addr", ip);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * The button listeners are attached after show() rather than through the builder, so an
	 * invalid entry leaves the dialog open; the builder's own listeners would dismiss it on any
	 * click, and getButton returns the buttons only once the dialog is shown.
	 */
	private void InputDeviceIpDialog() {
		final IpInputView ip_input = new IpInputView(this, get_ip_data());
		ShowProgreeDialog.CloseProgressDialog();
		alert_dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.input_device_ip));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setView(ip_input);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.string_ok), null);
		builder.setNegativeButton(getString(R.string.string_cancel), null);
		alertDialog = builder.show();
		alertDialog.getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {          
		@Override
		public void onClick(View v) {
			int ip = ip_input.GetIp();
			// GetIp returning 0 counts as invalid input.
			if (ip == 0) {
				ip_input.SetMessage("IP地址输入不正确");
			} else {
				// The IP is saved for the next run, handed to NetworkPacket, and then
				// ui_restart_scan restarts the receiver thread.
				save_ip_data(ip);
				NetworkPacket.NetworkSetDevIp(ip);
				alert_dismiss();
				MsgHandler
						.sendEmptyMessage(FinalData.active_msg.ui_restart_scan);
			}
		}
		});
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			alert_dismiss();
			ExitApp();
		}
		});
	}

	/**
	 * Shown when no device was found: OK leads to manual IP entry, cancel exits.
	 */
	private void NotFindDeviceDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ShowProgreeDialog.CloseProgressDialog();
		alert_dismiss();
		if (title != null) {
			builder.setTitle(title);
			builder.setIcon(android.R.drawable.ic_dialog_info);
		}
		if (msg != null) {
			builder.setMessage(msg);
		}
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.string_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alert_clean();
						InputDeviceIpDialog();
					}
				});
		builder.setNegativeButton(getString(R.string.string_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alert_clean();
						ExitApp();
					}
				});
		alertDialog = builder.show();
	}
	
	/**
	 * Used where the dialog must be closed from code.
	 */
	private void alert_dismiss(){
		if (alertDialog == null){
			return;
		}
		alertDialog.dismiss();
		alertDialog = null;
	}
	
	/**
	 * Used inside builder button listeners, where the dialog already dismisses itself and only the
	 * reference must be dropped.
	 */
	private void alert_clean(){
		if (alertDialog == null){
			return;
		}
		alertDialog = null;
	}
	
	/**
	 * Stops any old receiver, then acquires a fresh multicast lock before starting the new thread.
	 */
	private void start_recv_thread(){
		close_recv_thread();
		recv_thread = new NetworkRecv(((MainApplication)this.getApplication()), this, MsgHandler);
		allowMulticast();
		recv_thread.start();
	}
	
	/**
	 * Clears the run flag, waits at most 500 ms for the thread to end, drops it and releases the
	 * multicast lock acquired in start_recv_thread; with no thread, nothing is released.
	 */
	private void close_recv_thread(){
		if (recv_thread == null){
			return;
		}
		recv_thread.thread_run = false;
		try {
			recv_thread.join(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recv_thread = null;
		multicastLock.release();
	}
	
	/**
	 * Stops the receiver, then finishes the activity; onPause still runs afterwards.
	 */
	private void ExitApp(){
		close_recv_thread();
		finish();
	}
	
	/** 获取组播锁 */
	WifiManager.MulticastLock multicastLock;
	  /**
	   * A multicast lock makes the wifi stack pass multicast packets to the app; a new lock is
	   * created and acquired on each call.
	   */
	  private void allowMulticast() {
	    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    multicastLock = manager.createMulticastLock("multicast.test");
	    multicastLock.acquire();
	}
	  
	/**
	 * Maps a file type to its label; several types share "AAC" or "DSD", and an unknown type gives
	 * an empty string.
	 */
	private String GetFileTypeString(byte filetype) {
		String str = "";
		switch (filetype) {
		case FinalData.file_type.file_type_aac:
			str = "AAC";
			break;
		case FinalData.file_type.file_type_m4a_aac:
			str = "AAC";
			break;
		case FinalData.file_type.file_type_aiff:
			str = "AIFF";
			break;
		case FinalData.file_type.file_type_alac:
			str = "ALAC";
			break;
		case FinalData.file_type.file_type_ape:
			str = "APE";
			break;
		case FinalData.file_type.file_type_sacd_dsd:
			str = "DSD";
			break;		
		case FinalData.file_type.file_type_sacd_dst:
			str = "DSD";
			break;
		case FinalData.file_type.file_type_dff:
			str = "DSD";
			break;		
		case FinalData.file_type.file_type_dsf:
			str = "DSD";
			break;
		case FinalData.file_type.file_type_dts:
			str = "DTS";
			break;
		case FinalData.file_type.file_type_flac:
			str = "FLAC";
			break;
		case FinalData.file_type.file_type_m4a:
			str = "M4A";
			break;
		case FinalData.file_type.file_type_mp3:
			str = "MP3";
			break;
		case FinalData.file_type.file_type_wav:
			str = "WAV";
			break;
		case FinalData.file_type.file_type_wma:
			str = "WMA";
			break;
		}
		return str;
	}
}
