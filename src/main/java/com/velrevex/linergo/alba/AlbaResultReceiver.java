package com.velrevex.linergo.alba;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Passes AlbaIntentService's results on to the screen set as its Receiver, if any.
 */
public class AlbaResultReceiver extends ResultReceiver
{
	private Receiver receiver;

	public AlbaResultReceiver( Handler handler )
	{
		super( handler );
	}

	public interface Receiver
	{
		void onReceiveResult( int resultCode, Bundle resultData );
	}

	public void setReceiver( Receiver receiver )
	{
		this.receiver = receiver;
	}

	@Override
	protected void onReceiveResult( int resultCode, Bundle resultData )
	{
		if( receiver != null )
			receiver.onReceiveResult( resultCode, resultData );
	}
}
