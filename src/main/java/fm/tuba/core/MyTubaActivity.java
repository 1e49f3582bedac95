/*
 * Hosts several account screens in one ViewFlipper and slides or fades between them. Each screen
 * is built on first use into an array indexed by the VIEW_ constants, and the same number is used
 * as the flipper's child position. navigateToView pauses the current screen, resumes the target
 * and flips to it; the Back key follows the current screen's getBackToViewId. One progress dialog
 * is reused across calls, and each error call builds a fresh dialog. An error with
 * AccountAPI.ERROR_NO_PERMISSION logs the user out and returns to login. Activity results hand
 * Facebook logins back to the SDK and pass a picked avatar path to the home screen.
 */
package fm.tuba.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;

import fm.tuba.core.api.AccountAPI;
import fm.tuba.core.mytuba.BaseView;
import fm.tuba.core.mytuba.FavoritesView;
import fm.tuba.core.mytuba.HomeView;
import fm.tuba.core.mytuba.LibraryView;
import fm.tuba.core.mytuba.LoginView;
import fm.tuba.core.mytuba.MyStationsView;
import fm.tuba.core.mytuba.SignUpView;

/**
 * My Tuba activity with multiple views.
 * 
 * Sliding views navigation using view flipper.
 */

public class MyTubaActivity extends Activity {
	
	/**
	 * Request codes matched in onActivityResult to tell which returned result is being handled.
	 */
	public static final int AVATAR_IMAGE_PICK = 1001;
	public static final int FACEBOOK_ACTIVITY_CODE = 1002;
	
	/**
	 * Sizes the views array, so it must be one more than the largest VIEW_ constant (5 + 1 = 6),
	 * or getView throws for the last screen.
	 */
	private static final int VIEW_COUNT = 6;
	
	/**
	 * Each value is both the slot in views and the child index given to setDisplayedChild, so the
	 * flipper's children in the layout must follow this numbering.
	 */
	public static final int VIEW_LOGIN = 0;
	public static final int VIEW_SIGNUP = 1;
	public static final int VIEW_HOME = 2;
	public static final int VIEW_LIBRARY = 3;
	public static final int VIEW_FAV = 4;
	public static final int VIEW_MY_STATIONS = 5;
	
	/**
	 * Curently displayed view.
	 */
	private BaseView currentView;
	
	private ProgressDialog progressDialog;
	private AlertDialog errorDialog;
	
	private ViewFlipper viewFlipper;
	private BaseView[] views;
	
	private Facebook facebook;
	
