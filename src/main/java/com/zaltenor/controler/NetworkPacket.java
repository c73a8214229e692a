/*
 * Builds little-endian command packets for the device, sends them over UDP through a native
 * library, and finds the local and broadcast IPv4 addresses that the library is set up with. Every
 * packet starts with a 4-byte command and a 2-byte payload length, followed by the payload.
 * NetworkInit must succeed before any send, because it initializes the native socket and also
 * creates the lock that serializes sends, each of which runs on its own thread. Addresses are ints
 * with the first octet in the lowest byte.
 */
package com.zaltenor.controler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

public final class NetworkPacket {
		
	/**
	 * Lock held by each send thread; it is null until NetworkInit creates it.
	 */
	protected static Object mutex = null;
	
	static{
		System.loadLibrary("network_packet");
	}

	public static native void UdpInit(int port,int broadcast_ip,int self_ip);
	public static native void UdpSetDevIp(int dev_ip);
	public static native int UdpSendPacket(byte[] data, int size, int timeout);
	public static native byte[] UdpRecvPacket(int timeout);
	public static native void UdpClose();
	
	/**
	 * Broadcast address and own address, in the same first-octet-low order as
	 * transInetAddressToInt.
	 */
	protected static int BroadcastAddr;
	protected static int SelfIpAddr;


	public static boolean NetworkInit(Context context)
	{
		BroadcastAddr = 0xFFFFFFFF;
		// isWifiConnected also fills both addresses as a side effect, so it has to run before
		// UdpInit.
		if (isWifiConnected(context) == false) {
			return false;
		}
		
		UdpInit(FinalData.sys_param.device_port, BroadcastAddr, SelfIpAddr);
		
		mutex = new Object();
		
		return true;
	}
	
	public static void NetworkClose()
	{
		UdpClose();
	}
	
	public static void NetworkSetDevIp(int DevIpAddr) {
		UdpSetDevIp(DevIpAddr);
	}

	public static int transInetAddressToInt(InetAddress inetAddress) {
		byte[] data = inetAddress.getAddress();
		return ((0xFF & (data[0])) | (0xFF00 & (data[1] << 8))
				| (0xFF0000 & (data[2] << 16)) | (0xFF000000 & (data[3] << 24)));
	}

	/**
	 * Takes the first non-loopback address that has a broadcast address and stores both. It throws
	 * SocketException when none is found, which sends isWifiConnected to its fallback.
	 */
	public static void getBroadcast() throws SocketException {
		System.setProperty("java.net.preferIPv4Stack", "true");
		for (Enumeration<NetworkInterface> niEnum = NetworkInterface
				.getNetworkInterfaces(); niEnum.hasMoreElements();) {
			NetworkInterface ni = niEnum.nextElement();
			if (!ni.isLoopback()) {
				for (InterfaceAddress interfaceAddress : ni
						.getInterfaceAddresses()) {
					if (interfaceAddress.getBroadcast() != null) {

						BroadcastAddr = transInetAddressToInt(interfaceAddress
								.getBroadcast());
						if (interfaceAddress.getAddress() != null) {
							
							SelfIpAddr =  transInetAddressToInt(interfaceAddress
									.getAddress());

							return;
						}
					}
				}
			}
		}
		
		throw new SocketException();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo network_info = null;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		network_info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (!network_info.isConnected()) {
			return false;
		}
		
		try {
            getBroadcast();
        } catch (Exception e) {

            // fall back to the addresses reported by the Wi-Fi service
            WifiManager wifi_manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi_manager.getConnectionInfo();
            DhcpInfo info = wifi_manager.getDhcpInfo();

            // With a zero netmask, the Wi-Fi IP is used with its last octet set to 255 as the
            // broadcast. If that IP is also zero, a fixed address with an all-ones broadcast is
            // used.
            if (info.netmask == 0) {
            	
	    		SelfIpAddr = wifiInfo.getIpAddress();
	    		
	    		if(SelfIpAddr == 0)
	    		{
	    			SelfIpAddr = 1055365;
	    			BroadcastAddr = 0xFFFFFFFF;
	    		}
	    		else
	    		{
	    			BroadcastAddr = (0xFF000000 |  SelfIpAddr);
	    		}

            } else { 
            	

                BroadcastAddr = ~info.netmask | info.ipAddress;
                SelfIpAddr = info.ipAddress;
            }
		}
		
		return true;
	}

	public static void send_device_find() {

		ByteBuffer send_buf = ByteBuffer.allocate(6);
		
		send_buf.order(ByteOrder.LITTLE_ENDIAN);
		send_buf.clear();
		send_buf.putInt(FinalData.net_ctrl_cmd.cmd_device_find);
		send_buf.putShort((short)0);
		
		send_udp_packet(send_buf);
	}

	public static void send_heart_beat() {

		ByteBuffer send_buf = ByteBuffer.allocate(6);
		
		send_buf.order(ByteOrder.LITTLE_ENDIAN);
		send_buf.clear();
		send_buf.putInt(FinalData.net_ctrl_cmd.cmd_heart_beat);
		send_buf.putShort((short)0);
		
		send_udp_packet(send_buf);
	}

	public static void send_shut_down() {

		ByteBuffer send_buf = ByteBuffer.allocate(6);
		
		send_buf.order(ByteOrder.LITTLE_ENDIAN);
		send_buf.clear();
		send_buf.putInt(FinalData.net_ctrl_cmd.cmd_shut_down);
		send_buf.putShort((short)0);
		
		send_udp_packet(send_buf);
	}

