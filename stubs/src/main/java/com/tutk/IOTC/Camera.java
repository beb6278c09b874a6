// Camera SDK replacement (com.tutk.IOTC, outside code that can't be had): a camera reached by UID
// over loopback TCP at the iotc.host / iotc.port settings, where the camera stand-in
// (standin.CameraStandIn) plays the devices. Each message, both ways: int kind, channel, a, b, c,
// payload length, then the payload (big-endian framing; IO control payloads are the little-endian
// structs of AVIOCTRLDEFs). Listeners are called on the camera's own threads.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
	public static final int DEFAULT_AV_CHANNEL = 0;
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
	public static final int CONNECTION_STATE_TIMEOUT = 6;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

	/** Message kinds: HELLO uid; SESSION a=state; START channel, "account\0password"; CHANNEL a=state,
	 * b=features, time zone name; STOP; IOCTRL a=type; SHOW a=on; FRAME a=number, b=flags,
	 * c=time stamp, JPEG; SEARCH, answered with "uid\tname\n" lines. */
	public static final int HELLO = 1, SESSION = 2, START = 3, CHANNEL = 4, STOP = 5, IOCTRL = 6, SHOW = 7,
			FRAME = 8, SEARCH = 9;
	/** Feature bits of a CHANNEL reply. */
	public static final int HAS_WIFI = 1, HAS_EVENTS = 2, HAS_DEVICE_INFO = 4, HAS_TIME_ZONE = 8;

	private static int maxCameras = Integer.MAX_VALUE;
	private static final List<Camera> connected = new ArrayList<Camera>();

	private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final List<MediaCodecMonitor> monitors = new CopyOnWriteArrayList<MediaCodecMonitor>();
	private final Map<Integer, Show> shows = new ConcurrentHashMap<Integer, Show>();
	private volatile EventListener eventListener;
	private volatile Session session;
	private volatile String snapshotFile;

	/** Nothing to set up: each camera opens its own connection. */
	public static void init() {
	}

	/** Closes every camera that is still connected. */
	public static void uninit() {
		List<Camera> all;
		synchronized (Camera.class) {
			all = new ArrayList<Camera>(connected);
		}
		for (Camera camera : all)
			camera.disconnect();
	}

	/** More connections than this end in CONNECTION_STATE_CONNECT_FAILED. */
	public static synchronized void setMaxCameraLimit(int limit) {
		maxCameras = limit;
	}

	/** Asks the cameras on the LAN to answer; empty when none does. */
	public static st_LanSearchInfo2[] SearchLAN2() {
		List<st_LanSearchInfo2> found = new ArrayList<st_LanSearchInfo2>();
		try (Socket socket = open()) {
			socket.getOutputStream().write(encode(SEARCH, 0, 0, 0, 0, null));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			in.readInt();
			in.skipBytes(16);
			byte[] list = new byte[in.readInt()];
			in.readFully(list);
			for (String line : new String(list, StandardCharsets.UTF_8).split("\n")) {
				String[] fields = line.split("\t");
				if (fields.length == 2)
					found.add(new st_LanSearchInfo2(fields[0].getBytes(StandardCharsets.UTF_8),
							fields[1].getBytes(StandardCharsets.UTF_8)));
			}
		} catch (IOException e) {
			// no answer: nothing found
		}
		return found.toArray(new st_LanSearchInfo2[0]);
	}

	private static Socket open() throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(System.getProperty("iotc.host", "127.0.0.1"),
				Integer.parseInt(System.getProperty("iotc.port", "32100"))), 5000);
		return socket;
	}

	static byte[] encode(int kind, int channel, int a, int b, int c, byte[] payload) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int v : new int[] { kind, channel, a, b, c, payload == null ? 0 : payload.length })
				out.writeInt(v);
			if (payload != null)
				out.write(payload);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		listeners.remove(listener);
	}

	public void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	/** Opens the session; the states reach receiveSessionInfo. Ignored while a session is open. */
	public void connect(String uid) {
		Session s;
		synchronized (Camera.class) {
			if (session != null && !session.closed)
				return;
			s = new Session(uid, connected.size() >= maxCameras);
			session = s;
			if (!s.refused)
				connected.add(this);
		}
		s.start();
	}

	public void disconnect() {
		Session s;
		synchronized (Camera.class) {
			s = session;
			session = null;
			connected.remove(this);
		}
		if (s != null)
			s.close();
		for (Show show : shows.values())
			show.running = false;
		shows.clear();
	}

	/** Logs in on a channel; the result reaches receiveChannelInfo (connected or wrong password). */
	public void start(int channel, String account, String password) {
		send(START, channel, 0, (account + "\0" + password).getBytes(StandardCharsets.UTF_8));
	}

	public void stop(int channel) {
		Session s = session;
		if (s != null)
			s.channels.remove(channel);
		send(STOP, channel, 0, null);
	}

	public void sendIOCtrl(int channel, int type, byte[] data) {
		send(IOCTRL, channel, type, data);
	}

	private void send(int kind, int channel, int a, byte[] payload) {
		Session s = session;
		if (s != null)
			s.send(encode(kind, channel, a, 0, 0, payload));
	}

	public boolean isSessionConnected() {
		Session s = session;
		return s != null && s.state == CONNECTION_STATE_CONNECTED;
	}

	public boolean isChannelConnected(int channel) {
		Session s = session;
		return s != null && s.channels.containsKey(channel);
	}

	/** 2 (LAN) while connected, else -1. */
	public int getSessionMode() {
		return isSessionConnected() ? 2 : -1;
	}

	private boolean has(int channel, int feature) {
		Session s = session;
		Integer features = s == null ? null : s.channels.get(channel);
		return features != null && (features & feature) != 0;
	}

	public boolean getWiFiSettingSupported(int channel) {
		return has(channel, HAS_WIFI);
	}

	public boolean getEventSettingSupported(int channel) {
		return has(channel, HAS_EVENTS);
	}

	public boolean getDeviceInfoSupport(int channel) {
		return has(channel, HAS_DEVICE_INFO);
	}

	public boolean getTimeZone(int channel) {
		return has(channel, HAS_TIME_ZONE);
	}

	/** The time zone name the camera gave when its channel started. */
	public byte[] getTimeZoneString() {
		Session s = session;
		return s == null ? new byte[0] : s.timeZone;
	}

	/**
	 * The camera sends frames of the channel from now on; they are decoded (one decoder here, so
	 * softDecode changes nothing) and given to the listeners and the attached monitors.
	 */
	public void startShow(int channel, boolean keepBuffer, boolean softDecode) {
		Show show = shows.get(channel);
		if (show == null) {
			show = new Show(channel);
			shows.put(channel, show);
			show.start();
		} else if (!keepBuffer) {
			show.queue.clear();
		}
		send(SHOW, channel, 1, null);
	}

	public void stopShow(int channel) {
		Show show = shows.remove(channel);
		if (show != null)
			show.running = false;
		send(SHOW, channel, 0, null);
	}

	/** The stand-in cameras have no microphone: there is no sound to play. */
	public void startListening(int channel, boolean audio) {
	}

	public void stopListening(int channel) {
	}

	/** The next shown frame is written to the file as the JPEG picture it came as. */
	public void setSnapshot(Context context, String fileName) {
		snapshotFile = fileName;
	}

	void attach(MediaCodecMonitor monitor) {
		monitors.add(monitor);
	}

	void detach(MediaCodecMonitor monitor) {
		monitors.remove(monitor);
	}

	/** One connection to the camera stand-in: writes what the camera is asked, reads its answers. */
	private class Session extends Thread {
		final String uid;
		final boolean refused;
		volatile boolean closed = false;
		volatile int state = CONNECTION_STATE_CONNECTING;
		/** Started channels and their feature bits. */
		final Map<Integer, Integer> channels = new ConcurrentHashMap<Integer, Integer>();
		volatile byte[] timeZone = new byte[0];
		private Socket socket;
		private OutputStream out;
		private List<byte[]> pending = new ArrayList<byte[]>();

		Session(String uid, boolean refused) {
			this.uid = uid;
			this.refused = refused;
		}

		synchronized void send(byte[] message) {
			if (closed)
				return;
			if (out == null) {
				pending.add(message);
				return;
			}
			try {
				out.write(message);
				out.flush();
			} catch (IOException e) {
				// the reader sees the broken connection and reports it
			}
		}

		synchronized void close() {
			closed = true;
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			}
		}

		private void fail(int newState) {
			if (!closed) {
				close();
				state = newState;
				channels.clear();
				for (IRegisterIOTCListener l : listeners)
					l.receiveSessionInfo(Camera.this, newState);
			}
		}

		@Override
		public void run() {
			for (IRegisterIOTCListener l : listeners)
				l.receiveSessionInfo(Camera.this, CONNECTION_STATE_CONNECTING);
			if (refused) {
				fail(CONNECTION_STATE_CONNECT_FAILED);
				return;
			}
			DataInputStream in;
			try {
				Socket s = open();
				synchronized (this) {
					if (closed) {
						s.close();
						return;
					}
					socket = s;
					out = new BufferedOutputStream(s.getOutputStream());
					out.write(encode(HELLO, 0, 0, 0, 0, uid.getBytes(StandardCharsets.UTF_8)));
					for (byte[] message : pending)
						out.write(message);
					pending = null;
					out.flush();
				}
				in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			} catch (IOException e) {
				fail(CONNECTION_STATE_CONNECT_FAILED);
				return;
			}
			try {
				while (true) {
					int kind = in.readInt(), channel = in.readInt(), a = in.readInt(), b = in.readInt(), c = in.readInt();
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					receive(kind, channel, a, b, c, payload);
				}
			} catch (IOException e) {
				fail(CONNECTION_STATE_DISCONNECTED);
			}
		}

		private void receive(int kind, int channel, int a, int b, int c, byte[] payload) {
			if (kind == SESSION && a == CONNECTION_STATE_CONNECTED) {
				state = a;
				for (IRegisterIOTCListener l : listeners)
					l.receiveSessionInfo(Camera.this, a);
			} else if (kind == SESSION) {
				fail(a);
			} else if (kind == CHANNEL) {
				if (a == CONNECTION_STATE_CONNECTED) {
					timeZone = payload;
					channels.put(channel, b);
				}
				for (IRegisterIOTCListener l : listeners)
					l.receiveChannelInfo(Camera.this, channel, a);
			} else if (kind == IOCTRL) {
				for (IRegisterIOTCListener l : listeners)
					l.receiveIOCtrlData(Camera.this, channel, a, payload);
				EventListener events = eventListener;
				if (a == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_EVENT_REPORT && events != null)
					events.onEventExecute(Camera.this, payload);
			} else if (kind == FRAME) {
				Show show = shows.get(channel);
				if (show != null)
					show.add(new AVFrame(a, b, c, payload));
			}
		}
	}

	/** Decodes the frames of one shown channel, buffered in a FrameQueue, and reports them. */
	private class Show extends Thread {
		final int channel;
		final FrameQueue queue = new FrameQueue();
		volatile boolean running = true;
		private int frameCount = 0, incompleteFrameCount = 0, framesThisSecond = 0;
		private long bytesThisSecond = 0, secondStart = System.currentTimeMillis();

		Show(int channel) {
			this.channel = channel;
		}

		synchronized void add(AVFrame frame) {
			queue.addFrame(frame);
			notify();
		}

		@Override
		public void run() {
			while (running) {
				AVFrame frame;
				synchronized (this) {
					frame = queue.popFrame();
					if (frame == null) {
						try {
							wait(100);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
				}
				show(frame);
			}
		}

		private void show(AVFrame frame) {
			byte[] data = frame.frmData;
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			frameCount++;
			framesThisSecond++;
			bytesThisSecond += data.length;
			if (bmp == null) {
				incompleteFrameCount++;
			} else {
				String file = snapshotFile;
				if (file != null) {
					snapshotFile = null;
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(data);
					} catch (IOException e) {
						// no snapshot this time
					}
				}
				for (MediaCodecMonitor monitor : monitors)
					if (monitor.channel == channel)
						monitor.show(bmp);
				byte[] info = AVIOCTRLDEFs.ints(12, AVFrame.MEDIA_CODEC_VIDEO_MJPEG, frame.flags, frame.timeStamp);
				for (IRegisterIOTCListener l : listeners) {
					l.receiveFrameData(Camera.this, channel, bmp);
					l.receiveFrameDataForMediaCodec(Camera.this, channel, data, data.length, frame.frmNo, info,
							frame.isIFrame(), AVFrame.MEDIA_CODEC_VIDEO_MJPEG);
				}
			}
			long now = System.currentTimeMillis();
			if (now - secondStart >= 1000) {
				long kbps = bytesThisSecond * 8 * 1000 / 1024 / (now - secondStart);
				for (IRegisterIOTCListener l : listeners)
					l.receiveFrameInfo(Camera.this, channel, kbps, framesThisSecond, 1, frameCount, incompleteFrameCount);
				framesThisSecond = 0;
				bytesThisSecond = 0;
				secondStart = now;
			}
		}
	}
}
