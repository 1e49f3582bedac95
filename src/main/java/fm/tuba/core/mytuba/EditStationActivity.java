/*
 * Screen for editing one of the user's stations, picked by a "StationId" extra or by saved state.
 * On resume, if no station is loaded yet, it downloads the user's station list, finds the matching
 * entry and fills in the name, description and cover. Save sends the edited name and description.
 * Picking an image frames it, uploads it, and after a confirm dialog sends a station update
 * carrying the returned image reference. Each running call is kept in a field so that pausing or
 * destroying the screen can cancel it, and each listener clears its field when it finishes.
 */
package fm.tuba.core.mytuba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlaro.android.commons.ImageDownloader;
import com.garlaro.android.commons.ImageDownloaderListener;
import com.garlaro.android.commons.NetActivity;
import com.garlaro.android.commons.Utils;

import fm.tuba.core.AboutActivity;
import fm.tuba.core.MoreActivity;
import fm.tuba.core.PreferencesActivity;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.AccountAPI;
import fm.tuba.core.api.StationsListEntity;

import java.io.File;

import org.json.JSONArray;

public class EditStationActivity extends NetActivity {
	/**
	 * Request code given to the image picker and matched again in onActivityResult.
	 */
	public static final int COVER_IMAGE_PICK = 1002;
	private AlertDialog coverConfirmDialog;
	/**
	 * Also serves as a flag: the upload's done handler shows the confirm dialog only while this is
	 * non-null, and onDestroy sets it to null.
	 */
	private AccountAPI.AccountAPICall uploadCoverAPICall;
	private AccountAPI.AccountAPICall stationUpdateAPICall;
	private ImageView coverImage;
	private AccountAPI.AccountAPICall getMyStationsAPICall;
	/**
	 * Stays null until a download finds the station; onResume downloads again while it is null, so
	 * a failed or cancelled lookup is retried on the next resume.
	 */
	private StationsListEntity.Station currentStation;
	private EditText name;
	private EditText description;
	private Button btnCancel;
	private Button btnSave;
	private String stationId;
	private Button btnArtists;
	private Button btnSkip;

