/*
 * Shows the signed-in user's name and avatar, links to the stations, favourites and library views,
 * and handles logout and changing the avatar. Changing the avatar runs as a chain: imagePicked
 * frames the picked file and uploads it, the upload result opens a confirmation dialog, and
 * confirming sends a profile update that puts the new bitmap into the header. The two in-flight
 * call fields and the dialog field are shared state that onPause cancels or dismisses and then
 * nulls. onResume re-reads the user name and restarts the avatar download each time the view is
 * shown.
 */
package fm.tuba.core.mytuba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.SessionStore;
import com.garlaro.android.commons.HttpClient;
import com.garlaro.android.commons.ImageDownloader;
import com.garlaro.android.commons.ImageDownloaderListener;
import com.garlaro.android.commons.Utils;

import fm.tuba.core.MyTubaActivity;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.AccountAPI;

import java.io.File;

public class HomeView extends BaseView {

    /**
     * Field initializers run only after the BaseView constructor returns, so root must already be
     * set there; every widget below is looked up in that root layout.
     */
    private TextView userName = (TextView)root.findViewById(R.id.user_name);
    private ImageView avatar = (ImageView)root.findViewById(R.id.avatar);
    private Button     btnLogout = (Button)root.findViewById(R.id.btn_logout);
    private Button     btnMyStations = (Button)root.findViewById(R.id.btn_my_stations);
    private Button     btnFav = (Button)root.findViewById(R.id.btn_fav);
    private Button     btnMyLibrary = (Button)root.findViewById(R.id.btn_my_library);
    
    /**
     * Loaded once in the constructor and shown at the start of each avatar download.
     */
    private Drawable avatarPlaceholder;

    /**
     * Kept so that onPause can dismiss a confirmation still on screen; it is nulled afterwards so
     * a second pause skips it.
     */
    private AlertDialog avatarConfirmDialog;

    /**
     * Each of these two fields is non-null while its call may still be running; onPause cancels
     * whichever is set.
     */
    private AccountAPI.AccountAPICall uploadAvatarAPICall;
    private AccountAPI.AccountAPICall profileUpdateAPICall;

