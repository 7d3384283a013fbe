package com.velrevex.linergo;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.entity.StringEntity;

import java.io.UnsupportedEncodingException;

/**
 * Common base of the app's screens: the application, one HTTP client a screen, signed in to the
 * readings server with the stored login and password, and the analytics session.
 */
public class BaseActivity extends AppCompatActivity {

    protected AsyncHttpClient client = new AsyncHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client.setBasicAuth(application().dataProvider().getLogin(), application().dataProvider().getPassword(), true);
    }

    public ApplicationEx application() {
        return (ApplicationEx) getApplication();
    }

    /**
     * Posts the object as JSON to a method of the readings server.
     */
    protected void postToServer(String method, Object body, ResponseHandlerInterface handler) {
        try {
            StringEntity entity = new StringEntity(application().getGson().toJson(body), "UTF-8");
            client.post(this, getString(R.string.server_url) + method, entity, "application/json", handler);
        } catch (UnsupportedEncodingException e) {
            ApplicationEx.debug(this, e);
        }
    }

    public void startSession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public void stopSession(Context context) {
        FlurryAgent.onEndSession(context);
    }
}
