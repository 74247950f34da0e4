package catfish.android.map2geo;

import android.content.Context;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

// 最近使用履歴クラス

public class Mru {

	// MRUアイテム
	public static class MruItem {
		public String packageName; // パッケージ名
		public String className; // クラス名
		public boolean sticky = false; // スティッキーフラグ

		/**
		 * コンストラクタ
		 * 
		 * @param packageName
		 *            パッケージ名
		 */
		public MruItem(String packageName) {
			this.packageName = packageName != null ? packageName : "";
		}

		/**
		 * コンストラクタ
		 * 
		 * @param packageName
		 *            パッケージ名
		 * @param className
		 *            クラス名
		 */
		public MruItem(String packageName, String className) {
			this(packageName);
			this.className = className != null ? className : "";
		}

		/**
		 * コンストラクタ
		 * 
		 * @param packageName
		 *            パッケージ名
		 * @param className
		 *            クラス名
		 * @param sticky
		 *            スティッキーフラグ
		 */
		public MruItem(String packageName, String className, boolean sticky) {
			this(packageName, className);
			this.sticky = sticky;
		}
	}

	/**
	 * Holds one Mru per history id, created lazily by getInstance and reused afterwards.
	 */
	private static SparseArray<Mru> sInstances = new SparseArray<Mru>();

	private static Context sContext = null;
	private int mMruMax = 32; // 最近使用履歴のサイズ

	private String mFileName = "mru.txt"; // 履歴ファイル名
	private File mFile = new File(mFileName);
	private LinkedList<MruItem> mList; // 履歴

	/**
	 * コンストラクタ（※プライベートメソッドですので、シングルトンとしてインスタンスを取得してください）
	 * 
	 * @param id
	 *            履歴ID
	 */
	private Mru(int id) {
		mList = new LinkedList<MruItem>();
		mFileName = "mru" + id + ".txt";
		// Uses sContext, so initialize must run before the first getInstance; getInstance refuses
		// to construct until it has.
		mFile = new File(sContext.getFilesDir(), mFileName);
	}

	/**
	 * 初期化
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void initialize(Context context) {
		sContext = context;
	}

	/**
	 * インスタンスを取得
	 * 
	 * @param id
	 *            履歴ID
	 * @return インスタンス
	 */
	public static Mru getInstance(int id) {
		// Returns null until initialize has been called, and for negative ids.
		if (sContext == null || id < 0) {
			return null;
		}

		Mru mru = sInstances.get(id);
		if (mru == null) {
			mru = new Mru(id);
			sInstances.put(id, mru);
		}

		return mru;
	}

	/**
	 * MRUアイテム数を取得
	 * 
	 * @return アイテム数
	 */
	public int size() {
		return mList.size();
	}

	/**
	 * MRUを検索
	 * 
	 * @param packageName
	 *            パッケージ名
	 * @param className
	 *            クラス名
	 * @return あれば位置。無ければ負の値。
	 */
	public int search(String packageName, String className) {
		int pos = 0;

		if (packageName == null) {
			return -1;
		}

		if (className == null) {
			className = "";
		}

		for (MruItem item : mList) {
			if (item.packageName.equals(packageName)
					&& item.className.equals(className)) {
				return pos;
			}
			pos++;
		}

		return -1;
	}

	/**
	 * MRUを設定
	 * 
	 * @param packageName
	 *            パッケージ名
	 * @param className
	 *            クラス名
	 */
	public void set(String packageName, String className) {
		int pos;

		if (packageName == null) {
			return;
		}

		pos = search(packageName, className);
		// An entry already at the front needs no change; an existing entry is moved rather than
		// duplicated, so the count stays the same and no truncation is needed.
		if (pos == 0) {
			return;
		} else if (pos < 0) {
			// New entries always start non-sticky.
			mList.addFirst(new MruItem(packageName, className));
			trunc(mMruMax);
		} else {
			mList.addFirst(mList.remove(pos));
		}
	}

	/**
	 * MRUアイテムを取得
	 * 
	 * @param index
	 *            位置
	 * @return アイテム
	 */
	public MruItem get(int index) {
		return mList.get(index);
	}

	/**
	 * MRUアイテムを削除
	 * 
	 * @param index
	 *            位置
	 */
	public void remove(int index) {
		mList.remove(index);
	}

	/**
	 * MRUアイテムを切り詰め
	 * 
	 * @param maxCount
	 *            数
	 */
	private void trunc(int maxCount) {
		// Only non-sticky items count toward maxCount, and sticky items are never removed. With
		// maxCount 32, three sticky items and 33 others, one non-sticky item (the last) is dropped
		// and 35 remain.
		int count = 0;
		int i;

		for (i = 0; i < mList.size(); i++) {
			if (!mList.get(i).sticky) {
				if (count < maxCount) {
					count++;
				} else {
					mList.remove(i);
					// Stays on the same index because remove shifted the following items down.
					i--;
				}
			}
		}
	}

