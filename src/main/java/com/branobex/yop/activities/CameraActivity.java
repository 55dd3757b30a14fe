package com.branobex.yop.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import unnamed.R;
import unnamed.BaseCameraActivity;
import android.support.v4.content.ContextCompat;
import unnamed.AppUtils;

/**
 * Captures a photo with the legacy Camera API, crops it to a square, rotates it 90 degrees and
 * returns the file's uri. Every click handler checks for a null camera and a ready preview first.
 */
public class CameraActivity extends BaseCameraActivity {

	private Camera camera;

	private PreviewSurface previewView;

	private String flashMode = "auto"; // Default camera flash, equals to Camera.Parameters.FLASH_MODE_AUTO;

	private FrameLayout cameraContainer;

	private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
		}
	};

	@Override
	protected String getScreenName() {
		return "CameraView";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create an instance of Camera
		cameraContainer = (FrameLayout) findViewById(R.id.camera_container);
		// Returns null when the camera is unavailable. The preview is then never added, and the
		// click handlers do nothing.
		camera = openCamera();
		if(camera != null) {
			setCameraDisplayOrientation(this, camera);
			previewView = new PreviewSurface(this);
			// Set the Camera Preview as the content of this activity.
			FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
			preview.addView(previewView);
		} else {
			previewView = null;
		}

		View tips = findViewById(R.id.txt_tips_good_pics);
		// Tips are shown only on API 18 and above.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			tips.setVisibility(View.VISIBLE);
		} else {
			tips.setVisibility(View.GONE);
		}

		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flashButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the button still takes its place in the layout.
			flashButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets the camera preview display orientation to match the current display rotation.
	 * @param activity the activity to get display
	 * @param camera the device camera
	 */
	private static void setCameraDisplayOrientation(Activity activity, Camera camera) {
		if(camera != null) {
			Camera.CameraInfo rearCameraInfo = new Camera.CameraInfo();
			// Reads the info for camera id 0 (the value of CAMERA_FACING_BACK), whatever camera
			// that id is.
			Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, rearCameraInfo);

			int rotation = activity.getWindowManager().getDefaultDisplay()
					.getRotation();
			int degrees = 0;
			switch(rotation) {
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}

			int result;
			if(rearCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front example: orientation 270 with rotation 0 gives 270, and the mirror step
				// turns that into 90.
				result = (rearCameraInfo.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else { // back-facing
				// Back example: orientation 90 in portrait (0) gives 90. At rotation 90 it gives
				// (90 - 90 + 360) % 360 = 0.
				result = (rearCameraInfo.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(result);
		}
	}

	/** A safe way to get an instance of the Camera object. */
	private static Camera openCamera() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch(Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the camera after stopCamera released it. setCameraDisplayOrientation accepts a
		// null camera.
		if(camera == null) {
			camera = openCamera();
			setCameraDisplayOrientation(this, camera);
		}
	}

	public void onClickCameraPreview(View view) {
		if(camera != null && previewView != null && previewView.isPreviewReady()) {
			String focusMode = camera.getParameters().getFocusMode();
			// Manual focus is requested only in these modes. A focus failure is ignored.
			if(focusMode != null && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
					|| focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)
					|| focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))) {
				try {
					camera.autoFocus(null);
				} catch(RuntimeException e) {
					// If it fails to focus the camera, do nothing
				}
			}
		}
	}

	public void onClickCameraSell(View view) {
		if(camera != null && previewView != null && previewView.isPreviewReady()) {
			takePicture();
		}
	}

	public void onClickActiveFlash(View view) {
		if(camera != null && previewView != null && previewView.isPreviewReady()) {
			Camera.Parameters params = camera.getParameters();
			// Cycles off, then on, then auto, then back to off. flashMode starts at auto, so the
			// first tap turns the flash off.
			switch(flashMode) {
				case Camera.Parameters.FLASH_MODE_OFF:
					flashMode = Camera.Parameters.FLASH_MODE_ON;
					flashButton.setText(getString(R.string.flash_camera_on));
					flashButton.setTextColor(ContextCompat.getColor(this,R.color.camera_flash_on));
					flashButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flash_yellow_36dp, 0, 0, 0);
					params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					break;
				case Camera.Parameters.FLASH_MODE_ON:
					flashMode = Camera.Parameters.FLASH_MODE_AUTO;
					flashButton.setText(getString(R.string.flash_camera_auto));
					flashButton.setTextColor(ContextCompat.getColor(this,R.color.camera_flash_on));
					flashButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flash_yellow_36dp, 0, 0, 0);
					params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					break;
				case Camera.Parameters.FLASH_MODE_AUTO:
					flashMode = Camera.Parameters.FLASH_MODE_OFF;
					flashButton.setText(getString(R.string.flash_camera_off));
					flashButton.setTextColor(ContextCompat.getColor(this,R.color.white));
					flashButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flash_white_36dp, 0, 0, 0);
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					break;
			}
			camera.setParameters(params);
		}
	}

	private void takePicture() {
		try {
			camera.takePicture(shutterCallback, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera camera) {
					// The camera is released before saving, so capturing again needs onResume to
					// reopen it.
					stopCamera();
					savePicture(data);
				}
			});
		} catch(Exception ignored) {
		}
	}

	private void savePicture(byte[] data) {
        /*
         * Crop and rotate the picture found in data and save it to a new file.
         * On a memory error the raw data is saved instead.
         * The uri of the file is then returned as the result.
         */
		View title = findViewById(R.id.txt_camera_title);
		int[] titleLocation = new int[2];
		title.getLocationInWindow(titleLocation);
		int titleY = titleLocation[1];

		int[] previewLocation = new int[2];
		cameraContainer.getLocationInWindow(previewLocation);
		// This is the gap between the title's top and the container's top. It sets the crop offset
		// as a share of the content height.
		int previewHeight = previewLocation[1] - titleY;

		int device_height = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();
		// Example: title at y=100, container at y=250, content height 1500 gives percent 10.
		float percent = (float)(previewHeight * 100) / device_height;

		File file = null;
		try {
			file = AppUtils.createImageFile(this);
		} catch(IOException ignored) {
			// Error occurred while creating the File, the file variable will be null.
		}
		// Continue only if the File was successfully created
		if(file != null) {
			try {
				Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
				// The square side is the picture's shorter edge.
				int height = source.getHeight() < source.getWidth() ? source.getHeight() : source.getWidth();

				int picWidth = source.getWidth();
				int width =(int)((float)(percent * picWidth)/100);
				int h = 0;
				// For a 1024x768 picture at 10%, the offset is 102. Since 102 + 768 <= 1024, the
				// crop starts at x=102. If it would overflow, the crop starts at 0.
				if(width + height <= picWidth) {
					h = width;
				}

				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// rotate the Bitmap
				matrix.postRotate(90);
				// recreate the new Bitmap
				Bitmap rotatedBitmap = Bitmap.createBitmap(source, h, 0, height, height, matrix, true);
				FileOutputStream outStream = new FileOutputStream(file);
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
				outStream.close();
				rotatedBitmap.recycle();
			} catch(OutOfMemoryError e) {
				try {
					// Create FileOutputStream for the File
					FileOutputStream fos = new FileOutputStream(file);
					// Write the byte for the Bitmap
					fos.write(data);
					fos.close();
				} catch(IOException ignored) {
				}
			} catch(IOException ignored) {
			}
			// The uri is returned whenever the file was created, even if writing to it failed.
			Uri uri = AppUtils.getUriForFile(this, file);
			returnResult(uri);
		}
	}

	@Override
	protected void stopCamera() {
		// Here we should release the camera
		if(camera != null) {
			camera.release();        // release the camera for other applications
			camera = null;
		}
	}

	/**
	 * A surface for showing the camera preview.
	 */
	public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * Preview view that starts the camera preview once its surface exists.
		 */
		private final SurfaceHolder holder;
		private boolean previewReady;
		public boolean isPreviewReady() {
			return previewReady;
		}

		public PreviewSurface(Context context) {
			super(context);
			holder = getHolder();
			holder.addCallback(this);
			previewReady = false;
			// deprecated setting, but required on Android versions prior to 3.0
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			if(camera == null) {
				return;
			}

			// start preview with new settings
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				// Set only after startPreview succeeds. Until then, and after the surface is
				// destroyed, all camera clicks are ignored.
				previewReady = true;
			} catch (IOException ignored) {
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			previewReady = false;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			if(this.holder.getSurface() == null) {
				return;
			}

			// The preview must be stopped before its settings change. The error is ignored when it
			// was never started.
			try {
				camera.stopPreview();
			} catch (Exception ignored) {
			}

			try {
				camera.setPreviewDisplay(this.holder);
				Camera.Parameters parameters = camera.getParameters();
				List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
				Camera.Size size = null;
				// Takes the first supported size with both sides at most 1024. Which one that is
				// depends on the device's list order.
				for(Camera.Size s : sizes) {
					if(s.width <= 1024 && s.height <= 1024) {
						size = s;
						break;
					}
				}

				if(size == null) { // In case a small size is not available, use the first supported one
					size = sizes.get(0);
				}
				parameters.setPictureSize(size.width, size.height);
				List<String> focusModes = camera.getParameters().getSupportedFocusModes();
				if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					// Use continuous focus when it is supported
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				camera.setParameters(parameters);
				requestLayout();
				// start preview with new settings
				camera.startPreview();
			} catch (Exception ignored) {
			}
		}
	}

}
