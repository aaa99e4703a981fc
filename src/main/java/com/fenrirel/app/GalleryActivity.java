/*
 * Lets the user pick an image from the camera or from a content chooser and hands the result back
 * through a static GalleryListener. The caller registers the listener with DoConfirm and sets Tag
 * before starting this activity, because the cancel, back and result paths call DoSelect with that
 * Tag and then finish. Full-size camera shots go to a MediaStore row created up front. That row's
 * URI survives recreation through the saved instance state.
 */
package com.fenrirel.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.io.FileDescriptor;
import java.io.IOException;

public class GalleryActivity extends AppCompatActivity {
    public static final int CAMERA_PIC1_REQUEST = 1;
    public static final int CAMERA_PIC2_REQUEST = 2;
    public static final int CAMERA_PIC3_REQUEST = 3;
    public static final int SELECT_PICTURE1 = 4;
    public static final int SELECT_PICTURE2 = 5;
    public static final int SELECT_PICTURE3 = 6;
    /**
     * Passed back unchanged in every DoSelect call, so the caller can tell which of its image
     * slots the result belongs to.
     */
    public static int Tag = 0;
    public static String[] messages;

    /**
     * Target URI for the full-size camera picture; it must outlive the round trip to the camera
     * app, so it is saved in onSaveInstanceState and restored in onCreate.
     */
    private Uri mHighQualityImageUri;
    private Context ctx;

    private static GalleryListener iListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera URI when the activity was recreated while the camera app was
        // in front, so the CAMERA_PIC3_REQUEST result can still find the file.
        if (savedInstanceState != null) {
            mHighQualityImageUri = savedInstanceState.getParcelable("mHighQualityImageUri");
        }

        setContentView(R.layout.activity_gallery);

        ctx = this;

        Button btnCamera = (Button) findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // Inserting an empty row first gives the camera app a content URI to write the
                // full-size image into. onActivityResult then reads the bitmap back from this URI
                // rather than from the result intent.
                mHighQualityImageUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mHighQualityImageUri);
                startActivityForResult(intent, CAMERA_PIC3_REQUEST);
            }
        });

        Button btnGallary = (Button) findViewById(R.id.btn_gallery);
        btnGallary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser result comes back with SELECT_PICTURE1 and is handled in
                // onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE1);
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports failure with no bitmap and no URI, so the caller still gets a
                // callback.
                iListener.DoSelect(false, null, Tag, null);
                finish();
            }
        });


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mHighQualityImageUri", mHighQualityImageUri);
    }

    /**
     * Static, so the listener outlives this instance; it must be set before the activity starts,
     * because the exit paths call it directly.
     */
    public static void DoConfirm(GalleryListener listener) {
        iListener = listener;
    }

    public void onBackPressed() {
        iListener.DoSelect(false, null, Tag, null);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // The three picker codes share one path. On RESULT_OK the chosen URI is decoded in full
        // and passed back. On any other result code no callback is made and the activity just
        // finishes.
        if (requestCode == SELECT_PICTURE3) {
            if (resultCode == RESULT_OK) {
                Uri selectedImageUri = imageReturnedIntent.getData();

                // A URI with an empty path is skipped without a callback. A decode IOException is
                // reported as failure but still passes the URI.
                if (!selectedImageUri.getPath().equals("")) {
                    try {
                        iListener.DoSelect(true, getBitmapFromUri(selectedImageUri), Tag, selectedImageUri);
                    } catch (IOException e) {
                        iListener.DoSelect(false, null, Tag, selectedImageUri);
                    }

                }

            }
        } else if (requestCode == SELECT_PICTURE1) {
            if (resultCode == RESULT_OK) {
                Uri selectedImageUri = imageReturnedIntent.getData();

                if (!selectedImageUri.getPath().equals("")) {
                    try {
                        iListener.DoSelect(true, getBitmapFromUri(selectedImageUri), Tag, selectedImageUri);
                    } catch (IOException e) {
                        iListener.DoSelect(false, null, Tag, selectedImageUri);
                    }

                }

            }
        } else if (requestCode == SELECT_PICTURE2) {
            if (resultCode == RESULT_OK) {
                Uri selectedImageUri = imageReturnedIntent.getData();

                if (!selectedImageUri.getPath().equals("")) {
                    try {
                        iListener.DoSelect(true, getBitmapFromUri(selectedImageUri), Tag, selectedImageUri);
                    } catch (IOException e) {
                        iListener.DoSelect(false, null, Tag, selectedImageUri);
                    }

                }

            }
        } else if (requestCode == CAMERA_PIC3_REQUEST) {
            // resultCode is not checked here; any exception while reading the bitmap is reported
            // as failure with the same URI, after the empty MediaStore row is removed.
            try {
                Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mHighQualityImageUri);
                iListener.DoSelect(true, imageBitmap, Tag, mHighQualityImageUri);
            } catch (Exception e) {
                if (mHighQualityImageUri != null) {
                    getContentResolver().delete(mHighQualityImageUri, null, null);
                }
                iListener.DoSelect(false, null, Tag, mHighQualityImageUri);
            }
        } else if (requestCode == CAMERA_PIC1_REQUEST) {
            try {
                // With no output URI there is nothing to pass back but the bitmap in the data
                // extra, so the URI argument is null. A missing intent or extra lands in the catch
                // and is reported as failure.
                Bitmap bp3 = (Bitmap) imageReturnedIntent.getExtras().get("data");
                iListener.DoSelect(true, bp3, Tag, null);
            } catch (Exception e) {
                iListener.DoSelect(false, null, Tag, null);
            }

        } else if (requestCode == CAMERA_PIC2_REQUEST) {
            try {
                Bitmap bp3 = (Bitmap) imageReturnedIntent.getExtras().get("data");
                iListener.DoSelect(true, bp3, Tag, null);
            } catch (Exception e) {
                iListener.DoSelect(false, null, Tag, null);
            }

        }

        // Reached for every request code, so the screen closes after any result, including codes
        // not listed above.
        finish();
    }

    // Decodes the full image behind the given content uri
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // Opens the URI read-only and closes the descriptor after decoding. If BitmapFactory
        // cannot decode the data it returns null, and that null is what the caller passes on.
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

}
