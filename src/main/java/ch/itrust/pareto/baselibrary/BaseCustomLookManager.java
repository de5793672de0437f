/*
 * Keeps the app's customizable look in the default SharedPreferences: image URLs, the files
 * downloaded for them, and a few plain settings. Images are handed back as a Bitmap or a Drawable.
 * Each image entry is a JSON string with a "url" and, after download, a "filename" inside the
 * cache directory. The setters record changed keys in changedItems; savePreferences then downloads
 * each changed image. The list is cleared only when all downloads succeed, so after a failure the
 * next call starts again from the first key.
 */
package ch.itrust.pareto.baselibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseCustomLookManager {
	private static BaseCustomLookManager instance = null;

	private Context context = null;
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	/**
	 * Keys changed since the last fully successful savePreferences; a key saved twice with
	 * different values appears twice.
	 */
	private List<String> changedItems = null;
	/**
	 * Cache directory path; downloaded images are written inside it as <imageType>.<extension>.
	 */
	private String imagePath = "";

	protected BaseCustomLookManager(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		changedItems = new ArrayList<String>();
		imagePath = this.context.getCacheDir().toString();
		// One editor is shared by all setters, and each setter commits at once rather than
		// batching.
		prefsEditor = prefs.edit();
	}

	/**
	 * The context passed on the first call is the one kept; later calls return the same instance
	 * and ignore their argument.
	 */
	public static BaseCustomLookManager getInstance(Context context) {
		if ( instance == null ) {
			instance = new BaseCustomLookManager(context);
		}

		return instance;
	}

	/**
	 * Stores newValue as the "url" of the JSON entry under imageType and marks the key changed,
	 * keeping any "filename" already in the entry. An unchanged URL returns early, so no download
	 * is queued. A stored value that is not valid JSON, or that has no "url", ends in the catch
	 * and nothing is saved.
	 */
	public void saveImageUrl( String imageType, String newValue ) {
		try {
			JSONObject data = new JSONObject();
			if ( prefs.contains(imageType) ) {
				data = new JSONObject(prefs.getString(imageType, ""));
				if ( data.get("url").equals(newValue) ) {
					return;
				}
			}
			data.put("url", newValue);
			prefsEditor.putString(imageType, data.toString());
			prefsEditor.commit();

			// Log for later processing of downloads etc.
			changedItems.add(imageType);
			
		} catch (JSONException e) {
			BaseLogger.getInstance(context).writeToLog(e.getMessage());
		}
	}

	/**
	 * Returns true only when there were changes and all of them were handled. With no changes it
	 * returns false, so false alone does not mean a download failed.
	 */
	public boolean savePreferences() {
		boolean success = true;

		if ( changedItems.size() > 0 ) {
			for ( String imageType : changedItems ) {
				// Plain settings have no image to download
				if ( imageType == BaseConfig.CUSTOM_LOGO_URL_INDEX || imageType == BaseConfig.CUSTOM_MAX_DELEGATED_USERS_INDEX ||
						imageType == BaseConfig.CUSTOM_TEAM_LEADER_INDEX || imageType == BaseConfig.CUSTOM_SHOW_CASES_INDEX ) 
					continue;

				try {
					// The URL is read back from preferences, so the latest value saved for the key
					// is the one fetched.
					success = downloadImage(new JSONObject(prefs.getString(imageType, "")).getString("url"), imageType);
					if ( !success ) {
						// Stopping here leaves changedItems intact, so keys already downloaded are
						// fetched again on the next call.
						break;
					}
				} catch (JSONException e) {
					BaseLogger.getInstance(context).writeToLog(e.getMessage());
					success = false;
					break;
				}
			}
			if ( success ) {
				// Commit changes if images are downloaded and ready
				changedItems.clear();
				return true;
			}
		}

		return false;
	}

	/**
	 * Fetches urlAddress with a GET, decodes the body as a bitmap and re-encodes it into the cache
	 * directory, then records the file name in the key's JSON entry. An empty URL instead deletes
	 * the stored file and blanks "filename".
	 */
	private boolean downloadImage(String urlAddress, String imageType) {
		// remove file if link is cleared
		if ( urlAddress.isEmpty() ) {
			try {
				JSONObject data = new JSONObject(prefs.getString(imageType, ""));
				if ( data.has("filename") && !data.getString("filename").isEmpty() ) {
					File oldImage = new File( imagePath + "/" + data.getString("filename"));
					oldImage.delete();
				}
				data.put("filename", "");		
				prefsEditor.putString(imageType, data.toString());
				prefsEditor.commit();
				return true;
			} catch (JSONException e) {
				BaseLogger.getInstance(context).writeToLog(e.getMessage());
			}
		}

		// The extension is read before any query or fragment. With no dot there, lastIndexOf returns
		// -1, so all of that part becomes the "extension" and the download is later rejected.
		String urlPath = urlAddress.split("[?#]")[0];
		// Example: for "logo.PNG?v=2" the path part is "logo.PNG" and the extension is "png".
		String extension = urlPath.substring(urlPath.lastIndexOf(".") + 1).toLowerCase();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(urlAddress);

		try {
			HttpResponse response = httpClient.execute(getRequest);

			final int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 returns false before any file is opened.
			if (statusCode != HttpStatus.SC_OK) { 
				Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + urlAddress); 
				return false;
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) { 
				InputStream inputStream = null;
				FileOutputStream out = null;
				try {
					// getting contents from the stream 
					inputStream = entity.getContent(); 

					// decoding stream into a bitmap
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

					// The name comes from the key, so a new download for the same key and
					// extension overwrites the earlier file.
					String filename = imageType + "." + extension;
					out = new FileOutputStream(imagePath + "/" + filename);

					// Both formats are given quality 90, but PNG compression is lossless and
					// ignores that value.
					if ( extension.equals("png") ) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);		
					}
					else if( extension.equals("jpg") || extension.equals("jpeg") ) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);		
					}
					else {
						return false;
					}

					// The filename is recorded only after the bitmap has been written.
					JSONObject data = new JSONObject(prefs.getString(imageType, ""));
					data.put("filename", filename);		
					prefsEditor.putString(imageType, data.toString());
					prefsEditor.commit();
				} finally { 
					if (inputStream != null) { 
						inputStream.close();  
					} 
					if (out != null) {
						out.close();
					}
					entity.consumeContent();
				} 
			}
		} catch (Exception e) { 
			// Aborting the request releases its connection after a failure in execute or while
			// reading the body.
			getRequest.abort(); 
			BaseLogger.getInstance(context).writeToLog(e.getMessage());
			return false; 
		}

		return true;
	}

	/**
	 * Decodes the cached file named in the key's JSON entry. It returns null when that filename is
	 * empty, when the file cannot be decoded, or when the entry is not valid JSON or has no
	 * filename, which lands in the catch.
	 */
	public Bitmap getImage(String imageType) {
		Bitmap bitmap = null;
		try {
			JSONObject data = new JSONObject(prefs.getString(imageType, ""));
			if ( !data.has("filename") || !data.getString("filename").isEmpty() ) {
				String filepath = imagePath + "/" + data.getString("filename");
				bitmap = BitmapFactory.decodeFile(filepath);
			}
		} catch (JSONException e) {
			BaseLogger.getInstance(context).writeToLog(e.getMessage());
		}
		return bitmap;
	}

	
	public String getLogoUrl() {
		return prefs.getString(BaseConfig.CUSTOM_LOGO_URL_INDEX, "");
	}

	/**
	 * Records a change only when the value differs; savePreferences skips this key, so no download
	 * follows.
	 */
	public void saveLogoUrl( String newValue) {
		if ( !prefs.getString(BaseConfig.CUSTOM_LOGO_URL_INDEX, "").equals(newValue) ) {
			prefsEditor.putString(BaseConfig.CUSTOM_LOGO_URL_INDEX, newValue );
			prefsEditor.commit();
			changedItems.add(BaseConfig.CUSTOM_LOGO_URL_INDEX);
		}
	}

	
	/**
	 * Uses the same lookup as getImage but builds a Drawable straight from the file path.
	 */
	public Drawable getDrawable(String imageType) {
		Drawable drawable = null;
		try {
			JSONObject data = new JSONObject(prefs.getString(imageType, ""));
			if ( !data.has("filename") || !data.getString("filename").isEmpty() ) {
				String filepath = imagePath + "/" + data.getString("filename");
				drawable = Drawable.createFromPath(filepath); 
			}
		} catch (JSONException e) {
			BaseLogger.getInstance(context).writeToLog(e.getMessage());
		}
		return drawable;
	}

	
	public String getTeamLeader() {
		return prefs.getString(BaseConfig.CUSTOM_TEAM_LEADER_INDEX, "");
	}

	/**
	 * Records a change only when the value differs. getAllDelegateUsers reads this value each time
	 * it lists users.
	 */
	public void saveTeamLeader(String newValue) {
		if ( !prefs.getString(BaseConfig.CUSTOM_TEAM_LEADER_INDEX, "").equals(newValue) ) {
			prefsEditor.putString(BaseConfig.CUSTOM_TEAM_LEADER_INDEX, newValue );
			prefsEditor.commit();
			changedItems.add(BaseConfig.CUSTOM_TEAM_LEADER_INDEX);
		}
	}

	
	public int getMaxNumberOfDelegatedUsers() {
		return prefs.getInt(BaseConfig.CUSTOM_MAX_DELEGATED_USERS_INDEX, 0);
	}

	/**
	 * Compares against the stored int, which reads as 0 when unset. Example: saving 0 on a fresh
	 * install records no change and writes nothing.
	 */
	public void saveMaxNumberOfDelegatedUsers(int newValue) {
		if ( prefs.getInt(BaseConfig.CUSTOM_MAX_DELEGATED_USERS_INDEX, 0) != newValue ) {
			prefsEditor.putInt(BaseConfig.CUSTOM_MAX_DELEGATED_USERS_INDEX, newValue );
			prefsEditor.commit();
			changedItems.add(BaseConfig.CUSTOM_MAX_DELEGATED_USERS_INDEX);
		}
	}

	public int getShowCases() {
		return prefs.getInt(BaseConfig.CUSTOM_SHOW_CASES_INDEX, 0);
	}

	/**
	 * Uses the same change check as saveMaxNumberOfDelegatedUsers, so saving 0 when the key is
	 * unset does nothing.
	 */
	public void saveShowCases(int newValue) {
		if ( prefs.getInt(BaseConfig.CUSTOM_SHOW_CASES_INDEX, 0) != newValue ) {
			prefsEditor.putInt(BaseConfig.CUSTOM_SHOW_CASES_INDEX, newValue );
			prefsEditor.commit();
			changedItems.add(BaseConfig.CUSTOM_SHOW_CASES_INDEX);
		}
	}
	
}