	@Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.my_tuba );
        
        facebook = new Facebook( "YOUR_FACEBOOK_APP_ID" );
        
        viewFlipper = (ViewFlipper) findViewById( R.id.view_flipper );
        views = new BaseView[ VIEW_COUNT ];
        
        // The first screen fades in, since fade overrides the slide direction: HOME when a session
        // is logged in, LOGIN otherwise.
        navigateToView( getFirstView(), false, true );
    }
	
	public Facebook getFacebook() {
		return facebook;
	}
	
	private int getFirstView() {
		return Tuba.getInstance( ).getAccountAPI( ).isLogged( ) ? VIEW_HOME : VIEW_LOGIN;
	}
	
	public BaseView getView( int viewType ) {
		
		// Screens are created lazily and kept for the activity's life. All six ids 0..5 have a
		// case, so the result is non-null for them; any other id throws on the array access.
		if( views[ viewType ] == null ) {
			switch( viewType ) {
			case VIEW_LOGIN:
				views[ viewType ] = new LoginView( this );
				break;
			case VIEW_SIGNUP:
				views[ viewType ] = new SignUpView( this );
				break;
			case VIEW_HOME:
				views[ viewType ] = new HomeView( this );
				break;
			case VIEW_MY_STATIONS:
				views[ viewType ] = new MyStationsView( this );
				break;
			case VIEW_FAV:
				views[ viewType ] = new FavoritesView( this );
				break;
			case VIEW_LIBRARY:
				views[ viewType ] = new LibraryView( this );
				break;
			}
		}
		
		return views[ viewType ];
	}
	
	/**
	 * Navigates to the given view with a slide animation.
	 * 
	 * @param back true for the backward slide animation,
	 * false for the forward slide animation.
	 */
	public void navigateToView( int viewType, boolean back ) {
		navigateToView( viewType, back, false );
	}
	
	public void navigateToView( int viewType, boolean back, boolean fade ) {
		
		Tuba.log( this, "navigateToView: " + viewType );
		
		/* Setup animations of view changing */
		setAnimations( back, fade );
		
		/* Update current view UI */
		if( currentView != null ) currentView.onPause( );
		// The old screen is paused before the new one resumes. Navigating to the screen already
		// shown pauses and resumes that same screen.
		currentView = getView( viewType );
		currentView.onResume( );
		
		viewFlipper.setDisplayedChild( viewType );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		
		boolean handled = false;
		
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// A negative id means the current screen has no back target; the key is then reported
			// as not handled.
			int backToViewId = currentView.getBackToViewId( );
			if( backToViewId > -1 ) {
				navigateToView( backToViewId, true );
				handled = true;
			}
		}
		
		return handled;
	}
	
	public void hideProgress( ) {
		// The dialog instance is kept after dismissal so showProgress can reuse it.
		if( progressDialog != null ) progressDialog.dismiss( );
	}
	
	public void showProgress( String message, final Runnable onCancel ) {
		// Only one progress dialog exists; if it is already visible it is closed before it is
		// given the new message and cancel behaviour.
		if( progressDialog == null ) {
			progressDialog = new ProgressDialog( this );
		} else if( progressDialog.isShowing( ) ) {
			progressDialog.dismiss( );
		}
		
		// With onCancel, the user may cancel the dialog, which runs onCancel; without it, the user
		// cannot cancel it.
		if( onCancel != null ) {
			progressDialog.setCancelable( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener( ) {
				
				public void onCancel( DialogInterface dialog ) {
					onCancel.run( );
				}
				
			});
		} else {
			progressDialog.setCancelable( false );
		}
		
		progressDialog.setMessage( message );
		progressDialog.show( );
	}
	
	public void showError( final int errorCode, final String message, final Runnable retry, final Runnable quit, final String cancelTitle ) {
		
		Tuba.log( this, "showError: " + message );
		
		// Nothing is shown while the activity is finishing. The progress dialog is hidden on the
		// caller's thread before the dialog work is posted.
		if( this.isFinishing( ) == false ) {
			
			hideProgress( );
			
			// Dialog work runs on the UI thread, so showError may be called from a background
			// thread.
			runOnUiThread( new Runnable( ) {
				
				public void run( ) {
					
					/* ERROR_NO_PERMISSION means the session is no longer valid */
					if( AccountAPI.ERROR_NO_PERMISSION == errorCode ) {
						
						Tuba.log( this, "logout" );
						// Logout and the jump to login come before the dialog, so the error
						// message appears over the login screen.
						Tuba.getInstance( ).getAccountAPI( ).logout( );
						navigateToView( VIEW_LOGIN, true );
					}
					
					// An open dialog is closed; each call builds its own, with this call's buttons.
					if( errorDialog != null && errorDialog.isShowing( ) ) {
						errorDialog.dismiss( );
					}
					AlertDialog.Builder builder = new AlertDialog.Builder( MyTubaActivity.this );
			        builder.setTitle( R.string.app_name );
			        
			        // Retry appears only when a retry action is given. The negative button is
			        // always present, labelled cancelTitle, and runs quit only if quit is
			        // non-null.
			        if( retry != null ) {
				        builder.setPositiveButton( R.string.retry, new DialogInterface.OnClickListener( ) {
							
							public void onClick( DialogInterface dialog, int which ) {
								retry.run( );
							}
							
						});
			        }
			        
			        builder.setNegativeButton( cancelTitle, new DialogInterface.OnClickListener( ) {
						
						public void onClick( DialogInterface dialog, int which ) {
							if( quit != null ) quit.run( );
						}
					});
			        
			        // Back closes the dialog without running either retry or quit.
			        builder.setCancelable( true );
			        errorDialog = builder.create( );
					
					errorDialog.setMessage( message );
			        errorDialog.show( );
				}
			});
		}
	}
	
	/**
	 * Setup animations of view changing
	 */
	protected void setAnimations( boolean back, boolean fade ) {
		
		if( fade ) {
			viewFlipper.setInAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_in ));
			viewFlipper.setOutAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_out ));
		} else {
			// Backward moves use the _right slide pair and forward moves the _left pair.
			if( back ) {
				viewFlipper.setInAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_in_right ));
				viewFlipper.setOutAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_out_right ));
			} else {
				viewFlipper.setInAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_in_left ));
				viewFlipper.setOutAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_out_left ));
			}
		}
	}
	
	@Override
	public void onPause( ) {
		super.onPause( );
		
		Tuba.log( this, "onPause" );
		
		// The progress dialog is dismissed when the activity leaves the foreground, and the
		// visible screen is paused with it.
		hideProgress( );
		if( currentView != null ) currentView.onPause( );
	}
	
	@Override
	public void onResume( ) {
		super.onResume( );
		
		Tuba.log( this, "onResume: " + currentView );
		
		// At startup the first screen was already resumed by navigateToView in onCreate, so its
		// onResume runs a second time here.
		if( currentView != null ) currentView.onResume( );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
	    super.onActivityResult( requestCode, resultCode, data );
	    Tuba.log( this, "requestCode=" + requestCode );
	    
	    switch( requestCode ) {
	    case FACEBOOK_ACTIVITY_CODE:
	    	// The Facebook SDK finishes its login flow from the returned result.
	    	facebook.authorizeCallback( requestCode, resultCode, data );
	    	break;
	    case AVATAR_IMAGE_PICK:
	    	// A cancelled pick or any other result code is ignored.
	    	if( resultCode == Activity.RESULT_OK ) {
	            Uri selectedImage = data.getData( );
	            String[] filePathColumn = { MediaStore.Images.Media.DATA };
	 
	            Cursor cursor = getContentResolver( ).query( selectedImage, filePathColumn, null, null, null );
	            String filePath = null;
	            try {
		            int columnIndex = cursor.getColumnIndex( filePathColumn[ 0 ]);
		            // filePath stays null when the DATA column is absent or the cursor has no
		            // rows.
		            if( cursor.moveToFirst( ) && columnIndex >= 0 ) filePath = cursor.getString( columnIndex );
	            } finally {
		            cursor.close( );
	            }
	            
	            // Lowercased so the extension check ignores case, e.g. "IMG.JPG" passes as ".jpg". An
	            // image with no path fails the check.
	            String lowerCasePath = filePath == null ? "" : filePath.toLowerCase( );
	            if( lowerCasePath.endsWith( ".png" ) || lowerCasePath.endsWith( ".jpg" ) || lowerCasePath.endsWith( ".jpeg" ) ) {
		            // The home screen is read straight from the array, so it must already have
		            // been built by getView before the picked path is passed to its imagePicked.
		            if( requestCode == AVATAR_IMAGE_PICK ) {
		            	((HomeView) views[ MyTubaActivity.VIEW_HOME ]).imagePicked( filePath );
		            }
	            } else {
	            	// Code 0 avoids the logout branch; the only button is "OK", with no retry and
	            	// no quit action.
	            	showError( 0, getString( R.string.invalid_format ), null, null, "OK" );
	            }
	    	}
	    }
	}
}
