/*
 * Account settings screen. It fetches the user's account fields from the API, shows them in text
 * views, and lets the user edit one field at a time or replace the profile picture. idLabel ties
 * each view id to its API field name: readSettings fills every listed view from the JSON response,
 * and writeSettings builds user[...] parameters from the views it is given. A text edit goes from
 * dialog to view to a PUT of that single field. A new photo goes from the camera result to a
 * private PNG file, then a Base64 string, then a PUT of user[picture]. The auth token for every
 * call comes from Prefs.
 */
package com.cytetia.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.util.HWUtils;
import com.cytetia.android.util.ImageDownloader;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.UIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAccountActivity
	extends CytetiaActivity
	implements View.OnClickListener
{

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult.
	 */
	final static int PICTURE_CAPTURE = 1000;
	final static int PICTURE_SELECT  = 1001;
	/**
	 * Temporary file in app-private storage that holds the captured photo as PNG until it is read
	 * back for upload.
	 */
	final static String TMPFILE_NAME = "profile_pic.png";

	// statefully remember the fields and their labels essentially
	final HashMap<Integer, String> idLabel = new HashMap<Integer, String>() {{

			// The picture URL view is filled by readSettings like the others, but writeSettings
			// skips it; the picture itself is uploaded separately as Base64.
			put(R.id.first_name_text,       "first_name");
			put(R.id.last_name_text,        "last_name");
			put(R.id.email_text,            "email");
			put(R.id.phone_text,            "phone");
			put(R.id.profile_pic_remote_url, "picture");

	}};
	

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_settings_account);

		if(!readSettings()) {
			Toast.makeText(this, "Error reading settings", Toast.LENGTH_LONG).show();
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads again on every resume, so the views show the server's current values after
		// returning from another screen.
		if(!readSettings()) {
			Toast.makeText(this, "Error reading settings", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		int which = v.getId();

		switch(which) {
		case R.id.logout:
			Prefs.logout(this);		
			UIUtils.goLogin(this);
			break;
			
		// Each row id opens an editor for its paired text view. TYPE_NULL for the name fields
		// leaves the EditText's default input type, while email and phone get matching keyboards.
		case R.id.first_name:
			editTextField(R.id.first_name_text, InputType.TYPE_NULL);
			break;

		case R.id.last_name:
			editTextField(R.id.last_name_text, InputType.TYPE_NULL);
			break;

		case R.id.email:
			editTextField(R.id.email_text,
						  (InputType.TYPE_CLASS_TEXT | 
						   InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
			break;

		case R.id.phone:
			editTextField(R.id.phone_text, InputType.TYPE_CLASS_PHONE);
			break;

		case R.id.profile_pic:
			editPictureField();
			break;

		default: break;
		}

	}

	private void editPictureField() {
		// The dialog is cancelable, so dismissing it starts neither intent.
		new AlertDialog.Builder(this)
		.setCancelable(true)
		.setPositiveButton("Take Photo", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doCaptureImage();
				}
			})
		.setNeutralButton("Use Existing", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doSelectImage();
				}
			})
		.show();



	}
	
	private void doCaptureImage() {
		HWUtils.beep(1);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, PICTURE_CAPTURE);
	}
	private void doSelectImage() {
		HWUtils.beep(2);
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Asks for a pick from the external image store.
		intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
		startActivityForResult(intent, PICTURE_SELECT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
		case PICTURE_CAPTURE:
			if(resultCode == Activity.RESULT_OK) {
				// With no output URI, the camera app returns a small bitmap in the "data" extra. A
				// null bitmap skips the upload but still reaches beep(3).
				Bundle extras = data.getExtras();
				Bitmap bmp = (Bitmap) extras.get("data"); 
				if(bmp != null) {

					File outputFile = getFileStreamPath(TMPFILE_NAME);
					// Removes any photo left from an earlier capture, so the file holds only this
					// one.
					if(outputFile.exists()) {
						outputFile.delete();
					}
					
					FileOutputStream o;
					try {
						// write a temp file
						o = openFileOutput(TMPFILE_NAME, Context.MODE_PRIVATE);
						// PNG is lossless, so the quality argument of 100 does not change the
						// output.
						bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
						o.close();
						Log.d("SETTINGS", "wrote output file");
						
						// read the temp file
						String filename = outputFile.getAbsolutePath();
						FileInputStream i = new FileInputStream(filename);
						// available() is used as the length of this freshly written local file,
						// and the whole file is read into a buffer of that size in one call.
						int numBytes = i.available();
						Log.d("SETTINGS", String.format("numBytes is %d", numBytes));
						
						ByteBuffer buffer = ByteBuffer.allocate(numBytes);
						i.read(buffer.array());
						i.close();
						Log.d("SETTINGS", "read input file");
						// Base64 keeps every byte of the file through the form encoding.
						String pictureData = Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
						Log.d("SETTINGS", "buffer contents: "+pictureData);

						// call the API endpoint
						Map<String,String> params = new HashMap<String,String>();
						// The request carries only the picture parameter.
						params.put("user[picture]", pictureData);

						Log.d("SETTINGS", "calling PUT");
						StringResponse r = Api.putAccountSettings(Prefs.getAuthToken(this), params);
						// A non-200 status shows a toast, as do the IO errors caught below.
						if(r == null || r.status != 200) { Toast.makeText(this, "Error uploading picture", Toast.LENGTH_LONG).show(); }
						// Logs status 0 and "(null)" when no response came back.
						Log.d("SETTINGS", String.format("PUT returns %d %s", r != null ? r.status : 0, r != null ? r.body : "(null)"));

					} catch (FileNotFoundException e) {
						Log.d("SETTINGS", e.toString());
						Toast.makeText(this, "Error uploading picture", Toast.LENGTH_LONG).show();
					} catch (IOException e){ 
						Log.d("SETTINGS", e.toString());
						Toast.makeText(this, "Error uploading picture", Toast.LENGTH_LONG).show();
					}

				}
				HWUtils.beep(3);
			}
			break;

		default: break;
		}
	}

	/**
	 * edit a single text field on a dialog.  On [OK] press, writeSettings() {@see SettingsAccountActivity#writeSettings}
	 */
	private void editTextField(int which, int flags) {
		// The dialog starts from the view's current text. OK trims the input, shows it in the view
		// and sends only that field; Cancel leaves the view untouched.
		final TextView tv = (TextView)findViewById(which);
		final String originalValue = tv.getText().toString();

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final EditText input = new EditText(this);
		input.setText(originalValue);
		input.setMaxLines(1);
		// TYPE_NULL asks for no particular keyboard, so the EditText keeps its own.
		if (flags != InputType.TYPE_NULL) {
			input.setInputType(flags);
		}
		// setMinWidth takes pixels, and setFreezesText keeps typed text when instance state is
		// saved.
		input.setMinWidth(350);
		input.setFreezesText(true);

		alert.setView(input);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newValue = input.getText().toString().trim();
					tv.setText(newValue);

					HashSet<Integer> hs = new HashSet<Integer>();
					// A one-element set limits writeSettings to this field; for example, editing
					// email sends only user[email].
					hs.add(Integer.valueOf(which));
					writeSettings(hs);
				}
			});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

		alert.show();
	}

	/**
	 * reads the account settings from the API and fills in the fields
	 *
	 * @return true if the settings were read
	 */
	private boolean readSettings() {
		StringResponse r = Api.getAccountSettings(Prefs.getAuthToken(this));
		// A network failure gives no response at all.
		if(r == null) { return false; }

		Log.d("SETTINGS", String.format("r.status = %d; r.body = %s",
										r.status, r.body));

		if(r.status != 200) {
			return false;
		} else {
			try {
				// Every idLabel field must be present, because getString throws JSONException for
				// a missing key. The catch turns that into a toast and false.
				JSONObject jObj = new JSONObject(r.body);
				Set<Integer> keys = idLabel.keySet();

				for(int key : keys) {
					String fieldName = idLabel.get(key);
					String value = jObj.getString(fieldName);

					TextView tv = (TextView)findViewById(key);
					// Android's org.json returns the text "null" for a JSON null, so {"phone":
					// null} clears the phone view instead of showing the word. Only present values
					// get the credential color.
					if(value == null || value.contentEquals("null")) {
						tv.setText("");
					} else {
						tv.setText(value);
						tv.setTextColor(getResources().getColor(R.color.text_settings_credential));
					}
				}
				
				// The loop has just filled the URL view from the "picture" field, so its text is
				// the picture address. An empty one leaves the ImageView as it is.
				ImageView profilePicPic = (ImageView)findViewById(R.id.profile_pic_pic);
				TextView profilePicUrl = (TextView)findViewById(R.id.profile_pic_remote_url);
				String profilePicUrlText = profilePicUrl.getText().toString();

				if(profilePicUrlText != null && !profilePicUrlText.isEmpty() && profilePicUrlText != "null") {
					final ImageDownloader downloader = ImageDownloader.getInstance();
					downloader.download(profilePicUrlText, profilePicPic, 0, R.drawable.img_person_thumb_missing);
				}
				
				return true;

			} catch (JSONException e) { 
				Toast.makeText(this, "Error reading settings: "+e.toString(), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		
	}

	/**
	 * writes settings back to the API
	 *
	 * @param keys the set of keys to send in the write.  Supply null or the empty set to write all keys.
	 */
	private boolean writeSettings(Set<Integer> keys) {
		// Null or empty sends every field except the picture URL. Example: a set holding only
		// R.id.phone_text yields {user[phone]: the view's current text}.
		if(keys == null || keys.isEmpty()) { keys = idLabel.keySet(); }

		Map<String,String> params = new HashMap<String,String>();

		for(int key : keys) {
			/* hack, better to make idLabel extensible */
			if(key != R.id.profile_pic_remote_url) { 

				TextView tv = (TextView)findViewById(key);
				String val = tv.getText().toString();
				String qualifiedKey = "user["+idLabel.get(key)+"]";
				params.put(qualifiedKey, val);
			}
			
		}

		StringResponse r = Api.putAccountSettings(Prefs.getAuthToken(this), params);

		// Returns true only for HTTP 200; a network failure gives no response.
		if(r != null && r.status == 200) { return true; }
		else                { return false; }
	}
}
