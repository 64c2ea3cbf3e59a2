/*
 * newIntent packs the source, the output Uri, the aspect lock and the target size. onCreate loads
 * the source downsampled, computes the starting crop in the loaded bitmap's pixels, and hands both
 * to CropView. CropView keeps the crop in image pixels and maps it to the screen only through
 * scale and imageBounds, which it sets in onSizeChanged. saveCrop cuts the PNG from the same
 * loaded bitmap, so the returned crop rect matches what was saved.
 */
package com.brivivia.video3d.maker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.brivivia.video3d.maker.widget.DialogActionBar;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a picked image with a crop frame the user can move. With lockAspect the frame has the
 * aspect ratio of the given size (the canvas) and is as large as the image allows; otherwise it is
 * the whole image. Done writes the crop as a PNG to the output file Uri and returns it with the
 * crop rect (in the pixels of the image as loaded).
 */
public class ActivityImageEditor extends BaseFragmentActivity {
    private static final String TAG = "ActivityImageEditor";

    public static final String EXTRA_OUTPUT_URI = "output_uri";
    public static final String EXTRA_CROP_RECT = "crop_rect";

    private static final String EXTRA_SOURCE_URI = "source_uri";
    private static final String EXTRA_LOCK_ASPECT = "lock_aspect";
    private static final String EXTRA_WIDTH = "width";
    private static final String EXTRA_HEIGHT = "height";

    /** Larger images are loaded at a lower sample size. */
    private static final int MAX_IMAGE_SIZE = 2048;

    private CropView cropView;
    /**
     * The bitmap as loaded, possibly downsampled. The crop rect and the saved PNG are both in its
     * pixels.
     */
    private Bitmap image;

    public static Intent newIntent(Context context, Uri source, boolean lockAspect, Uri output,
                                   int width, int height) {
        final Intent intent = new Intent(context, ActivityImageEditor.class);
        intent.putExtra(EXTRA_SOURCE_URI, source);
        intent.putExtra(EXTRA_LOCK_ASPECT, lockAspect);
        intent.putExtra(EXTRA_OUTPUT_URI, output);
        intent.putExtra(EXTRA_WIDTH, width);
        intent.putExtra(EXTRA_HEIGHT, height);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_editor);

