/*
 * Plays back one recorded cloud event of a device over the shared camera connection held by
 * MultiViewActivity, showing it in a software or hardware video monitor. onCreate sends a setup
 * request with message type 65536; when a 65537 reply reports success, a record-play start request
 * goes out on 65538, and 65539 replies carrying a command and a result move playState between
 * idle, requesting, playing and paused while the camera stream and monitor are attached or
 * detached on channel 0. Camera callbacks are handed to messageHandler or runOnUiThread before
 * they touch views. The layout follows orientation and the persisted "unavailable" flag, and
 * updateMonitorSize scales the surface to the video's aspect ratio. closePlayback stops the
 * stream, returns the event to the caller and finishes.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MediaCodecMonitor;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.Packet;
import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiViewActivity;
import com.zenrira.event.EventListActivity;

public class CloudPlaybackActivity extends SherlockActivity implements IRegisterIOTCListener, MediaCodecListener, MonitorClickListener {

	/**
	 * Preferences file "CodecSettings"; its "unavailable" flag is read in onCreate and written by
	 * Unavailable().
	 */
	private SharedPreferences prefs;
    /**
     * Monitor currently shown; every layout setup rebinds it to the soft or hard monitor view, and
     * the sizing code casts it to SurfaceView.
     */
    private IMonitor monitor; 
    /**
     * Taken from MultiViewActivity.CloudServer rather than created here; this activity only
     * registers and unregisters itself as a listener on it.
     */
    private MyCamera camera = null;
    
    private RelativeLayout softMonitorLayout;
    private RelativeLayout hardMonitorLayout;
    
    private LinearLayout bottomBarLayout;
    private RelativeLayout topBarLayout;
    private ImageButton playPauseButton;
    private ProgressBar progressBar;
    
    private TextView eventTypeText;
    private TextView eventTimeText;

    private TextView resolutionText;
    private TextView frameRateText;
    private TextView bitRateText;
    private TextView frameCountText;
    private TextView incompleteFrameCountText;
    
    /**
     * Event identity from the intent; eventTime goes into every record-play request and is handed
     * back to the caller on close.
     */
    private String devUid;
    private int eventType;
    private AVIOCTRLDEFs.STimeDay eventTime;
    
	/**
	 * Last decoded frame size, zero until the first frame arrives; updateMonitorSize does nothing
	 * while either is zero.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Measured height of the portrait monitor layout, used as the upper bound for the scaled video
	 * height.
	 */
	private int monitorHeight;
	
    private final boolean softMonitorDefault = true;
    private final boolean hardMonitorDefault = false;
    
    /**
     * Playback states: idle, then requesting once a request is sent, playing after a successful
     * start reply, paused and playing in turn on pause replies, and idle again on stop, end,
     * failure or timeout.
     */
    private final int stateIdle = 0;
    private final int statePlaying = 1;
    private final int statePaused = 2;
    private final int stateRequesting = 3;
    
    /**
     * Stream channel; -1 means no stream is open, and a successful start reply sets it to 0. Most
     * stream calls are gated on it being non-negative.
     */
    private int playbackChannel = -1;
    private int playState = stateIdle;
    
	/**
	 * Passed to startListening each time audio is started.
	 */
	private boolean audioEnabled = true;
	/**
	 * Toggled by OnClick and reset to false by the landscape layout.
	 */
	private boolean controlsVisible = false;
	/**
	 * Set on a configuration change and consumed by the next resume-from-pause reply, so that one
	 * resume skips monitor.resetCodec().
	 */
	private boolean skipCodecReset = false;
	/**
	 * When true the software monitor is used; only Unavailable() sets it, and it is persisted so
	 * later launches start on the software monitor.
	 */
	private boolean isUnavailable = false;
	
	/**
	 * Recorded by updateMonitorSize and read by zoomSurface: PORTRAIT fills the width,
	 * LANDSCAPE_ROW_MAJOR fills the height and is centred horizontally, LANDSCAPE_COL_MAJOR fills
	 * the width and is centred vertically.
	 */
	private enum LayoutMode {
		PORTRAIT,
		LANDSCAPE_ROW_MAJOR,
		LANDSCAPE_COL_MAJOR
	}
	
	private LayoutMode layoutMode = LayoutMode.PORTRAIT;
	
	/**
	 * Without extras the UID is empty, the type is -1 and the time is null; an empty UID means no
	 * request is sent and the activity stays idle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean landscape = false;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.playback_portrait);
		
		Bundle bundle = getIntent().getExtras();
		
        this.devUid = (bundle != null ? bundle.getString("dev_uid") : "");
        this.eventType = (bundle != null ? bundle.getInt("event_type") : -1);
        this.eventTime = (bundle != null? new AVIOCTRLDEFs.STimeDay(bundle.getByteArray("event_time2")) : null);

		// Registering here means IO control replies can reach messageHandler before the layout is
		// built.
		this.camera = MultiViewActivity.CloudServer;
		this.camera.registerIOTCListener(this);
		
        prefs = getSharedPreferences("CodecSettings", MODE_PRIVATE);
        // Once Unavailable() has fired in any earlier run, this run starts directly on the
        // software monitor.
        if (prefs != null) isUnavailable = prefs.getBoolean("unavailable", false);
        
        // Rotations of 90 or 270 degrees count as landscape; 0 and 180 count as portrait.
        int rotation = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        landscape = (rotation == Surface.ROTATION_0 
				     || rotation == Surface.ROTATION_180 
				     ? false : true);
		
		if(landscape)
		{
	        setupLandscapeLayout(isUnavailable);
		}
		else
		{
	        setupPortraitLayout(isUnavailable);
		}

		if(this.camera != null && this.devUid.length() != 0) 
		{
			messageHandler.postDelayed(new Runnable(){
				@Override
				public void run() {}
			}, 2000);

			// The setup request carries the UID, the default channel and the event type; playState
			// becomes requesting so the timeout and the start reply can tell a request is
			// outstanding.
			this.camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 65536, AVIOCTRLDEFs.SMsgAVIoctrlSetVSaaSPlaybackReq.parseContent(devUid, Camera.DEFAULT_AV_CHANNEL, eventType));
	        playState = stateRequesting;
			
			// Cancel play request if no response from device
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 5 s, only a request still outstanding with no channel open is dropped;
					// if a start reply or a failure already changed the state, nothing happens.
					if (playbackChannel < 0 && playState == stateRequesting)
					{
						playState = stateIdle;
						Toast.makeText(CloudPlaybackActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
						if (playPauseButton != null) playPauseButton.setBackgroundResource(R.drawable.btn_play);
					}
				}
			}, 5000);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Stops audio and video and unregisters the listener so no callbacks reach the paused
	 * activity; onResume undoes this.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if(this.camera != null)
		{
	        this.camera.stopListening(playbackChannel);
	        this.camera.stopShow(playbackChannel);
			this.camera.unregisterIOTCListener(this);
		}
		if (monitor != null) monitor.deattachCamera();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		closePlayback();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Undoes onPause: the listener comes back, and a live stream is shown and heard again;
		// the monitor is attached again unless playback is paused.
		if(this.camera != null)
		{
			this.camera.registerIOTCListener(this);
			if (playbackChannel >= 0)
			{
				this.camera.startShow(playbackChannel, false, isUnavailable);
				this.camera.startListening(playbackChannel, audioEnabled);
				// While paused the monitor stays detached; the next resume reply in messageHandler
				// attaches it.
				if (monitor != null && playState == statePlaying) monitor.attachCamera(this.camera, playbackChannel);
			}
		}
	}
	
	/**
	 * Rebuilds the layout for the new orientation without touching playState. The old monitor is
	 * detached first because the setup methods bind a new one and attach it again only if a
	 * channel is open. For any orientation other than landscape or portrait, no layout is rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);

		if (monitor != null) monitor.deattachCamera();
		
		// Skip the next codec reset when playback resumes
		skipCodecReset = true;
		
	    Configuration config = getResources().getConfiguration();
	    
	    if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	if(isUnavailable)
	    	    setupLandscapeLayout(true);
	    	else
	    	    setupLandscapeLayout(false);
	    }
	    else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
	    {
	    	if(isUnavailable)
	    	    setupPortraitLayout(true);
	    	else
	    	    setupPortraitLayout(false);
	    }
	}
	
	/**
	 * Back calls closePlayback, which stops the stream, sets the result and finishes; super still
	 * handles the key afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			closePlayback();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the action bar with the title bar, inflates the portrait layout and rebinds every view
	 * field, so the old views are dropped. The play button icon follows playState, and the monitor
	 * is sized once the layout has been measured.
	 */
	private void setupPortraitLayout(boolean unavailable)
	{
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.show();
        actionBar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.dialog_Playback));

        // Set Layout
        setContentView(R.layout.playback_portrait);

        eventTypeText = (TextView)findViewById(R.id.txtEventType);
        eventTimeText = (TextView)findViewById(R.id.txtEventTime);
        
        resolutionText = (TextView)findViewById(R.id.txtResolution);
        frameRateText = (TextView)findViewById(R.id.txtFrameRate);
        bitRateText = (TextView)findViewById(R.id.txtBitRate);
        frameCountText = (TextView)findViewById(R.id.txtFrameCount);
        incompleteFrameCountText = (TextView)findViewById(R.id.txtIncompleteFrameCount);

        playPauseButton = (ImageButton)findViewById(R.id.btn_playpause);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        
        playPauseButton.setOnClickListener(playPauseListener);

        // Idle or paused shows the play icon; requesting or playing shows the pause icon.
        if((playState == stateIdle) || (playState == statePaused)) 
            playPauseButton.setBackgroundResource(R.drawable.btn_play);
        else 
            playPauseButton.setBackgroundResource(R.drawable.btn_pause);
        
        eventTypeText.setText(MultiViewActivity.getEventType(this, eventType, false));
        // Needs a non-null eventTime, which onCreate builds from the intent extras.
        eventTimeText.setText(eventTime.getLocalTime());
        
        softMonitorLayout = (RelativeLayout)findViewById(R.id.layoutSoftMonitor);
        hardMonitorLayout = (RelativeLayout)findViewById(R.id.layoutHardMonitor);
        
        if(unavailable)
        {
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
            
            monitor = (IMonitor) findViewById(R.id.softMonitor);
            monitor.setMonitorBackgroundColor(getResources().getColor(R.color.item_white));
            
            Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
            display.getSize(size);
    		int targetMonitorWidth = size.x;
    		int targetMonitorHeight = size.y;
            
    		final SurfaceView monitorView = (SurfaceView)monitor;
            // The width is fixed to the screen width now; the height must wait for measurement.
            monitorView.getLayoutParams().width = targetMonitorWidth;

            // Before the first layout pass the measured height is 0, so this re-posts itself every
            // 200 ms until it is known. It then stores it as monitorHeight, fixes the surface to
            // that height and resizes to the video.
            messageHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				if (softMonitorLayout.getMeasuredHeight() == 0)
    				{
    					messageHandler.postDelayed(this, 200);
    				}
    				else
    				{
    					monitorHeight = softMonitorLayout.getMeasuredHeight();
    					monitorView.getLayoutParams().height = softMonitorLayout.getMeasuredHeight();
    					monitorView.setLayoutParams(monitorView.getLayoutParams());
    					updateMonitorSize();
    				}
    			}
            });
        }
        else
        {
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
            monitor = (IMonitor) findViewById(R.id.hardMonitor);

            Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
            display.getSize(size);
    		int targetMonitorWidth = size.x;
    		int targetMonitorHeight = size.y;
            
    		final SurfaceView monitorView = (SurfaceView)monitor;
            monitorView.getLayoutParams().width = targetMonitorWidth;

            messageHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				if (hardMonitorLayout.getMeasuredHeight() == 0)
    				{
    					messageHandler.postDelayed(this, 200);
    				}
    				else
    				{
    					monitorHeight = hardMonitorLayout.getMeasuredHeight();
    					monitorView.getLayoutParams().height = hardMonitorLayout.getMeasuredHeight();
    					monitorView.setLayoutParams(monitorView.getLayoutParams());
    					updateMonitorSize();
    				}
    			}
            });
        }
        
		// Re-attaches the new monitor while a stream is open, so rotation does not lose video.
		if (playbackChannel >= 0)
		{
			monitor.enableDither(this.camera.mEnableDither);
			monitor.attachCamera(this.camera, playbackChannel);
	        monitor.setMediaCodecListener(this);
		}
	}
	
	/**
	 * Hides the action bar and nulls the statistics TextViews, since the handler skips null ones.
	 * The monitor click listener is set only here, so OnClick toggling happens only in landscape.
	 */
	private void setupLandscapeLayout(boolean unavailable)
	{
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Set Layout
        setContentView(R.layout.playback_landscape);
        
        getActionBar().hide();
        
        controlsVisible = false;

        eventTypeText = null;
        eventTimeText = null;

        resolutionText = null;
        frameRateText = null;
        bitRateText = null;
        frameCountText = null;
        incompleteFrameCountText = null;
        
        softMonitorLayout = (RelativeLayout)findViewById(R.id.layoutSoftMonitor);
	    hardMonitorLayout = (RelativeLayout)findViewById(R.id.layoutHardMonitor);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        
	    if(unavailable)
	    {
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
            monitor = (IMonitor) findViewById(R.id.softMonitor);
            monitor.SetOnMonitorClickListener(this);
            monitor.setMonitorBackgroundColor(getResources().getColor(R.color.item_white));
	    }
	    else
	    {
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
            monitor = (IMonitor) findViewById(R.id.hardMonitor);
            monitor.SetOnMonitorClickListener(this);
	    }
	    
		if (playbackChannel >= 0)
		{
			monitor.enableDither(this.camera.mEnableDither);
			monitor.attachCamera(this.camera, playbackChannel);
	        monitor.setMediaCodecListener(this);
		}
	}
	
	/**
	 * Detaches the monitor and, if a channel is open, stops audio and video and sends a
	 * record-play stop request before clearing the channel. Called from both back and onDestroy;
	 * the second call finds the channel at -1 and sends no second stop. It always returns the
	 * event and finishes.
	 */
	private void closePlayback()
	{
    	if (monitor != null) monitor.deattachCamera();

    	if ((camera != null) && (playbackChannel >= 0))
		{
	        camera.stopListening(playbackChannel);
	        camera.stopShow(playbackChannel);
			
	        camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 65538, AVIOCTRLDEFs.SMsgAVIoctrlVSaaSPlayRecordReq.parseContent(AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, eventTime, 0));
	        
	        playbackChannel = -1;
		}
    	
		// Return the event to the caller
   	    Bundle bundle = new Bundle();
   	    bundle.putInt("event_type", eventType);
   	    // Written in the same form that onCreate reads from event_time2, so the caller can rebuild
   	    // the STimeDay.
   	    bundle.putByteArray("event_time2", eventTime.toByteArray());
   	    Intent feedback = new Intent();
   	    feedback.putExtras(bundle);
   	    setResult(RESULT_OK, feedback);
   	    finish();

    	overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	/**
	 * Fits the surface to the video's aspect ratio. In portrait it fills the width, capped at
	 * monitorHeight: a 1080-wide screen with 1280x720 video gives 1080*720/1280 = 607, or 500 if
	 * monitorHeight is 500. In landscape the mode is chosen by the surface's current width.
	 */
	private void updateMonitorSize()
	{
		if ((videoHeight != 0) && (videoWidth != 0) && (monitorHeight != 0))
		{
	        Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        display.getSize(size);
    		final int screenWidth = size.x;
    		final int screenHeight = size.y;
    		
    		final SurfaceView monitorView = (SurfaceView)monitor;
    		
			// Tells the monitor its surface changed before the new size is applied.
			if (monitor != null) monitor.callSurfaceChange();
			
			if ((monitorView != null) && (hardMonitorLayout != null))
			{
				if (screenHeight >= screenWidth)
				{
					layoutMode = LayoutMode.PORTRAIT;
					monitorView.getLayoutParams().width = screenWidth;
					// Float division then truncation; the container layout below is given the same
					// size so it wraps the surface exactly.
					monitorView.getLayoutParams().height = (int)((float)(screenWidth * videoHeight) / (float)videoWidth);

					if (monitorHeight < monitorView.getLayoutParams().height)
						monitorView.getLayoutParams().height = monitorHeight;
					
			        if(isUnavailable)
			        {
			        	softMonitorLayout.getLayoutParams().width = monitorView.getLayoutParams().width;
			        	softMonitorLayout.getLayoutParams().height = monitorView.getLayoutParams().height;
			        }
			        else
			        {
			        	hardMonitorLayout.getLayoutParams().width = monitorView.getLayoutParams().width;
			        	hardMonitorLayout.getLayoutParams().height = monitorView.getLayoutParams().height;
			        }
				}
				else
				{
					if (monitorView.getLayoutParams().width > screenWidth)
					{
						// Fits the width and centres vertically, taking off the status bar height:
						// on a 1080-high screen with a 63-px bar and a 607-px surface, the top
						// padding is (1080-63-607)/2 = 205.
						layoutMode = LayoutMode.LANDSCAPE_COL_MAJOR;
						monitorView.getLayoutParams().width = screenWidth;
						monitorView.getLayoutParams().height = (int)((float)(screenWidth * videoHeight) / (float)videoWidth);
						
						final int scaledHeight = monitorView.getLayoutParams().height;
						// Posted so the padding is applied after the current layout work.
						messageHandler.post(new Runnable() {
							@Override
							public void run() {
								int statusBarHeight = 0;
								// Looks up the platform's status bar height; stays 0 if the
								// resource is not found.
								int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
								if (resourceId > 0)
								{
									statusBarHeight = getResources().getDimensionPixelSize(resourceId);
								}
								(isUnavailable ? softMonitorLayout : hardMonitorLayout).setPadding(0, (screenHeight - statusBarHeight - scaledHeight)/2, 0, 0);
							}
						});
					}
					else
					{
						// Fits the height and centres horizontally: on a 1920x1080 screen with
						// 640x480 video the width is 1080*640/480 = 1440 and the left padding is
						// (1920-1440)/2 = 240.
						layoutMode = LayoutMode.LANDSCAPE_ROW_MAJOR;
						monitorView.getLayoutParams().height = screenHeight;
						monitorView.getLayoutParams().width = (int)((float)(screenHeight * videoWidth) / (float)videoHeight);
						
						final int scaledWidth = monitorView.getLayoutParams().width;
						messageHandler.post(new Runnable() {
							@Override
							public void run() {
								(isUnavailable ? softMonitorLayout : hardMonitorLayout).setPadding((screenWidth - scaledWidth)/2, 0, 0, 0);
							}
						});
					}
				}

				// The new layout params are applied on the UI thread.
				runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						monitorView.setLayoutParams(monitorView.getLayoutParams());
					}
				});
			}
		}
	}

	/**
	 * Reacts only to frames of this camera on the playback channel, and only when the size
	 * changes, so the resize runs once per resolution change.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) 
	{
		if ((camera == this.camera) && (avChannel == playbackChannel))
		{
			if (bmp != null)
			{
				if ((bmp.getWidth() != videoWidth) || (bmp.getHeight() != videoHeight))
				{
					videoWidth = bmp.getWidth();
					videoHeight = bmp.getHeight();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateMonitorSize();
						}
					});
				}
			}
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) 
	{
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) 
	{
	}

	/**
	 * Packs the statistics into a message with what 99 so the TextViews are updated by
	 * messageHandler.
	 */
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) 
	{
		if ((camera == this.camera) && (avChannel == playbackChannel))
		{
	        Bundle bundle = new Bundle();
	        bundle.putInt("sessionChannel", avChannel);
	        bundle.putInt("videoFPS", frameRate);
	        bundle.putLong("videoBPS", bitRate);
	        bundle.putInt("frameCount", frameCount);
	        bundle.putInt("inCompleteFrameCount", incompleteFrameCount);
	        
	        Message msg = messageHandler.obtainMessage();
	        // 99: frame statistics update
	        msg.what = 99;
	        msg.setData(bundle);
	        messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Forwards each IO control reply from this camera with its message type as what, for dispatch
	 * in messageHandler.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) 
	{
		if (this.camera == camera)
		{
	        Bundle bundle = new Bundle();
	        bundle.putInt("sessionChannel", avChannel);
	        bundle.putByteArray("data", data);
	        
	        Message msg=new Message();
	        msg.what = avIOCtrlMsgType;
	        msg.setData(bundle);
	        messageHandler.sendMessage(msg);  
		}
	}

	/**
	 * Only a monitor whose class is exactly MediaCodecMonitor is checked. The size comes from the
	 * monitor's decoder, not from the buffer, and a change triggers a resize on the UI thread.
	 */
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) 
	{
	    if (
	    		(monitor != null) &&
	    		(monitor.getClass().equals(MediaCodecMonitor.class))
	    	)
	    {
			if ((videoWidth != ((MediaCodecMonitor)monitor).getVideoWidth()) || (videoHeight != ((MediaCodecMonitor)monitor).getVideoHeight()))
			{
				videoWidth = ((MediaCodecMonitor)monitor).getVideoWidth();
				videoHeight = ((MediaCodecMonitor)monitor).getVideoHeight();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateMonitorSize();
					}
				});
			}
        }
	}

	/**
	 * Runs once, because later calls see isUnavailable already true. It persists the flag, stops
	 * the current show, and after 1 s restarts it with both flags true and rebuilds the layout for
	 * the current orientation with the software monitor.
	 */
	@Override
	public void Unavailable() 
    {
    	if (!isUnavailable)
    	{
	    	isUnavailable = true;
	        if (prefs != null) prefs.edit().putBoolean("unavailable", isUnavailable).commit();
	        
	        if (monitor != null) monitor.deattachCamera();
	    	
    	    Configuration config = getResources().getConfiguration();
    	    if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
    	    {
    	    	runOnUiThread(new Runnable() {
    	    		
    	    		@Override
    				public void run() {
    	    			if (camera != null)
    	    			{
	    	    			camera.stopShow(playbackChannel);
	    	    			messageHandler.postDelayed(new Runnable(){
	    	    				@Override
	    	    				public void run() {
			    	    			camera.startShow(playbackChannel, true, true);	    	    				
					    			setupPortraitLayout(true);
	    	    				}    	    				
	    	    			}, 1000);
    	    			}
    				}
    	    	});
    	    }
    	    else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
    	    {
    	    	runOnUiThread(new Runnable() {

    	    		@Override
    				public void run() {
    	    			if (camera != null)
    	    			{
	    	    			camera.stopShow(playbackChannel);
	    	    			messageHandler.postDelayed(new Runnable(){
	    	    				@Override
	    	    				public void run() {
			    	    			camera.startShow(playbackChannel, true, true);
	 							   	setupLandscapeLayout(true);
	    	    				}    	    				
	    	    			}, 1000);
    	    			}
    				}
    	    	});

    	    }
    	}
    }

	/**
	 * Hides the loading spinner on the UI thread once the monitor reports it is ready.
	 */
	@Override
	public void monitorIsReady() {
		if (progressBar != null) runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
		});
	}

	/**
	 * Re-centres the surface after a zoom by the same formulas as updateMonitorSize, using the
	 * stored layoutMode. Padding is clamped at 0: a 2400-wide zoomed surface on a 1920 screen
	 * gives (1920-2400)/2 = -240, so 0. In PORTRAIT both paddings stay 0.
	 */
	@Override
	public void zoomSurface(float scale) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
		final int screenWidth = size.x;
		final int screenHeight = size.y;
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
					// The cast needs the surface's parent to use LinearLayout.LayoutParams.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((SurfaceView) monitor).getLayoutParams();
					int statusBarHeight = 0;
					int padding_in_px_x = 0;
					int padding_in_px_y = 0;

					if (layoutMode == LayoutMode.LANDSCAPE_COL_MAJOR)
					{
						int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
						if (resourceId > 0)
						{
							statusBarHeight = getResources().getDimensionPixelSize(resourceId);
						}
						
						padding_in_px_y = (screenHeight - statusBarHeight - params.height) / 2;
						if (padding_in_px_y < 0) padding_in_px_y = 0;
					}
					else
					if (layoutMode == LayoutMode.LANDSCAPE_ROW_MAJOR)
					{
						padding_in_px_x = (screenWidth - params.width) / 2;
						if (padding_in_px_x < 0) padding_in_px_x = 0;
					}
					
					(isUnavailable ? softMonitorLayout : hardMonitorLayout).setPadding(padding_in_px_x, padding_in_px_y, 0, 0);
			}
		});
	}
	
	/**
	 * Toggles the top and bottom bars with slide animations; each bar is used only if not null.
	 */
	@Override
	public void OnClick() {
    	if(controlsVisible)
    	{
    		controlsVisible = false;
    		
        	if(this.bottomBarLayout != null)
        	{
            	this.bottomBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_hide));
            	this.bottomBarLayout.setVisibility(View.GONE);
        	}
        	if(this.topBarLayout != null)
        	{
		    	this.topBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_hide));
		    	this.topBarLayout.setVisibility(View.GONE);
        	}
    	}
		else
		{
			controlsVisible = true;

        	if(this.bottomBarLayout != null)
        	{
            	this.bottomBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_show));
            	this.bottomBarLayout.setVisibility(View.VISIBLE);
        	}
        	if(this.topBarLayout != null)
        	{
		    	this.topBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_show));
		    	this.topBarLayout.setVisibility(View.VISIBLE);
        	}
		}
		
	}

	@Override
	public void ReturnScaleLevel(float level) {
	}

	/**
	 * With no channel open, sends a record-play start request, enters requesting and arms the same
	 * 5 s timeout as onCreate. With a channel open it sends a pause request. In both cases
	 * playState changes only when the reply reaches messageHandler.
	 */
	private View.OnClickListener playPauseListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(playbackChannel < 0)
			{
		        if (camera != null)
		        {
		        	camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 65538, AVIOCTRLDEFs.SMsgAVIoctrlVSaaSPlayRecordReq.parseContent(AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, eventTime, 0));
			        playState = stateRequesting;

			        // Cancel play request if no response from device
					messageHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (playbackChannel < 0 && playState == stateRequesting)
							{
								playState = stateIdle;
								Toast.makeText(CloudPlaybackActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
								if (playPauseButton != null) playPauseButton.setBackgroundResource(R.drawable.btn_play);
							}
						}
					}, 5000);
		        }
			}
			else
			{
		        if (camera != null)
		        {
		        	camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 65538, AVIOCTRLDEFs.SMsgAVIoctrlVSaaSPlayRecordReq.parseContent(AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, eventTime, 0));
		            if (playPauseButton != null) playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		        }
			}
		}
	};
	
	/**
	 * Created during construction, so it runs on the activity's main thread and is the one place
	 * IO control replies and statistics change state or views.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			Bundle bundle = msg.getData();
			// Statistics messages carry no "data" entry, so this is null for what 99 and read only
			// for the other types.
			byte[] data = bundle.getByteArray("data");

			if(msg.what == 99)
			{
		        int videoFrameRate = bundle.getInt("videoFPS");
		        long videoBitRate = bundle.getLong("videoBPS");
		        int frameCount = bundle.getInt("frameCount");
		        int incompleteFrameCount = bundle.getInt("inCompleteFrameCount");
		        
		        if (resolutionText != null) resolutionText.setText(String.valueOf(videoWidth) + "x" + String.valueOf(videoHeight));
		        if (frameRateText != null) frameRateText.setText(String.valueOf(videoFrameRate));
		        // The bit rate is shown as received, with a "Kb" suffix.
		        if (bitRateText != null) bitRateText.setText(String.valueOf(videoBitRate) + "Kb");
		        if (frameCountText != null) frameCountText.setText(String.valueOf(frameCount));
		        if (incompleteFrameCountText != null) incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount));
			}
			else if(msg.what == 65539)
			{
				// Little-endian ints: the command at offset 0 and its result at offset 4.
				int command = Packet.byteArrayToInt_Little(data, 0);
				int result = Packet.byteArrayToInt_Little(data, 4);
				
				switch(command)
				{
		        case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
		        	System.out.println("AVIOCTRL_RECORD_PLAY_START");
		        	
					// A start reply counts only while a request is outstanding, so a reply
					// arriving after the timeout is ignored.
					if (playState == stateRequesting)
					{
						if (result == 0)
						{
							playState = statePlaying;
				        	playbackChannel = 0;
				        	
			        		if (camera != null)
			        		{
			        			// Snapshot file in the app's files directory, named by
			        			// EventListActivity for this UID and event time.
			        			String snapshotFileName = getFilesDir().toString() + "/" + EventListActivity.getEventFileName(devUid, eventTime);
			        			camera.setSnapshot(CloudPlaybackActivity.this, snapshotFileName);
					        	camera.startShow(playbackChannel, false, isUnavailable);
					        	camera.startListening(playbackChannel, audioEnabled);
		
					        	monitor.enableDither(false);
					        	monitor.attachCamera(camera, playbackChannel);
					        	monitor.setMediaCodecListener(CloudPlaybackActivity.this);
			        		}

			    	        if (playPauseButton != null) playPauseButton.setBackgroundResource(R.drawable.btn_pause);
						}
						else
						{
							playState = stateIdle;
							Toast.makeText(CloudPlaybackActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT).show();
						}
					}
		        	
		        	break;
		        case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
		        	System.out.println("AVIOCTRL_RECORD_PLAY_PAUSE");
		        	
		    		// Each pause reply flips between playing and paused, whichever the request
		    		// was.
		    		if((playbackChannel >= 0) && (camera != null))
		    		{
		        		if(playState == statePaused)
		        		{
							playState = statePlaying;
				            if (playPauseButton != null) playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		        		}
		        		else if(playState == statePlaying)
		        		{
							playState = statePaused;
				            if (playPauseButton != null) playPauseButton.setBackgroundResource(R.drawable.btn_play);
		        		}
		        		
		        		if (monitor != null)
		        		{
		        			// Pausing detaches the monitor. Resuming resets the codec first,
		        			// unless a configuration change happened since, in which case that
		        			// single reset is skipped and the flag is cleared.
		        			if (playState == statePaused)
		        			{
		        				monitor.deattachCamera();
		        			}
		        			else
		        			{
		        				if (skipCodecReset == false) monitor.resetCodec();
		        				else skipCodecReset = false;
		        				
		        				monitor.enableDither(camera.mEnableDither);
		        				monitor.attachCamera(camera, playbackChannel);
		        			}
		        		}
		    		}
		        	break;
		        // Stop reply: tears the stream down if one is open, then always clears the channel
		        // and returns to idle.
		        case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
		        	System.out.println("AVIOCTRL_RECORD_PLAY_STOP");
		        	if((playbackChannel >= 0) && (camera != null))
		        	{
			        	camera.stopListening(playbackChannel);
			        	camera.stopShow(playbackChannel);
	        			if (monitor != null)
	        			{
	        				monitor.deattachCamera();
	        			}
		        	}
		        	playbackChannel = -1;
		        	
		        	playState = stateIdle;
	    	        if (playPauseButton != null) playPauseButton.setBackgroundResource(R.drawable.btn_play);
		        	
		        	break;
		        // End of the recording: tears the stream down, sends a stop request while a
		        // channel is open, and zeroes the rate displays before going idle.
		        case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
		        	System.out.println("AVIOCTRL_RECORD_PLAY_END");
		        	if((playbackChannel >= 0) && (camera != null))
		        	{
			        	camera.stopListening(playbackChannel);
			        	camera.stopShow(playbackChannel);
	        			if (monitor != null)
	        			{
	        				monitor.deattachCamera();
	        			}
			        	camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 65538, AVIOCTRLDEFs.SMsgAVIoctrlVSaaSPlayRecordReq.parseContent(AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, eventTime, 0));
		        	}
		        	
		            Toast.makeText(CloudPlaybackActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
		            if (frameRateText != null) frameRateText.setText("0");
			        if (bitRateText != null) bitRateText.setText("0kb");

		        	playbackChannel = -1;
		        	
		        	playState = stateIdle;
	    	        if (playPauseButton != null) playPauseButton.setBackgroundResource(R.drawable.btn_play);
		        	
		        	break;
				}
			}
			else if(msg.what == 65537)
			{
				int nResult = Packet.byteArrayToInt_Little(data, 0);
				if (nResult == 0)
				{
			        camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 65538, AVIOCTRLDEFs.SMsgAVIoctrlVSaaSPlayRecordReq.parseContent(AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, eventTime, 0));
				}
				else
				{
			        playState = stateIdle;
						
					Toast.makeText(CloudPlaybackActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
	    	        if (playPauseButton != null) playPauseButton.setBackgroundResource(R.drawable.btn_play);
				}
			}
			
			// Passes the message on to the base Handler after dispatch.
			super.handleMessage(msg);
		}
	};
}
