package kr.co.ellevia.StoryOfSea;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/*
 * 게임 서버와의 TCP 연결 (New_NetworkMgr 가 사용).
 * 서버 주소는 설정(storyofsea.server.host / storyofsea.server.port)에서 읽는다.
 */
public class New_Network {
	private static final String LOG_TAG = "UnityNetwork";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	// 받은 데이터 (receive / receiveSize 는 항상 0 번째부터 채운다)
	public static byte[] recvBuf = new byte[1024];

	private static Socket socket = null;
	private static InputStream in = null;
	private static OutputStream out = null;

	/**
	 * 서버에 접속한다.
	 * @return 접속되면 1, 실패하면 -1
	 */
	public static int connection()
	{
		clear();
		String host = System.getProperty("storyofsea.server.host", "127.0.0.1");
		int port = Integer.getInteger("storyofsea.server.port", 9100);
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			s.setSoTimeout(READ_TIMEOUT);
			s.setTcpNoDelay(true);
			socket = s;
			in = s.getInputStream();
			out = s.getOutputStream();
			Log.d(LOG_TAG, "connected " + host + ":" + port);
			return 1;
		} catch (IOException e) {
			Log.d(LOG_TAG, "connection " + host + ":" + port + " failed : " + e);
			clear();
			return -1;
		}
	}

	/**
	 * buf 의 offset 부터 끝까지 보낸다.
	 * @return 보냈으면 true
	 */
	public static boolean write(byte[] buf, int offset)
	{
		if (out == null) {
			return false;
		}
		try {
			out.write(buf, offset, buf.length - offset);
			out.flush();
			return true;
		} catch (IOException e) {
			Log.d(LOG_TAG, "write failed : " + e);
			return false;
		}
	}

	/**
	 * size 바이트를 recvBuf 에 받는다.
	 * @param kind 받는 패킷 종류 (로그용)
	 * @return 다 받았으면 true
	 */
	public static boolean receive(int size, int kind)
	{
		Log.d(LOG_TAG, "receive " + size + " bytes, kind " + kind);
		return readFully(size);
	}

	/**
	 * len 바이트를 더 받아 recvBuf 의 처음부터 채운다.
	 * @return 다 받았으면 true
	 */
	public static boolean receiveSize(int len)
	{
		return readFully(len);
	}

	private static boolean readFully(int size)
	{
		if (in == null) {
			return false;
		}
		if (recvBuf.length < size) {
			recvBuf = new byte[size];
		}
		try {
			int read = 0;
			while (read < size) {
				int n = in.read(recvBuf, read, size - read);
				if (n < 0) {
					Log.d(LOG_TAG, "connection closed after " + read + " of " + size + " bytes");
					return false;
				}
				read += n;
			}
			return true;
		} catch (IOException e) {
			Log.d(LOG_TAG, "receive failed : " + e);
			return false;
		}
	}

	/**
	 * 연결을 끊는다.
	 */
	public static void clear()
	{
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		socket = null;
		in = null;
		out = null;
	}
}
