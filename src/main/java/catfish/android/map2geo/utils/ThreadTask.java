package catfish.android.map2geo.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a new thread and delivers its int result to onPostExecute or onCancelled
 * on the main looper. execute creates the handler both callbacks post through, so it must come
 * first. cancel only sets a flag that is read before the thread starts and after the work returns;
 * the running work is not interrupted.
 */
public abstract class ThreadTask<T> {

	protected Thread mThread = null;
	protected Handler mCallerThreadHandler = null;
	/**
	 * Stays -1 when the task is cancelled before execute, so onCancelled receives -1.
	 */
	protected int mThreadResult = -1;
	/**
	 * Volatile because cancel may be called on one thread while the worker thread reads the flag.
	 */
	protected volatile boolean mCancelled = false;

	public void execute(final T... param) {
		// Callbacks always land on the main thread, whichever thread called execute.
		mCallerThreadHandler = new Handler(Looper.getMainLooper());
		// Cancelled before it started: onCancelled is posted and no work runs.
		if (mCancelled) {
			_onCancelled(mThreadResult);
			return;
		}
		mThread = new Thread() {
			public void run() {
				mThreadResult = doInBackground(param);
				if (mCancelled) {
					_onCancelled(mThreadResult);
				} else {
					_onPostExecute(mThreadResult);
				}
			};
		};
		mThread.start();
	}

	protected abstract int doInBackground(final T... param);

	public void cancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	protected void onPostExecute(int result) {
	}

	protected void onCancelled(int result) {
	}

	/**
	 * Called on the worker thread; posting moves the subclass callback onto the main thread.
	 */
	private void _onPostExecute(final int result) {
		if (mCallerThreadHandler == null) {
			// 尚未调用execute()
			return;
		}
		mCallerThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				onPostExecute(result);
			}
		});
	}

	private void _onCancelled(final int result) {
		if (mCallerThreadHandler == null) {
			// 尚未调用execute()
			return;
		}
		mCallerThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				onCancelled(result);
			}
		});
	}

}
