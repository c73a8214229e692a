/*
 * Thread that only keeps the ByteBuffer passed to its constructor.
 */
package com.zaltenor.controler;

import java.nio.ByteBuffer;

public class DataRqtThread extends Thread{
	ByteBuffer send_buf;
	public DataRqtThread(ByteBuffer buf){
		send_buf = buf;
	}
}
