/*
 * Resizes each stored upload image on a background thread and hands the resulting files to an
 * upload task. onPreExecute shows a progress dialog. doInBackground reads the upload rows from the
 * local database and runs each one through applyScalingAndShrinking. onPostExecute dismisses the
 * dialog and either shows an error or starts UploadAsyncTask with the (Upload, File) pairs. The
 * shrink box and scale mode given to the constructor choose between a plain re-encode and the
 * fill, fit or stretch paths, which all decode the source through getInputStream and end in
 * writeBitmapToFile.
 */
package de.peldato.android.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import de.peldato.android.Constants;
import de.peldato.android.R;
import de.peldato.android.data.Gallery;
import de.peldato.android.data.Scale;
import de.peldato.android.data.Shrink;
import de.peldato.android.data.Upload;
import de.peldato.android.helper.DatabaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ApplySettingsAsyncTask extends AsyncTask<Upload, Void, List<Pair<Upload, File>>> {

    /**
     * Target box; a null value or a width or height of -1 means images are re-encoded at their own
     * size.
     */
    private final Shrink mShrink;
    private final Scale.SCALE_MODE mScaleMode;
    private final Gallery mGallery;
    private final Activity mActivity;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
     */
    private ProgressDialog mProgressDialog;

    public ApplySettingsAsyncTask(Activity activity, Shrink shrink, Scale.SCALE_MODE scaleMode, Gallery gallery) {
        mShrink = shrink;
        mScaleMode = scaleMode;
        mGallery = gallery;
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.preprocessing));

    }

    @Override
    protected List<Pair<Upload, File>> doInBackground(Upload... uploads) {
        // Opened here and closed in the finally block, so it is released whether processing
        // succeeds or throws.
        final SQLiteDatabase sqLiteDatabase = new DatabaseHelper(mActivity).getReadableDatabase();

        try {
            List<Upload> uploadList = new ArrayList<>();
            // The list to process is built from every row of the upload table, in cursor order.
            final Cursor cursor = sqLiteDatabase.query("upload", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Upload upload = Upload.createFromCursor(cursor);
                uploadList.add(upload);
            }
            cursor.close();


            List<Pair<Upload, File>> uploadFiles = new ArrayList<>();
            for (int i = 0; i < uploadList.size(); i++) {
                Upload upload = uploadList.get(i);
                // Output names follow the list index, giving img0, img1 and so on in DATA_DIR, so
                // a later run writes over the same names.
                File processedFile = new File(Constants.DATA_DIR, "img" + i);
                applyScalingAndShrinking(upload, processedFile);
                uploadFiles.add(new Pair<>(upload, processedFile));
            }

            return uploadFiles;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error preprocessing files", e);
            return null;
        } finally {
            sqLiteDatabase.close();
        }

    }

    @Override
    protected void onPostExecute(List<Pair<Upload, File>> pairs) {
        super.onPostExecute(pairs);
        mProgressDialog.dismiss();
        if (pairs == null) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.preprocessing_error)
                    .setNeutralButton(R.string.ok, null)
                    .show();

        } else {
            // The pairs become an array in list order, one entry per upload row.
            new UploadAsyncTask(mActivity, mGallery)
                    .execute(pairs.toArray(new Pair[pairs.size()]));
        }

    }

    private void applyScalingAndShrinking(Upload upload, File out) throws Exception {
        // Without a usable box the image is decoded and written again as JPEG at quality 100,
        // keeping its pixel size.
        if (mShrink == null || mShrink.height == -1 || mShrink.width == -1) {
            InputStream in = getInputStream(upload);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            writeBitmapToFile(bitmap, out);
            bitmap.recycle();
            return;
        }


        if (mScaleMode == Scale.SCALE_MODE.FILL) {
            fill(upload, out);
        } else if (mScaleMode == Scale.SCALE_MODE.FIT) {
            fit(upload, out);
        } else if (mScaleMode == Scale.SCALE_MODE.STRETCH || mScaleMode == null) {
            Bitmap scaledBitmap = getScaledBitmap(upload, (int) mShrink.width, (int) mShrink.height, 0, 0);
            writeBitmapToFile(scaledBitmap, out);
            scaledBitmap.recycle();
        }
    }

    /**
     * Reads only the bounds first, then steps the width one pixel at a time, deriving the height
     * from the source aspect, until the image lies within the box. For example, 1000x500 into
     * 600x600 shrinks to 600x300.
     */
    private void fit(Upload upload, File out) throws Exception {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getInputStream(upload);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        int scaleWidth = options.outWidth;
        int scaleHeight = options.outHeight;
        float aspect = (( float ) scaleWidth) / scaleHeight;

        if (scaleWidth > mShrink.width || scaleHeight > mShrink.height) {
            // Each step truncates the height, so the result can be a pixel shorter than the exact
            // ratio.
            while (scaleHeight > mShrink.height || scaleWidth > mShrink.width) {
                scaleWidth--;
                scaleHeight = ( int ) (scaleWidth / aspect);
            }
        } else {
            // Enlarging stops once either side reaches the box, e.g. 400x100 into 800x600 ends at 800x200.
            while (scaleWidth < mShrink.width && scaleHeight < mShrink.height) {
                scaleWidth++;
                scaleHeight = ( int ) (scaleWidth / aspect);
            }
        }
        
        Bitmap scaledBitmap = getScaledBitmap(upload, scaleWidth, scaleHeight, 0, 0);
        writeBitmapToFile(scaledBitmap, out);
        scaledBitmap.recycle();
    }

    /**
     * Finds a size that covers the box while keeping the source aspect, reading only the bounds
     * first, then has getScaledBitmap cut a box-sized region from the centre of the overhanging
     * side.
     */
    private void fill(Upload upload, File out) throws Exception {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getInputStream(upload);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        int scaleWidth = options.outWidth;
        int scaleHeight = options.outHeight;
        float aspect = (( float ) scaleWidth) / scaleHeight;

        // Shrinks only when both sides are over the box, and stops once either side reaches its
        // limit, so the other side may still overshoot. For example, 2000x1000 into 600x800 ends
        // at 1600x800.
        if (scaleWidth > mShrink.width && scaleHeight > mShrink.height) {
            while (scaleHeight > mShrink.height && scaleWidth > mShrink.width) {
                scaleWidth--;
                scaleHeight = ( int ) (scaleWidth / aspect);
            }
        } else {
            // Enlarging goes on until both sides cover the box, e.g. 100x100 into 600x800 ends at 800x800.
            while (scaleWidth < mShrink.width || scaleHeight < mShrink.height) {
                scaleWidth++;
                scaleHeight = ( int ) (scaleWidth / aspect);
            }
        }

        Bitmap scaledBitmap;
        // Crops the side that is over the box, with offsets that center the target box. In the
        // 1600x800 case with a 600x800 target, cropx is 800 - 300 = 500.
        if (scaleWidth > mShrink.width) {
            // crop left and right
            scaledBitmap = getScaledBitmap(upload, scaleWidth, scaleHeight, ( int ) (scaleWidth / 2f - mShrink.width / 2f), 0);
        } else {
            // crop top and bottom
            scaledBitmap = getScaledBitmap(upload, scaleWidth, scaleHeight, 0, ( int ) (scaleHeight / 2f - mShrink.height / 2f));
        }
        writeBitmapToFile(scaledBitmap, out);
        scaledBitmap.recycle();
    }

    /**
     * Decodes the full source again and scales both axes by scaleWidth divided by the source
     * width, so scaleHeight does not enter the math and the height follows the source aspect. For
     * a 2000x1000 source and a scaleWidth of 1600, the factor is 0.8, giving 1600x800. A crop runs
     * only when an offset is non-zero.
     */
    private Bitmap getScaledBitmap(Upload upload, int scaleWidth, int scaleHeight, int cropx, int cropy) throws IOException {
        InputStream in = getInputStream(upload);
        Bitmap sourceBitmap = BitmapFactory.decodeStream(in);
        in.close();
        float scale = scaleWidth / (( float ) sourceBitmap.getWidth());

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        // At scale 1 createBitmap hands back the source itself, which must then stay usable.
        if (bitmap != sourceBitmap) {
            sourceBitmap.recycle();
        }
        if (cropx == 0 && cropy == 0) {
            return bitmap;
        }

        // Cuts a region the size of the box at the crop offset, then frees the intermediate scaled
        // bitmap.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, cropx, cropy, ( int ) mShrink.width, ( int ) mShrink.height, null, true);
        bitmap.recycle();

        return croppedBitmap;
    }

    /**
     * Writes JPEG at quality 100, replacing any existing file; the caller recycles the bitmap
     * afterwards.
     */
    private void writeBitmapToFile(Bitmap bitmap, File out) throws Exception {
        final OutputStream outputStream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.close();
    }

    private File getFile(Upload upload) {
        final Uri uri = Uri.parse(upload.uri);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            final Cursor cursor = mActivity.getContentResolver().query(uri, null, null, null, null);
            String path = null;
            if (cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(columnIndex);
            }
            cursor.close();
            return new File(path);
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        return null;
    }

    /**
     * Every decode calls this for a new stream, since decodeStream consumes the one it reads; the
     * content resolver opens both content and file uris.
     */
    private InputStream getInputStream(Upload upload) throws FileNotFoundException {
        return mActivity.getContentResolver().openInputStream(Uri.parse(upload.uri));
    }


}
