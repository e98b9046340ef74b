/*
 * The login button opens a dialog, and the dialog's own login button reads the account and
 * password and starts an AsyncTask. doInBackground sends both values, trimmed and URL-encoded, as
 * query parameters and parses the status, login and motd elements of the XML reply into a
 * LoginResponse. It returns null on a non-success HTTP status or any exception. onPostExecute
 * dismisses the progress dialog and accepts only status code 801. It then saves the name and
 * session, resolves the next activity class, and, when a message of the day is present and has not
 * been shown yet, hands the start of that activity to Helper.motdShow as a Runnable.
 */
package de.peldato.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import de.peldato.android.Constants;
import de.peldato.android.R;
import de.peldato.android.data.LoginResponse;
import de.peldato.android.helper.Helper;
import de.peldato.android.helper.Helper.MotdMessage;

import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.Attributes;

/**
 * Logs in through the peldato API and stores the user name and session. Then it starts the activity
 * named by EXTRA_NEXT_ACTIVITY_CLASS as a new task.
 */
public class LoginActivity extends SherlockActivity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setup content view
        setContentView(R.layout.login);
        findViewById(R.id.login).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // just finish on action bar home button
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login) {
            // show login dialog
            final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).setView(
                    LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_login, null)).setTitle(R.string.login)
                    .setIcon(android.R.drawable.ic_dialog_info).show();
            // click handler, contact server and login
            dialog.findViewById(R.id.login).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The fields are read when the inner button is pressed. The dialog is not
                    // dismissed here, so a failed attempt can be retried from the same dialog.
                    final String account = ((EditText) dialog.findViewById(R.id.account)).getText().toString();
                    final String password = ((EditText) dialog.findViewById(R.id.password)).getText().toString();
                    new AsyncTask<Void, Void, LoginResponse>() {

                        // Set in onPreExecute and dismissed in onPostExecute, both on the UI
                        // thread, so the task closes the same dialog it showed.
                        ProgressDialog mProgressDialog;

                        @Override
                        protected void onPreExecute() {
                            // show progress dialog
                            mProgressDialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.please_wait));
                        }

                        @Override
                        protected LoginResponse doInBackground(Void... params) {
                            try {
                                final OkHttpClient client = Helper.getOkHttpClient();
                                // Both values are trimmed, so leading or trailing spaces in the
                                // password are not sent. URL-encoding as UTF-8 turns, for example,
                                // "a b&c" into a+b%26c.
                                Request request = new Request.Builder().get()
                                        .url(Constants.apiUrl() + "login?name=" + URLEncoder.encode(account.trim(), "UTF-8") + "&password=" + URLEncoder.encode(password.trim(), "UTF-8")).build();
                                Response response = client.newCall(request).execute();
                                // The body is read before the status check, so a non-success reply
                                // is still read and then thrown away.
                                final String responseString = response.body().string();
                                // isSuccessful covers HTTP codes 200 to 299. Any other code
                                // returns null and shows the error toast.
                                if (response.isSuccessful()) {
                                    final LoginResponse loginResponse = new LoginResponse();
                                    // parse xml response
                                    RootElement element = new RootElement("peldato");
                                    // parse login status
                                    element.getChild("status").setStartElementListener(new StartElementListener() {

                                        @Override
                                        public void start(Attributes attributes) {
                                            // Without a status element, code stays unset and fails
                                            // the 801 check in onPostExecute.
                                            loginResponse.code = attributes.getValue("code");
                                        }
                                    });
                                    // parse user and session info
                                    element.getChild("login").setStartElementListener(new StartElementListener() {

                                        @Override
                                        public void start(Attributes attributes) {
                                            loginResponse.name = attributes.getValue("user");
                                            loginResponse.session = attributes.getValue("session");
                                        }
                                    });
                                    // parse message of the day
                                    element.getChild("motd").setStartElementListener(new StartElementListener() {

                                        @Override
                                        public void start(Attributes attributes) {
                                            loginResponse.motdMessage = attributes.getValue("text");
                                            // A motd element whose time attribute is missing or
                                            // not numeric throws here. The whole login then
                                            // returns null, even when the status was 801.
                                            loginResponse.motdTimestampUnixSeconds = Long.parseLong(attributes.getValue("time"));
                                            loginResponse.motdUrl = attributes.getValue("url");
                                        }
                                    });
                                    Xml.parse(responseString, element.getContentHandler());
                                    return loginResponse;
                                }
                                // return null on an unsuccessful response
                                return null;
                            } catch (Exception ex) {
                                Log.e(getClass().getSimpleName(), "Error loggin in", ex);
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(LoginResponse response) {
                            // peldato specific status code, 801 is good
                            // everything else is bad...
                            // hide progress
                            mProgressDialog.dismiss();
                            // Both a null result (network, HTTP or parse error) and any status
                            // other than the string 801, including a missing one, end in the error
                            // toast.
                            if (response == null || !"801".equals(response.code)) {
                                Toast.makeText(LoginActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // update session data
                            try {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                // commit writes synchronously, so the saved session is in
                                // preferences before the next activity starts.
                                preferences.edit().putString(Constants.PREF_KEY_NAME, response.name)
                                        .putString(Constants.PREF_KEY_SESSION, response.session).commit();
                                // start the activity handed in by class name
                                Class<?> cls = Class.forName(getIntent().getStringExtra(Constants.EXTRA_NEXT_ACTIVITY_CLASS));
                                // NEW_TASK together with CLEAR_TASK finishes the current task, so
                                // Back from the next activity does not return to this login
                                // screen.
                                final Intent nextActivityIntent = new Intent(getApplicationContext(), cls)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // display the message of the day
                                MotdMessage motdMessage = new MotdMessage(response.motdMessage, response.motdTimestampUnixSeconds, response.motdUrl);
                                // When no motd element came back, message is null and the next
                                // activity starts immediately. It also starts immediately when the
                                // message is empty or Helper reports it as already shown.
                                if (motdMessage.message != null && !motdMessage.message.isEmpty() && !Helper.motdHasBeenDisplayed(LoginActivity.this, motdMessage)) {
                                    // run the next activity once the motd
                                    // has been shown
                                    Helper.motdShow(LoginActivity.this, motdMessage, new Runnable() {

                                        @Override
                                        public void run() {
                                            startActivity(nextActivityIntent);
                                        }
                                    });
                                } else {
                                    // else just do it
                                    startActivity(nextActivityIntent);
                                }
                            } catch (Exception ex1) {
                                // Errors from saving the session, resolving the class or showing
                                // the motd end here with the same toast as a failed login.
                                Log.e(getClass().getSimpleName(), "Error updating session", ex1);
                                Toast.makeText(LoginActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                }
            });
        }
    }
}