	public HomeView(MyTubaActivity context) {
		super(context, R.id.home_view);
		
		avatarPlaceholder = myTuba.getResources().getDrawable(R.drawable.placeholder);
		
		btnMyStations.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				myTuba.navigateToView(MyTubaActivity.VIEW_MY_STATIONS, false);
			}
		});
		
		btnMyLibrary.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				myTuba.navigateToView(MyTubaActivity.VIEW_LIBRARY, false);
			}
		});
		
		btnFav.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				myTuba.navigateToView(MyTubaActivity.VIEW_FAV, false);
			}
		});
		
		btnLogout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The server session, the HTTP cookies and the stored Facebook session are all
				// cleared before going to the login view.
				Tuba.getInstance().getAccountAPI().logout();
				HttpClient.clearCookies();
				SessionStore.clear(myTuba);			
				myTuba.navigateToView(MyTubaActivity.VIEW_LOGIN, true);
			}
		});
		
		avatar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// AVATAR_IMAGE_PICK is this picker's request code. LoginView uses FACEBOOK_ACTIVITY_CODE
				// for Facebook authorization on the same activity, so the two must stay distinct.
				Tuba.getInstance().launchImagePicker(myTuba, MyTubaActivity.AVATAR_IMAGE_PICK); 
				
			}
		});
	}

	@Override
	public int getBackToViewId() {
		// -1 means there is no view to go back to; LibraryView returns VIEW_HOME instead.
		return -1; //no back 
	}

	@Override
	public void onPause() {
		// Pending downloads are cancelled so that an avatar finishing late does not arrive while
		// the view is paused.
		ImageDownloader.getInstance().cancelTasks();
		
        if(avatarConfirmDialog != null) {
            avatarConfirmDialog.dismiss();
            avatarConfirmDialog = null;
        }

        if (uploadAvatarAPICall != null) {
        	uploadAvatarAPICall.cancel();
        	uploadAvatarAPICall = null;
        }
        
        if(profileUpdateAPICall != null) {
        	profileUpdateAPICall.cancel();
        	profileUpdateAPICall = null;
        }
	}

	@Override
	public void onResume() {
		// The name and avatar are read again on every resume, so the screen shows the current
		// account after a login or an avatar change.
		userName.setText(Tuba.getInstance().getAccountAPI().getUserName());
		
		downloadAvatar();
	}
	
	private void downloadAvatar() {
        // The placeholder goes in first so that an earlier bitmap is not shown while the request
        // runs; if the download fails, the placeholder stays.
        avatar.setImageDrawable(avatarPlaceholder);
        ImageDownloader.getInstance().requestDownload(myTuba, Tuba.getInstance().getAccountAPI().getUserImage(), new ImageDownloaderListener() {
			
			public void imageDownloadFailed(String url, String errorMessage) {
				myTuba.runOnUiThread(new Runnable() {
					public void run() {
					}
				});				
			}
			
			public void imageDownloaded(String url, final Bitmap bitmap) {
				// The bitmap is posted to the UI thread before it is set on the ImageView.
				myTuba.runOnUiThread(new Runnable() {
					public void run() {
						avatar.setImageBitmap(bitmap);
					}
				});
			}
		}, true);			
	}		
	
	public void imagePicked(String spath) {
		Tuba.log(this, "imagePicked: " + spath);        	        	
        // frameImage gives the path of a framed copy of the picked file. A null result means
        // nothing is uploaded and no progress is shown.
        final String path = Utils.frameImage(myTuba, spath);
        if (path != null) {
            uploadAvatarAPICall = Tuba.getInstance().getAccountAPI().uploadAvatar(path, new AccountAPI.ImageUploadAPIListener() {

                public void operationFailed(int errorCode, String errorMessage) {
                    // The framed copy is deleted on failure as well as on success, so each attempt
                    // removes its own temporary file.
                    new File(path).delete();
                    myTuba.hideProgress();
                    myTuba.showError(errorCode, errorMessage, null, null, "OK");
                }

                public void operationDone(Bitmap tempImage, String userImage) {
                    //delete the framed temporary file
                    new File(path).delete();
                    
                    myTuba.hideProgress();
                    // tempImage is dereferenced here, so the upload listener must hand over a
                    // non-null bitmap.
                    Tuba.log(this, "operationDone: " + tempImage.getWidth() + "x" + tempImage.getHeight());
                    // Copied into finals so that the Runnable below can capture them.
                    final Bitmap tempBitmap = tempImage;
                    final String tempPath = userImage;
                    myTuba.runOnUiThread(new Runnable() {
                        public void run() {
                            showAvatarConfirmDialog(tempBitmap, tempPath);
                        }
                    });
                }               
            });

            // The call is stored before the progress starts, so onPause can cancel it while the
            // progress is shown.
            startWithProgress(R.string.uploading_image, uploadAvatarAPICall);
        }
    }
	
    /**
     * Yes passes the uploaded image reference on to the profile update. No only closes the dialog,
     * so the header keeps its current avatar.
     */
    private void showAvatarConfirmDialog(final Bitmap bmp, final String userImage) {
    	AlertDialog.Builder b = new AlertDialog.Builder(myTuba);
        b.setTitle(R.string.user_avatar);
        
        // Inflated with no parent because the dialog supplies its own container through setView.
        View dialogView = LayoutInflater.from(myTuba.getApplicationContext()).inflate(R.layout.image_preview, null);
        b.setView(dialogView);

        ImageView img = (ImageView)dialogView.findViewById(R.id.image_preview);
        img.setImageBitmap(bmp);
        
        TextView msg = (TextView)dialogView.findViewById(R.id.preview_message);
        msg.setText(R.string.confirm_user_logo);
        
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateProfileWithAvatar(bmp, userImage);
            }
        });
        b.setNegativeButton(R.string.no, null);
        avatarConfirmDialog = b.create();
        avatarConfirmDialog.show();
    }
    
    /**
     * The avatar parameter hides the field of the same name, which is why the success callback
     * writes to HomeView.this.avatar.
     */
    protected void updateProfileWithAvatar(final Bitmap avatar, String userImage) {
        profileUpdateAPICall = Tuba.getInstance().getAccountAPI().profileUpdate(userImage, new AccountAPI.SimpleAPIListener() {
            
            public void operationFailed(int errorCode, String errMsg) {
                // The reference is cleared in both callbacks so that onPause does not cancel a
                // call that has already finished.
                profileUpdateAPICall = null;
                myTuba.showError(errorCode, errMsg, null, null, "OK");
            }
            
            public void operationDone() {
                profileUpdateAPICall = null;
                myTuba.hideProgress();
                
                myTuba.runOnUiThread(new Runnable() {
                    public void run() {
                        HomeView.this.avatar.setImageBitmap(avatar);
                        Toast.makeText(myTuba, R.string.avatar_updated, Toast.LENGTH_SHORT).show();
                    }
                });                
            }
        });

        startWithProgress(R.string.profile_updating, profileUpdateAPICall);
    }	

}
