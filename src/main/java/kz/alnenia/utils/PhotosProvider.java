/*
 * Loads one page of images, either from Instagram's recent-media endpoint or from the device's
 * media store, depending on a type fixed when the shared instance is built. A caller gets the
 * instance with getInstance, then calls retrieve with a listener and an offset. The result arrives
 * asynchronously, passes through onRetrieveTaskFinished, is kept in images and is handed once to
 * the listener, after onStart when a request was actually started. Each successful page writes the
 * cursor for the next call into the static OFFSET, so callers page forward by passing OFFSET back
 * in.
 */
package kz.alnenia.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import kz.alnenia.instagram.InstagramResponse;
import kz.alnenia.instagram.InstagramRestClient;
import kz.alnenia.listeners.PhotosLoadingListener;
import kz.alnenia.models.Image;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosProvider {
	private static final String TAG = "AlneNia.PhotosProvider";
	/**
	 * Shared paging cursor. For Instagram it holds the next max_id taken from the last response;
	 * for the gallery it holds the start index of the next page. "0" requests the first page.
	 */
	public static String OFFSET = "0";
	private static String ACCESS_TOKEN;
	private static int TYPE;
	
	private static PhotosProvider instance;
	
	private Context context;
	private ArrayList<Image> images;
	private PhotosLoadingListener loadingCallback;
	
	
	private PhotosProvider(Context context, int type) {
		this.context = context;
		TYPE = type;
		ACCESS_TOKEN = Settings.getAccessToken(context);
	}
	
	public static PhotosProvider getInstance(Context context, int type) {
		// Asking for a different type replaces the cached instance, so only one source is kept at
		// a time. The access token is re-read only when a new instance is built.
		if (instance == null || TYPE != type) {
			instance = new PhotosProvider(context, type);
		}
		return instance;
	}
	
	public ArrayList<Image> getImages() {
		return images;
	}
	
	public boolean hasImages() {
		// False both before any load and while a load is running, because retrieve clears images
		// first; a finished load that returned an empty list still gives true.
		return images != null;
	}
	
	public void retrieve(PhotosLoadingListener listener, String offset) {
		retrieve(listener, offset, Constants.DEFAULT_LIMIT);
	}
	
	public void retrieve(PhotosLoadingListener listener, String offset, int limit) {
		// Clearing images first makes hasImages report false until this load completes.
		this.images = null;
		this.loadingCallback = listener;
		
		// A TYPE matching neither constant starts nothing, so the listener is never called.
		switch (TYPE) {
		case Constants.TYPE_INSTAGRAM: retrievePhotosFromInstagram(offset, limit); break;
		case Constants.TYPE_GALLERY: retrievePhotosFromGallery(offset, limit); break;
		}
	}
	
	private void onRetrieveTaskFinished(ArrayList<Image> images) {
		this.images = images;
		if (loadingCallback != null) {
			this.loadingCallback.onLoaded(images);
			// Dropping the listener after one call means each retrieve reaches onLoaded at most
			// once.
			this.loadingCallback = null;
		}
	}
	
	private void onRetrieveTaskStarted() {
		if (loadingCallback != null) {
			this.loadingCallback.onStart();
		}
	}
	
	private void retrievePhotosFromGallery(String offset, int limit) {
		new PhonePhotosRetrieveTask().execute(offset, String.valueOf(limit));
	}
	
	private void retrievePhotosFromInstagram(String offset, int limit) {
		// A null offset skips the request and reports a null result straight away, with no onStart
		// call.
		if (offset != null) {
			RequestParams params = new RequestParams();
			params.put("count", String.valueOf(limit));
			params.put("access_token", ACCESS_TOKEN);
			// "0" means the first page, so max_id is left out; any other value is sent as max_id
			// to continue from that point.
			if (!offset.equals("0")) {
				params.put("max_id", offset);
			}
			
			InstagramRestClient.get("users/self/media/recent", params, new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					onRetrieveTaskStarted();
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					JSONArray data = InstagramResponse.getData(response);
					
					// OFFSET is updated before the listener runs, so onLoaded can already read the
					// next cursor.
					OFFSET = InstagramResponse.getNextMaxId(response);
					onRetrieveTaskFinished(InstagramResponse.getImages(data));
				}
				
		        @Override
		        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		        	Log.e(TAG, "Error", throwable);
		        	// A failure is reported as a null list, the same result as a null offset.
		        	onRetrieveTaskFinished(null);
		        }
			});
		}
		else {
			onRetrieveTaskFinished(null);
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a worker.
	 * The params are the offset and the limit as strings, in that order.
	 */
	private class PhonePhotosRetrieveTask extends AsyncTask<String, Void, ArrayList<Image>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			onRetrieveTaskStarted();
		}
		
		@Override
		protected ArrayList<Image> doInBackground(String... params) {
			ArrayList<Image> images = FileUtils.getMediaImages(context, params[0], params[1]);
			
			if (images != null && images.size() > 0) {
				// The next offset is offset plus limit, for example "40" and "20" give "60". After
				// a null or empty result OFFSET is left unchanged. A non-numeric offset throws
				// NumberFormatException here.
				OFFSET = String.valueOf(Integer.valueOf(params[0]) + Integer.valueOf(params[1]));
			}
			return images;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Image> images) {
			super.onPostExecute(images);
			onRetrieveTaskFinished(images);
		}
	}
}
