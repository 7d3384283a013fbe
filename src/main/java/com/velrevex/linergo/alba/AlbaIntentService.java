/*
 * The static helpers createToken and pay pack their arguments into a Bundle and start this service
 * with an action and a ResultReceiver. onHandleIntent, on the service's worker thread, turns the
 * bundle into form parameters and posts them synchronously to the gateway's "token" or "payment"
 * path. It then reports exactly one result code through the receiver, decided by the response
 * body, with any HTTP or parse failure mapped to the failed code of that action.
 */
package com.velrevex.linergo.alba;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.velrevex.linergo.R;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Talks to the card gateway off the main thread: creates a card token (answered with
 * TOKEN_FAILED, TOKEN_CREATED or TOKEN_ERRORS) and pays with a token (answered with
 * PAYMENT_ANSWERED or PAYMENT_FAILED).
 */
public class AlbaIntentService extends IntentService
{
	/**
	 * Result codes sent to the ResultReceiver; callers compare resultCode against these.
	 */
	public static final int TOKEN_FAILED = 1004;
	public static final int TOKEN_CREATED = 1005;
	public static final int TOKEN_ERRORS = 1006;
	public static final int PAYMENT_ANSWERED = 1007;
	public static final int PAYMENT_FAILED = 1008;

	private static final String ACTION_TOKEN = "com.velrevex.linergo.alba.action.TOKEN";
	private static final String ACTION_PAY = "com.velrevex.linergo.alba.action.PAY";
	private static final String EXTRA_RECEIVER = "com.velrevex.linergo.alba.extra.RECEIVER";
	private static final String EXTRA_PARAMS = "com.velrevex.linergo.alba.extra.PARAMS";
	/**
	 * Keys of the result bundle. TOKEN_ERROR is a prefix with the gateway's field name appended,
	 * for example TOKEN_ERROR + "cvc" for an error on the cvc field.
	 */
	public static final String TOKEN = "com.velrevex.linergo.alba.data.token";
	public static final String TOKEN_ERROR = "com.velrevex.linergo.alba.data.token.error.";
	public static final String PAYMENT_MESSAGE = "com.velrevex.linergo.alba.data.payment.message";

	public AlbaIntentService()
	{
		super( "AlbaIntentService" );
	}

	/**
	 * The bundle keys are the gateway's form field names and are posted unchanged.
	 */
	public static void createToken( Context context, ResultReceiver receiver, String card, String cardHolder, String expMonth, String expYear, String cvc )
	{
		Bundle params = new Bundle();
		params.putString( "card", card );
		params.putString( "card_holder", cardHolder );
		params.putString( "exp_month", expMonth );
		params.putString( "exp_year", expYear );
		params.putString( "cvc", cvc );
		start( context, ACTION_TOKEN, receiver, params );
	}

	public static void pay( Context context, ResultReceiver receiver, String token, String cost, String name, String email, String paymentType )
	{
		Bundle params = new Bundle();
		params.putString( "token", token );
		params.putString( "cost", cost );
		params.putString( "name", name );
		params.putString( "email", email );
		params.putString( "payment_type", paymentType );
		start( context, ACTION_PAY, receiver, params );
	}

	/**
	 * The receiver travels in the intent as a Parcelable, so results are delivered through the
	 * AlbaResultReceiver's handler in the caller.
	 */
	private static void start( Context context, String action, ResultReceiver receiver, Bundle params )
	{
		Intent intent = new Intent( context, AlbaIntentService.class );
		intent.setAction( action );
		intent.putExtra( EXTRA_RECEIVER, receiver );
		intent.putExtra( EXTRA_PARAMS, params );
		context.startService( intent );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		final ResultReceiver receiver = intent.getParcelableExtra( EXTRA_RECEIVER );
		final boolean isToken = ACTION_TOKEN.equals( intent.getAction() );
		Bundle params = intent.getBundleExtra( EXTRA_PARAMS );
		RequestParams requestParams = new RequestParams();
		// Each value is read with getString, which suits both helpers because they put only
		// strings.
		for( String key : params.keySet() )
			requestParams.put( key, params.getString( key ) );

		// SyncHttpClient blocks until the handler has run. An IntentService needs that, because
		// with an async client onHandleIntent would return first and the service could stop before
		// the answer arrives.
		new SyncHttpClient().post( getString( R.string.alba_url ) + ( isToken ? "token" : "payment" ), requestParams, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess( int statusCode, Header[] headers, JSONObject json )
			{
				Bundle result = new Bundle();
				// A payment answer is passed on whatever it says; only "message" is kept, and
				// optString gives an empty string if it is missing.
				if( !isToken )
				{
					result.putString( PAYMENT_MESSAGE, json.optString( "message" ) );
					receiver.send( PAYMENT_ANSWERED, result );
				}
				else if( json.has( "token" ) )
				{
					result.putString( TOKEN, json.optString( "token" ) );
					receiver.send( TOKEN_CREATED, result );
				}
				else
				{
					// With neither "token" nor an "errors" object, the answer is reported as
					// TOKEN_FAILED with an empty bundle.
					JSONObject errors = json.optJSONObject( "errors" );
					if( errors == null )
					{
						receiver.send( TOKEN_FAILED, result );
						return;
					}
					Iterator<String> fields = errors.keys();
					while( fields.hasNext() )
					{
						String field = fields.next();
						// Each error field becomes its own entry, so the receiver has to find them
						// by scanning keys for the prefix.
						result.putString( TOKEN_ERROR + field, errors.optString( field ) );
					}
					receiver.send( TOKEN_ERRORS, result );
				}
			}

			@Override
			public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse )
			{
				failed();
			}

			@Override
			public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable )
			{
				failed();
			}

			// Failure results always carry an empty bundle.
			private void failed()
			{
				receiver.send( isToken ? TOKEN_FAILED : PAYMENT_FAILED, new Bundle() );
			}
		} );
	}
}
