/*
 * Edits one attendee's name and email as a ParcelableEntity and returns it to the caller in the
 * result intent instead of saving it. On first creation, the model, the template flag and an
 * optional cookie come from the launching intent. On recreation, the flag and cookie are read from
 * the saved bundle. Each lifecycle and dialog override also calls the matching Kiwi hook.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.LabelEditTextInitializer;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class AttendeeEditorActivity extends BaseEditorActivity
{
	boolean mTemplateEdit;	
	String mCookie;
	
    ScrollView mScroller;
    LinearLayout mParent;

	@Override
	protected void initAdapter( ParcelableEntity model ) 
	{
		mAdapter = new AttendeeEditorAdapter( model );
		initViews();
	}

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() 
	{
		return new PopupEngine.BasicMenuListener();
	}

	
	/**
	 * Called from onCreate before the Kiwi setup, so the base setup runs first.
	 */
	private void onCreateAttendeeEditorActivity( Bundle savedInstanceState ) 
	{
        super.onCreate( savedInstanceState );

        if( savedInstanceState == null )
        {
	        Intent intent = getIntent();
	        
	        // The template flag defaults to false when the extra is missing.
	        mTemplateEdit = intent.getBooleanExtra( "templateEdit", false );
	        if( intent.hasExtra( "cookie" ) )
	        	mCookie = intent.getStringExtra( "cookie" );
	        
	        ParcelableEntity model = (ParcelableEntity) intent.getParcelableExtra( "model" );
	        initAdapter( model );
	        
	        // A copy of the entity as first loaded, taken after initAdapter has built the adapter.
	        mInitialEntity = new ParcelableEntity( mAdapter.getEntity() );
        }
        else
        {
        	mTemplateEdit = savedInstanceState.getBoolean( "templateEdit", false );
        	if( savedInstanceState.containsKey( "cookie" ) )
	        	mCookie = savedInstanceState.getString( "cookie" );
        }
        
        // there is no menu on attendee editor
		mActionBar.hideMenu();
    }
	
    @Override
    protected void onSaveInstanceState( Bundle outState ) 
    {
    	// The cookie is written only when set, which matches the containsKey check on restore.
    	if( mCookie != null )
    		outState.putString( "cookie", mCookie );
    	
    	outState.putBoolean( "templateEdit", mTemplateEdit );
    	
    	super.onSaveInstanceState( outState );
    }	

	/**
	 * Returns a string resource id describing the error, or 0 when the model is acceptable; a
	 * missing or empty attendeeEmail fails.
	 */
	@Override
	protected int verify( ParcelableEntity model ) 
	{
		ContentValues vals = model.getEntityValues();
		
		if( mTemplateEdit )
		{
		}		

		if( TextUtils.isEmpty( vals.getAsString( "attendeeEmail" ) ) )
			return R.string.error_attendee_email_empty;
		
		return 0;
	}

	
	@Override
	protected void setOkResult( ParcelableEntity entity ) 
	{
		// The cookie is echoed back unchanged next to the edited model, and the result is
		// RESULT_OK.
		Intent intent = new Intent();
		
		if( mCookie != null )
			intent.putExtra( "cookie", mCookie );

		intent.putExtra( "model", entity );
		setResult( RESULT_OK, intent );
	}


	/**
	 * Nothing is stored here; the edited entity reaches the caller only through setOkResult.
	 */
	@Override
	protected void doSave( ParcelableEntity model ) {}

	
	/**
	 * Two text fields are bound to the keys attendeeName and attendeeEmail; the name capitalizes
	 * words and the email uses the email input variation.
	 */
	class AttendeeEditorAdapter extends BaseEditorAdapter
	{
		public AttendeeEditorAdapter( ParcelableEntity model ) 
		{
			super( AttendeeEditorActivity.this, model );
			
			mFields.add( 
					new FieldInfo( getString( R.string.label_name ), "attendeeName", 0 ) 
						.setCustomInitializer( new LabelEditTextInitializer().setTextFlags( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS ) ) );
			
			mFields.add( 
					new FieldInfo( getString( R.string.label_email ), "attendeeEmail", 0 )
						.setCustomInitializer( new LabelEditTextInitializer().setTextFlags( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ) ) );
		}
	}


	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		onCreateAttendeeEditorActivity( savedInstanceState );
		
		Kiwi.onCreate( this, true );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{ 
		// Kiwi gets the result first; the base handler runs only if Kiwi does not consume it.
		if( !Kiwi.onActivityResult( this, requestCode, resultCode, data ) )
			super.onActivityResult( requestCode, resultCode, data );
	}
	
	@Override public void onStart() { super.onStart(); Kiwi.onStart( this ); }
	@Override public void onStop() { super.onStop(); Kiwi.onStop( this ); }
	@Override public void onResume() { super.onResume(); Kiwi.onResume( this); }
	@Override public void onPause() { super.onPause(); Kiwi.onPause( this); }
	@Override public void onDestroy() { super.onDestroy(); Kiwi.onDestroy( this); }
	
	/**
	 * A Kiwi dialog is used when it returns one; otherwise the default dialog creation applies.
	 */
	@Override public Dialog onCreateDialog( int id ) { Dialog dlg = Kiwi.onCreateDialog( this, id ); return dlg != null ? dlg : super.onCreateDialog( id ); }
	/**
	 * Kiwi receives only the id; the args go to the base method alone.
	 */
	@Override public Dialog onCreateDialog( int id, Bundle args ) { Dialog dlg = Kiwi.onCreateDialog( this, id ); return dlg != null ? dlg : super.onCreateDialog( id, args ); }	
}
