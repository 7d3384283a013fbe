package com.velrevex.linergo.alba;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Passes AlbaIntentService's results on to the screen set as its Receiver; a result that comes
 * while none is set waits until one is.
 */
public class AlbaResultReceiver extends ResultReceiver
{
	private Receiver receiver;
	private Integer pendingCode;
	private Bundle pendingData;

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
		if( receiver != null && pendingCode != null )
		{
			int resultCode = pendingCode;
			pendingCode = null;
			receiver.onReceiveResult( resultCode, pendingData );
		}
	}

	@Override
	protected void onReceiveResult( int resultCode, Bundle resultData )
	{
		if( receiver != null )
			receiver.onReceiveResult( resultCode, resultData );
		else
		{
			pendingCode = resultCode;
			pendingData = resultData;
		}
	}
}