	/**
	 * Read from resources in onCreate; it picks which menu layout onCreateOptionsMenu inflates.
	 */
	private boolean simpleMenu = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_station);

		simpleMenu = getBaseContext().getResources().getBoolean(
				R.bool.simple_menu);

		name = (EditText) findViewById(R.id.name);
		description = (EditText) findViewById(R.id.description);

		// Saved state comes before the intent, so the id survives re-creation; onSaveInstanceState
		// writes the same key.
		if (savedInstanceState != null) {
			stationId = savedInstanceState.getString("StationId");
		} else {
			stationId = getIntent().getStringExtra("StationId");
		}
		Tuba.log(this, "id=" + stationId);

		coverImage = (ImageView) findViewById(R.id.station_image);
		coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked image comes back through onActivityResult with COVER_IMAGE_PICK.
				Tuba.getInstance().launchImagePicker(EditStationActivity.this,
						COVER_IMAGE_PICK);
			}
		});

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStation();
			}
		});

		btnArtists = (Button) findViewById(R.id.btn_artists);
		btnArtists.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditStationActivity.this,
						RadioArtistsActivity.class);
				i.putExtra("StationId", stationId);
				startActivity(i);
			}
		});

		btnSkip = (Button) findViewById(R.id.btn_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditStationActivity.this,
						SkipActivity.class);
				i.putExtra("StationId", stationId);
				startActivity(i);
			}
		});
	}

	/**
	 * Sends the current text of both fields with no image reference. On success the screen closes;
	 * on failure an error is shown and the edits stay in the fields. The call is stored before it
	 * is started so that onPause can cancel it.
	 */
	protected void updateStation() {
		stationUpdateAPICall = Tuba
				.getInstance()
				.getAccountAPI()
				.stationUpdate(
						stationId,
						name.getText().toString(),
						description.getText().toString(),
						null,
						new AccountAPI.SimpleAPIListener() {
							@Override
							public void operationFailed(final int errorCode,
									final String message) {
								stationUpdateAPICall = null;
								showError(errorCode, message, null, null,
										"OK");
							}

							@Override
							public void operationDone() {
								stationUpdateAPICall = null;
								hideProgress();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								});
							}

						});

		startWithProgress(R.string.updating_station, stationUpdateAPICall);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the station id is stored, under the key onCreate reads back.
		savedInstanceState.putString("StationId", stationId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		Tuba.log(this, "onActivityResult: " + requestCode);
		switch (requestCode) {
		case COVER_IMAGE_PICK:
			if (resultCode == RESULT_OK) {
				// The picker returns a content Uri, and the DATA column is queried to turn it into
				// a file path. If the cursor is empty, or the column is missing so getColumnIndex
				// gives -1, filePath stays null. The finally block closes the cursor even when
				// getString throws.
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				String filePath = null;
				try {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0) filePath = cursor.getString(columnIndex);
				} finally {
					cursor.close();
				}

				// An image with no path has nothing to frame, so nothing is uploaded.
				if (filePath != null) imagePicked(filePath);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Cancels the station lookup, the station update and image downloads, and dismisses the
	 * confirm dialog. The cover upload is not cancelled here; it keeps running across a pause and
	 * is cancelled only in onDestroy. A cancelled lookup leaves currentStation null, so the next
	 * onResume starts it again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		hideProgress();

		ImageDownloader.getInstance().cancelTasks();

		if (coverConfirmDialog != null) {
			coverConfirmDialog.dismiss();
			coverConfirmDialog = null;
		}

		if (getMyStationsAPICall != null) {
			getMyStationsAPICall.cancel();
			getMyStationsAPICall = null;
		}

		if (stationUpdateAPICall != null) {
			stationUpdateAPICall.cancel();
			stationUpdateAPICall = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// An upload still running when the screen goes away must not show its dialog, and a dialog
		// it showed while the screen was stopped goes with the screen.
		if (uploadCoverAPICall != null) {
			uploadCoverAPICall.cancel();
			uploadCoverAPICall = null;
		}
		if (coverConfirmDialog != null) {
			coverConfirmDialog.dismiss();
			coverConfirmDialog = null;
		}
	}

	/**
	 * Fetches every station the user owns and finds this one by a linear scan comparing ids, where
	 * the first match wins. For example, with three stations and the wanted id at index 1, the
	 * loop stops at i = 1 and fills the fields from that entry. If no entry matches, an error is
	 * shown and the fields are left as they were.
	 */
	private void downloadMyStations() {
		getMyStationsAPICall = Tuba
				.getInstance()
				.getAccountAPI()
				.getMyStations(new AccountAPI.ArrayResultAPIListener() {

					@Override
					public void operationFailed(final int errorCode,
							final String message) {
						Tuba.log(this, "operationFailed: " + message);

						getMyStationsAPICall = null;
						showError(errorCode,
								getString(R.string.cant_download_station_info),
								null, null, "OK");
					}

					@Override
					public void operationDone(final JSONArray json) {
						getMyStationsAPICall = null;
						hideProgress();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								StationsListEntity stations = new StationsListEntity(
										null, json, "my_stations");
								int size = stations.getSize();

								// Reset before the scan so that a match from an earlier download
								// is not kept when the new list lacks the id.
								currentStation = null;
								for (int i = 0; i < size; ++i) {
									StationsListEntity.Station station = stations.getStation(i);
									if (station.id.equals(stationId)) {
										currentStation = station;
										break;
									}
								}

								if (currentStation == null) {
									showError(
											0,
											getString(R.string.cant_download_station_info),
											null, null, "OK");
								} else {
									name.setText(currentStation.name);
									description
											.setText(currentStation.description);
									downloadCover(currentStation.image);
								}
							}
						});
					}
				});

		startWithProgress(R.string.downloading_station_info,
				getMyStationsAPICall);
	}

	/**
	 * Downloads only while no station is loaded, so coming back from the artists or skip screens
	 * keeps any unsaved text in the fields.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (currentStation == null) {
			downloadMyStations();
		}
	}

	/**
	 * The bitmap is set on the UI thread. A failed download is ignored and the old image stays.
	 * onPause stops pending downloads through cancelTasks.
	 */
	private void downloadCover(final String url) {
		ImageDownloader.getInstance().requestDownload(this, url,
				new ImageDownloaderListener() {

					@Override
					public void imageDownloaded(final String _url,
							final Bitmap bitmap) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								coverImage.setImageBitmap(bitmap);
							}
						});
					}

					@Override
					public void imageDownloadFailed(String _url, String message) {
					}
				});
	}

	/**
	 * Called with the file path of the picked image. The framed copy is uploaded, and once the
	 * upload is done the confirm dialog offers the result as the station logo.
	 */
	private void imagePicked(String spath) {
		Tuba.log(this, "imagePicked: " + spath);
		// If frameImage returns null, nothing is uploaded and no progress is shown. The file at
		// the returned path is deleted once the upload ends.
		final String path = Utils.frameImage(this, spath);

		if (path != null) {
			// Stored before it is started so that onDestroy can cancel it and the done handler can
			// test it.
			uploadCoverAPICall = Tuba.getInstance().getAccountAPI()
					.uploadCover(path, new AccountAPI.ImageUploadAPIListener() {

						@Override
						public void operationFailed(final int errorCode,
								final String message) {
							new File(path).delete();
							hideProgress();
							showError(errorCode, message, null, null, "OK");
						}

						@Override
						public void operationDone(final Bitmap tempImage,
								final String userImage) {
							new File(path).delete();
							hideProgress();
							Tuba.log(this, "operationDone: "
									+ tempImage.getWidth() + "x"
									+ tempImage.getHeight());

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The cover change has two steps. The upload returns an image
									// reference, and only the station update that follows a "yes"
									// makes it the logo. Answering "no" leaves the uploaded image
									// unused. A screen destroyed meanwhile has dropped the call and
									// shows nothing.
									if (uploadCoverAPICall != null) {
										uploadCoverAPICall = null;
										showCoverConfirmDialog(tempImage, userImage);
									}
								}
							});
						}
					});

			startWithProgress(R.string.uploading_image, uploadCoverAPICall);
		}
	}

	/**
	 * Shows the uploaded preview. "Yes" passes the image reference on to updateStationLogo. "No"
	 * has no listener, so it only closes the dialog. The dialog is kept in a field so that onPause
	 * and onDestroy can dismiss it.
	 */
	private void showCoverConfirmDialog(final Bitmap bmp,
			final String radioImage) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.station_logo);

		View dialogView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.image_preview, null);
		b.setView(dialogView);

		ImageView img = (ImageView) dialogView
				.findViewById(R.id.image_preview);
		img.setImageBitmap(bmp);

		TextView msg = (TextView) dialogView
				.findViewById(R.id.preview_message);
		msg.setText(R.string.confirm_station_logo);

		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog,
					final int which) {
				updateStationLogo(bmp, radioImage);
			}
		});
		b.setNegativeButton(R.string.no, null);

		coverConfirmDialog = b.create();
		coverConfirmDialog.show();
	}

	/**
	 * Sends the current name and description together with the new image reference, so unsaved
	 * text edits are saved along with the logo. On success the screen stays open, shows the
	 * uploaded bitmap as the cover and a short toast; on failure an error is shown.
	 */
	protected void updateStationLogo(final Bitmap logo,
			final String userImage) {
		stationUpdateAPICall = Tuba
				.getInstance()
				.getAccountAPI()
				.stationUpdate(
						stationId,
						name.getText().toString(),
						description.getText().toString(),
						userImage,
						new AccountAPI.SimpleAPIListener() {
							@Override
							public void operationFailed(final int errorCode,
									final String message) {
								stationUpdateAPICall = null;
								showError(errorCode, message, null, null,
										"OK");
							}

							@Override
							public void operationDone() {
								stationUpdateAPICall = null;
								hideProgress();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										coverImage.setImageBitmap(logo);
										Toast.makeText(
												EditStationActivity.this,
												R.string.station_logo_was_updated, Toast.LENGTH_SHORT)
												.show();
									}
								});
							}

						});

		startWithProgress(R.string.updating_station_logo, stationUpdateAPICall);
	}

	/**
	 * Returns true so that the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		if (simpleMenu) {
			inflater.inflate(R.menu.simple_menu, menu);
		} else {
			inflater.inflate(R.menu.menu, menu);
		}

		return true;
	}

	/**
	 * Three items open the about, settings and more screens; any other item goes to the
	 * superclass, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int itemId = item.getItemId();
		if (itemId == R.id.menu_info) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (itemId == R.id.menu_settings) {
			startActivity(new Intent(this, PreferencesActivity.class));
		} else if (itemId == R.id.menu_more) {
			startActivity(new Intent(this, MoreActivity.class));
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
