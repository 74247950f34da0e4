/*
 * Defines the base for decoders that turn shared text or map URLs into a location, plus the value
 * types they fill in. A subclass's decode takes the shared strings and a callback and returns
 * false when it cannot go on; the Bing and Booking decoders then report a result code through the
 * callback, after which getGeoInfo and getUrl expose what was found. GeoInfo holds one point with
 * an optional zoom, label and snippet, and an ordered list of WayPoints. LatLng holds degrees and
 * converts them to milliseconds of arc or a degrees-minutes-seconds string. Subclasses that need
 * slow work call startAsyncDecode, which runs their asyncDecode override in a ThreadTask and posts
 * its return value to the callback.
 */
package catfish.android.map2geo;

import android.net.Uri;

import catfish.android.map2geo.utils.ThreadTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public abstract class LocationDecoder {
	/**
	 * Zoom level that GeoInfo.getZoom falls back to when no positive zoom was set.
	 */
	public static final int DEFAULTZOOM = 18;

	/**
	 * Result codes passed to OnResultCallback.onResult; startAsyncDecode reports FAILED when its
	 * task is cancelled.
	 */
	public static final int SUCCEEDED = 0;
	public static final int UNMATCHED = 1;
	public static final int FAILED = -1;

	/**
	 * Receives the decoder itself, so one callback can serve several decoders and read getGeoInfo
	 * from the one that finished.
	 */
	static public interface OnResultCallback {
		void onResult(final LocationDecoder decoder, final int result);
	}

	static public class WayPoint {
		public LatLng latlng;
		public String label;

		public WayPoint() {
		}

		public WayPoint(LatLng inlatlng, String inlabel) {
			latlng = inlatlng;
			label = inlabel;
		}

		/**
		 * If src is null both fields stay null; otherwise latlng is always a fresh LatLng, and a
		 * null src.latlng becomes (0.0, 0.0), so hasLatLng then returns true.
		 */
		public WayPoint(WayPoint src) {
			if(src != null) {
				latlng = new LatLng(src.latlng);
				if(src.label != null)
					label = new String(src.label);
			}
		}

		public WayPoint(String _label) {
			label = _label;
		}

		public boolean hasLatLng() {
			return latlng != null;
		}
		public boolean hasLabel() {
			return label != null;
		}

		public double getLat() {
			return latlng != null ? latlng.latitude : 0.0;
		}
		public double getLng() {
			return latlng != null ? latlng.longitude : 0.0;
		}
		/**
		 * Converts degrees to milliseconds of arc (3,600,000 per degree), truncating toward zero;
		 * 35.5 becomes 127,800,000. With no latlng the result is 0.
		 */
		public int getLatMs() {
			return latlng != null ? (int)(latlng.latitude*60.0*60.0*1000.0) : 0;
		}
		public int getLngMs() {
			return latlng != null ? (int)(latlng.longitude*60.0*60.0*1000.0) : 0;
		}
		public String getLabel() {
			return label == null ? "" : label;
		}
		/**
		 * URLEncoder turns spaces into '+', so they are rewritten as %20; a literal plus in the
		 * label is already encoded as %2B and is left alone. If UTF-8 is unsupported, the raw
		 * label is returned.
		 */
		public String getEncodedLabel() {
			if(label == null)
				return null;
			try {
				return URLEncoder.encode(label, "UTF-8").replaceAll("\\+", "%20");
			}
			catch (UnsupportedEncodingException e) {
				return label;
			}
		}
	}

	static public class GeoInfo {
		public LatLng latlng;
		public double zoom;
		public String label;
		public String snippet;

		public ArrayList<WayPoint> route;		// via-> last elem destination

		public String url;

		// 以下はloaderが直接起動したい場合に使う
		public String packageName;
		public String className;
		public String intentAction;

		public GeoInfo() {
			// default「ズームなし」なので
			zoom = -1;
			packageName = null;
			className = null;
			intentAction = null;
			route = null;
		}

		/**
		 * Takes the zoom as given; the other constructors start at -1, which means no zoom.
		 */
		public GeoInfo(LatLng inlatlng, double inzoom, String inlabel, String insnippet) {
			latlng = inlatlng;
			zoom = inzoom;
			label = inlabel;
			snippet = insnippet;

			packageName = null;
			className = null;
			intentAction = null;
			route = null;
		}

		public GeoInfo(String inlabel) {
			zoom =  -1;
			label = inlabel;

			packageName = null;
			className = null;
			intentAction = null;
			route = null;
		}

		public boolean hasLatLng() {
			return latlng != null;
		}
		/**
		 * A zoom counts as set only when it is positive; -1 from the constructors, 0 and negatives
		 * all mean none, and getZoom then substitutes DEFAULTZOOM.
		 */
		public boolean hasZoom() {
			return !(zoom <= 0);
		}
		public boolean hasLabel() {
			return label != null;
		}
		public boolean hasSnippet() {
			return snippet != null;
		}

		public double getZoom() {
			return zoom <= 0 ? DEFAULTZOOM : zoom;
		}
		public double getLat() {
			return latlng != null ? latlng.latitude : 0.0;
		}
		public double getLng() {
			return latlng != null ? latlng.longitude : 0.0;
		}
		public String getRawLabel() {
			return label == null ? "" : label;
		}
		public String getLabel() {
			// Returns the label URI-encoded through Uri.encode, while getRawLabel returns it
			// unchanged; both give an empty string for null.
			return label != null ? Uri.encode(label) : "";
		}
		public String getSnippet() {
			return snippet == null ? "" : snippet;
		}

		public GeoInfo setLatLng(LatLng inlatlng) {
			latlng = inlatlng;
			return this;
		}
		public GeoInfo setZoom(double inzoom) {
			zoom = inzoom;
			return this;
		}
		/**
		 * setLat and setLng create a (0,0) point on first use, so setting only one axis leaves the
		 * other at 0.0, which LatLng.isValid rejects.
		 */
		public GeoInfo setLat(double inlat) {
			if(latlng == null)
				latlng = new LatLng(0.0, 0.0);
			latlng.latitude = inlat;
			return this;
		}
		public GeoInfo setLng(double inlng) {
			if(latlng == null)
				latlng = new LatLng(0.0, 0.0);
			latlng.longitude = inlng;
			return this;
		}
		public GeoInfo setLabel(String inlabel) {
			label = inlabel;
			return this;
		}
		public GeoInfo setSnippet(String insnippet) {
			snippet = insnippet;
			return this;
		}
		public boolean isRoute() {
			return route != null;
		}
		public int getWayPointCount() {
			return route == null ? 0 : route.size();
		}
		/**
		 * Returns null instead of throwing when there is no route or the index is out of range.
		 */
		public WayPoint getWayPoint(int index) {
			if(route == null) return null;
			if(index < 0 || index >= route.size()) return null;
			return route.get(index);
		}
		public void addWayPoint(LatLng inlatlng, String inlabel) {
			addWayPoint(new WayPoint(inlatlng, inlabel));
		}
		/**
		 * The list is created lazily, so isRoute stays false until the first waypoint is added;
		 * points keep their insertion order.
		 */
		public void addWayPoint(WayPoint wayPoint) {
			if(route == null) {
				route = new ArrayList<WayPoint>();
			}
			route.add(wayPoint);
		}
		public boolean hasUrl() {
			return url != null;
		}

		public GeoInfo setUrl(String inurl) {
			url = inurl;
			return this;
		}
	}

	static public class LatLng {
		public double latitude;
		public double longitude;

		public LatLng() {
			latitude = 0.0;
			longitude = 0.0;
		}
		public LatLng(double lat, double lng) {
			latitude = lat;
			longitude = lng;
		}

		public LatLng(LatLng src) {
			if(src != null) {
				latitude = src.latitude;
				longitude = src.longitude;
			}
		}

		/**
		 * A point is valid only when both coordinates are nonzero, so a point exactly on the
		 * equator or the prime meridian is rejected; the parsers in LocationDecoderUtils follow
		 * the same zero-means-missing rule.
		 */
		public boolean isValid() {
			return latitude != 0.0 && longitude != 0.0;
		}

		static final double NPI = Math.PI;
		static final double NDEGreeD = 180;
		static final double NDEGreeD2 = 360;
		/**
		 * asin(sin x) folds latitude into [-90, 90] by reflecting past the poles (100 becomes 80),
		 * and atan(tan(x/2))*2 wraps longitude into (-180, 180) (190 becomes -170).
		 */
		public LatLng normalize() {
			latitude = Math.asin(Math.sin(latitude*NPI/NDEGreeD)) * NDEGreeD/NPI;
			longitude = Math.atan(Math.tan(longitude*NPI/NDEGreeD2)) * NDEGreeD2/NPI;
			return this;
		}

		public void swap() {
			double tmp = latitude;
			latitude = longitude;
			longitude = tmp;
		}

		/**
		 * Each new coordinate depends on both old ones, so the new latitude is held in a local
		 * until longitude has been computed from the old latitude; worldToJp uses coefficients of
		 * nearly the same size and the opposite sign.
		 */
		public void jpToWorld() {
			double lat = latitude - 0.00010695*latitude + 0.000017464*longitude + 0.0046017;
			longitude = longitude - 0.000046038*latitude - 0.000083043*longitude + 0.01004;
			latitude = lat;
		}
		public void worldToJp() {
			double lat = latitude + 0.000106961*latitude - 0.000017467*longitude - 0.004602017;
			longitude = longitude + 0.000046047*latitude + 0.000083049*longitude - 0.010041046;
			latitude = lat;
		}
		public int getLatMs() {
			return (int)(latitude*3600000.0);
		}

		public int getLngMs() {
			return (int)(longitude*3600000.0);
		}

		@Override
		public String toString() {
			return Double.toString(latitude) + ", " + Double.toString(longitude);
		}
		// 便利ユーティリティ
		public String toDmsString() {
			return degreeToDmsString(latitude) + ", " + degreeToDmsString(longitude);
		}
		/**
		 * Splits degrees into whole degrees, whole minutes and seconds to one decimal: 35.6895
		 * gives 0.6895*60 = 41.37, so 41 minutes, then 0.37*60 = 22.2 seconds, printed as
		 * 35°41′22.2. String.format uses the default locale, so the decimal separator can vary.
		 */
		static public String degreeToDmsString(double degree) {
			// Truncating toward zero leaves a fraction with the input's sign, which is made
			// positive before minutes and seconds are taken.
			double d = (int)(degree >= 0.0 ? Math.floor(degree) : Math.ceil(degree));
			degree -= d;
			int deg = (int) d;
			// Between -1 and 0 the whole degrees are 0, so the sign is written on its own.
			String sign = (deg == 0 && degree < 0.0) ? "-" : "";
			if(degree < 0.0) degree = -degree;
			degree *= 60;
			d = Math.floor(degree);
			int min = (int)d;
			degree -= d;
			degree *= 60;
			return sign + Integer.toString(deg) + "\u00b0" + Integer.toString(min) + "\u2032" + String.format("%.1f",degree);
		}


	}

	public abstract boolean decode(String[] args, OnResultCallback cb);
	public abstract GeoInfo getGeoInfo();
	public abstract String getUrl();

	/**
	 * The field is read once into a local, so the null check and cancel act on the same task even
	 * if a callback clears mAsyncTask in between; nothing happens when no task is running.
	 */
	public void cancelAsyncDecode() {
		ThreadTask<Void> task = mAsyncTask;
		if(task != null)
			task.cancel();
	}


	/**
	 * Set by startAsyncDecode and cleared when the task either finishes or is cancelled.
	 */
	private ThreadTask<Void> mAsyncTask = null;

	/**
	 * Each call replaces mAsyncTask, so cancelAsyncDecode reaches only the latest task. The
	 * callback gets FAILED on cancel and asyncDecode's value otherwise; both paths go through
	 * postCallback, which ignores a null callback.
	 */
	protected void startAsyncDecode(final OnResultCallback cb) {
		mAsyncTask = new ThreadTask<Void>() {
			protected int doInBackground(Void... params) {
				return asyncDecode();
			}
			@Override
			protected void onCancelled(int result) {
				mAsyncTask = null;
				LocationDecoderUtils.postCallback(cb, LocationDecoder.this, FAILED);
			}

			@Override
			protected void onPostExecute(int result) {
				mAsyncTask = null;
				LocationDecoderUtils.postCallback(cb, LocationDecoder.this, result);
			}
		};
		mAsyncTask.execute((Void)null);
	}

	/**
	 * Default for subclasses that never start an async decode.
	 */
	protected int asyncDecode() {
		return FAILED;
	}
}
