package testsupport;

import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Records what a camera reports: its last channel state and the IO control types that came. */
public class Replies implements IRegisterIOTCListener {
	public volatile int channelState = 0;
	public final Set<Integer> types = ConcurrentHashMap.newKeySet();

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		channelState = resultCode;
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
		types.add(type);
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frmNo,
			byte[] frmInfo, boolean isIFrame, int codecId) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum,
			int frameCount, int incompleteFrameCount) {
	}
}
