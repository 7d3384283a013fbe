/*
 * Base JSON response handler for android-async-http requests that turns failures into user-visible
 * Toasts and records each failure as a Flurry "Network" event before passing it on to the parent
 * handler. There are two failure overloads: one receives an already parsed JSON error body and the
 * other a raw string body. Both map status 0 to a "server unavailable, retry later" text, 500 to
 * the server's own message, and any other code to a generic text that ends with the code.
 * Subclasses still receive the parent callbacks because both overloads call super last.
 */
package com.velrevex.linergo.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonHttpResponseHandler extends JsonHttpResponseHandler {
    /**
     * Used only to build Toasts, so it must be a Context that can show them.
     */
    Context context;


    public CustomJsonHttpResponseHandler(Context context){
        this.context = context;
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
       if (statusCode == 0){
           message("Сервер временно недоступен. Повторите попытку позже");
       }else if (statusCode == 500){
           // A null body gives a generic server-error text. optString returns "" when the
           // "message" key is absent, so a 500 whose body has no message produces an empty Toast.
           String message = errorResponse != null ? errorResponse.optString("message") : "Ошибка сервера";

           // One known server text about missing meter numbers is replaced with an instruction to
           // report the problem to the management company. The replacement uses a substring match,
           // so the server text may carry extra words around it.
           if (message.contains("Ошибка!Отправьте показания с номерами счётчиков"))
               message = "Нет номеров одного или нескольких счетчиков. Сообщите об этом в Управляющую Компанию";

           this.message(message);
       }else {
           this.message("Сервер временно недоступен. " + statusCode);
       }

        // The request string is passed as empty, so the Flurry event identifies a failure only by
        // its code, body and exception.
        logNetwork("", statusCode, errorResponse == null ? "<NULL>" : errorResponse.toString(), throwable);
        super.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
        if (statusCode == 0){
            message("Сервер временно недоступен. Повторите попытку позже");
        }else if (statusCode == 500){
            try {
                // The raw body is parsed here only to pull out "message". A body that is not valid
                // JSON falls back to the generic server-error text.
                this.message(new JSONObject(responseBody).optString("message"));
            } catch (JSONException jsonException) {
                this.message("Ошибка сервера");
            }
        }else {
            this.message("Сервер временно недоступен. " + statusCode);
        }

        logNetwork("", statusCode, responseBody, e);
        super.onFailure(statusCode, headers, responseBody, e);
    }

    // Toasts are shown only on the main thread
    private void message(String message){
        // Thread id 1 is taken to be the UI thread. A failure delivered on any other thread shows
        // no Toast and still gets logged.
        if (Thread.currentThread().getId() == 1) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            // The Toast is shown near the top of the screen, offset 250 pixels down.
            toast.setGravity(Gravity.TOP, 0, 250);
            toast.show();
        }
    }

    // Records a network error
    protected void logNetwork(String request, int code, String response, Throwable tr) {
        // Any exception while building or sending the event is swallowed, so logging can never
        // interrupt the failure handling or the super call that follows.
        try {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("Request", request);
            eventParams.put("Code", String.valueOf(code));
            eventParams.put("Response", StringUtils.isBlank(response) ? "" : response);
            eventParams.put("ExceptionType", tr != null ? tr.getClass().getSimpleName() : "");
            eventParams.put("ExceptionMessage", tr != null ? tr.getMessage() : "");
            FlurryAgent.logEvent("Network", eventParams);
        } catch (Exception e) {
            // cover all exceptions
        }
    }

}