        final Intent intent = getIntent();
        image = loadImage((Uri) intent.getParcelableExtra(EXTRA_SOURCE_URI));
        // Null comes back for a missing Uri, a read failure or undecodable data.
        if (null == image) {
            Toast.makeText(this, R.string.toast_error_image_not_loaded, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final DialogActionBar actionBar = (DialogActionBar) findViewById(R.id.dialogActionBar);
        actionBar.setNavigationImageResource(R.drawable.ic_close_red);
        actionBar.getTitleTextView().setText(R.string.image_editor_title);
        actionBar.setActionText(R.string.image_editor_action_done);
        actionBar.setOnActionClick(new DialogActionBar.DialogActionListener() {
            @Override
            public void onNavigationClick() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onActionClick() {
                saveCrop();
            }
        });

        final Rect crop = new Rect(0, 0, image.getWidth(), image.getHeight());
        final int width = intent.getIntExtra(EXTRA_WIDTH, 0);
        final int height = intent.getIntExtra(EXTRA_HEIGHT, 0);
        // The frame is locked only when both sizes are positive, so a zero size falls back to the
        // whole image.
        if (intent.getBooleanExtra(EXTRA_LOCK_ASPECT, false) && 0 < width && 0 < height) {
            // the largest frame of the canvas ratio, centred
            final float ratio = (float) width / height;
            int frameWidth = crop.width();
            int frameHeight = crop.height();
            // For example, a 2000×1000 image with a 640×480 canvas gives ratio 1.333. Since 2000 >
            // 1333, the frame becomes 1333×1000, offset by (333, 0).
            if (frameWidth > ratio * frameHeight) {
                frameWidth = Math.round(ratio * frameHeight);
            } else {
                frameHeight = Math.round(frameWidth / ratio);
            }
            crop.set(0, 0, frameWidth, frameHeight);
            crop.offset((image.getWidth() - frameWidth) / 2, (image.getHeight() - frameHeight) / 2);
        }

        cropView = (CropView) findViewById(R.id.cropView);
        cropView.setImage(image, crop);
    }

    private Bitmap loadImage(Uri source) {
        if (null == source) {
            return null;
        }
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions. A second stream is opened for the real
            // decode, because the first stream is used up.
            options.inJustDecodeBounds = true;
            decode(source, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits. For example, 5000×3000 gives 2
            // (2500 is still over 2048), then 4 (1250), so the decode is about 1250×750.
            while (MAX_IMAGE_SIZE < Math.max(options.outWidth, options.outHeight) / options.inSampleSize) {
                options.inSampleSize *= 2;
            }
            return decode(source, options);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "loadImage() -> " + source, e);
            return null;
        }
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        final InputStream in = getContentResolver().openInputStream(source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private void saveCrop() {
        final Uri output = getIntent().getParcelableExtra(EXTRA_OUTPUT_URI);
        final Rect crop = cropView.getCropRect();
        // The crop always lies inside the image, because the initial frame fits and moveCrop
        // clamps every move.
        final Bitmap cropped = Bitmap.createBitmap(image, crop.left, crop.top, crop.width(), crop.height());
        try {
            // Only the path of the Uri is used, so the output has to be a file Uri.
            final FileOutputStream out = new FileOutputStream(output.getPath());
            try {
                // PNG is lossless; the quality argument does not apply to it.
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "saveCrop() -> " + output, e);
            Toast.makeText(this, R.string.toast_error_image_not_saved, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent data = new Intent();
        data.putExtra(EXTRA_OUTPUT_URI, output);
        // Rect is Parcelable, so the caller gets the crop rect in loaded-image pixels.
        data.putExtra(EXTRA_CROP_RECT, crop);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Draws the image fitted into the view and the crop frame over it; dragging moves the frame
     * inside the image.
     */
    public static class CropView extends View {
        private final Paint shadePaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF imageBounds = new RectF();
        private Bitmap image;
        private Rect crop;
        /**
         * View pixels per image pixel. Zero or stale until onSizeChanged runs with an image set.
         */
        private float scale = 1f;
        private float lastX;
        private float lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            shadePaint.setColor(0x99000000);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
            framePaint.setColor(Color.WHITE);
        }

        void setImage(Bitmap image, Rect crop) {
            this.image = image;
            this.crop = crop;
            // scale and imageBounds are computed only in onSizeChanged, which relies on the image
            // being set before the view is first sized.
            requestLayout();
            invalidate();
        }

        Rect getCropRect() {
            // A copy, so callers cannot move the live frame.
            return new Rect(crop);
        }

        /** Moves the frame by the given image pixels, keeping it inside the image. */
        void moveCrop(int dx, int dy) {
            // Limits each move to what keeps the frame inside the image. For example, with an
            // image 1000 wide and the frame at left 100, right 600, dx -150 becomes -100.
            dx = Math.max(-crop.left, Math.min(image.getWidth() - crop.right, dx));
            dy = Math.max(-crop.top, Math.min(image.getHeight() - crop.bottom, dy));
            crop.offset(dx, dy);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (null != image) {
                // Fits the whole image while keeping its aspect, centred. For example, a 1080×1500
                // view and a 2000×1000 image give scale 0.54, a 1080×540 image and a top of 480.
                scale = Math.min((float) w / image.getWidth(), (float) h / image.getHeight());
                final float left = (w - scale * image.getWidth()) / 2f;
                final float top = (h - scale * image.getHeight()) / 2f;
                imageBounds.set(left, top, left + scale * image.getWidth(), top + scale * image.getHeight());
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (null == image) {
                return;
            }
            // A null source rect draws the whole bitmap, scaled into imageBounds.
            canvas.drawBitmap(image, null, imageBounds, null);

            final RectF frame = new RectF(
                    imageBounds.left + crop.left * scale, imageBounds.top + crop.top * scale,
                    imageBounds.left + crop.right * scale, imageBounds.top + crop.bottom * scale);
            // shade the parts of the image outside the frame
            canvas.drawRect(imageBounds.left, imageBounds.top, imageBounds.right, frame.top, shadePaint);
            // The top and bottom strips span the full image width; the left and right strips fill
            // only the frame's height, so no area is shaded twice.
            canvas.drawRect(imageBounds.left, frame.bottom, imageBounds.right, imageBounds.bottom, shadePaint);
            canvas.drawRect(imageBounds.left, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, imageBounds.right, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With scale 0 the division in ACTION_MOVE would fail, so touches are ignored until
            // the view has a size.
            if (null == image || 0 >= scale) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Screen movement becomes whole image pixels, truncated. At scale 2 a 3px drag
                    // gives dx 1, lastX advances 2px, and 1px carries over.
                    final int dx = (int) ((event.getX() - lastX) / scale);
                    final int dy = (int) ((event.getY() - lastY) / scale);
                    // keep the remainder for the next move
                    lastX += dx * scale;
                    lastY += dy * scale;
                    moveCrop(dx, dy);
                    return true;
            }
            // Other actions, such as ACTION_UP, fall through to the default View handling.
            return super.onTouchEvent(event);
        }
    }
}
