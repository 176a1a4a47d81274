/*
 * Shows a caller-supplied string as a QR code inside a dialog, or an error text when encoding
 * fails. The constructor only stores the context. The views and the pixel size are looked up in
 * onCreate, which the platform runs on the first show. show(String) therefore opens the dialog
 * before it touches those fields, then encodes the text with ZXing, copies the bit matrix into a
 * bitmap and chooses which of the two views is visible.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galrotia.nlstore.R;

import java.util.HashMap;
import java.util.Map;

public class HistoryQRDialog extends Dialog {

    /**
     * One writer is kept for the dialog and reused by every show(String) call.
     */
    private final QRCodeWriter writer = new QRCodeWriter();

    private ImageView image_view;
    private TextView error_view;

    /**
     * Side length in pixels requested for the square QR matrix. It is read from resources in
     * onCreate and stays 0 until then.
     */
    private int qr_size_px;

    public HistoryQRDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_history_qr);

        findViewById(R.id.close_button).setOnClickListener(view -> dismiss());

        image_view = (ImageView) findViewById(R.id.image_view);
        error_view = (TextView) findViewById(R.id.error_view);

        qr_size_px = getContext().getResources().getDimensionPixelSize((R.dimen.dialog_history_qr_size));
    }

    public void show(String text) {
        // This must run first: on the first call it triggers onCreate, which fills image_view,
        // error_view and qr_size_px, and encoding earlier would hit null views.
        show();
        try {
            Map<EncodeHintType, String> hintsMap = new HashMap<EncodeHintType, String>() {{
                put(EncodeHintType.CHARACTER_SET, "UTF-8");
            }};
            // The bitmap below takes its size from the returned matrix rather than from
            // qr_size_px, so whatever dimensions the writer produces are copied one pixel per
            // cell.
            BitMatrix bit_matrix = writer.encode(text, BarcodeFormat.QR_CODE, qr_size_px, qr_size_px, hintsMap);
            int w = bit_matrix.getWidth();
            int h = bit_matrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++)
                    bitmap.setPixel(x, y, bit_matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            image_view.setVisibility(View.VISIBLE);
            image_view.setImageBitmap(bitmap);
            error_view.setVisibility(View.INVISIBLE);
        } catch (WriterException e) {
            e.printStackTrace();
            image_view.setVisibility(View.INVISIBLE);
            error_view.setVisibility(View.VISIBLE);
        }
    }
}
