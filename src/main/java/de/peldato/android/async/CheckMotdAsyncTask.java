/*
 * Fetches the message of the day from the API in the background and shows it in the activity if it
 * is new. doInBackground builds the motd URL, adding the stored session when there is one, and
 * parses the XML reply with a SAX listener into a MotdMessage. It returns null on any failure.
 * onPostExecute shows the message only when the activity still exists, the text is non-empty and
 * Helper reports that it has not been displayed.
 */
package de.peldato.android.async;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import de.peldato.android.Constants;
import de.peldato.android.activities.MainActivity;
import de.peldato.android.helper.Helper;

import java.lang.ref.WeakReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.Attributes;

public class CheckMotdAsyncTask extends AsyncTask<Void, Void, Helper.MotdMessage> {

    /**
     * Held weakly so a pending task does not keep a finished activity in memory.
     */
    WeakReference<Activity> activityWeakReference;

    public CheckMotdAsyncTask(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    protected Helper.MotdMessage doInBackground(Void... params) {
        OkHttpClient client = Helper.getOkHttpClient();

        try {
            // Null once the activity is collected; the catch below then ends the task.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activityWeakReference.get());
            String session = preferences.getString("session", null);
            String url = Constants.apiUrl() + "motd";
            if (session != null) {
                url += ("?session=" + session);
            }
            Request r = new Request.Builder().url(url).get().build();
            Response response = client.newCall(r).execute();
            // The body is read before the status check; a non-success reply falls through to the
            // null return.
            String xmlString = response.body().string();
            if (response.isSuccessful()) {
                RootElement root = new RootElement("peldato");
                // Starts with null text and timestamp -1, so a reply without a motd element yields
                // a message that onPostExecute skips.
                final Helper.MotdMessage motdMessage = new Helper.MotdMessage(null, -1L, null);
                root.getChild("motd").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        motdMessage.message = attributes.getValue("text");
                        // A missing or non-numeric time attribute throws out of the parse into the
                        // catch, giving a null result.
                        motdMessage.timestamp = Long.parseLong(attributes.getValue("time"));
                        motdMessage.url = attributes.getValue("url");
                    }
                });
                Xml.parse(xmlString, root.getContentHandler());
                return motdMessage;
            }
        } catch (Exception e) {
            Log.w(MainActivity.class.getSimpleName(), "Error checking motd", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Helper.MotdMessage motdMessage) {
        super.onPostExecute(motdMessage);
        final Activity activity = activityWeakReference.get();
        if (activity != null && motdMessage != null && motdMessage.message != null && !motdMessage.message.isEmpty() && !Helper.motdHasBeenDisplayed(activity, motdMessage)) {
            Helper.motdShow(activity, motdMessage, null);
        }
    }
}
