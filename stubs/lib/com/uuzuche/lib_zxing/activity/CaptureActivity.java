// Stand-in for the lib_zxing QR scanner library (not served by any registry here): only the members this app calls.
// Instead of a camera preview it decodes a QR or bar code with zxing core from a picture (the starting
// Intent's data, or one picked from the gallery), or takes the code as typed text.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;

public class CaptureActivity extends Activity {
    private static final int PICK_IMAGE = 1;
    private EditText txtCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        txtCode = new EditText(this);
        txtCode.setHint("Code");
        Button btnPick = new Button(this);
        btnPick.setText("Picture");
        btnPick.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
        Button btnOk = new Button(this);
        btnOk.setText("OK");
        btnOk.setOnClickListener(v -> finishWith(txtCode.getText().toString()));
        layout.addView(txtCode);
        layout.addView(btnPick);
        layout.addView(btnOk);
        setContentView(layout);
        // Given a picture as data, this screen decodes it and finishes at once, before any input.
        // The real library instead opens the camera and returns after a live scan.
        if (getIntent().getData() != null) finishWith(decode(getIntent().getData()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            finishWith(decode(data.getData()));
        }
    }

    private String decode(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return "";
        }
    }

    private void finishWith(String code) {
        Bundle bundle = new Bundle();
        boolean ok = code != null && code.length() > 0;
        bundle.putInt(CodeUtils.RESULT_TYPE, ok ? CodeUtils.RESULT_SUCCESS : CodeUtils.RESULT_FAILED);
        bundle.putString(CodeUtils.RESULT_STRING, ok ? code : "");
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
