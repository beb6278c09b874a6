// Stand-in for the IP camera devices and the cloud-recording server (devices can't be rebuilt
// here): a program on loopback TCP that plays one or more cameras by UID, answers the app's IO
// control requests from each camera's state and changes that state on each set request, sends
// JPEG frames while a channel is shown, reports events on demand, answers the LAN search, and
// serves UID CLOUDSERVER000000001 (admin / cloud) as the cloud-recording server that plays a
// camera's recordings. Its wire format is the one com.tutk.IOTC.Camera speaks.
package standin;

import com.tutk.IOTC.Camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class CameraStandIn {
	public static final String CLOUD_UID = "CLOUDSERVER000000001";

	/** One access point a camera sees; status 1 marks the one it is joined to. */
	public static class Ap {
		public final String ssid;
		public volatile int signal, mode, enctype, status;

		public Ap(String ssid, int signal, int enctype, int status) {
			this.ssid = ssid;
			this.signal = signal;
			this.mode = 1;
			this.enctype = enctype;
			this.status = status;
		}
	}

	/** A camera's state, read and changed by the requests. */
	public static class Cam {
		public final String uid;
		public volatile String password, name, model, vendor = "Example";
		/** Firmware version a.b.c.d as one int, a in the top byte; the motor ("ma da") version likewise. */
		public volatile int version = 0x01000000;
		public volatile long motorVersion = 0x01000000L;
		public volatile int totalMB = 15000, freeMB = 12000;
		/** 0 on, 1 off. */
		public volatile int led = 0;
		public volatile int timeZoneIndex = 0, recordMode = 0, sensitivity = 2, mirror = 0, sleepMode = 0;
		/** The clock as the app last set it: UTC seconds and the offset from UTC in minutes. */
		public volatile int deviceTime = 0, timeOffset = 0;
		public volatile int audioTips = 0;
		public final List<Ap> wifi = new CopyOnWriteArrayList<Ap>();
		/** Whether the camera answers the LAN search. */
		public volatile boolean lan = true;
		/** IO control types the camera refuses (answers with a failure result). */
		public final Set<Integer> refused = ConcurrentHashMap.newKeySet();
		public volatile int width = 320, height = 240, fps = 10;
		/** Length of the camera's cloud recordings, in frames. */
		public volatile int clipFrames = 30;

		Cam(String uid, String password, String name, String model) {
			this.uid = uid;
			this.password = password;
			this.name = name;
			this.model = model;
			wifi.add(new Ap("Home-WiFi", 90, 4, 1));
			wifi.add(new Ap("Neighbour", 40, 4, 0));
		}
	}

	public final Map<String, Cam> cams = Collections.synchronizedMap(new LinkedHashMap<String, Cam>());
	private final ServerSocket server;
	private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();

	private CameraStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		addCamera(CLOUD_UID, "cloud", "Cloud recording", "cloud").lan = false;
	}

	public static CameraStandIn start(int port) {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		try {
			final CameraStandIn standIn = new CameraStandIn(port);
			Thread acceptor = new Thread("camera stand-in") {
				@Override
				public void run() {
					try {
						while (true)
							standIn.new Conn(standIn.server.accept()).start();
					} catch (IOException e) {
						// stopped
					}
				}
			};
			acceptor.setDaemon(true);
			acceptor.start();
			return standIn;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Conn c : conns)
			c.close();
	}

	/** Port, then groups of uid password name model: java standin.CameraStandIn 32100 UID1 Pass1234 Nursery VC9511 */
	public static void main(String[] args) throws InterruptedException {
		CameraStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 32100);
		for (int i = 1; i + 3 < args.length; i += 4)
			standIn.addCamera(args[i], args[i + 1], args[i + 2], args[i + 3]);
		System.out.println("camera stand-in on 127.0.0.1:" + standIn.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}

	public Cam addCamera(String uid, String password, String name, String model) {
		Cam cam = new Cam(uid, password, name, model);
		cams.put(uid, cam);
		return cam;
	}

	/**
	 * Sends an event of the given type (1 = motion) that happened at the time given (ms since 1970)
	 * to every app connected to the camera; returns how many.
	 */
	public int reportEvent(String uid, int eventType, long time) {
		Cam cam = cams.get(uid);
		int sent = 0;
		for (Conn c : conns) {
			if (c.cam == cam && c.started.contains(0)) {
				Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				at.setTimeInMillis(time);
				int utc = (int) (time / 1000);
				at.add(Calendar.MINUTE, cam.timeOffset);
				ByteBuffer b = le(24);
				b.putShort((short) at.get(Calendar.YEAR)).put((byte) (at.get(Calendar.MONTH) + 1))
						.put((byte) at.get(Calendar.DAY_OF_MONTH)).put((byte) (at.get(Calendar.DAY_OF_WEEK) - 1))
						.put((byte) at.get(Calendar.HOUR_OF_DAY)).put((byte) at.get(Calendar.MINUTE))
						.put((byte) at.get(Calendar.SECOND)).putInt(utc).putInt(0).putInt(eventType);
				c.send(Camera.IOCTRL, 0, 8191, 0, 0, b.array());
				sent++;
			}
		}
		return sent;
	}

	/** Breaks every connection to the camera, as a lost network would; returns how many. */
	public int drop(String uid) {
		int dropped = 0;
		for (Conn c : conns) {
			if (c.cam != null && c.cam.uid.equals(uid)) {
				c.close();
				dropped++;
			}
		}
		return dropped;
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String text(byte[] data, int from, int max) {
		int end = from;
		while (end < Math.min(data.length, from + max) && data[end] != 0)
			end++;
		return new String(data, from, end - from, StandardCharsets.UTF_8);
	}

	private static byte[] jpeg(Cam cam, int frame) {
		BufferedImage image = new BufferedImage(cam.width, cam.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(cam.uid.hashCode() & 0x7f7f7f));
		g.fillRect(0, 0, cam.width, cam.height);
		g.setColor(Color.WHITE);
		g.fillRect(frame * 8 % cam.width, 0, 16, cam.height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** One app connection: a session with one camera (or the cloud server), or one LAN search. */
	private class Conn extends Thread {
		private final Socket socket;
		private DataOutputStream out;
		volatile Cam cam;
		final Set<Integer> started = ConcurrentHashMap.newKeySet();
		final Set<Integer> shown = ConcurrentHashMap.newKeySet();
		private Thread sender;
		private int frameNo = 0;
		// cloud server only: the camera asked for, the recording playing, where it is
		private volatile Cam requested, playing;
		private volatile boolean paused;
		private volatile int position;

		Conn(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		synchronized void send(int kind, int channel, int a, int b, int c, byte[] payload) {
			try {
				out.writeInt(kind);
				out.writeInt(channel);
				out.writeInt(a);
				out.writeInt(b);
				out.writeInt(c);
				out.writeInt(payload == null ? 0 : payload.length);
				if (payload != null)
					out.write(payload);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				conns.add(this);
				while (true) {
					int kind = in.readInt(), channel = in.readInt(), a = in.readInt();
					in.skipBytes(8);
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					if (!receive(kind, channel, a, payload))
						break;
				}
			} catch (IOException e) {
				// the app went away
			} finally {
				conns.remove(this);
				close();
			}
		}

		private boolean receive(int kind, int channel, int a, byte[] payload) {
			if (kind == Camera.SEARCH) {
				StringBuilder list = new StringBuilder();
				synchronized (cams) {
					for (Cam c : cams.values())
						if (c.lan)
							list.append(c.uid).append('\t').append(c.name).append('\n');
				}
				send(Camera.SEARCH, 0, 0, 0, 0, list.toString().getBytes(StandardCharsets.UTF_8));
				return false;
			} else if (kind == Camera.HELLO) {
				cam = cams.get(new String(payload, StandardCharsets.UTF_8));
				send(Camera.SESSION, 0, cam == null ? Camera.CONNECTION_STATE_UNKNOWN_DEVICE : Camera.CONNECTION_STATE_CONNECTED, 0, 0, null);
				return cam != null;
			} else if (kind == Camera.START) {
				String[] login = new String(payload, StandardCharsets.UTF_8).split("\0", 2);
				if (login.length == 2 && login[0].equals("admin") && login[1].equals(cam.password)) {
					started.add(channel);
					int features = Camera.HAS_EVENTS | Camera.HAS_DEVICE_INFO | Camera.HAS_TIME_ZONE
							| (cam.wifi.isEmpty() ? 0 : Camera.HAS_WIFI);
					String zone = String.format("GMT%+03d:%02d", cam.timeOffset / 60, Math.abs(cam.timeOffset % 60));
					send(Camera.CHANNEL, channel, Camera.CONNECTION_STATE_CONNECTED, features, 0, zone.getBytes(StandardCharsets.UTF_8));
				} else {
					send(Camera.CHANNEL, channel, Camera.CONNECTION_STATE_WRONG_PASSWORD, 0, 0, null);
				}
			} else if (kind == Camera.STOP) {
				started.remove(channel);
				shown.remove(channel);
			} else if (kind == Camera.SHOW && started.contains(channel)) {
				if (a == 0) {
					shown.remove(channel);
				} else {
					shown.add(channel);
					startSending();
				}
			} else if (kind == Camera.IOCTRL && started.contains(channel)) {
				ByteBuffer d = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
				try {
					if (cam.uid.equals(CLOUD_UID))
						cloud(channel, a, d);
					else
						answer(channel, a, d);
				} catch (IndexOutOfBoundsException e) {
					// a request too short for its type gets no answer
				}
			}
			return true;
		}

		private void reply(int channel, int type, ByteBuffer data) {
			send(Camera.IOCTRL, channel, type, 0, 0, data.array());
		}

		private int result(int type, boolean valid) {
			return valid && !cam.refused.contains(type) ? 0 : -1;
		}

		private void answer(int ch, int type, ByteBuffer d) {
			Cam c = cam;
			int r;
			switch (type) {
			case 816: // device info
				ByteBuffer info = le(56);
				byte[] model = c.model.getBytes(StandardCharsets.UTF_8), vendor = c.vendor.getBytes(StandardCharsets.UTF_8);
				info.put(model, 0, Math.min(15, model.length)).position(16);
				info.put(vendor, 0, Math.min(15, vendor.length)).position(32);
				reply(ch, 817, info.putInt(c.version).putInt(1).putInt(c.totalMB).putInt(c.freeMB).putLong(c.motorVersion));
				break;
			case 808: // streams: one, on channel 0
				reply(ch, 809, le(8).putInt(1));
				break;
			case 810: // audio out format: none
				reply(ch, 811, le(8).putInt(ch));
				break;
			case 928: // time zone
				reply(ch, 929, le(16).putInt(-c.timeOffset).putInt(0).putInt(1).putInt(c.timeZoneIndex));
				break;
			case 930:
				r = result(type, d.getInt(12) >= 0 && d.getInt(12) < 199);
				if (r == 0)
					c.timeZoneIndex = d.getInt(12);
				reply(ch, 931, le(4).putInt(r));
				break;
			case 818: { // password: old, new
				byte[] b = d.array();
				r = result(type, text(b, 0, 32).equals(c.password) && text(b, 32, 32).length() > 0);
				if (r == 0)
					c.password = text(b, 32, 32);
				reply(ch, 819, le(4).putInt(r));
				break;
			}
			case 832: { // Wi-Fi list
				List<Ap> aps = new ArrayList<Ap>(c.wifi);
				ByteBuffer list = le(4 + 36 * aps.size()).putInt(aps.size());
				for (Ap ap : aps) {
					byte[] ssid = ap.ssid.getBytes(StandardCharsets.UTF_8);
					list.put(ssid, 0, Math.min(32, ssid.length)).position(list.position() + 32 - Math.min(32, ssid.length));
					list.put((byte) ap.signal).put((byte) ap.mode).put((byte) ap.enctype).put((byte) ap.status);
				}
				reply(ch, 833, list);
				break;
			}
			case 834: { // join Wi-Fi: ssid, password, mode, enctype
				String ssid = text(d.array(), 0, 32);
				Ap joined = null;
				for (Ap ap : c.wifi)
					if (ap.ssid.equals(ssid))
						joined = ap;
				r = result(type, joined != null);
				if (r == 0)
					for (Ap ap : c.wifi)
						ap.status = ap == joined ? 1 : 0;
				reply(ch, 835, le(4).putInt(r));
				break;
			}
			case 786: // recording mode
				reply(ch, 787, le(8).putInt(d.getInt(0)).putInt(c.recordMode));
				break;
			case 784:
				r = result(type, d.getInt(4) >= 0 && d.getInt(4) <= 2);
				if (r == 0)
					c.recordMode = d.getInt(4);
				reply(ch, 785, le(8).putInt(d.getInt(0)).putInt(r));
				break;
			case 806: // motion sensitivity
				reply(ch, 807, le(8).putInt(d.getInt(0)).putInt(c.sensitivity));
				break;
			case 804:
				r = result(type, d.getInt(4) >= 0 && d.getInt(4) <= 100);
				if (r == 0)
					c.sensitivity = d.getInt(4);
				reply(ch, 805, le(8).putInt(d.getInt(0)).putInt(r));
				break;
			case 896: // format the SD card
				r = result(type, c.totalMB > 0);
				if (r == 0)
					c.freeMB = c.totalMB;
				reply(ch, 897, le(8).putInt(d.getInt(0)).putInt(r));
				break;
			case 882: // mirror / flip
				reply(ch, 883, le(8).putInt(d.getInt(0)).put((byte) c.mirror));
				break;
			case 880:
				r = result(type, d.get(4) >= 0 && d.get(4) <= 3);
				if (r == 0)
					c.mirror = d.get(4);
				reply(ch, 881, le(8).putInt(d.getInt(0)).put((byte) r));
				break;
			case 1801: // LED
				reply(ch, 1808, le(8).putInt(0).put((byte) c.led));
				break;
			case 1809:
				r = result(type, d.get(4) == 0 || d.get(4) == 1);
				if (r == 0)
					c.led = d.get(4);
				reply(ch, 1810, le(4).putInt(r));
				break;
			case 1811: // sleep mode
				reply(ch, 1812, le(4).putInt(c.sleepMode));
				break;
			case 1813:
				r = result(type, d.getInt(0) >= 0 && d.getInt(0) <= 2);
				if (r == 0)
					c.sleepMode = d.getInt(0);
				reply(ch, 1814, le(4).putInt(r));
				break;
			case 1799: { // firmware upgrade to the version given
				String[] v = text(d.array(), 4, 32).split("\\.");
				r = result(type, v.length == 4 && text(d.array(), 36, 256).length() > 0);
				if (r == 0) {
					try {
						int version = 0;
						for (String part : v)
							version = version << 8 | Integer.parseInt(part);
						c.version = version;
					} catch (NumberFormatException e) {
						r = -1;
					}
				}
				reply(ch, 1800, le(4).putInt(r));
				break;
			}
			case 1815: // clock: UTC seconds, offset minutes, zone index
				c.deviceTime = d.getInt(0);
				c.timeOffset = d.getInt(4);
				if (d.getInt(8) >= 0)
					c.timeZoneIndex = d.getInt(8);
				reply(ch, 1816, le(4).putInt(0));
				break;
			case 1825: // name
				c.name = text(d.array(), 4, 64);
				reply(ch, 1826, le(4).putInt(0));
				break;
			case 1829: // play the "connected" tip
				c.audioTips++;
				reply(ch, 1830, le(4).putInt(0));
				break;
			default:
				break;
			}
		}

		private void cloud(int ch, int type, ByteBuffer d) {
			if (type == 65536) { // which camera's recordings: uid (32 bytes), channel, event type
				Cam c = cams.get(text(d.array(), 0, 32));
				requested = c == null || c.uid.equals(CLOUD_UID) ? null : c;
				reply(ch, 65537, le(4).putInt(requested == null ? -1 : 0));
			} else if (type == 65538) { // command, parameter, event time
				int command = d.getInt(0);
				int r = 0;
				if (command == 16 && requested != null) { // start
					position = 0;
					paused = false;
					playing = requested;
				} else if (command == 0 && playing != null) { // pause / resume
					paused = !paused;
				} else if (command == 1) { // stop
					playing = null;
				} else {
					r = -1;
				}
				reply(ch, 65539, le(8).putInt(command).putInt(r));
			}
		}

		private synchronized void startSending() {
			if (sender != null)
				return;
			sender = new Thread("camera stand-in frames") {
				@Override
				public void run() {
					while (!socket.isClosed()) {
						Cam source = cam.uid.equals(CLOUD_UID) ? (paused ? null : playing) : cam;
						try {
							Thread.sleep(1000 / (source == null ? 10 : source.fps));
						} catch (InterruptedException e) {
							return;
						}
						if (source == null || shown.isEmpty())
							continue;
						for (int ch : shown) {
							int n = frameNo++;
							send(Camera.FRAME, ch, n, n % source.fps == 0 ? 1 : 0, n * 1000 / source.fps, jpeg(source, n));
						}
						if (source == playing && ++position >= source.clipFrames) {
							playing = null;
							reply(0, 65539, le(8).putInt(7).putInt(0)); // the recording ended
						}
					}
				}
			};
			sender.setDaemon(true);
			sender.start();
		}
	}
}
