/*
 * Feeds a ListView from one of two arrays held on MainApplication: the partition list
 * (cur_disk_list) or the current directory's entries (cur_file_list), chosen by set_is_disk_list.
 * In file mode row 0 is a fixed back entry and row n shows entry n-1. set_cur_path records which
 * partition and path the shown file list belongs to, so getView can highlight the entry that is,
 * or leads to, app.cur_partion, app.cur_path and app.cur_file. The adapter holds no copy of the
 * lists and reads the app's arrays on every call, so counts and rows follow whatever arrays are
 * current there.
 */
package com.zaltenor.controler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FileInfoAdapter extends BaseAdapter {  
	/**
	 * Icons are decoded once in the constructor and shared by every row rather than decoded per
	 * getView call.
	 */
	private Bitmap mIconReturn;
    private Bitmap mIconDir;
    private Bitmap mIconCd;
    private Bitmap mIconMusic;
	private LayoutInflater mInflater;
	boolean	is_show_disk_list;
	private int mCurPartion;
	/**
	 * Path of the directory shown in file mode; it is joined directly with entry names, so the
	 * prefix test in getView only lines up when it ends with "/" in the same form as app.cur_path.
	 */
	private String mCurPath;
	private MainApplication app;
	
    public FileInfoAdapter(MainApplication app,Context context) {  
    	super();
        this.mInflater = LayoutInflater.from(context);
		this.mCurPartion = 0;
		this.mCurPath = "";
		this.is_show_disk_list = false;
		this.app = app;
		Resources mRes = context.getResources();
		mIconReturn = BitmapFactory.decodeResource(mRes, R.drawable.icon_return);
        mIconDir= BitmapFactory.decodeResource(mRes, R.drawable.icon_dir);
        mIconCd = BitmapFactory.decodeResource(mRes, R.drawable.icon_cd);
        mIconMusic = BitmapFactory.decodeResource(mRes, R.drawable.icon_music);
    }  
    
	public void set_is_disk_list (boolean is_disk_list){
		is_show_disk_list = is_disk_list;
	}
	
	public void set_cur_path(int cur_partion,String cur_path){
		mCurPartion = cur_partion; 
		mCurPath    = cur_path; 		 
	}
    
    @Override  
    public int getCount() { 
    	// File mode always has the back row, so a null list still yields 1 and a list of 5 entries
    	// yields 6.
    	if(!is_show_disk_list){
			if(app.cur_file_list==null)
				return 1;
	    	else
	    		return 1 + app.cur_file_list.length;
    	}else{
    		// Returning 0 for a null disk list means no disk rows exist to draw, which matters
    		// because getView indexes cur_disk_list without a null check.
    		if(app.cur_disk_list==null)
    			return 0;
    		else
    			return app.cur_disk_list.length;
    	}
    }  
  
    @Override  
    public Object getItem(int position) {  
        // The item is the boxed position itself, not the list entry.
        return position;  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
   
    /**
     * Caches a row's child views on the row through setTag so recycled rows skip findViewById.
     */
    static class ViewHolder {  
        TextView text;  
        ImageView icon;  
    }  
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	ViewHolder mHolder;
    	if (convertView == null) {  
			convertView = mInflater.inflate(R.layout.file_info, null);
			mHolder = new ViewHolder(); 
			mHolder.text = (TextView) convertView.findViewById(R.id.file_name);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
			convertView.setTag(mHolder);
		} else {  
			mHolder = (ViewHolder) convertView.getTag();
		}
    	
    	String line = "";
    	// Color, text and icon are set on every call because a recycled row keeps whatever the
    	// previous row set.
    	int text_color = Color.WHITE;
    	
    	//显示磁盘列表
    	if(is_show_disk_list){
    		// Highlighting needs both a current path and a current file; without them no row is
    		// marked.
    		if(app.cur_path!=null&&app.cur_file!=null){
	        	if(app.cur_disk_list[position].partion_id==app.cur_partion){
       	    		text_color = 0xFFFF8000;
	        	}
    		}
        	
        	// Disk rows have no icon; clearing it removes one left behind by a recycled file row.
        	mHolder.icon.setImageBitmap(null);
        	line = app.cur_disk_list[position].partion_name;
    	}
    	//显示文件列表
    	else{
    		// Row 0 is the back entry, which is why file rows read index position-1.
    		if(position==0){
    			mHolder.icon.setImageBitmap(mIconReturn);
    			line = "返回";
    		}else{
    			// Folders get the folder icon, cue and sacd entries the disc icon, and every other
    			// type the music icon.
    			if(app.cur_file_list[position-1].file_type==FinalData.file_type.file_type_dir)
    				mHolder.icon.setImageBitmap(mIconDir);
    			else if((app.cur_file_list[position-1].file_type==FinalData.file_type.file_type_cue)||(app.cur_file_list[position-1].file_type==FinalData.file_type.file_type_sacd))
    				mHolder.icon.setImageBitmap(mIconCd);
    			else
    				mHolder.icon.setImageBitmap(mIconMusic);
    			
    			if(app.cur_path!=null&&app.cur_file!=null){
    	        	if(mCurPartion==app.cur_partion){
    	        		// Types above file_type_sacd are playable files, highlighted only when the
    	        		// shown directory equals app.cur_path and the name equals app.cur_file.
    	        		if(app.cur_file_list[position-1].file_type>FinalData.file_type.file_type_sacd){
			        		if(mCurPath.equals(app.cur_path)){
				        		if(app.cur_file_list[position-1].file_name.equals(app.cur_file)){
				        			text_color = 0xFFFF8000;  
				        		}
			        		}
    	        		}else{
    	        			// Dir, cue and sacd entries are highlighted when the current path lies
    	        			// inside them: mCurPath "/music/" and name "rock" give "/music/rock/",
    	        			// which matches app.cur_path "/music/rock/live/", while the trailing
    	        			// slash keeps "/music/rockabilly/" from matching.
    	        			String cur_dir = mCurPath + app.cur_file_list[position-1].file_name + "/";
    	        			if(app.cur_path.startsWith(cur_dir)){
    	        				text_color = 0xFFFF8000; 
    	        			}
    	        		}
    	        	}
    			}
    			
	        	line = app.cur_file_list[position-1].file_name;
    		}
    	}
    	
    	mHolder.text.setTextColor(text_color);
    	mHolder.text.setText(line);
        return convertView;  
    }  
}
