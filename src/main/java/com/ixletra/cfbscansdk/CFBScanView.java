/*
 * Camera scanning fragment. It runs a Google Vision barcode detector limited to QR codes over the
 * back camera and previews it on a SurfaceView. It sends the first decoded value through
 * CFBScanManager.sendQrCode, with the host activity as listener. The scanMode flag gates
 * detections. It is cleared once a code is sent, when the surface is destroyed, or when the camera
 * permission is missing. It is set again when the camera starts or startScan is called. The host
 * must implement CFBScanViewListener, which is checked in onAttach, and CFBScanManagerListener,
 * which is cast on each detection.
 */
package com.ixletra.cfbscansdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class CFBScanView extends Fragment implements CFBScanManager.StartScan {

    public interface CFBScanViewListener {
        void scanViewError(Integer errorCode);
    }

    private SurfaceView cameraPreview;
    private CFBScanViewListener mListener;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private boolean scanMode = true;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * pick out this fragment's request.
     */
    private final int RequestCameraPermissionID = 666;

    static CFBScanView newInstance() {
        CFBScanView fragment = new CFBScanView();
        return fragment;
    }

    public CFBScanView() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_scanner, container, false);
        cameraPreview = view.findViewById(R.id.cameraPreview);

        // Must run after cameraPreview is assigned, since setupCamera registers the surface
        // callback on its holder.
        setupCamera();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time rather than later, when a listener call would be needed.
        if (context instanceof CFBScanViewListener) {
            mListener = (CFBScanViewListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CFBScanViewListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is removed first so later surface events cannot reach the released camera.
        // The camera source is released before the detector it feeds frames to.
        cameraPreview.getHolder().removeCallback(surfaceCallback);
        cameraSource.release();
        barcodeDetector.release();
    }

    private void setupCamera() {
        barcodeDetector = new BarcodeDetector.Builder(getContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        barcodeDetector.setProcessor(processor);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Height and width are passed swapped. On a 1080×1920 portrait screen the requested
        // preview size is 1920×1080, the landscape order that camera sizes use; CameraSource picks
        // the closest size it supports.
        cameraSource = new CameraSource.Builder(getContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(metrics.heightPixels, metrics.widthPixels)
                .build();

        // The camera is not started here; starting waits for surfaceCreated, when the holder has a
        // surface to draw on.
        cameraPreview.getHolder().addCallback(surfaceCallback);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            tryToStartCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Cleared before stopping so that detections still arriving while the camera stops are
            // ignored.
            setInScanMode(false);
            cameraSource.stop();
        }
    };

    private final Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {

        }

        // Runs on the detector's thread, not the main thread. Only the first of several codes in
        // one frame is used; a frame without a code is passed over, and so is any frame that
        // arrives after the fragment has left its activity.
        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            if(scanMode && mListener != null) {
                SparseArray<Barcode> items = detections.getDetectedItems();
                if (items.size() != 0) {
                    // Cleared before the send, so later frames holding the same code are not sent
                    // again until startScan re-arms scanning.
                    setInScanMode(false);
                    // Assumes the host activity implements CFBScanManagerListener; otherwise this
                    // cast throws on the detector thread.
                    CFBScanManager.sendQrCode((CFBScanManager.CFBScanManagerListener)getActivity(),
                            items.valueAt(0).displayValue);
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == RequestCameraPermissionID) {
            // The result arrays can be empty when the permission dialog is interrupted, so index 0
            // is read only after this check.
            if (grantResults.length == 0) {
                return;
            }

            // On denial, scanMode stays false and the camera stays stopped; nothing here asks
            // again.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tryToStartCamera();
            }
        }
    }

    private void requestCameraPermissions() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        requestPermissions(permissions, RequestCameraPermissionID);
    }

    private void tryToStartCamera() {
        // Checked on every start attempt, since the permission can be revoked while the app is in
        // the background.
        int status = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if (status != PackageManager.PERMISSION_GRANTED) {
            setInScanMode(false);
            requestCameraPermissions();
            return;
        }
        try {
            // setInScanMode(true) runs only after start succeeds. On IOException the trace is
            // printed and the mode is left as it was.
            cameraSource.start(cameraPreview.getHolder());
            setInScanMode(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void setInScanMode(boolean mode) {
        scanMode = mode;
    }

    @Override
    public void startScan() {
        setInScanMode(true);
    }
}
