/*
 * Stand-in for the native C++ runtime: a Robolectric shadow of ISRTNativeActivity that implements
 * the `native` methods the Java calls. Each does the runtime's side plainly and keeps what it
 * received, so a run can read it.
 */
package com.norretra.stubs;

import android.util.Log;
import android.view.KeyEvent;

import com.norretra.isandroid.ISRTNativeActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ISRTNativeActivity.class)
public class ShadowRuntime extends ShadowNativeActivity
{
	public ISRTNativeActivity.DeviceInfo deviceInfo, inputInfo;
	public ISRTNativeActivity._AudioFeatures audioFeatures;
	public boolean paused;
	public int micPermissionResponse;
	public int[] resizeHeight;
	public final List<KeyEvent> keyEvents = new ArrayList<KeyEvent>();
	public final Map<Long, ByteArrayOutputStream> outputBuffers = new HashMap<Long, ByteArrayOutputStream>();

	@Implementation
	public void getAndroidDeviceInfo(ISRTNativeActivity.DeviceInfo deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	@Implementation
	public void getAndroidInputInfo(ISRTNativeActivity.DeviceInfo deviceInfo)
	{
		inputInfo = deviceInfo;
	}

	@Implementation
	public void getAndroidAudioFeatures(ISRTNativeActivity._AudioFeatures audioFeatures)
	{
		this.audioFeatures = audioFeatures;
	}

	@Implementation
	public void pauseRuntime()
	{
		paused = true;
	}

	@Implementation
	public void resumeRuntime()
	{
		paused = false;
	}

	@Implementation
	public void onMicPermissionResponse(int permission)
	{
		micPermissionResponse = permission;
	}

	@Implementation
	public void onResizeHeight(int oldHeight, int newHeight, int width, int height)
	{
		resizeHeight = new int[] { oldHeight, newHeight, width, height };
	}

	@Implementation
	public synchronized boolean handleJavaKeyEvent(KeyEvent event)
	{
		keyEvents.add(event);
		return true;
	}

	@Implementation
	public void runtimeLog(String type, String message, String javaFileName, String javaMethod, String logSubject)
	{
		Log.i(javaFileName, type + " " + javaMethod + " [" + logSubject + "] " + message);
	}

	@Implementation
	public synchronized boolean writeToHttpOutputBuffer(long mOutputBufferId, byte[] data, int dataLength,
			boolean haveContentLength, long contentLength, long totalBytesRead)
	{
		ByteArrayOutputStream buffer = outputBuffers.get(mOutputBufferId);
		if (buffer == null)
		{
			buffer = new ByteArrayOutputStream();
			outputBuffers.put(mOutputBufferId, buffer);
		}
		if (buffer.size() != totalBytesRead)
			return false;
		buffer.write(data, 0, dataLength);
		return true;
	}
}
