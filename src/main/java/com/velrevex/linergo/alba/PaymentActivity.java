/*
 * Collects card details for a payment, asks the user to confirm the amount, then hands the card
 * data to AlbaIntentService to create a token, with the outcome coming back through
 * AlbaResultReceiver. onCreate fills the name and email from the current profile and the cost from
 * the COST extra, builds the year spinner, and looks up the card and error views. The button
 * handler onBackPressed(View) runs checkFields, which validates the fields, saves a changed email,
 * and copies the month and year spinner choices into monthField and yearField. Only after that
 * does the confirmation dialog call startPayment, so checkFields must run first for month and year
 * to be set. onReceiveResult then shows a failure toast, opens ResultActivity with the token, or
 * fills the per-field error views.
 */
package com.velrevex.linergo.alba;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velrevex.linergo.BaseActivity;
import com.velrevex.linergo.R;
import com.velrevex.linergo.data.entities.ProfileDTO;

import java.util.Calendar;
import java.util.Date;

public class PaymentActivity extends BaseActivity implements AlbaResultReceiver.Receiver
{
	TextView nameField;
	TextView cost;
	TextView emailField;
	TextView cardNumberField;
	TextView cardHolderField;
	TextView cardNumberErrorsField;
	TextView cardHolderErrorsField;
	TextView monthErrorsField;
	TextView yearErrorsField;
	TextView cvcField;
	String monthField;
	String yearField;
	TextView cvcErrorsField;
	AlbaResultReceiver resultReceiver;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_payment );

		nameField = (TextView)findViewById( R.id.name );
		nameField.setText( application().dataProvider().getCurrentProfile().account_value );

		emailField = (TextView)findViewById( R.id.editTextEmail );
		emailField.setText( application().dataProvider().getCurrentProfile().email );

		cost = (TextView)findViewById( R.id.cost );
		cost.setText( String.valueOf( getIntent().getExtras().getDouble( "COST" ) ) );

		// One receiver for the screen's life, bound to a Handler created on the main thread, so
		// results are posted to the UI thread where the views are updated; onResume attaches this
		// activity to it.
		resultReceiver = new AlbaResultReceiver( new Handler() );

		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, getSpinnerYearData() );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

		// Применяем адаптер к элементу spinner
		Spinner yearSpinner = (Spinner)findViewById( R.id.spinner_year );
		yearSpinner.setAdapter( adapter );

		cardNumberField = (TextView)findViewById( R.id.card_number );
		cardHolderField = (TextView)findViewById( R.id.card_holder );
		cvcField = (TextView)findViewById( R.id.cvc );

		cardNumberErrorsField = (TextView)findViewById( R.id.card_number_errors );
		cardHolderErrorsField = (TextView)findViewById( R.id.card_holder_errors );
		monthErrorsField = (TextView)findViewById( R.id.month_errors );
		yearErrorsField = (TextView)findViewById( R.id.year_errors );
		cvcErrorsField = (TextView)findViewById( R.id.cvc_errors );
	}

	/**
	 * Builds the twelve year choices, starting from the current year and counting up by one.
	 */
	private String[] getSpinnerYearData()
	{
		Calendar c = Calendar.getInstance();
		Date now = new Date();
		c.setTime( now );

		int year = c.get( Calendar.YEAR );
		String[] ret = new String[ 12 ];
		for( int i = 0; i < ret.length; i++ )
		{
			// substring(2, 4) keeps the last two digits of a four-digit year, so each entry is a
			// two-character string.
			ret[ i ] = String.valueOf( year++ ).substring( 2, 4 );
		}
		return ret;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resultReceiver.setReceiver( this );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Detaches this activity while paused; a result that comes meanwhile waits in the receiver
		// until onResume attaches it again.
		resultReceiver.setReceiver( null );
	}

	/**
	 * Blanks all five error views, so messages from an earlier TOKEN_ERRORS result don't linger
	 * beside a new attempt.
	 */
	private void clearErrors()
	{
		cardNumberErrorsField.setText( "" );
		cardHolderErrorsField.setText( "" );
		cvcErrorsField.setText( "" );
		monthErrorsField.setText( "" );
		yearErrorsField.setText( "" );
	}

	/**
	 * Sends whatever the card, holder and CVC views hold at this moment, plus the month and year
	 * last copied by checkFields. The request is asynchronous, and its result arrives later in
	 * onReceiveResult.
	 */
	public void startPayment( View v )
	{
		clearErrors();
		AlbaIntentService.createToken( this, resultReceiver, cardNumberField.getText().toString(), cardHolderField.getText().toString(), monthField, yearField, cvcField.getText().toString() );
	}

	/**
	 * Starts a payment only when checkFields passes. It then shows a dialog that can't be
	 * dismissed by tapping outside it, asking the user to confirm the charge. "Да" calls
	 * startPayment with the same view, and "Нет" only closes the dialog.
	 */
	public void onBackPressed( View view )
	{
		if( checkFields() )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			// The %s is filled with the cost text shown on screen, so the dialog names the same
			// amount that is later passed to ResultActivity.
			builder.setMessage( String.format( "С Вашей карты будет списана сумма %s рублей за жилищно-коммунальные услуги, вы хотите продолжить операцию?", cost.getText().toString() ) )
					.setCancelable( false )
					.setPositiveButton( "Да", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int id )
						{
							startPayment( view );
						}
					} )

					.setNegativeButton( "Нет", null ).show();
		}
	}

	@Override
	public void onReceiveResult( int resultCode, Bundle resultData )
	{
		// A failed token request, a received token, or per-field validation errors; other codes
		// are ignored.
		switch( resultCode )
		{
			case AlbaIntentService.TOKEN_FAILED:
				Toast toast = Toast.makeText( application(), "Ошибка создания токена, возможно отсутствует интернет соединение", Toast.LENGTH_LONG );
				toast.show();
				break;
			case AlbaIntentService.TOKEN_CREATED:
				Bundle extras = getIntent().getExtras();
				String paymentType = getResources().getString( R.string.payment_type_card );
				// finish() removes this screen from the back stack before ResultActivity opens.
				// The view texts read below are still available, because the views stay in memory
				// after finish.
				finish();
				Intent intent = new Intent( this, ResultActivity.class );
				intent.putExtra( "NAME", String.format( "Оплата квитанции № %s через android", nameField.getText().toString() ) );
				intent.putExtra( "COST", cost.getText().toString() );
				// The token arrives in resultData under the service's TOKEN key.
				intent.putExtra( "TOKEN", resultData.getString( AlbaIntentService.TOKEN ) );
				intent.putExtra( "PAYMENT_TYPE", paymentType );
				intent.putExtra( "EMAIL", emailField.getText().toString() );
				startActivity( intent );
				break;
			case AlbaIntentService.TOKEN_ERRORS:
				// Each error is looked up under the TOKEN_ERROR prefix joined with the field's
				// name, such as "card" or "exp_month".
				cardNumberErrorsField.setText( resultData.getString( AlbaIntentService.TOKEN_ERROR + "card" ) );
				cardHolderErrorsField.setText( resultData.getString( AlbaIntentService.TOKEN_ERROR + "card_holder" ) );
				cvcErrorsField.setText( resultData.getString( AlbaIntentService.TOKEN_ERROR + "cvc" ) );
				monthErrorsField.setText( resultData.getString( AlbaIntentService.TOKEN_ERROR + "exp_month" ) );
				yearErrorsField.setText( resultData.getString( AlbaIntentService.TOKEN_ERROR + "exp_year" ) );
				break;
		}
	}

	/**
	 * Reads the current profile, overwrites only its email with the text in the email view, and
	 * stores the profile back through the data provider.
	 */
	private void saveEmail()
	{
		ProfileDTO profile = application().dataProvider().getCurrentProfile();
		profile.email = emailField.getText().toString();
		application().dataProvider().saveCurrentProfile( profile );
	}

	/**
	 * Checks name, cost and email in that order, and only the first empty one produces a toast and
	 * a false result. When all three are filled, it saves the email if it changed, stores the
	 * spinner selections in monthField and yearField, and returns true.
	 */
	public boolean checkFields()
	{
		boolean result = false;
		Resources res = getResources();
		if( nameField.getText().toString().equals( "" ) )
		{
			Toast.makeText( this, res.getString( R.string.validation_error_amount_is_empty ), Toast.LENGTH_LONG ).show();
		}
		else if( cost.getText().toString().equals( "" ) )
		{
			Toast.makeText( this, res.getString( R.string.validation_error_cost_is_empty ), Toast.LENGTH_LONG ).show();
		}
		else if( emailField.getText().toString().equals( "" ) )
		{
			Toast.makeText( this, res.getString( R.string.validation_error_email_is_empty ), Toast.LENGTH_LONG ).show();
		}
		else
		{
			// Compares the entered email with the stored profile email, so the profile is written
			// only when the user has changed it.
			if( !emailField.getText().toString().equals( application().dataProvider().getCurrentProfile().email ) )
			{
				saveEmail();
			}
			Spinner spinner_month = (Spinner)findViewById( R.id.spinner_month );
			String month = spinner_month.getSelectedItem().toString();
			Spinner spinner_year = (Spinner)findViewById( R.id.spinner_year );
			String year = spinner_year.getSelectedItem().toString();
			if( month != null )
				monthField = month;
			if( year != null )
				yearField = year;
			result = true;
		}

		return result;
	}
}
