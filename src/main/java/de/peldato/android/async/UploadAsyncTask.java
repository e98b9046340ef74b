/*
 * Uploads a batch of queued pictures one at a time on a background thread, while the upload's byte
 * callback advances shared counters that the UI thread reads to refresh a progress dialog.
 * onPreExecute must run first, because it builds the dialog and looks up every view that
 * onProgressUpdate and onPostExecute later touch. Each server reply is XML, parsed into an
 * ImageResponse that is appended to a synchronized list. onProgressUpdate adds one result row for
 * each new entry, and the copy button fills the chosen link template for every ticked row. A
 * confirmed upload removes its queue row from the database; cancelling the dialog either stops the
 * task or, once it has finished, closes the activity.
 */
package de.peldato.android.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.peldato.android.Constants;
import de.peldato.android.R;
import de.peldato.android.adapter.LinkTypeAdapter;
import de.peldato.android.data.Gallery;
import de.peldato.android.data.ImageResponse;
import de.peldato.android.data.LinkType;
import de.peldato.android.data.Upload;
import de.peldato.android.helper.DatabaseHelper;
import de.peldato.android.helper.Helper;
import de.peldato.android.helper.ProgressRequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xml.sax.Attributes;

/**
 * Uploads each (Upload record, file) pair in turn to the peldato API, shows byte and file progress
 * in a dialog, and lists every uploaded image so its links can be copied. Returns null from the
 * background step when any file fails, which stops the remaining files.
 */
public class UploadAsyncTask extends AsyncTask<Pair<Upload, File>, Void, List<ImageResponse>> implements DialogInterface.OnCancelListener {

    private final Activity mActivity;
    private final Gallery mGallery;
    /**
     * Bytes sent in the three most recent speed windows, newest first, shown as their mean. Slots
     * not yet filled count as zero, so one window of 30000 bytes alone gives a mean of 10000.
     */
    private final long[] lastSpeeds = new long[3];
    /**
     * Written by the response parser on the worker thread and read on the UI thread by
     * onProgressUpdate and the copy button, which is why the constructor wraps it in a
     * synchronized list.
     */
    private final List<ImageResponse> mImageResponses;
    private AlertDialog mDialog;
    private ProgressBar mProgressBarFile, mProgressBarTotal;
    private TextView mTxtFileDone, mTxtFileSpeed, mTxtFileTotal, mTxtTimeRemaining,
            mTxtTotalDone, mTxtTotalNumberOfFiles, mTxtTotalTotal;
    /**
     * Written on the worker thread by doInBackground and handleReads, read by onProgressUpdate.
     * filesDone is the 1-based number of the file in progress, totalTotal is the summed length of
     * all files, and the two speedCalc fields mark where the current speed window began.
     */
    private long filesTotal = 0, filesDone = 0, totalTotal = 0, totalDone = 0,
            fileTotal = 0, fileDone = 0, speed = 0, speedCalcBytesWritten = 0,
            speedCalcTimestamp = 0;
    /**
     * Set only when a reply contains a status element, and kept after the task ends so
     * onPostExecute can show its message.
     */
    private Status mStatus;
    /**
     * Set in doInBackground's finally block, so it is true after success and after failure alike;
     * onCancel uses it to choose between stopping the upload and closing the screen.
     */
    private boolean mIsFinished = false;
    /**
     * Its link is a format string whose single placeholder is filled with an uploaded image's new
     * name.
     */
    private LinkType mLinkType;

