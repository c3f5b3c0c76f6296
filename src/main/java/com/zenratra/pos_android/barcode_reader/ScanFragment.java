/*
 * Runs an embedded camera scanner that hands the decoded code to its host activity under the Code
 * extra with RESULT_OK, then finishes the host. The host's intent extras shape the screen: Type
 * GoodsCard hides the quantity block and the plus-one switch, and PlusOne 1 pre-checks that switch
 * and hides the quantity block. The camera follows the fragment lifecycle through resumeCamera and
 * pauseCamera, and mPermissionGranted decides whether a resume may start the preview. The view
 * binding is cleared in onDestroyView, so code that touches views must run only while the view
 * exists.
 */
package com.zenratra.pos_android.barcode_reader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenratra.pos_android.R;
import com.zenratra.pos_android.databinding.ScanFragmentBinding;
import com.zenratra.pos_android.util.AudioPlayer;
import com.budiyev.android.codescanner.CodeScanner;

/**
 * Display barcode scanner in camera mode and return the scanned code
 */
@SuppressWarnings("deprecation")
public class ScanFragment extends Fragment {
    private ScanFragmentBinding binding;
    private static final int RC_PERMISSION = 10;
    private boolean mPermissionGranted;
    private CodeScanner mCodeScanner;
    String ScanType = "";
    View mViewProgress;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = ScanFragmentBinding.inflate(inflater, container, false);


        binding.cvItemInfo.setVisibility(View.VISIBLE);
        binding.tvResult.setVisibility(View.VISIBLE);
        binding.viewProgressScan.setVisibility(View.GONE);

        // The host intent must carry extras, since getExtras() is dereferenced directly. A missing
        // Type becomes 123, which matches no case below, so every control stays visible.
        ScanType = getActivity().getIntent().getExtras().getString("Type");
        if (ScanType == null) ScanType = "123";
        if (ScanType.equalsIgnoreCase("GoodsCard")) {
            binding.quantBlock.setVisibility(View.GONE);
            binding.scanPlusOne.setVisibility(View.GONE);
        }


//скрываем блок ввода к=цены и кол-ва при включении плюс один
        binding.scanPlusOne.setOnClickListener(view -> {
            if (binding.scanPlusOne.isChecked()) {
                binding.quantBlock.setVisibility(View.GONE);
            }
            if (!binding.scanPlusOne.isChecked()) {
                binding.quantBlock.setVisibility(View.VISIBLE);
            }
        });

        String PlusOne = getActivity().getIntent().getExtras().getString("PlusOne");
        // A missing or empty PlusOne becomes 0. Only 1 pre-checks the switch, and any other value
        // leaves the default state.
        if (PlusOne == null) PlusOne = "0";
        if (PlusOne.equalsIgnoreCase("")) PlusOne = "0";
        if (PlusOne.equalsIgnoreCase("1")) {
            binding.scanPlusOne.setChecked(true);
            binding.quantBlock.setVisibility(View.GONE);
        }


        mCodeScanner = new CodeScanner(getContext(), binding.scanner);
        mCodeScanner.setTouchFocusEnabled(false);
        // Decoding reports off the UI thread, so the handler hops to it through the host activity
        // before it touches views or the result.
        mCodeScanner.setDecodeCallback(result -> getActivity().runOnUiThread(() -> {

            mAudioPlayer.play(getContext(), R.raw.beep_good);
            String Code = result.getText();
            // An empty decoded text sets no result and leaves the host open.
            if (!Code.equalsIgnoreCase("")) {
                Intent intent = new Intent();
                intent.putExtra("Code", Code);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }


            // The 2000 ms restart is scheduled only when plus-one is off; with plus-one on nothing
            // here restarts the preview. A fragment that has paused meanwhile (its host finished
            // with the code) keeps the camera released.
            if (!binding.scanPlusOne.isChecked()) {
                // После успешного сканирования делаем паузу
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            mCodeScanner.startPreview();
                        }
                    }
                }, 2000);
            }
        }));

        mCodeScanner.setErrorCallback(
                e -> getActivity().runOnUiThread(() -> Toast.makeText(getContext(),
                        getString(R.string.scanner_error, e), Toast.LENGTH_LONG).show()));

        // Below Android M the permission comes with installation, so the flag is set without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //ask for permission
            if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                mPermissionGranted = false;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_PERMISSION);
            }
            else {
                mPermissionGranted = true;
            }
        } else {
            mPermissionGranted = true;
        }


        binding.ivFlash.setOnClickListener(v -> {
            mCodeScanner.setFlashEnabled(!mCodeScanner.isFlashEnabled());
            setFlashIcon(mCodeScanner.isFlashEnabled());
        });
        setFlashIcon(mCodeScanner.isFlashEnabled());
        return binding.getRoot();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //обрабатываем ответ
        if (requestCode == RC_PERMISSION) {
            //если приложение получило разрешение
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The grant arrives after onResume has already skipped the preview, so the preview
                // is started here. A denial only shows a toast, and the flag stays false from the
                // earlier request.
                mPermissionGranted = true;
                mCodeScanner.startPreview();
            }
            else {//нет разрешения
                Toast.makeText(getContext(), R.string.grant_camera_permission_to_scan_barcode, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setFlashIcon(boolean isFlashEnabled) {
        binding.ivFlash.setImageResource(isFlashEnabled
                ? R.drawable.ic_flash_on_black_24dp
                : R.drawable.ic_flash_off_black_24dp);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the binding along with the view. setFlashIcon and the decode handler read it,
        // so they must not run after this point.
        binding = null;
    }

    /**
     * Starts the preview only when permission is held. Called from onResume and also callable by
     * the host.
     */
    public void resumeCamera() {
        if (mPermissionGranted) {
            mCodeScanner.startPreview();
        }
    }

    /**
     * Releases the camera unconditionally, whether or not a preview was started.
     */
    public void pauseCamera(){
        mCodeScanner.releaseResources();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseCamera();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    void showtips(String text) {
        // Shows the given text as a long toast on the fragment's context.
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    AudioPlayer mAudioPlayer = new AudioPlayer();
}
