package com.telnolor.cyberlink.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.itrust.pareto.baselibrary.BaseLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Internet based image loader, with caching logic for images.
 * This can be used to load any image into an 'imageView' object. 
 * One instance exists per type, so that images of different types are cached
 * in separate file cache locations. 
 */
public class ImageLoader {	
	//The cache (two different types)
	FileCache fileCache;
	/**
	 * The memory cache limit is set to 8000000 in the constructor.
	 */
	MemoryCache memoryCache;
	/**
	 * The Handler is bound to the looper of the thread that builds the loader, so BitmapDisplayer
	 * runs there. Instances must be created on the UI thread.
	 */
	Handler handler = new Handler();
	
	//Thread pool for threads that will download the images
    ExecutorService executorService; 
    
    //The area that maps ImageViews to URLs
    private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    
    //Allow the ImageLoader to be used as a singleton
    private static Hashtable<String, ImageLoader> _instance;
    
    //Singleton ImageLoader per type
    public static ImageLoader getInstance(Context context, String type)
    {
    	// The lazy init is not synchronized, so concurrent first calls for the same type can build
    	// two loaders.
    	if (_instance == null)
    	{
    		_instance = new Hashtable<String, ImageLoader>();
    	}
    

    	// One loader exists per type; the context of the first caller for a type is kept for that
    	// loader's whole life.
    	if(_instance == null || _instance.size()==0 ||!_instance.containsKey(type))
    	{
    		
    		System.out.println("Create instance for type : " + type);
    		_instance.put(type, new ImageLoader(context,type));
    	}
    	
    	return _instance.get(type);
    	

    }
    
