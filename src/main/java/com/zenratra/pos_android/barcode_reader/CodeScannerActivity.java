/*
 * Shows the camera full screen and, on the first decoded code, plays a beep, returns its text
 * under BARCODE_DATA with RESULT_OK and finishes. mPermissionGranted ties the permission steps to
 * the lifecycle: onResume starts the preview only when the flag is set, and a grant that arrives
 * later starts the preview directly. onPause always releases the camera, so each resume must start
 * it again.
 */
package com.zenratra.pos_android.barcode_reader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zenratra.pos_android.R;
import com.zenratra.pos_android.databinding.CodeScannerActivityBinding;
import com.zenratra.pos_android.util.AudioPlayer;
import com.budiyev.android.codescanner.CodeScanner;

/**
 * Display barcode scanner in full screen camera mode and return the scanned code
 */
@SuppressWarnings("deprecation")
public class CodeScannerActivity extends BaseActivity {
	private static final int RC_PERMISSION = 10;
	private boolean mPermissionGranted;
	private CodeScanner mCodeScanner;
	public static final String BARCODE_DATA = "BARCODE_DATA";

	CodeScannerActivityBinding binding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(
				(binding = CodeScannerActivityBinding.inflate(getLayoutInflater())).getRoot());

		mCodeScanner = new CodeScanner(this, binding.scanner);
		mCodeScanner.setTouchFocusEnabled(false);
		// The decoder callback hops to the UI thread before it plays the sound, sets the result
		// and finishes the activity.
		mCodeScanner.setDecodeCallback(result -> runOnUiThread(() -> {
			mAudioPlayer.play(CodeScannerActivity.this, R.raw.beep_good);
			setResult(RESULT_OK,
					new Intent().putExtra(BARCODE_DATA, result.getText()));
			finish();
		}));
		mCodeScanner.setErrorCallback(
				e -> runOnUiThread(() -> Toast.makeText(CodeScannerActivity.this,
						getString(R.string.scanner_error, e), Toast.LENGTH_LONG).show()));

		// Below Android M the camera permission is granted at install, so no runtime request is
		// made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//ask for permission
			if (checkSelfPermission(Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionGranted = false;
				requestPermissions(new String[]{Manifest.permission.CAMERA},
						RC_PERMISSION);
			}
			else {
				mPermissionGranted = true;
			}
		}
		else {
			mPermissionGranted = true;
		}

		binding.ibBack.setOnClickListener(v -> onBackPressed());
		binding.ivFlash.setOnClickListener(v -> {
			mCodeScanner.setFlashEnabled(!mCodeScanner.isFlashEnabled());
			setFlashIcon(mCodeScanner.isFlashEnabled());
		});

		// Sets the icon to match the scanner's initial flash state before any toggle.
		setFlashIcon(mCodeScanner.isFlashEnabled());
	}

	private void setFlashIcon(boolean isFlashEnabled) {
		binding.ivFlash.setImageResource(isFlashEnabled
				? R.drawable.ic_flash_on_black_24dp
				: R.drawable.ic_flash_off_black_24dp);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {
		//обрабатываем ответ
		if (requestCode == RC_PERMISSION) {
			//если приложение получило разрешение
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mPermissionGranted = true;
				// onResume has already run with the flag false, so after a grant the preview is
				// started here.
				mCodeScanner.startPreview();
			}
			else {//нет разрешения
				mPermissionGranted = false;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPermissionGranted) {
			mCodeScanner.startPreview();
		}
	}

	@Override
	protected void onPause() {
		mCodeScanner.releaseResources();
		super.onPause();
	}

	/**
	 * Created with the activity, so it exists before any decode callback can fire.
	 */
	AudioPlayer mAudioPlayer = new AudioPlayer();
}
