/*
 * Builds a message from a subject, a body and optional attachments, and sends it through
 * ZensaTroClient. The attachments are photos, videos, one audio clip and a location, and a vendor
 * also picks a recipient account. Each attach action starts another activity with its own request
 * code, and onActivityResult branches on that code. Media results become thumbnail ImageButtons in
 * thumbHolder, and buttonImgUris maps each button to the file Uri that will be sent. sendMessage
 * walks thumbHolder's children in display order and uses each button's tag to choose photo or
 * video. setResponse receives the server reply and closes the screen when it is a Message.
 */
package com.zensatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.Location;
import com.zensatro.data.Message;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditMessageActivity extends Activity implements ZensaTroClient.ResponseConsumer {
	/**
	 * Request codes, one per launched activity, so that onActivityResult can tell which activity
	 * is returning; only their being distinct matters.
	 */
	private static final int PICK_PHOTO_ACTIVITY = 1959;
	private static final int TAKE_PHOTO_ACTIVITY = 1881;
	private static final int TELESTRATE_ACTIVITY = 1564;
	private static final int RECORD_AUDIO_ACTIVITY = 1999;
	private static final int PICK_VIDEO_ACTIVITY = 2001;
	private static final int PICK_CUSTOMER_ACTIVITY = 1976;
	private static final String TAG = "ZensaTro.EditMessageActivity";

	private LocationListener locationListener;
	private LocationManager locationManager;

	/**
	 * Set when a photo thumbnail is tapped; read and cleared when the telestrator returns, so that
	 * its marked-up image replaces that button's image.
	 */
	ImageButton telestratedButton;

	/**
	 * Maps each thumbnail button to the file Uri that sendMessage attaches. A photo button gets
	 * its entry only after its delayed processing finishes, so a send before then leaves that
	 * photo out.
	 */
	private Map<ImageButton, Uri> buttonImgUris;
	private Geocoder geocoder;

	/**
	 * Only one audio clip is kept; a later recording replaces the earlier path.
	 */
	String audioPath;
	TextView subjectField;
	TextView contentField;
	TextView customerField;
	TextView addressField;

	LinearLayout thumbHolder;

	View progressBar;

	Account customer;
	/**
	 * -1 means no recipient was passed in; onCreate and sendMessage both test for this.
	 */
	int customerId = -1;
	Location location;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request-code blocks below are independent ifs, so each one checks both its own code
		// and the result code.
		if ((PICK_PHOTO_ACTIVITY == requestCode || TAKE_PHOTO_ACTIVITY == requestCode) && Activity.RESULT_OK == resultCode) {

			Uri imgUri;
			if (TAKE_PHOTO_ACTIVITY == requestCode) {
				// The camera was told to write to cameraPhotoUri, so the Uri is taken from that
				// field rather than from data.
				imgUri = cameraPhotoUri;
			} else {
				imgUri = data.getData();
			}

			// The orientation is read while the Uri may still be a content Uri, because
			// exifOrientationForImage reads the MediaStore ORIENTATION column only for that
			// scheme. Converting first would switch it to the EXIF path.
			if (imgUri != null) {
				// check the exif info:
				int exifOrientationTemp = ExifInterface.ORIENTATION_NORMAL;
				try {
					exifOrientationTemp = exifOrientationForImage(imgUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final int exifOrientation = exifOrientationTemp;

				if (imgUri.getScheme().equals("content")) {
					imgUri = this.convertUri(imgUri);
				}
				if (imgUri == null) {
					Toast.makeText(EditMessageActivity.this, R.string.sorry_an_error_occurred, Toast.LENGTH_SHORT).show();
					return;
				}
				String imagePath = imgUri.getPath();
				// A picked item whose file path contains "video" is handled by the video branch,
				// which reads the same intent's data again from the start.
				if (imagePath.contains("video")) {
					onActivityResult(PICK_VIDEO_ACTIVITY, Activity.RESULT_OK, data);
					return;
				}

				findViewById(R.id.message_thumb_scoller).setVisibility(View.VISIBLE);
				// Placeholder of 75x75 pixels with a 10 pixel right gap; it stays light gray until
				// its thumbnail is set.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(75, 75);
				layoutParams.setMargins(0, 0, 10, 0);
				final ImageButton button = new ImageButton(this);
				button.setPadding(2, 2, 2, 2);
				button.setScaleType(ImageView.ScaleType.CENTER_CROP);
				button.setBackgroundColor(Color.LTGRAY);
				thumbHolder.addView(button, layoutParams);

				final Uri imageUri = imgUri;
				// Decoding runs 500 ms later on the button's UI handler, so the placeholder
				// appears first; the map entry is added only at the end of run.
				button.postDelayed(new Runnable() {
					public void run() {
						final Bitmap thumbnail = createThumbnailFromUri(imageUri, 640);
						// An image that cannot be read is not attached, and its placeholder goes.
						if (thumbnail == null) {
							thumbHolder.removeView(button);
							Toast.makeText(EditMessageActivity.this, R.string.sorry_an_error_occurred, Toast.LENGTH_SHORT).show();
							return;
						}
						// Writes to a new timestamped JPEG in the shared Pictures/ZensaTro folder,
						// so the original picked or captured file is left unchanged.
						File scaledImageFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);

						FileOutputStream scaledOut = null;
						try {
							scaledOut = new FileOutputStream(scaledImageFile);
							thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, scaledOut);

							// We lose exif info, so we just regenerate it:
							ExifInterface exifInterface = new ExifInterface(scaledImageFile.getPath());
							// The value is the EXIF orientation constant read before conversion,
							// written as its decimal string.
							exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation + "");
							exifInterface.saveAttributes();

							scaledOut.flush();

						} catch (FileNotFoundException fnfx) {
							Log.e(TAG, "The file for the scaled bitmap can't be found", fnfx);
						} catch (IOException ex) {
							Log.e(TAG, "Failed to write the scaled bitmap to a file", ex);
						} finally {
							try {
								if (scaledOut != null) {
									scaledOut.close();
								}
							} catch (IOException ex) {
							}
						}

						button.setImageBitmap(thumbnail);
						button.setBackgroundColor(Color.TRANSPARENT);

						// The scaled copy, not the original image, is what the telestrator edits
						// and what is sent.
						final Uri scaledImageUri = Uri.fromFile(scaledImageFile);

						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								telestratedButton = (ImageButton) v;
								Intent intent = new Intent(EditMessageActivity.this, TelestratorActivity.class);
								intent.setData(scaledImageUri);
								startActivityForResult(intent, TELESTRATE_ACTIVITY);
							}
						});

						// sendMessage compares this tag by reference, so it must be the same
						// MEDIA_TYPE_IMAGE Integer object.
						button.setTag(MEDIA_TYPE_IMAGE);
						buttonImgUris.put(button, scaledImageUri);
					}

				}, 500);
			}
		}

		if (PICK_VIDEO_ACTIVITY == requestCode && Activity.RESULT_OK == resultCode) {
			// The result intent may be null here, so it is checked before getData.
			Uri imgUri = data == null ? null : data.getData();

			if (imgUri != null && imgUri.getScheme().equals("content")) {
				imgUri = this.convertUri(imgUri);
			}

			if (imgUri == null) {
				Toast.makeText(EditMessageActivity.this, R.string.unable_to_attach_video, Toast.LENGTH_SHORT).show();
			}

			if (imgUri != null) {
				findViewById(R.id.message_thumb_scoller).setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(75, 75);
				layoutParams.setMargins(0, 0, 10, 0);
				final ImageButton button = new ImageButton(this);
				// The MICRO_KIND frame is read from the file path; if it is null the button stays
				// gray with no image.
				Bitmap thumb = ThumbnailUtils.createVideoThumbnail(imgUri.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
				button.setImageBitmap(thumb);
				button.setPadding(2, 2, 2, 2);
				button.setBackgroundColor(Color.LTGRAY);
				button.setScaleType(ImageView.ScaleType.CENTER_CROP);
				button.setTag(MEDIA_TYPE_VIDEO);
				thumbHolder.addView(button, layoutParams);
				// Videos are sent from their own path, with no re-encoding or copy.
				buttonImgUris.put(button, imgUri);
			}
		}

		if (TELESTRATE_ACTIVITY == requestCode && Activity.RESULT_OK == resultCode) {
			// The marked-up image's Uri replaces the scaled photo's Uri in the map, so the edited
			// version is sent.
			Uri markedUpImageUri = data.getData();
			telestratedButton.setImageURI(markedUpImageUri);
			buttonImgUris.put(telestratedButton, markedUpImageUri);
			telestratedButton = null;
		}

		if (RECORD_AUDIO_ACTIVITY == requestCode) {
			if (resultCode == Activity.RESULT_OK) { // just trust the RecordAudio to do right..
				if (data.hasExtra("path")) {
					audioPath = data.getExtras().getString("path");

					Toast.makeText(EditMessageActivity.this, R.string.audio_attached, Toast.LENGTH_SHORT).show();
				} // else it was a failed attempt!
			}
		}

		// Any result that carries an account is processed, whatever the result code. The field is
		// updated only when an Account could be built from the bundle.
		if (PICK_CUSTOMER_ACTIVITY == requestCode && data != null && data.hasExtra("account")) {
			Bundle extras = data.getBundleExtra("account");
			customer = Account.fromBundle(extras);

			if (customer != null) {
				customerField.setText(customer.getName());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_message);

		customerId = getIntent().getIntExtra("customer_id", -1);

		// Only a vendor with no recipient passed in (id of 0 or less) gets the customer field and
		// prompt.
		if (ZensaTroClient.isVendor() && customerId <= 0) {
			customerField = (TextView) findViewById(R.id.customer_field);
			customerField.setVisibility(View.VISIBLE);
			View customerPrompt = findViewById(R.id.customer_prompt);
			customerPrompt.setVisibility(View.VISIBLE);
		}

		subjectField = (TextView) findViewById(R.id.message_subject_field);
		contentField = (TextView) findViewById(R.id.message_content_field);
		thumbHolder = (LinearLayout) findViewById(R.id.message_thumb_holder);

		progressBar = findViewById(R.id.progress_bar);

		buttonImgUris = new HashMap<ImageButton, Uri>();

		addressField = (TextView) findViewById(R.id.address_field);
		geocoder = new Geocoder(this);

		String subject = this.getIntent().getStringExtra("Subject");

		// A preset subject puts focus on the body; otherwise the subject field takes focus.
		if (subject != null) {
			subjectField.setText(subject);
			contentField.requestFocus();
		} else {
			subjectField.requestFocus();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent("Message Compose");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A location request still waiting for its fix ends with the screen.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}

	public void attachAudio(View view) {
		Intent intent = new Intent(EditMessageActivity.this, RecordAudioActivity.class);
		startActivityForResult(intent, RECORD_AUDIO_ACTIVITY);
	}

	/**
	 * Shows the spinner and asks the network provider for a fix. The manager and listener are
	 * built on the first tap and reused after that. The listener removes itself after one fix, so
	 * each tap yields one new location.
	 */
	public void attachLocation(View view) {
		progressBar.setVisibility(View.VISIBLE);
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationListener = new LocationListener() {

				@Override
				public void onLocationChanged(android.location.Location fix) {
					double lat = fix.getLatitude();
					double lng = fix.getLongitude();
					// Replaces any earlier location, so only the latest fix is sent.
					location = new Location(lat, lng);
					progressBar.setVisibility(View.GONE);

					locationManager.removeUpdates(this);
					Address addr = null;
					try {
						// Reverse-geocodes to at most one address. An IOException or an empty
						// result gives "(unknown location)".
						List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
						if (addresses != null && !addresses.isEmpty()) {
							addr = addresses.get(0);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					String addressText = "";
					if (addr == null) {
						addressText = "(unknown location)";
					} else {
						int maxAddressLineIndex = addr.getMaxAddressLineIndex();
						// Address lines are joined with a space after each one, trailing space
						// included. A max index of -1 (no lines) leaves the text empty.
						if (maxAddressLineIndex >= 0) {
							StringBuffer addressBuffer = new StringBuffer();
							for (int i = 0; i <= maxAddressLineIndex; i++) {
								addressBuffer.append(addr.getAddressLine(i) + " ");
							}
							addressText = addressBuffer.toString();
						}
					}

					addressField.setText(addressText);
					addressField.setVisibility(View.VISIBLE);
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};
		}

		// Minimum time and distance of 0 make the first available network fix be delivered at
		// once.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, (float) 0.0, locationListener);
	}

	public void attachPhoto(View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.attach_a_picture_colon);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.choose_existing, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICK_PHOTO_ACTIVITY);
			}
		}).setNegativeButton(R.string.take_picture, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Stored in a field because the result handler needs this same file Uri when the
				// camera returns.
				cameraPhotoUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
				startActivityForResult(intent, TAKE_PHOTO_ACTIVITY);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void attachVideo(View view) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
		startActivityForResult(intent, PICK_VIDEO_ACTIVITY);
	}

	/**
	 * Resolves a content Uri to a file Uri through its DATA column, reading the first row, or
	 * returns null when the item has no file path. The cursor is managed by the activity.
	 */
	public Uri convertUri(Uri imgUri) {
		String[] filePath = { MediaStore.Images.Media.DATA }; // we want The
																// file data's
																// path

		Cursor c = managedQuery(imgUri, filePath, null, null, null);
		// The activity manages this cursor's lifecycle, so it is not closed here.
		startManagingCursor(c);
		int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		c.moveToFirst();

		String path = c.getString(columnIndex);
		if (path == null) {
			return null;
		}

		File f = new File(path);
		return Uri.fromFile(f);
	}

	private Uri cameraPhotoUri = null;

	public final static Integer MEDIA_TYPE_VIDEO = 2;
	public final static Integer MEDIA_TYPE_IMAGE = 1;

	/**
	 * Turns MediaStore rotation degrees into EXIF orientation constants; for example 180 becomes
	 * ORIENTATION_ROTATE_180. Any other value, including 0, gives ORIENTATION_NORMAL.
	 */
	private static int degreesToExifOrientation(int degrees) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;

		if (degrees == 90) {
			orientation = ExifInterface.ORIENTATION_ROTATE_90;
		} else if (degrees == 180) {
			orientation = ExifInterface.ORIENTATION_ROTATE_180;
		} else if (degrees == 270) {
			orientation = ExifInterface.ORIENTATION_ROTATE_270;
		}

		return orientation;
	}

	/** Create a file Uri for saving an image or video */
	private static Uri getOutputMediaFileUri(int mediaType) {
		return Uri.fromFile(getOutputMediaFile(mediaType));
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int mediaType) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"ZensaTro");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!(mediaStorageDir.exists()) && !(mediaStorageDir.mkdirs())) {
			Log.w(TAG, "failed to create directory");
			return null;
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile = null;
		// mediaType is compared with the constants' int values; any other type returns null.
		if (mediaType == MEDIA_TYPE_IMAGE.intValue()) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		} else if (mediaType == MEDIA_TYPE_VIDEO.intValue()) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Decodes in two passes: first the bounds only, then a subsampled decode. The result can be
	 * larger than maxSideLength, but by less than twice, because the sample size is rounded. It
	 * returns null on an IOException or when the data cannot be decoded.
	 */
	private Bitmap createThumbnailFromUri(Uri imgUri, int maxSideLength) {
		if (imgUri.getScheme().equals("content")) {
			imgUri = this.convertUri(imgUri);
		}

		// grab the bitmap data: these are two different streams and we've got
		// to keep them both separate to avoid only getting part of the
		// bitmap... easier to just FORCE scaling the darn thing, too...
		Bitmap scaledThumb = null;
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Reads only the dimensions, with no pixel memory. Because the stream is used up, it
			// is reopened for the real decode.
			opts.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(imgUri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();

			final int width = opts.outWidth;
			final int height = opts.outHeight;
			int inSampleSize;
			if (width > height) {
				// The sample size is rounded up. For example, 3264x2448 with maxSideLength 640 gives
				// 6. BitmapFactory then uses a power of two, 4, which decodes to 816x612. Images
				// under 640 give 1, which decodes at full size.
				inSampleSize = (int) Math.ceil((double) width / maxSideLength);
			} else {
				inSampleSize = (int) Math.ceil((double) height / maxSideLength);
			}

			BitmapFactory.Options scopts = new BitmapFactory.Options();
			scopts.inSampleSize = inSampleSize;

			in = getContentResolver().openInputStream(imgUri);
			scaledThumb = BitmapFactory.decodeStream(in, null, scopts);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}

		return scaledThumb;
	}

	/**
	 * For content Uris it reads the MediaStore ORIENTATION degrees and converts them; a missing
	 * row counts as 0. For file Uris it reads the EXIF tag directly. Any other scheme, or an EXIF
	 * read error, gives ORIENTATION_NORMAL.
	 */
	public int exifOrientationForImage(Uri imgURI) {
		int angle = 0;
		if (imgURI.getScheme().equals("content")) {
			String[] projection = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor c = getContentResolver().query(imgURI, projection, null, null, null);
			if (c != null && c.moveToFirst()) {
				angle = c.getInt(0);
			}
			if (c != null) {
				c.close();
			}
			return degreesToExifOrientation(angle);
		} else if (imgURI.getScheme().equals("file")) {
			try {
				ExifInterface exifInterface = new ExifInterface(imgURI.getPath());
				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				return orientation;
			} catch (IOException ioex) {
				Log.e(TAG, "Error checking exif", ioex);
			}
		}

		return ExifInterface.ORIENTATION_NORMAL;
	}

	/**
	 * Returns a filesystem path: for content Uris through the DATA column, for file Uris directly,
	 * and null for any other scheme or a missing DATA column.
	 */
	private String getPath(Uri uri) {
		String path = null;

		if (uri.getScheme().equals("content")) {
			// grab a path for the image from the Intent return data
			String[] filePath = { MediaStore.Images.Media.DATA }; // we want The
																	// file
																	// data's
																	// path

			Cursor c = managedQuery(uri, filePath, null, null, null);

			if (c != null) {
				startManagingCursor(c);
				try {
					int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					c.moveToFirst();
					path = c.getString(columnIndex);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		} else if (uri.getScheme().equals("file")) {
			path = uri.getPath();
		}

		return path;
	}

	public void pickCustomer(View view) {
		Intent intent = new Intent(this, SelectAccountActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, PICK_CUSTOMER_ACTIVITY);
	}

	/**
	 * Subject and body must both be non-empty, or a toast is shown and nothing is sent. Photos and
	 * videos are added in thumbnail order.
	 */
	public void sendMessage(View view) {
		String subject = subjectField.getText().toString();
		if (subject.length() < 1) {
			Toast.makeText(this, R.string.please_enter_a_subject, Toast.LENGTH_SHORT).show();
		} else {
			String body = contentField.getText().toString();
			if (body.length() < 1) {
				Toast.makeText(this, R.string.please_enter_a_message, Toast.LENGTH_SHORT).show();
			} else {
				Message message = new Message(subject, body);

				Uri imgUri;
				int childCount = thumbHolder.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View child = thumbHolder.getChildAt(i);
					imgUri = buttonImgUris.get(child);

					if (imgUri == null) {
						continue;
					}

					// A reference comparison works here because the tags were set to these same
					// Integer constants.
					if (child.getTag() == MEDIA_TYPE_IMAGE) {
						message.addPhoto(getPath(imgUri));
					}

					if (child.getTag() == MEDIA_TYPE_VIDEO) {
						message.addVideo(imgUri.getPath());
					}
				}

				if (audioPath != null) {
					message.setAudio(audioPath);
				}

				if (location != null) {
					message.setLocation(location);
				}

				// A client account sends with no recipient id; a vendor needs either a passed-in
				// id or a picked customer.
				if (ZensaTroClient.isClient()) {
					ZensaTroClient.requestSendMessage(this, message);
				} else { // vendor...
					if (customer != null || customerId >= 0) {
						// A passed-in customerId wins. Otherwise it is taken from the picked
						// account and kept, so later sends use the stored id and no longer read
						// customer.
						if (customerId < 0) {
							customerId = customer.getUser().getId();
						}
						ZensaTroClient.requestSendMessage(this, message, customerId);
					} else {
						Toast.makeText(this, R.string.please_select_a_recipient, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// The spinner stays up until setResponse is called.
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Any response that is not a Message counts as a failure; the screen stays open with its
	 * contents so the user can try again.
	 */
	@Override
	public void setResponse(Object responseObject) {
		progressBar.setVisibility(View.GONE);

		Message m = null;
		if (responseObject instanceof Message) {
			m = (Message) responseObject;
		}

		if (m != null) {
			Toast.makeText(this, R.string.message_sent, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, R.string.unable_to_send_message_please_try_again_later, Toast.LENGTH_LONG)
					.show();
		}
	}
}