	/**
	 * 履歴を読み込む
	 */
	public void load() {
		// Replaces the current list; if the file is missing or unreadable, the list ends up empty.
		clear();
		read();
	}

	/**
	 * 履歴を保存する
	 */
	public void save() {
		write();
	}

	/**
	 * 履歴をクリア
	 */
	public void clear() {
		mList.clear();
	}

	/**
	 * 履歴を読み込む
	 * 
	 * @return 成功時にtrueを返す
	 */
	private boolean read() {
		if (mFile == null || !mFile.isFile() || !mFile.canRead()) {
			return false;
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(mFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			return false;
		}

		return read(br);
	}

	/**
	 * 履歴を読み込む
	 * 
	 * @param br
	 *            リーダ
	 * @return 成功時にtrueを返す
	 */
	private boolean read(BufferedReader br) {
		String line = null;

		if (br == null) {
			return false;
		}

		boolean result = true;
		do {
			try {
				line = br.readLine();
				if (line != null) {
					parseLine(line);
				}
			} catch (IOException e) {
				// 読み込み失敗で終了
				line = null;
				result = false;
			}
		} while (line != null);

		try {
			br.close();
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * 一行解析
	 * 
	 * @param line
	 *            行
	 */
	private void parseLine(String line) {
		String[] wk;

		// パッケージ名\tクラス名\tスティッキーフラグ
		wk = line.split("\t");

		// A one-field line gets no class name.
		if (wk.length == 1) {
			// パッケージ名
			mList.addLast(new MruItem(wk[0]));
		}

		// write always emits three fields, so the shorter forms only come from other sources.
		// split drops trailing empty fields, so "pkg\t" yields one field.
		if (wk.length == 2) {
			// パッケージ名、クラス名
			mList.addLast(new MruItem(wk[0], wk[1]));
		} else if (wk.length >= 3) {
			// パッケージ名、クラス名、スティッキーフラグ
			int sticky = parseInt(wk[2], 0);

			// Any nonzero integer means sticky; an unparsable flag counts as not sticky.
			mList.addLast(new MruItem(wk[0], wk[1], sticky != 0));
		}
	}

	/**
	 * 文字列を解析
	 * 
	 * @param str
	 *            文字列
	 * @param defVal
	 *            省略値
	 * @return 値
	 */
	private int parseInt(String str, int defVal) {
		int ret;

		if (str == null) {
			return defVal;
		}

		try {
			ret = Integer.parseInt(str);
		} catch (Throwable e) {
			ret = defVal;
		}

		return ret;
	}

	/**
	 * 履歴を書き込む
	 * 
	 * @return 成功時にtrueを返す
	 */
	private boolean write() {
		if (mFile == null) {
			return false;
		}

		// A file that does not exist yet is allowed; FileWriter creates it, and it truncates an
		// existing one.
		if (mFile.exists() && (!mFile.isFile() || !mFile.canWrite())) {
			return false;
		}

		return write(mFile);
	}

	/**
	 * 履歴を書き込む
	 * 
	 * @param file
	 *            ファイル
	 * @return 成功時にtrueを返す
	 */
	private boolean write(File file) {
		if (file == null) {
			return false;
		}

		BufferedWriter bw;
		try {
			FileWriter fw = new FileWriter(file);
			bw = new BufferedWriter(fw);
		} catch (IOException e) {
			return false;
		}

		return write(bw);
	}

	/**
	 * 履歴を書き込む
	 * 
	 * @param bw
	 *            ライタ
	 * @return 成功時にtrueを返す
	 */
	private boolean write(BufferedWriter bw) {
		if (bw == null) {
			return false;
		}

		try {
			// Each line must match parseLine's layout; a tab inside a name would shift the fields
			// on reload.
			for (MruItem item : mList) {
				// パッケージ名\tクラス名\tスティッキーフラグ
				bw.write(item.packageName + "\t");
				if (item.className != null) {
					bw.write(item.className);
				}
				if (item.sticky) {
					bw.write("\t1");
				} else {
					bw.write("\t0");
				}
				bw.newLine();
			}

			bw.close();
		} catch (IOException e) {
			// The writer is closed on failure too, so the file handle is not leaked.
			try {
				bw.close();
			} catch (IOException e2) {
			}
			return false;
		}

		return true;
	}

	/**
	 * スティッキーフラグをセット
	 * 
	 * @param index
	 *            アイテムの位置
	 * @param sticky
	 *            スティッキーフラグ
	 */
	public void setSticky(int index, boolean sticky) {
		mList.get(index).sticky = sticky;
	}

	/**
	 * スティッキーかどうか取得
	 * 
	 * @param index
	 *            アイテムの位置
	 * @return スティッキーフラグ
	 */
	public boolean isSticky(int index) {
		return mList.get(index).sticky;
	}

}
