/*
 * Subscribes to UserVM's event stream in onViewCreated and disposes of it in onDestroyView, so
 * updates arrive only while the views exist. Events are handled on the main thread. The profile,
 * login and logout events redraw the screen through set_profile. set_profile switches between the
 * login hint and the code block. It then renders the id as a QR code with ZXing, copies it pixel
 * by pixel into a bitmap and shows it.
 */
package com.galrotia.nlstore.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.ui.activity.LoginActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * The NL Store+ code: the signed-in user's id as a QR code with the id and name under it, to be
 * shown at a shop. Without a profile it shows a hint and a button to log in.
 */
public class NLStorePlusFragment extends Fragment {

    private UserVM userVM;
    /**
     * Tied to the view's lifetime, not the fragment's.
     */
    private Disposable user_observer;

    private View code_layout;
    private ImageView image_view;
    private TextView id_view;
    private TextView name_view;
    private View login_layout;

    /**
     * One size used for both the width and the height of the QR code.
     */
    private int qr_size_px;

    public NLStorePlusFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nlstore_plus, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userVM = ((NLApp) requireActivity().getApplication()).getUserVM();
        qr_size_px = getResources().getDimensionPixelSize(R.dimen.dialog_history_qr_size);

        code_layout = view.findViewById(R.id.code_layout);
        image_view = view.findViewById(R.id.image_view);
        id_view = view.findViewById(R.id.id_view);
        name_view = view.findViewById(R.id.name_view);
        login_layout = view.findViewById(R.id.login_layout);

        view.findViewById(R.id.login_button).setOnClickListener(v ->
                startActivity(new Intent(getContext(), LoginActivity.class)));

        // Keeps a second subscription from stacking up if onViewCreated runs again while an
        // earlier one is still live.
        if (user_observer != null)
            user_observer.dispose();
        // The first event is DEFAULT, which draws the current profile.
        user_observer = userVM.getObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(event -> {
            // Other event values are ignored.
            switch (event) {
                case DEFAULT:
                case PROFILE_UPDATED:
                case LOGOUT:
                    // The profile is read from the view model at that moment, not from the event.
                    set_profile(userVM.profile());
                    break;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Without this, later events would write into views of a destroyed layout.
        if (user_observer != null)
            user_observer.dispose();
        super.onDestroyView();
    }

    private void set_profile(@Nullable Profile profile) {
        // A profile without an id is treated like no profile: the code block is hidden and the
        // login hint shown.
        if (profile == null || profile.id == null) {
            code_layout.setVisibility(View.GONE);
            login_layout.setVisibility(View.VISIBLE);
            return;
        }
        login_layout.setVisibility(View.GONE);
        code_layout.setVisibility(View.VISIBLE);
        id_view.setText(profile.id);
        name_view.setText(profile.getName());

        try {
            Map<EncodeHintType, String> hints = new HashMap<>();
            // Lets ids with non-ASCII characters be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // ZXing may return a matrix larger than the requested size when the code plus its
            // margin needs more modules, so the bitmap is sized from the matrix, not from
            // qr_size_px.
            BitMatrix bit_matrix = new QRCodeWriter().encode(profile.id, BarcodeFormat.QR_CODE, qr_size_px, qr_size_px, hints);
            int w = bit_matrix.getWidth();
            int h = bit_matrix.getHeight();
            // RGB_565 has no alpha channel, which is enough for black and white.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            // One setPixel call per pixel. Example: a 600 by 600 matrix makes 360000 calls on the
            // main thread.
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++)
                    bitmap.setPixel(x, y, bit_matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            image_view.setImageBitmap(bitmap);
            image_view.setVisibility(View.VISIBLE);
        } catch (WriterException e) {
            e.printStackTrace();
            image_view.setVisibility(View.GONE);
        }
    }
}
