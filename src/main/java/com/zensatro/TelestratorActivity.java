package com.zensatro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws over the image passed as intent data. It saves the result as a JPEG in the private
 * "markup" directory and returns the file Uri as the activity result.
 */
public class TelestratorActivity extends Activity {

	private TelestratorView telestratorView;
	private int exifOrientation;
	private Uri imgUri;

	/**
	 * Finishes the activity, discarding any changes made
	 */
	public void cancelDrawing(View source){
		finish();
	}
	
	/**
	 * Removes all drawn paths, leaving only the background image.
	 */
	public void clearDrawing(View source){
		telestratorView.clear();
	}
	
	protected void loadBackgroundImage(Uri imgUri){
		Bitmap img = null;

		try {
			img = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
			ExifInterface exif = new ExifInterface(imgUri.getPath());
			// The source orientation is kept so it can be copied onto the saved file. If reading
			// fails, it stays 0.
			exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Called even when loading failed, in which case img is null.
		telestratorView.setBackground(img);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.telestrator_layout);

		// Get the Telestrator view
		telestratorView = (TelestratorView) findViewById(R.id.telestrator_view);

		// Load the image as the background of the telestrator view
		imgUri = getIntent().getData();
		// Without intent data, drawing starts with no background image.
		if(imgUri != null){
			loadBackgroundImage(imgUri);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		FlurryAgent.logEvent("Telestrator");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}
	
	/**
	 * Saves the image, returns its Uri to the caller,
	 * and finishes this activity
	 */
	public void saveDrawing(View source){

		Bitmap rawBitmap = telestratorView.getDrawingCache();

		// If the view gives no drawing cache, nothing is saved and the activity stays open.
		if(rawBitmap != null){
			Bitmap markupBitmap = Bitmap.createBitmap(rawBitmap);
			try{
				File dir = this.getDir("markup", MODE_PRIVATE);
				File markupFile = new File(dir,
						Long.toString(System.currentTimeMillis())+".jpg");
				Log.d(getClass().getName(),"Saving markup file to " + markupFile);
				markupFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(markupFile);
				markupBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();

				ExifInterface exif = new ExifInterface(markupFile.getPath());
				// The orientation tag is written only after the JPEG is complete and closed.
				// saveAttributes then rewrites the file.
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation+"");
				exif.saveAttributes();
				
				// Notify the calling intent of the new file and finish
				Intent data = new Intent();
				data.setData(Uri.fromFile(markupFile));
				setResult(Activity.RESULT_OK, data);
				finish();


			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


}
