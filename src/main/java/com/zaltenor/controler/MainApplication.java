/*
 * Holds state shared across the app: the device's live playback info, current path, partition and
 * directory listings, and a lock object. onCreate resets every field and creates the mutex before
 * activities read them.
 */
package com.zaltenor.controler;

import android.app.Application;

public class MainApplication extends Application {
	DeviceInfo	dev_info;					//设备广播的实时播放信息	
	
	String		cur_path;						//当前文件路径
	String		cur_file;						//当前文件名称
	
	int			cur_partion;					//当前设备驱动器号
	byte		cur_dir_type;					//当前目录类型
	
	DiskList[]	cur_disk_list;					//当前目录分区列表
	FileList[]	cur_file_list;					//当前目录文件列表
	int			file_list_count = 0;			//当前目录文件总数量
	int			file_list_ramdom_id = 0;
	
	public Object mutex;						//多线程操作时使用
	
	@Override  
    public void onCreate(){
		dev_info = new DeviceInfo();
		cur_path = "";
		cur_file = "";
		cur_partion = 0;
		cur_dir_type = 0;
		cur_disk_list = null;
		cur_file_list = null;
		file_list_count = 0;
		file_list_ramdom_id = 0;
		
		mutex = new Object();
	}
	
}
