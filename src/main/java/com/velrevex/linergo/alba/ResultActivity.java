/*
 * Expects the extras NAME, COST, TOKEN, EMAIL and PAYMENT_TYPE. It shows the name and cost, starts
 * the payment at once in onCreate, and writes the gateway's answer into resultText. The receiver
 * is bound before pay is called and unbound in onDestroy, so an answer that arrives after the
 * screen is gone is held in AlbaResultReceiver instead of reaching this activity.
 */
package com.velrevex.linergo.alba;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.velrevex.linergo.BaseActivity;
import com.velrevex.linergo.R;

/**
 * Shows what is paid for and the amount, pays with the card token through AlbaIntentService and
 * shows the gateway's answer.
 */
public class ResultActivity extends BaseActivity implements AlbaResultReceiver.Receiver
{
	AlbaResultReceiver resultReceiver;
	TextView resultText;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_result );

		Bundle extras = getIntent().getExtras();
		( (TextView)findViewById( R.id.name ) ).setText( extras.getString( "NAME" ) );
		( (TextView)findViewById( R.id.cost ) ).setText( String.format( "%s \u20BD", extras.getString( "COST" ) ) );
		resultText = (TextView)findViewById( R.id.resultText );

		// new Handler() binds to the main looper here, so onReceiveResult runs on the UI thread
		// and may touch resultText.
		resultReceiver = new AlbaResultReceiver( new Handler() );
		resultReceiver.setReceiver( this );
		AlbaIntentService.pay( this, resultReceiver, extras.getString( "TOKEN" ), extras.getString( "COST" ), extras.getString( "NAME" ), extras.getString( "EMAIL" ), extras.getString( "PAYMENT_TYPE" ) );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		resultReceiver.setReceiver( null );
	}

	@Override
	public void onReceiveResult( int resultCode, Bundle resultData )
	{
		// Any other code, PAYMENT_FAILED included, shows the can't-reach-server text.
		if( resultCode == AlbaIntentService.PAYMENT_ANSWERED )
			resultText.setText( resultData.getString( AlbaIntentService.PAYMENT_MESSAGE ) );
		else
			resultText.setText( R.string.pop_err_cant_reach_server );
	}
}
