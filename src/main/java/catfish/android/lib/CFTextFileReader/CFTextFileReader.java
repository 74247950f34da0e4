/*
 * Reads text line by line for subclasses. read() or readFromAsset() opens the file or app asset
 * named by mFile and passes a BufferedReader to read(BufferedReader). That method gives each line
 * to onReadLine until the input ends, a read fails, or onReadLine returns false, and then closes
 * the reader.
 */
package catfish.android.lib.CFTextFileReader;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class CFTextFileReader {

    protected File mFile = null;

    public CFTextFileReader(File file) {
        this.mFile = file;
    }
    public CFTextFileReader(String path) {
        this.mFile = new File(path);
    }

    public void setPath(String path) {
        mFile = new File(path);
    }

    public boolean read() {
        // Only an existing, readable regular file is opened; otherwise false is returned without
        // calling onReadLine.
        if (mFile != null && mFile.isFile() && mFile.canRead()) {
            FileReader fr;
            try {
                fr = new FileReader(mFile);
            } catch(FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return read(new BufferedReader(fr));
        }
        return false;
    }

    /**
     * The path is handed to AssetManager.open, so it names an asset, not a file system path.
     */
    public boolean readFromAsset(Context context) {
        if (mFile != null) {
            AssetManager am = context.getAssets();
            InputStream is;
            try {
                is = am.open(mFile.getPath());
            } catch(IOException e) {
                return false;
            }
            InputStreamReader isr = new InputStreamReader(is);
            return read(new BufferedReader(isr));
        }
        return false;
    }

    public boolean read(BufferedReader br) {
        if (br != null) {
            String line = null;
            boolean result = true;
            do {
                try {
                    line = br.readLine();
                    if (line != null) {
                        // Returning false from onReadLine stops at once, so later lines are never
                        // read.
                        if (!onReadLine(line)) {
                            break;
                        }
                    }
                } catch(IOException e) {
                    // A read error ends reading.
                    line = null;
                    result = false;
                }
            } while(line != null);
            try {
                br.close();
            } catch(IOException e) {
                // 無視
            }
            // True even if reading stopped early. A failed readLine, a missing reader, or a file
            // that cannot be opened gives false.
            return result;
        }
        return false;
    }

    /**
     * Called once per line, without its line terminator, in file order; return true to keep
     * reading.
     */
    public abstract boolean onReadLine(String line);
}
