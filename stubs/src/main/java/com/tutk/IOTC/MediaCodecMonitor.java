// Camera SDK replacement (com.tutk.IOTC): a plain SurfaceView monitor that draws the frames of the
// camera channel it is attached to, scaled to fit, and reports their size.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class MediaCodecMonitor extends SurfaceView implements IMonitor {
	private Camera camera;
	volatile int channel = -1;
	private volatile int videoWidth = 0;
	private volatile int videoHeight = 0;
	private volatile Bitmap lastFrame;
	private volatile int background = Color.BLACK;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private volatile MediaCodecListener codecListener;
	private MonitorClickListener clickListener;
	private volatile boolean ready = false;

	public MediaCodecMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null)
					clickListener.OnClick();
			}
		});
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public void attachCamera(Camera camera, int avChannel) {
		deattachCamera();
		this.camera = camera;
		channel = avChannel;
		camera.attach(this);
	}

	@Override
	public void deattachCamera() {
		if (camera != null)
			camera.detach(this);
		camera = null;
		channel = -1;
	}

	@Override
	public void enableDither(boolean dither) {
		paint.setDither(dither);
	}

	@Override
	public void setMonitorBackgroundColor(int color) {
		background = color;
	}

	@Override
	public void setMediaCodecListener(MediaCodecListener listener) {
		codecListener = listener;
	}

	@Override
	public void SetOnMonitorClickListener(MonitorClickListener listener) {
		clickListener = listener;
	}

	/** Forgets the picture size; the next frame reports it anew and makes the monitor ready again. */
	@Override
	public void resetCodec() {
		videoWidth = 0;
		videoHeight = 0;
		ready = false;
	}

	/** Draws the last frame again at the surface's current size. */
	@Override
	public void callSurfaceChange() {
		Bitmap frame = lastFrame;
		if (frame != null)
			draw(frame);
	}

	/** Called on the camera's thread with each decoded frame of the attached channel. */
	void show(Bitmap frame) {
		videoWidth = frame.getWidth();
		videoHeight = frame.getHeight();
		lastFrame = frame;
		draw(frame);
		MediaCodecListener listener = codecListener;
		if (!ready && listener != null) {
			ready = true;
			listener.monitorIsReady();
		}
	}

	private void draw(Bitmap frame) {
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		// null until the surface exists
		if (canvas == null)
			return;
		try {
			float scale = Math.min((float) canvas.getWidth() / frame.getWidth(), (float) canvas.getHeight() / frame.getHeight());
			float w = frame.getWidth() * scale, h = frame.getHeight() * scale;
			float left = (canvas.getWidth() - w) / 2, top = (canvas.getHeight() - h) / 2;
			canvas.drawColor(background);
			canvas.drawBitmap(frame, null, new RectF(left, top, left + w, top + h), paint);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}
}