	/**
	 * Payload of 2 bytes: the control sub-command, then the mode byte, for 8 bytes in total.
	 */
	public static void send_repeat_mod(byte repeat_mode) {

		ByteBuffer send_buf = ByteBuffer.allocate(8);
		
		send_buf.order(ByteOrder.LITTLE_ENDIAN);
		send_buf.clear();
		send_buf.putInt(FinalData.net_ctrl_cmd.cmd_device_ctrl);
		send_buf.putShort((short)2);
		send_buf.put(FinalData.device_ctrl_cmd.device_repeatmode);
		send_buf.put(repeat_mode);
		
		send_udp_packet(send_buf);
	}	
	
	
	/**
	 * The payload is just the single control byte.
	 */
	public static void send_ctrl_cmd(byte cmd) 
	{

		ByteBuffer send_buf = ByteBuffer.allocate(7);
		
		send_buf.order(ByteOrder.LITTLE_ENDIAN);
		send_buf.clear();
		send_buf.putInt(FinalData.net_ctrl_cmd.cmd_device_ctrl);
		send_buf.putShort((short)1);
		send_buf.put(cmd);
		
		send_udp_packet(send_buf);
	}
	
	public static void send_cur_path()
	{
		ByteBuffer send_buf = ByteBuffer.allocate(6);
		
		send_buf.order(ByteOrder.LITTLE_ENDIAN);
		send_buf.clear();
		send_buf.putInt(FinalData.net_ctrl_cmd.cmd_cur_path);
		send_buf.putShort((short)0);
		
		send_udp_packet(send_buf);
	}
	
	public static void send_disk_list()
	{
		ByteBuffer send_buf = ByteBuffer.allocate(6);
		
		send_buf.order(ByteOrder.LITTLE_ENDIAN);
		send_buf.clear();
		send_buf.putInt(FinalData.net_ctrl_cmd.cmd_disk_list);
		send_buf.putShort((short)0);
		
		send_udp_packet(send_buf);
	}
	

	/**
	 * Payload of len + 11 bytes: partition (4), request id (4), dir type (1), path length in
	 * UTF-16 units (2), then the UTF-16LE path with no terminator. Example: "/" is 2 bytes, so 19
	 * bytes are sent, with length field 13 and unit count 1. Returns false without sending for an
	 * empty path or a packet over 1472 bytes.
	 */
	public static boolean send_file_list(int partion, byte dir_type, String path ,int random_id)
	{
		byte[] tmp_data = null;
		if(path == null || path.length() == 0) return false;
		
		try {
			tmp_data = path.getBytes("UTF-16LE");		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		
		if (tmp_data == null) return false;
		
		if(tmp_data.length + 17 > 1472) return false;
		
		int len = tmp_data.length;
		ByteBuffer send_buf = ByteBuffer.allocate(len + 17);
		
		send_buf.order(ByteOrder.LITTLE_ENDIAN);
		send_buf.clear();
		send_buf.putInt(FinalData.net_ctrl_cmd.cmd_file_list);
		send_buf.putShort((short)(len + 11));
		send_buf.putInt(partion);
		send_buf.putInt(random_id);
		send_buf.put(dir_type);
		send_buf.putShort((short)((len)/2));
		
		send_buf.put(tmp_data, 0, len);
		
		send_udp_packet(send_buf);
		
		return true;
	}
	
	/**
	 * Payload: the play sub-command, the partition, a zero byte, then the path and the file name
	 * in UTF-16LE, each followed by a two-byte zero. Example: path "/a/" (6 bytes) and file "x" (2
	 * bytes) make 24 bytes with length field 18.
	 */
	public static void send_cmd_play(int partion ,String path ,String file)
	{
		byte[] tmp_data = null;
		byte[] tmp_data2 = null;
		
		if(path == null || file == null) return;
		try {
			tmp_data = path.getBytes("UTF-16LE");
			tmp_data2 = file.getBytes("UTF-16LE");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return ;
		}
		
		int len = tmp_data.length; 
		int len2 = tmp_data2.length; 
		
		ByteBuffer send_buf = ByteBuffer.allocate(len + 16+ len2);
		send_buf.order(ByteOrder.LITTLE_ENDIAN);
		send_buf.clear();
		send_buf.putInt(FinalData.net_ctrl_cmd.cmd_device_ctrl);
		send_buf.putShort((short)(10 + len + len2));
		send_buf.put(FinalData.device_ctrl_cmd.device_play);
		send_buf.putInt(partion);
		send_buf.put((byte)0);
		
		send_buf.put(tmp_data,0,len);
		
		send_buf.putShort((short)0);
		
		send_buf.put(tmp_data2, 0, len2);
		
		send_buf.putShort((short)0);
			
		send_udp_packet(send_buf);
	}
	
	/**
	 * Copies one received datagram into recv_buf and flips it for reading. Returns 1 on success
	 * and 0 when the native call returns null; recv_buf needs room for the whole packet.
	 */
	public static int recv_udp_packet(ByteBuffer recv_buf,int timeout)
	{
		byte[] tmp_buf = UdpRecvPacket(timeout);
		if (tmp_buf == null) return 0;
		
		recv_buf.clear();
		recv_buf.put(tmp_buf);
		recv_buf.flip();
		
		return 1;
	}
	
	/**
	 * Each call starts its own thread. The lock keeps native sends from overlapping but does not
	 * order the waiting threads, so packets sent in quick succession may leave in either order.
	 */
	private static void send_udp_packet(final ByteBuffer send_buf) {
		
		DataRqtThread t = new DataRqtThread(send_buf){
			public void run() {
				synchronized (mutex) {
					// flip sets limit to the number of bytes written, which becomes the length
					// passed to the native send.
					send_buf.flip();
					UdpSendPacket(send_buf.array(), send_buf.limit(), 10);
				}
			}
		};
		
		t.start();
	}
}
