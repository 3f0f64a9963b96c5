/*
 * A SurfaceView that hosts a native SDL program. A dedicated thread runs nativeInit, nativeMain
 * and nativeFree in that order, then posts a message so mainThreadFinished runs on the handler's
 * thread. Touch and key input go to native methods, with coordinates shifted into framebuffer
 * space by the centering offsets. mBitmap, mColors and the offsets are shared between framebuffer
 * setup, drawing and input handling. AudioTrack state is kept in mAudio and mAudioBuffer. The
 * thread starts on the first surfaceCreated, and finishSyncronized signals quit and joins it.
 */
package com.quaratec.sdl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quaratec.nav.utils.LogWrap;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class NativeView extends SurfaceView implements SurfaceHolder.Callback, FpsCounter.Callback {
	public static interface Callback {
		public void mainThreadFinished( NativeView v );
	}
	
	private final int SIGNAL_QUIT = 0;
	private Callback mCallback;
	private FpsCounter mFpsCounter;
	
	public NativeView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setZOrderOnTop(true);
		requestFocus();
		getHolder().addCallback(this);
		
		final NativeView view = this; 
		
		// A Handler built without a Looper binds to the constructing thread's looper, so
		// mainThreadFinished runs there and not on the native thread.
		mThreadMessageHandler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				if( view.mCallback != null )
					view.mCallback.mainThreadFinished(view);
			}
		};
		
		mNativeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				LogWrap.v("SDLnati", "run(): native thread started");
				view.nativeInit();
				// The working directory is read only when the thread starts, so
				// setWorkingDirectory must be called before the first surfaceCreated.
				int exitCode = view.nativeMain(view.mWorkingDirectory);
				view.nativeFree();
				LogWrap.v("SDLnati", "run(): native thread exit code = " + exitCode);
				view.mThreadMessageHandler.sendEmptyMessage(0);
			}
		}, "SDL Native Thread");
		
		mIgnoreKeys = new TreeSet<Integer>();
		mWorkingDirectory = "";
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogWrap.v("SDLmain", "surfaceCreated(): surface created");
		updateFramebufferOffset();
		fullRedraw();
		
		final Timer tim = new Timer();
		// A one-shot second redraw after 3000 ms; cancel inside the task ends the Timer's own
		// thread.
		tim.schedule(new TimerTask() {
			@Override
			public void run() {
				fullRedraw();
				tim.cancel();
			}
		}, 3000);
		
		if( mFpsCounter != null )
			mFpsCounter.reset();
		// A thread can be started only once, so surfaces recreated later do not restart the native
		// program.
		if( mNativeThread.getState() == Thread.State.NEW )
			mNativeThread.start();
	}
	
	public void fullRedraw()
	{
		SurfaceHolder holder = getHolder();
		// lockCanvas returns null when the surface is not available, and the redraw then stops.
		// The first round posts a plain black frame and the second draws the bitmap at the
		// centering offsets.
		Canvas canvas = holder.lockCanvas();
		if(canvas == null) {
			return;
		}
		canvas.drawColor(0xff000000);
		holder.unlockCanvasAndPost(canvas);

		canvas = holder.lockCanvas();
		if(canvas == null) {
			return;
		}
		canvas.drawColor(0xff000000);
		if( mBitmap != null )
			canvas.drawBitmap(mBitmap, mFramebufferXOffset, mFramebufferYOffset, null);
		holder.unlockCanvasAndPost(canvas);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogWrap.v("SDLmain", "surfaceDestroyed(): surface destroyed");
	}
	
	@Override public boolean onTouchEvent(MotionEvent event)  
	{  
		// Cover some multitouch events on mouse level
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int fakePointerId = -1;
		if(action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
			fakePointerId = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		if( fakePointerId == 0 ||  fakePointerId == -1 )   // Do nothing, if the first pointer is not involved
		{
			int fakeAction = action;
			if(action == MotionEvent.ACTION_POINTER_UP) {
				fakeAction = MotionEvent.ACTION_UP;
			}
			else if(action == MotionEvent.ACTION_POINTER_DOWN) {
				fakeAction = MotionEvent.ACTION_DOWN;
			}
			
			for( int ii = 0; ii < event.getPointerCount(); ii++ )
			{
				// Only the pointer with id 0 drives the mouse, wherever it sits in the event's
				// pointer list.
				if( event.getPointerId(ii) == 0 )
				{
					nativeMouse((int)event.getX(ii) - mFramebufferXOffset, (int)event.getY(ii) - mFramebufferYOffset, fakeAction);
					break;
				}
			}
		}
		
		// With two or more pointers, every pointer is also sent to nativeTouch with the masked
		// action and the pointer index found above (-1 for non-pointer actions).
		if( event.getPointerCount() >= 2 )
		{
			class PointerStruct
			{
				int id;
				int x;
				int y;
			}
			PointerStruct pointers [] = new PointerStruct[event.getPointerCount()];
			for( int ii = 0; ii < event.getPointerCount(); ii++ )
			{
				pointers[ii] = new PointerStruct();
				pointers[ii].id = event.getPointerId(ii);
				pointers[ii].x = (int)event.getX(ii) - mFramebufferXOffset;
				pointers[ii].y = (int)event.getY(ii) - mFramebufferYOffset;
			}
			nativeTouch(action, fakePointerId, pointers);
		}
		return true;  
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false for ignored keys leaves them to the activity's own handling.
		if( mIgnoreKeys.contains(keyCode) )
			return false;
		// The native side receives 0 for press and 1 for release.
		nativeKey(keyCode, 0);
		return true;
	}
	
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if( mIgnoreKeys.contains(keyCode) )
			return false;
		nativeKey(keyCode, 1);
		return true;
	}
	
	public void finishSyncronized( int timeout )
	{
		nativeSignal(SIGNAL_QUIT);
		LogWrap.v("SDLmain", "finishSyncronized(): waiting native thread to finish");
		boolean retry = true;
		while( retry )
		{
			try {
				// join returns after timeout ms even if the native thread is still running; the
				// loop repeats only when interrupted.
				mNativeThread.join(timeout);
				retry = false;
			} catch(InterruptedException e) {
			}
		}
		LogWrap.v("SDLmain", "finishSyncronized(): native thread finished");
	}
	
	public void finishSyncronized()
	{
		nativeSignal(SIGNAL_QUIT);
		boolean retry = true;
		while( retry )
		{
			try {
				mNativeThread.join();
				retry = false;
			} catch(InterruptedException e) {
			}
		}
	}
	
	private Thread mNativeThread;
	private String mWorkingDirectory;
	public void setWorkingDirectory(String workingDirectory) { mWorkingDirectory = workingDirectory; }
	public String getWorkingDirectory() { return mWorkingDirectory; }
	
	public Callback getCallback() { return mCallback; }
	public void setCallback(Callback callback) { mCallback = callback; }
	
	private TreeSet<Integer> mIgnoreKeys;
	public TreeSet<Integer> getIgnoredKeys() { return mIgnoreKeys; }
	/** 
	 * Disable native backend key processing for specific key - Android activity will process it itself
	 **/
	public void ignoreKey(int keyCode) { mIgnoreKeys.add(keyCode); }
	public void processKey(int keyCode) { mIgnoreKeys.remove(keyCode); }
	
	private Handler mThreadMessageHandler;
	
	private native void nativeInit();
	private native void nativeFree();
	private native int nativeMain(String workingDirectory);
	private native void nativeMouse( int x, int y, int action );
	private native void nativeTouch( int action, int pointerId, Object pointerArray[] );
	private native void nativeKey( int keyCode, int down );
	private native void nativeSignal(int signal);
	public static void loadFirstLibraries() {
		System.loadLibrary("c_missing");
		System.loadLibrary("sdl");
	}
	public static void loadLastLibraries() {
		System.loadLibrary("main_wrapper");
	}
	
	public void setFpsCounterEnabled(boolean enabled) {
		// The counter is created or dropped only on a change of state, so enabling it again does
		// not reset a running counter.
		boolean en = (mFpsCounter != null);
		if( en != enabled )
			if( enabled )
				mFpsCounter = new FpsCounter(120, this);
			else
				mFpsCounter = null;
	}
	
	public boolean isFpsCounterEnabled() {
		return (mFpsCounter != null);
	}

	public void sendEvent(int code) {
		// SIGNAL_QUIT is 0, so sendEvent(0) sends the same signal as finishSyncronized.
		nativeSignal(code);
	}
	
	@Override
	public void fpsCalculated(double fps) {
		LogWrap.v("SDLnati", "FPS: " + fps);
	}
	
	private int mFramebufferWidth, mFramebufferHeight;
	private int mFramebufferXOffset = 0, mFramebufferYOffset = 0;
	private void initFrameBuffer(int w, int h, int format, ByteBuffer pixels) {
		// 16 selects RGB_565 and 32 selects ARGB_8888, and any other value throws. The native
		// pixel buffer is kept in mColors and copied into the bitmap on each draw.
		if(format == 16) {
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		} else if(format == 32) {
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} else {
			throw new RuntimeException("unsupported pixel format");
		}
		mColors = pixels;
		LogWrap.v("SDLnati", "initFrameBuffer(): framebuffer initialized");
	}

	private void updateFramebufferOffset() {
		// A width or height of zero or less adopts the view's size. The offsets center the
		// framebuffer and are clamped to 0 when it is larger. Example: view 800x480 and
		// framebuffer 640x480 give offsets 80 and 0.
		if( mFramebufferWidth <= 0 )
			mFramebufferWidth = getWidth();
		if( mFramebufferHeight <= 0 )
			mFramebufferHeight = getHeight();
		mFramebufferXOffset = (getWidth() - mFramebufferWidth) / 2;
		mFramebufferYOffset = (getHeight() - mFramebufferHeight) / 2;
		if( mFramebufferXOffset < 0 )
			mFramebufferXOffset = 0;
		if( mFramebufferYOffset < 0 )
			mFramebufferYOffset = 0;
	}
	
	public void setFramebufferSize(int w, int h) {
		mFramebufferWidth = w;
		mFramebufferHeight = h;
		updateFramebufferOffset();
	}
	
	private void drawFrameBuffer(int nRects, ByteBuffer rectsbuf) {	
		if( mColors == null )
			return;
		
		SurfaceHolder holder = getHolder();
		// The whole pixel buffer is copied before any rectangle is drawn.
		mBitmap.copyPixelsFromBuffer(mColors);

		rectsbuf.order(ByteOrder.nativeOrder());
		ShortBuffer rects = rectsbuf.asShortBuffer();
		rects.rewind();
		try {

			while( rects.hasRemaining() )
			{
				// Each rectangle is four native-order shorts: x, y, width, height. Example:
				// 10,20,30,40 gives source (10,20)-(40,60), and the destination is the same
				// rectangle moved by the offsets.
				int srcX = rects.get();
				int srcY = rects.get();
				int destX = srcX + rects.get();
				int destY = srcY + rects.get();
				Rect src = new Rect(srcX, srcY, destX, destY);
				Rect dest = new Rect(mFramebufferXOffset + srcX, mFramebufferYOffset + srcY, mFramebufferXOffset + destX, mFramebufferYOffset + destY);
				// Each rectangle is locked and posted separately; a null canvas returns without
				// counting the frame.
				Canvas canvas = holder.lockCanvas(dest);
				if( canvas == null)
					return;
				canvas.drawBitmap(mBitmap, src, dest, null);
				holder.unlockCanvasAndPost(canvas);
			}
		} catch( BufferUnderflowException e ) {
			LogWrap.e("SDLnati", "", e);
		}

		if( mFpsCounter != null )
			mFpsCounter.update();
	}
	
	private void maximizeThreadPriority() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}
	
	private byte mAudioBuffer[];
	private AudioTrack mAudio;
	private void fillAudioBuffer() {
		if( mAudio == null ) {
			LogWrap.w("SDLnati", "fillAudioBuffer(): trying to fill uninitialized buffer");
		}
		else if( mAudio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ) {
			// The whole buffer is written each call, so whatever was placed into the array
			// returned by audioInit is what plays.
			mAudio.write(mAudioBuffer, 0, mAudioBuffer.length);
		}
		else {
			// Playback is not running, wait
			try {
				// While the track is stopped, each call blocks for a second instead of writing.
				Thread.sleep(1000);
			} catch( InterruptedException e ) {
				LogWrap.e("SDLnati", "", e);
			}
		}
	}

	private byte[] audioInit(int sampleRate, int channels, int bytesPerSample, int frameSize) {
		// A second init without audioFree returns null and keeps the existing track, as do
		// unsupported channel counts and sample sizes.
		if( mAudio != null ) {
			LogWrap.w("SDLnati", "initAudio(): audio already initialized");
			return null;
		}
		int channelConfig = 0;
		if( channels == 1 )
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else if( channels == 2 )
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		else {
			LogWrap.w("SDLnati", "initAudio(): unsupported channel number");
			return null;
		}
		int audioFormat = 0;
		if( bytesPerSample == 1 )
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		else if( bytesPerSample == 2 )
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		else {
			LogWrap.w("SDLnati", "initAudio(): unsupported audio encoding");
			return null;
		}
		// frameSize is raised to AudioTrack's minimum buffer size when it is smaller; the buffer
		// and the track use the same size.
		if( AudioTrack.getMinBufferSize(
			sampleRate,
			channelConfig,
			audioFormat ) > frameSize )
		{
			frameSize = AudioTrack.getMinBufferSize(
				sampleRate,
				channelConfig,
				audioFormat );
		}
		mAudioBuffer = new byte[frameSize];
		mAudio = new AudioTrack(
			AudioManager.STREAM_MUSIC,
			sampleRate,
			channelConfig,
			audioFormat,
			frameSize,
			AudioTrack.MODE_STREAM);
		mAudio.play();
		
		return mAudioBuffer;
	}

	public void audioFree() {
		if( mAudio != null ) {
			mAudio.stop();
			mAudio.release();
			// Clearing mAudio lets audioInit create a new track later.
			mAudio = null;
		}
		mAudioBuffer = null;
	}

	public void audioStop() {
		// Both stop and resume do nothing before audioInit or after audioFree.
		if( mAudio != null )
			mAudio.stop();
	}

	public void audioResume() {
		if( mAudio != null )
			mAudio.play();
	}
	
	private Bitmap mBitmap;
	private ByteBuffer mColors;
}
