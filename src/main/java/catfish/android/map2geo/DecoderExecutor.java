/*
 * Tries a chain of location decoders on one set of input arguments until one of them takes the
 * input, then reports a single result. Each decode call rebuilds the list. Readable .html files
 * from map2geo/decoder on external storage come first, ordered by order.cfg and then by name. The
 * fixed built-in decoder classes follow. execute starts the first decoder whose decode returns
 * true. Its asynchronous result is reposted to the shared handler. There, UNMATCHED advances
 * mIndex and resumes execute, while any other result goes to the callback given to setCallback.
 * mArgs, mIndex and mDecoders are shared by these steps, so a new decode call resets a run in
 * progress.
 */
package catfish.android.map2geo;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import catfish.android.lib.CFTextFileReader.CFTextFileReader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class DecoderExecutor {
	
//======================================================================================================================
// private
//======================================================================================================================
	/** context */
	private Context mContext;
	
	/** handler */
	private static Handler mHandler = new Handler();
	/**
	 * The no-argument Handler binds to the looper of the thread that loads this class, and every
	 * executor shares it.
	 */
	private Handler getMainThreadHandler() { return mHandler; }
	
	/** internal decoder entry type */
	protected static class DecoderEntry {
		/**
		 * An entry sets only one of clazz or file; execute checks clazz first.
		 */
		public Class<? extends LocationDecoder> clazz;
		public File file;
		
		public DecoderEntry(Class<? extends LocationDecoder> clazz) { this.clazz = clazz; }
		public DecoderEntry(File file) { this.file = file; }
	}
	
	/** built in decoder entries */
	private static final DecoderEntry[] sBuiltInDecoders = {
		new DecoderEntry(LocationDecoder_Google.class),
		new DecoderEntry(LocationDecoder_YahooJp.class),
		new DecoderEntry(LocationDecoder_Mapion.class),
		new DecoderEntry(LocationDecoder_MapsMe.class),
		new DecoderEntry(LocationDecoder_LatLng.class),
		new DecoderEntry(LocationDecoder_LatLng_Dms.class),
		new DecoderEntry(LocationDecoder_Geohash.class),
		new DecoderEntry(LocationDecoder_Gsi.class),
		new DecoderEntry(LocationDecoder_Bing_LatLng.class),
		new DecoderEntry(LocationDecoder_MapFan.class),
		new DecoderEntry(LocationDecoder_MapStr.class),
		new DecoderEntry(LocationDecoder_LocSma.class),
		new DecoderEntry(LocationDecoder_NaviTime.class),
		new DecoderEntry(LocationDecoder_DmapNavi.class),
		new DecoderEntry(LocationDecoder_Yandex.class),
		new DecoderEntry(LocationDecoder_Waze.class),
		new DecoderEntry(LocationDecoder_UsTopo.class),
		new DecoderEntry(LocationDecoder_Yelp.class),
		new DecoderEntry(LocationDecoder_4sq.class),
		new DecoderEntry(LocationDecoder_TJamInfo.class),
		new DecoderEntry(LocationDecoder_NaviCon.class),
		new DecoderEntry(LocationDecoder_OsmAnd.class),
		new DecoderEntry(LocationDecoder_Rakuten.class),
		new DecoderEntry(LocationDecoder_Travelko.class),
		new DecoderEntry(LocationDecoder_Sygic.class),
		new DecoderEntry(LocationDecoder_Namaa.class),
		new DecoderEntry(LocationDecoder_Jalan.class),
		new DecoderEntry(LocationDecoder_Booking.class),
		new DecoderEntry(LocationDecoder_Tripadvisor.class),
	};
	
	/** decoder entries */
	private DecoderEntry[] mDecoders;
	
	/** decoder index */
	private int mIndex = 0;
	
	/** args */
	private String[] mArgs;
	
	/** result callback */
	private LocationDecoder.OnResultCallback mOnResultCallback;

	/** decode result callback */
	private LocationDecoder.OnResultCallback mDecodeResultCallback = new LocationDecoder.OnResultCallback() {
		/** result callback - runnable */
		private ResultCallbackRunnable mRunnable = new ResultCallbackRunnable();
		/** result callback - runnable - implementation */
		class ResultCallbackRunnable implements Runnable {
			private LocationDecoder mLd;
			private int mResult;
			/**
			 * One runnable instance is reused for every result, and set returns it so it can be
			 * passed straight to post.
			 */
			public ResultCallbackRunnable set(LocationDecoder ld, int result) {
				mLd = ld;
				mResult = result;
				return this;
			}
			@Override
			public void run() {
				// Any result other than UNMATCHED ends the chain, and every result that is not
				// SUCCEEDED is reported as FAILED.
				if (mResult != LocationDecoder.UNMATCHED) {
					// completed
					LocationDecoderUtils.postCallback(mOnResultCallback, mLd, mResult == LocationDecoder.SUCCEEDED ? LocationDecoder.SUCCEEDED : LocationDecoder.FAILED);
				} else {
					// otherwise, move to next decoder
					mIndex++;
					// execute returns false once no later decoder accepts the input, so the
					// failure is reported against the last decoder that answered.
					if (!execute()) {
						LocationDecoderUtils.postCallback(mOnResultCallback, mLd, LocationDecoder.FAILED);
					}
				}
			}
		}
		
		/** result callback impl */
		@Override
		public void onResult(LocationDecoder ld, int result) {
			// Posting moves both the user callback and the start of the next decoder onto the
			// handler's thread.
			getMainThreadHandler().post(mRunnable.set(ld, result));
		}
	};

//======================================================================================================================
// public
//======================================================================================================================
	/** ctor */
	public DecoderExecutor(Context context) {
		mContext = context;
	}
	
	/** set callback */
	public void setCallback(LocationDecoder.OnResultCallback cb) {
		mOnResultCallback = cb;
	}
	
	/**
	 * @brief	decode
	 * */
	public boolean decode(String[] args) {
		// local
		mArgs = args;
		// Resetting the index makes each decode start at the first entry of the fresh list.
		mIndex = 0;
		
		// create decode entry list
		createDecoderList();
		
		// execute all available decoders
		return execute();
	}

	/** instantiate decoder */
	private LocationDecoder instantiateDecoder(Class<? extends LocationDecoder> clazz) {
		// Returning null on any failure lets execute skip this entry and move to the next one.
		if(clazz==null) { return null; }
		try {
			return clazz.newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

//======================================================================================================================
// private
//======================================================================================================================
	/** create decoder list */
	private void createDecoderList() {
		// external file list
		File[] fileList = createFileList();
		// A null list, meaning the directory is unreadable, leaves only the built-in decoders.
		int fileCount = (fileList!=null) ? fileList.length : 0;
		// built in
		int builtInCount = sBuiltInDecoders.length;
		// total
		mDecoders = new DecoderEntry[fileCount + builtInCount];
		// external
		for(int i=0; i<fileCount; i++) {
			// External script files fill the front of the array, so they are tried before every
			// built-in decoder.
			mDecoders[i] = new DecoderEntry(fileList[i]);
		}
		// internal
		for(int i=0; i<builtInCount; i++) {
			mDecoders[i+fileCount] = sBuiltInDecoders[i];
		}
	}
	
	/** create file list */
	private File[] createFileList() {
    	final String PATH_DATA = "map2geo";
    	final String PATH_SUB = "decoder";

    	// external root directory
		File data = new File(Environment.getExternalStorageDirectory(), PATH_DATA);
		
		// root/decoder directory
		File dir = new File(data, PATH_SUB);
		if(!dir.canRead() || !dir.isDirectory()) {
	    	return null;
	    }
    	
    	// filter
    	final FileFilter filter = new FileFilter() {
    		@Override
    		public boolean accept(File pathname) {
    			final boolean valid_file = pathname.isFile() && pathname.canRead();
    			// The pattern needs at least one character before ".html" and is case-sensitive,
    			// so ".html" and "x.HTML" are rejected.
    			final boolean valid_name = pathname.getName().matches(".+\\.html");
    			return valid_file && valid_name;
			}
    	};
    	
    	// file list
    	File[] fileList = dir.listFiles(filter);
    	
    	// cfg specified order list
    	final ArrayList<String> order = new ArrayList<String>();
    	// Each line of order.cfg is trimmed and collected, and returning true asks the reader to
    	// keep going.
    	new CFTextFileReader(new File(dir, "order.cfg")) {
			@Override
			public boolean onReadLine(String line) {
				// add specified name list
				order.add(line.trim());
				return true;
			}
    	}.read();
    	
    	// apply order
    	int move = 0;
    	int count = fileList.length;
    	// move counts the files already placed. Each listed name found at or after move is swapped
    	// into slot move. For example, files [a,b,c] with order [c,a] become [c,b,a] and then
    	// [c,a,b], with move ending at 2. Names that are unknown or repeated are skipped.
    	for(String name : order) {
    		if(move >= count) {
    			break;
    		}
    		for(int i=move; i<count; i++) {
    			if(name.equals(fileList[i].getName())) {
    				if(i > move) {
    					File tmp = fileList[move];
    					fileList[move] = fileList[i];
    					fileList[i] = tmp;
    				}
    				move++;
    				break;
    			}
    		}
    	}
    	
    	// fallback: name order
    	Arrays.sort(fileList, move, count, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				final String name1 = o1.getName();
				final String name2 = o2.getName();
				return name1.compareTo(name2);
			}
		});
    	return fileList;
	}
    
	/** executor : executes decode processing */
	private boolean execute() {
		// An empty list makes decode return false, with no callback.
		if ((mDecoders == null) || (mDecoders.length==0)) {
			return false;
		}
		int count = mDecoders.length;
		// The loop continues from the current mIndex, so after an UNMATCHED result it carries on
		// from the next entry.
		for (; mIndex < count; ) {
			LocationDecoder ld = null;
			// A decode that returns true has taken the input, and its result arrives later through
			// mDecodeResultCallback.
			DecoderEntry entry = mDecoders[mIndex];
			
			// instanciate
			if(entry.clazz!=null) {
				ld = instantiateDecoder(entry.clazz);
			} else if(entry.file!=null) {
				// File entries are run through the JavaScript decoder, which gets the context and
				// the script file.
				ld = new LocationDecoder_JavaScript(mContext, entry.file);
			}
			
			// decode ?
			if((ld != null) && ld.decode(mArgs, mDecodeResultCallback)) {
				// decoding
				return true;
			}
			
			// next decoder
			mIndex++;
		}
		// Every remaining entry either failed to load or declined the input.
		return false;
	}

}