    public UploadAsyncTask(Activity activity, Gallery gallery) {
        mActivity = activity;
        mGallery = gallery;
        mImageResponses = Collections.synchronizedList(new ArrayList<ImageResponse>());
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        // Byte counts are divided by 1024 so the labels read in KiB.
        mTxtTotalDone.setText(mActivity.getString(R.string.kib, (double) totalDone / 1024));
        mTxtTotalNumberOfFiles.setText(mActivity.getString(R.string.progress_total,
                                                           filesDone,
                                                           filesTotal));
        mTxtTotalTotal.setText(mActivity.getString(R.string.kib, (double) totalTotal / 1024));
        mTxtFileDone.setText(mActivity.getString(R.string.kib, (double) fileDone / 1024));
        long currentSpeed = (lastSpeeds[0] + lastSpeeds[1] + lastSpeeds[2]) / 3;
        mTxtFileSpeed.setText(mActivity.getString(R.string.speed, (double) currentSpeed / 1024));
        mTxtFileTotal.setText(mActivity.getString(R.string.kib, (double) fileTotal / 1024));
        // Remaining seconds are estimated as bytes left divided by the mean window speed, e.g.
        // 500000 bytes left at 50000 bytes per window shows 10; with no speed yet it shows 0
        // rather than dividing by zero.
        mTxtTimeRemaining.setText(mActivity.getString(R.string.time_remaining,
                                                      currentSpeed != 0 ?
                                                              (totalTotal - totalDone) /
                                                                      currentSpeed :
                                                              0));
        // The bars count whole KiB instead of bytes, so the int range they accept covers far
        // larger files; a 3 MiB file gives a max of 3072.
        mProgressBarTotal.setMax(Double.valueOf(totalTotal / 1024D).intValue());
        mProgressBarTotal.setProgress(Double.valueOf(totalDone / 1024D).intValue());
        mProgressBarFile.setMax(Double.valueOf(fileTotal / 1024D).intValue());
        mProgressBarFile.setProgress(Double.valueOf(fileDone / 1024D).intValue());
        mDialog.findViewById(R.id.wrapper_results).setVisibility(
                mImageResponses.size() > 0 ? View.VISIBLE : View.GONE);

        LinearLayout resultList = (LinearLayout) mDialog.findViewById(R.id.results);
        // Rows already present match entries already shown, so only the entries past that count
        // are inflated; this runs on every progress callback and still adds one row per response.
        int start = resultList.getChildCount();
        for (int i = start; i < mImageResponses.size(); i++) {
            final ImageResponse response = mImageResponses.get(i);
            Log.d(getClass().getSimpleName(), "Adding image response: " + response.newName);
            final View v = LayoutInflater.from(mActivity).inflate(R.layout.item_imageresponse,
                                                                  null);
            ((TextView) v.findViewById(R.id.name)).setText(response.newName);
            // Tapping a row toggles its tick, which marks that image for the copy button.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View tick = v.findViewById(R.id.tick);
                    tick.setVisibility(tick.getVisibility() == View.GONE ? View.VISIBLE :
                                               View.GONE);
                }
            });
            // Decoding happens off the UI thread, and the bitmap is handed back through v.post
            // because views may only be changed on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first decode reads only the image size and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(response.file.getAbsolutePath(), options);
                    // downsample the thumbnail to a width of at most 100 px
                    int scale = 1;
                    // Doubles the sample size until the scaled width is at most 100, e.g. width
                    // 1000 tries 1, 2, 4, 8 and stops at 16, giving about 62 px.
                    while (options.outWidth / scale > 100) {
                        scale *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;
                    final Bitmap bitmap = BitmapFactory.decodeFile(response.file.getAbsolutePath(),
                                                                   options);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) v.findViewById(R.id.image)).setImageBitmap(bitmap);
                        }
                    });
                }
            }).start();

            resultList.addView(v);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is cancelable, so back or an outside tap goes to onCancel on this task.
        mDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.upload).setIcon(
                android.R.drawable.ic_menu_upload).setView(
                LayoutInflater.from(mActivity).inflate(R.layout.dialog_upload,
                                                       null)).setCancelable(true)
                                                    .setOnCancelListener(this).show();
        mTxtFileDone = (TextView) mDialog.findViewById(R.id.progress_file_done);
        mTxtFileSpeed = (TextView) mDialog.findViewById(R.id.progress_file_speed);
        mTxtFileTotal = (TextView) mDialog.findViewById(R.id.progress_file_total);
        mTxtTimeRemaining = (TextView) mDialog.findViewById(R.id.time_remaining);
        mTxtTotalDone = (TextView) mDialog.findViewById(R.id.progress_total_done);
        mTxtTotalNumberOfFiles = (TextView) mDialog.findViewById(R.id.progress_total_numberoffiles);
        mTxtTotalTotal = (TextView) mDialog.findViewById(R.id.progress_total_total);
        mProgressBarFile = (ProgressBar) mDialog.findViewById(R.id.progress_file);
        mProgressBarTotal = (ProgressBar) mDialog.findViewById(R.id.progress_total);

        // The first entry of the raw links resource is the default, so that resource must yield at
        // least one entry, as get(0) throws on an empty list.
        mLinkType = getLinkTypes().get(0);
        ((Button) mDialog.findViewById(R.id.link_type)).setText(
                mActivity.getString(R.string.link_type, mLinkType.name));

        mDialog.findViewById(R.id.cancel_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interrupts the worker; AsyncTask then calls onCancelled instead of
                // onPostExecute.
                cancel(true);
            }
        });
        // This button is only made visible by onPostExecute after a successful run.
        mDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                mActivity.finish();
            }
        });
        mDialog.findViewById(R.id.copy_selected_links).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With responses present but nothing ticked, copy still runs with an empty
                        // string and a count of 0.
                        if (mImageResponses.size() > 0) {
                            StringBuilder builder = new StringBuilder();
                            int nbr = 0;
                            LinearLayout list = (LinearLayout) mDialog.findViewById(R.id.results);
                            // Row i of the result list is assumed to show response i, as
                            // onProgressUpdate appends them in the same order; a response with
                            // no row yet can't be ticked.
                            for (int i = 0; i < list.getChildCount(); i++) {
                                if (list.getChildAt(i).findViewById(
                                        R.id.tick).getVisibility() == View.VISIBLE) {
                                    nbr++;
                                    // Each ticked link is followed by a space, so the copied text
                                    // ends with one.
                                    builder.append(
                                            String.format(mLinkType.link,
                                                          mImageResponses.get(i).newName));
                                    builder.append(" ");
                                }
                            }
                            copy(builder.toString(), nbr);
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.nothing_to_copy),
                                           Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        mDialog.findViewById(R.id.clear_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout list = (LinearLayout) mDialog.findViewById(R.id.results);
                for (int i = 0; i < list.getChildCount(); i++) {
                    list.getChildAt(i).findViewById(R.id.tick).setVisibility(View.GONE);
                }
            }
        });
        mDialog.findViewById(R.id.link_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link resource is parsed again each time the picker opens, and adapter
                // positions index the same list.
                final List<LinkType> linkTypes = getLinkTypes();
                View vDialog = LayoutInflater.from(mActivity).inflate(R.layout.dialog_linktype,
                                                                      null);
                ((ListView) vDialog.findViewById(android.R.id.list)).setAdapter(
                        new LinkTypeAdapter(mActivity, linkTypes));
                final AlertDialog dialog = new AlertDialog.Builder(mActivity).setView(
                        vDialog).show();
                ((ListView) vDialog.findViewById(android.R.id.list)).setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                dialog.dismiss();
                                // The new template only affects later copies; text already on the
                                // clipboard is unchanged.
                                mLinkType = linkTypes.get(position);
                                ((Button) mDialog.findViewById(R.id.link_type)).setText(
                                        mActivity.getString(R.string.link_type, mLinkType.name));
                            }
                        });
            }
        });
    }

    /**
     * Puts the text on the clipboard and reports how many links it holds; when no clipboard
     * service is available, a dialog is shown instead.
     */
    private void copy(String string, int nbr) {
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(
                Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            new AlertDialog.Builder(mActivity).setMessage(R.string.copy_paste_na).setNeutralButton(
                    R.string.ok, null).show();
        } else {
            clipboard.setText(string);
            Toast.makeText(mActivity, mActivity.getString(R.string.copied, nbr),
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one LinkType per link element of the raw resource: start adds an entry named from the
     * name attribute, and end writes the element text into that same last entry as its template.
     * Any parse error is logged, and the entries read before it are still returned, possibly none.
     */
    private List<LinkType> getLinkTypes() {
        final List<LinkType> linkTypes = new ArrayList<>();
        try {
            RootElement root = new RootElement("links");
            root.getChild("link").setTextElementListener(new TextElementListener() {
                @Override
                public void end(String value) {
                    linkTypes.get(linkTypes.size() - 1).link = value;
                }

                @Override
                public void start(Attributes attributes) {
                    LinkType type = new LinkType();
                    type.name = attributes.getValue("name");
                    linkTypes.add(type);
                }
            });
            Xml.parse(mActivity.getResources().openRawResource(R.raw.links),
                      Xml.Encoding.UTF_8,
                      root.getContentHandler());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error loading link types", e);
        }
        return linkTypes;
    }

    @Override
    protected List<ImageResponse> doInBackground(Pair<Upload, File>... params) {
        // The database is only used to delete queue rows of uploaded files and is closed in the
        // finally block.
        DatabaseHelper dbh = new DatabaseHelper(mActivity);
        SQLiteDatabase database = dbh.getWritableDatabase();
        try {
            filesTotal = params.length;
            // Starting at 1 shows "1 of N" while the first file is sending; with N = 3 it reads 1,
            // 2, 3, and the Math.min below holds it at 3 after the last file.
            filesDone = 1;
            totalTotal = 0;
            totalDone = 0;
            fileTotal = 0;
            fileDone = 0;
            speed = 0;
            // The total is summed before any upload so the total bar keeps a fixed maximum.
            for (Pair<Upload, File> arg : params) {
                totalTotal += arg.second.length();
            }
            // Shows the totals before the first byte is sent.
            publishProgress();

            for (final Pair<Upload, File> upload : params) {
                Log.d(getClass().getSimpleName(), "Uploading " + upload.second.getAbsolutePath());
                fileTotal = upload.second.length();
                fileDone = 0;
                OkHttpClient client = Helper.getOkHttpClient();

                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MediaType.parse("multipart/form-data"))
                        .addFormDataPart(
                                "session",
                                PreferenceManager
                                        .getDefaultSharedPreferences(mActivity)
                                        .getString("session", ""))
                        .addFormDataPart("img0", upload.second.getName(),
                                         RequestBody.create(upload.second,
                                                            MediaType.parse("image/*")));
                // The gallery field is sent only for a given gallery whose id is not -1.
                if (mGallery != null && mGallery.id != -1) {
                    builder.addFormDataPart("gallery", "" + mGallery.id);
                }

                Request.Builder requestBuilder = new Request.Builder();
                // ProgressRequestBody reports written increments, which handleReads adds to the
                // counters on the thread writing the body.
                ProgressRequestBody progressRequestBody = new ProgressRequestBody(builder.build(),
                                                                                  new ProgressRequestBody.ProgressListener() {
                                                                                      @Override
                                                                                      public void onBytesWritten(
                                                                                              Long increment) {
                                                                                          handleReads(
                                                                                                  increment.intValue());
                                                                                      }
                                                                                  });
                requestBuilder.post(progressRequestBody);
                requestBuilder.url(Constants.apiUrl() + "upload");

                // execute blocks the worker thread until the server replies.
                Response response = client.newCall(requestBuilder.build()).execute();
                // A non-2xx reply closes the response and throws; the catch below returns null, so
                // the remaining files are not sent and onPostExecute shows the error.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new Exception("Bad response: " + response.code() + " " +
                                                response.message());
                }

                filesDone = Math.min(filesDone + 1, params.length);

                final ImageResponse imageResponse = new ImageResponse();

                RootElement rootElement = new RootElement("peldato");
                // The listener fills the one ImageResponse from the image element's attributes,
                // links it to the local file for the thumbnail and appends it to the shared list.
                rootElement.getChild("images").getChild("image").setStartElementListener(
                        new StartElementListener() {
                            @Override
                            public void start(Attributes attributes) {
                                imageResponse.newName = attributes.getValue("newname");
                                imageResponse.oldName = attributes.getValue("oldname");
                                imageResponse.res = attributes.getValue("res");
                                imageResponse.type = attributes.getValue("type");
                                imageResponse.file = upload.second;
                                mImageResponses.add(imageResponse);
                            }
                        });
                // start creates the Status before parsing the code, so an unparsable code leaves
                // the default of 200; end stores the element text as the message.
                rootElement.getChild("status").setTextElementListener(new TextElementListener() {
                    @Override
                    public void end(String value) {
                        mStatus.message = value;
                    }

                    @Override
                    public void start(Attributes attributes) {
                        try {
                            mStatus = new Status();
                            mStatus.code = Integer.parseInt(attributes.getValue("code"));
                        } catch (Exception e) {
                            Log.e(getClass().getSimpleName(), "Error parsing status", e);
                        }
                    }
                });

                String body = response.body().string();
                Log.d(getClass().getSimpleName(), "Response: " + body);
                // The listeners run during this call on the worker thread, so the image entry is
                // already in the list when the status is checked.
                Xml.parse(body, rootElement.getContentHandler());
                // A non-200 status throws before the queue row is deleted, and onPostExecute then
                // appends mStatus.message to the error text.
                if (mStatus != null && mStatus.code != 200) {
                    throw new Exception("Base status in response");
                }
                // The queue row and the queued picture's file are removed only after the server
                // confirmed the upload; the prepared file stays for the result's thumbnail. Only
                // files in the app's own files directory are deleted; files elsewhere are left
                // alone.
                database.delete("upload", "_id=?", new String[]{"" + upload.first._id});
                // The queue record stores a URI string; only its path part is used to find the
                // file.
                File queuedFile = new File(Uri.parse(upload.first.uri).getPath());
                if (queuedFile.getParentFile().equals(mActivity.getFilesDir())) {
                    queuedFile.delete();
                }
            }
            // A final update shows the last file's result row and the closing counters.
            publishProgress();
            return mImageResponses;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error uploading", e);
            // Null is how onPostExecute tells failure from success.
            return null;
        } finally {
            database.close();
            mIsFinished = true;
        }
    }

    /**
     * Called for each written chunk on the worker thread; it adds the chunk to both the file and
     * total counters and then updates the speed window.
     */
    private void handleReads(int increment) {
        fileDone += increment;
        totalDone += increment;

        // A new window starts once more than 1000 ms have passed; since speedCalcTimestamp starts
        // at 0, the first chunk opens one at once, e.g. a first chunk of 8192 bytes makes
        // lastSpeeds[0] 8192.
        if (System.currentTimeMillis() - speedCalcTimestamp > 1000) {
            speedCalcTimestamp = System.currentTimeMillis();
            speed = totalDone - speedCalcBytesWritten;
            lastSpeeds[2] = lastSpeeds[1];
            lastSpeeds[1] = lastSpeeds[0];
            lastSpeeds[0] = speed;
            speedCalcBytesWritten = totalDone;
        }
        // Each call queues an onProgressUpdate that runs later on the UI thread.
        publishProgress();
    }

    @Override
    protected void onPostExecute(List<ImageResponse> responses) {
        super.onPostExecute(responses);
        // On failure the progress dialog is dismissed and an error dialog is shown, with the
        // server's message appended when a non-200 status was parsed.
        if (responses == null) {
            mDialog.dismiss();
            String s = mActivity.getString(R.string.upload_error);
            if (mStatus != null && mStatus.code != 200) {
                s += " (" + mStatus.message + ")";
            }
            new AlertDialog.Builder(mActivity).setMessage(s).setTitle(R.string.upload).setIcon(
                    android.R.drawable.ic_dialog_alert).setNeutralButton(R.string.ok, null).show();
        } else {
            // On success the dialog stays open so links can still be copied; cancel is swapped for
            // close.
            mDialog.findViewById(R.id.cancel_upload).setVisibility(View.GONE);
            mDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
            new AlertDialog.Builder(mActivity).setMessage(R.string.upload_successful).setTitle(
                    R.string.upload).setIcon(
                    android.R.drawable.ic_dialog_info).setNeutralButton(R.string.ok, null).show();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Runs in place of onPostExecute after cancel, so only the progress dialog is dismissed.
        mDialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // After the task has finished, cancelling the dialog closes the activity; during an upload
        // it cancels the task instead.
        if (mIsFinished) {
            mDialog.dismiss();
            mActivity.finish();
        } else {
            cancel(true);
        }
    }

    /**
     * Status of the last parsed reply; a code of 200, including the default kept when parsing
     * fails, counts as success.
     */
    private class Status {
        String message;
        int code = 200;
    }
}