    /**
     * If construction fails, the loader is still returned with null fields, and later calls fail
     * inside their own catch blocks.
     */
    protected ImageLoader(Context context, String type) {
    	try
    	{
    		fileCache = new FileCache(context, type);
    		memoryCache = new MemoryCache();
    		memoryCache.setLimit(8000000);
    		executorService=Executors.newFixedThreadPool(5);
    	}
    	catch (Exception e)
    	{

			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String exceptionAsString = result.toString();
			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);
    	}
    }
    
    
    
    /*
     * Called at the top level calls of this class. 
     * Displays the image without resizing the imageView. 
     */
    public void DisplayImage(String url, ImageView imageView)
    {
    	try
    	{
    		DisplayImage(url, imageView, false);
    	}
    	catch (Exception e)
    	{
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String exceptionAsString = result.toString();
			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);

    	}
    }
    
    /*
     * Called at the top level calls of this class. 
     * This method stores the URL for the imageView as a reference. 
     * It also has logic to use the cache - either memory or file cache - or the network. 
     */
    public void DisplayImage(String url, ImageView imageView, boolean doResize)
    {
    	try
    	{
			BaseLogger.getInstance(imageView.getContext()).writeToLog("Resizing: " + doResize);
			Log.i("ImageLoader", "Resizing: " + doResize);	
			//Save the URL into the map 'imageViews'
			imageViews.put(imageView, url);
			
			//Check the MemoryCache first for the requested image.
			Bitmap bitmap=memoryCache.get(url);
			
			if(bitmap!=null)
			{
				imageView.setImageBitmap(bitmap);

				if (doResize)
				{
				
					Pair<Integer, Integer> size = new Pair<Integer, Integer>(bitmap.getWidth(), bitmap.getHeight());
					BaseLogger.getInstance(imageView.getContext()).writeToLog("Size: (" + size.first + ", " + size.second + ")");
					Log.i("ImageLoader", "Size: (" + size.first + ", " + size.second + ")");
					imageView.setTag(size);
			
					//Set the dimension
					if (imageView.getContext() != null)
					{
						ViewGroup.LayoutParams params = imageView.getLayoutParams();
						// Only the height is set, from the bitmap's pixel height converted through
						// convertPxToDip. The width stays as the layout gave it.
						params.height = ImageUtils.convertPxToDip(imageView.getContext(), size.second);
						imageView.setLayoutParams(params);
					}
				} 
			}
			else
			{
				//Look for the image (through a PhotoToLoad) from a different (non-internal) thread
				queuePhoto(url, imageView, doResize);
				// The view is cleared so a recycled view does not show its old image while the new
				// one loads.
				imageView.setImageDrawable(null);
			}
    	}
    	catch (Exception e)
    	{
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String exceptionAsString = result.toString();
			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);

    	}
    	
    }
        
    //Submits a PhotosLoader for the PhotoToLoad object to the thread pool, which will invoke the method getBitmap 
    private void queuePhoto(String url, ImageView imageView, boolean doResize)
    {
    	try
    	{
    		PhotoToLoad p=new PhotoToLoad(url, imageView, doResize);
    		executorService.submit(new PhotosLoader(p));
    	}
    	catch(java.lang.Throwable ex){
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			ex.printStackTrace(printWriter);
			String exceptionAsString = result.toString();
			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + ex.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);

    	    // Clearing the memory cache on OutOfMemoryError frees bitmaps so later loads can
    	    // succeed.
    	    if(ex instanceof OutOfMemoryError && memoryCache != null)
    	        memoryCache.clear();
    	}
    }
    
  //Loads the file into the cache without an imageView to display it in
  private void getFile(String url)
  {
	  try
	  {
		  PhotoToLoad p=new PhotoToLoad(url, null, false);
		  executorService.submit(new PhotosLoader(p));
	  }
	 
  	catch(java.lang.Throwable ex){
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			ex.printStackTrace(printWriter);
			String exceptionAsString = result.toString();
			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + ex.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);

  	    if(ex instanceof OutOfMemoryError && memoryCache != null)
  	        memoryCache.clear();
  	}
  }
    
    /*
     * First tries to see if the desired image is already in the file cache, and if not then 
     * it downloads the image into the file cache and decodes it. 
     */
    private Bitmap getBitmap(String url)
    {
    	try
    	{
    		//Look up the stored file for this URL
        	// When the cached file is missing or fails to decode, the image is downloaded again
        	// over the same file.
        	File f=fileCache.getFile(url);

            if (f != null && f.exists())
            {
            	Bitmap b = decodeFile(f);
            	if(b != null)
            		return b;
            }
        
            //Otherwise grab the file from the Internet and put it in the file cache
            URL imageUrl = new URL(url);
            HttpURLConnection conn=(HttpURLConnection)imageUrl.openConnection();
            
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is=conn.getInputStream();
            // If f is null, this throws; the catch logs it and null is returned.
            OutputStream os=new FileOutputStream(f);
            try {
                ImageUtils.CopyStream(is, os);
            } finally {
                os.close();
                is.close();
                conn.disconnect();
            }
            
            //Decode this file into a bitmap and return it. 
            return decodeFile(f);
    	}
    	catch(java.lang.Throwable ex){
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			ex.printStackTrace(printWriter);
			String exceptionAsString = result.toString();
			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + ex.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);

    	   // Any failure, including OutOfMemoryError, yields null, and the view is then cleared.
    	   if(ex instanceof OutOfMemoryError && memoryCache != null)
    	       memoryCache.clear();
    	   return null;
    	}
    }

    //Decode this file into a bitmap object, scaled down by a power of 2
    private Bitmap decodeFile(File f){
    	try 
    	{
            //Start by decoding the image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass only reads the dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream1= new FileInputStream(f);
            BitmapFactory.decodeStream(stream1,null,o);
            stream1.close();
            
            //Find the correct scale value. It should be a power of 2.
            final int REQUIRED_SIZE=70;
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            
            // Halves while both sides stay at or above 70 after halving. For example, 600x400
            // gives 300x200, 150x100 and 75x50, so scale is 8; the next step would make 37 out of
            // 75, so the loop stops.
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            // One halving is taken back, so the decoded image keeps about twice the minimum size.
            // In the 600x400 example the scale goes from 8 to 4, giving about 150x100.
            if (scale >= 2) 
            {
            	scale /= 2;
            }
            
          //Decode with inSampleSize (scaling down by % of sample size)
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inSampleSize=scale;
            FileInputStream stream2= new FileInputStream(f);

            Bitmap bitmap=BitmapFactory.decodeStream(stream2,null,options);
            stream2.close();
            
            return bitmap;
            
            
        } 
        catch(Exception e)
        {
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String exceptionAsString = result.toString();
			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);
        }
    	return null;
    }

    
    boolean imageViewReused(PhotoToLoad photoToLoad)
    {
    	try
    	{
	        //Check if this image is already loaded. 
	        String tag=imageViews.get(photoToLoad.imageView);
	        // A view with no mapping or a different URL counts as reused, so its result is
	        // discarded.
	        if(tag==null || !tag.equals(photoToLoad.url))
	            return true;
	        return false;
    	}
    	catch (Throwable th)
    	{
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			th.printStackTrace(printWriter);
			String exceptionAsString = result.toString();
			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + th.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);

    	}
    	
    	// After an error the view counts as not reused, so the result may still be shown.
    	return false; 
    }
    
    
    /*
     * This internal class stores elements to be loaded from the cache/Internet. 
     */
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public boolean doResize;
        
        public PhotoToLoad(String u, ImageView i, boolean doResize){
            url=u; 
            imageView=i;
            this.doResize = doResize;
        }
    }
    
    /*
     * This PhotosLoader class fetches the bitmap, puts it into the memory cache and posts 
     * a BitmapDisplayer to the handler to push it onto the display. 
     */
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
        	try
        	{
        		// Checked before the download to skip work for views that were already reused.
        		if(imageViewReused(photoToLoad))
        			return;
            
        		Bitmap bmp=getBitmap(photoToLoad.url);
            
        		// A null bitmap is also stored, under its URL.
        		memoryCache.put(photoToLoad.url, bmp);

        		// Checked again because the view may have been reused during the download.
        		if(imageViewReused(photoToLoad))
        			return;
            
        		BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
        		handler.post(bd);
        	}
        	catch (Throwable th)
        	{
    			final Writer result = new StringWriter();
    			final PrintWriter printWriter = new PrintWriter(result);
    			th.printStackTrace(printWriter);
    			String exceptionAsString = result.toString();
    			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + th.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);

        	}
        }
    }
    
    /*
     * This class puts the image into the UI on the handler's thread
     */
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        public void run()
        {
        	try
        	{
        		// Checked a third time on the UI thread, just before the view is touched.
        		if(imageViewReused(photoToLoad))
        			return;
            
        		//Show the bitmap, or clear the view if none was loaded
        		if(bitmap!=null)
        		{
        			photoToLoad.imageView.setImageBitmap(bitmap);

        			Log.i("ImageLoader", "Resizing: " + photoToLoad.doResize);
        			if (photoToLoad.doResize)
        			{
		            
        				Pair<Integer, Integer> size = new Pair<Integer, Integer>(bitmap.getWidth(), bitmap.getHeight());
        				BaseLogger.getInstance(photoToLoad.imageView.getContext()).writeToLog("Size: " + size);
			    		Log.i("ImageLoader", "Size: (" + size.first + ", " + size.second + ")");
			    		photoToLoad.imageView.setTag(size);
			    		 
			    		//Set the dimension
			    		if (photoToLoad.imageView.getContext() != null)
			    		{
			    			ViewGroup.LayoutParams params = photoToLoad.imageView.getLayoutParams();
			    			params.height = ImageUtils.convertPxToDip(photoToLoad.imageView.getContext(), size.second);
			    			photoToLoad.imageView.setLayoutParams(params);
			    		}
        			} 
        		}
        		else
        		{
        			photoToLoad.imageView.setImageDrawable(null);
        		}
        	}
        	catch (Throwable th)
        	{
    			final Writer result = new StringWriter();
    			final PrintWriter printWriter = new PrintWriter(result);
    			th.printStackTrace(printWriter);
    			String exceptionAsString = result.toString();
    			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + th.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);

        	}
        }
    }

	/**
	 * hoursOld is ignored; only the memory cache is cleared and the file cache stays.
	 */
	public void clearCache(int hoursOld)
	{
        try
        {
            memoryCache.clear();

        }
        catch (Exception e)
        {

			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String exceptionAsString = result.toString();
			BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);
        }
	}
}
