/*
 * The native UDP calls of NetworkPacket: one socket with broadcast on, bound to the phone's own
 * address, sending to the device (the broadcast address until UdpSetDevIp names one).
 * IPs are ints with the first octet in the lowest byte.
 */
#include <jni.h>
#include <poll.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <sys/socket.h>

static int sock = -1;
static int dev_port;
static struct sockaddr_in dev_addr;

static void set_addr(struct sockaddr_in *addr, jint ip, int port)
{
	unsigned char octets[4] = { ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF };

	memset(addr, 0, sizeof(*addr));
	addr->sin_family = AF_INET;
	addr->sin_port = htons(port);
	memcpy(&addr->sin_addr, octets, 4);
}

static int wait_for(short events, jint timeout)
{
	struct pollfd pfd = { sock, events, 0 };

	return sock >= 0 && poll(&pfd, 1, timeout) > 0 && (pfd.revents & events);
}

JNIEXPORT void JNICALL Java_com_zaltenor_controler_NetworkPacket_UdpClose(JNIEnv *env, jclass cls)
{
	if (sock >= 0)
		close(sock);
	sock = -1;
}

JNIEXPORT void JNICALL Java_com_zaltenor_controler_NetworkPacket_UdpInit(JNIEnv *env, jclass cls,
		jint port, jint broadcast_ip, jint self_ip)
{
	struct sockaddr_in self;
	int on = 1;

	Java_com_zaltenor_controler_NetworkPacket_UdpClose(env, cls);
	sock = socket(AF_INET, SOCK_DGRAM, 0);
	if (sock < 0)
		return;
	setsockopt(sock, SOL_SOCKET, SO_BROADCAST, &on, sizeof(on));
	set_addr(&self, self_ip, 0);
	bind(sock, (struct sockaddr *)&self, sizeof(self));
	dev_port = port;
	set_addr(&dev_addr, broadcast_ip, port);
}

JNIEXPORT void JNICALL Java_com_zaltenor_controler_NetworkPacket_UdpSetDevIp(JNIEnv *env, jclass cls,
		jint dev_ip)
{
	set_addr(&dev_addr, dev_ip, dev_port);
}

JNIEXPORT jint JNICALL Java_com_zaltenor_controler_NetworkPacket_UdpSendPacket(JNIEnv *env, jclass cls,
		jbyteArray data, jint size, jint timeout)
{
	jbyte buf[65536];

	if (size < 0 || size > (jint)sizeof(buf) || !wait_for(POLLOUT, timeout))
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, size, buf);
	return sendto(sock, buf, size, 0, (struct sockaddr *)&dev_addr, sizeof(dev_addr));
}

JNIEXPORT jbyteArray JNICALL Java_com_zaltenor_controler_NetworkPacket_UdpRecvPacket(JNIEnv *env, jclass cls,
		jint timeout)
{
	jbyte buf[65536];
	jbyteArray result;
	ssize_t len;

	if (!wait_for(POLLIN, timeout))
		return NULL;
	len = recv(sock, buf, sizeof(buf), 0);
	if (len < 0)
		return NULL;
	result = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, result, 0, len, buf);
	return result;
}
