/*
 * Holds INI-style text as an ordered map from section name to a list of key/value entries, plus a
 * current-section pointer that setValue, setComment, getEntry, removeKey and the typed getters all
 * act on. Reading from a file, an app asset or any BufferedReader clears the map, passes each
 * trimmed line through parseLine, which treats it as a section header, a comment or blank line, or
 * a key=value pair, then reselects the default "" section. Writing emits the "" section first
 * without a header, then every other section in insertion order. selectSection on an unknown name
 * leaves no current section, so value calls then do nothing or return their defaults.
 */
package catfish.android.lib.CFIniFile;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class CFIniFile {

    /**
     * One line of a section: either a key/value pair, or a comment or blank line whose key is ';'
     * plus the section size at insertion and whose value is the whole trimmed line.
     */
    public static class Entry {
        public String key;
        public String value;

        public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private File mFile = null;
    private boolean mDuplicatable = false;   // true だとキーの重複を許す（重複削除しない）
    /**
     * Insertion-ordered, so sections are written back in first-seen order; the "" key holds lines
     * that come before any header.
     */
    private LinkedHashMap<String, ArrayList<Entry>> mSections = new LinkedHashMap<String, ArrayList<Entry>>();
    /**
     * Same list object as the map's entry, so adding to it updates mSections directly; null after
     * selectSection of an unknown name.
     */
    private ArrayList<Entry> mSection;

    /**
     * Both constructors create the default "" section and make it current, so values can be set
     * before any read.
     */
    public CFIniFile(File file) {
        this.mFile = file;
        setSection("");
    }
    public CFIniFile(String path) {
        this.mFile = new File(path);
        setSection("");
    }
    public void setPath(String path) {
        mFile = new File(path);
    }
    /**
     * With duplicates allowed, setValue always appends, so repeated keys all survive and are
     * written back, while getEntry and the getters see only the first.
     */
    public static CFIniFile createDuplicatable(File file) {
        CFIniFile inifile = new CFIniFile(file);
        inifile.mDuplicatable = true;
        return inifile;
    }
    public static CFIniFile createDuplicatable(String path) {
        CFIniFile inifile = new CFIniFile(path);
        inifile.mDuplicatable = true;
        return inifile;
    }

    /**
     * Returns the longest leading part Long.decode can take: an optional sign, an optional "0x",
     * "0X" or "#" prefix, then digits, plus a-f only after a hex prefix, e.g. "0x1Fz" gives "0x1F"
     * and "-12 px" gives "-12"; a lone sign gives "-", which decode rejects.
     */
    private String getLongString(String txt) {
        int length = txt.length();
        if (length == 0)
            return "";       // 空
        // long 型文字列を取り出す
        int i = 0;
        char prefix = txt.charAt(i);
        if (prefix == '+' || prefix == '-') {
            ++i;
        }
        char c = 0;
        boolean radix16 = txt.startsWith("0x", i) || txt.startsWith("0X", i);
        if (radix16) {
            i += 2;
        } else {
            radix16 = txt.startsWith("#", i);
            if (radix16) {
                i += 1;
            }
        }
        for (; i < length; ++i) {
            c = txt.charAt(i);
            if (!('0' <= c && c <= '9') && !(radix16 && (('a' <= c && c <= 'f') || ('A' <= c && c <= 'F')))) {
                break;
            }
        }
        return txt.substring(0, i);
    }
    /**
     * Keeps an optional sign, then digits and dots, e.g. "3.5kg" gives "3.5"; "1.2.3" is kept
     * whole, so parseDouble throws and getDouble returns its default.
     */
    private String getDoubleString(String txt) {
        int length = txt.length();
        if (length == 0)
            return "";       // 空
        int i = 0;
        char c = 0;
        char prefix = txt.charAt(i);
        if (prefix == '+' || prefix == '-') {
            ++i;
        }
        for (; i < length; ++i) {
            c = txt.charAt(i);
            if (!('0' <= c && c <= '9') && !(c == '.')) {
                break;
            }
        }
        return txt.substring(0, i);
    }
    /**
     * Case-insensitive prefix match that returns the original-case text, e.g. "TRUE1" gives
     * "TRUE", which Boolean.parseBoolean accepts; anything else gives "".
     */
    private String getBooleanString(String txt) {
        String lower = txt.toLowerCase(Locale.getDefault());
        if (lower.startsWith("true")) {
            return txt.substring(0, 4);
        } else if (lower.startsWith("false")) {
            return txt.substring(0, 5);
        }
        return "";
    }

    public void clear() {
        mSections.clear();
        setSection("");     // デフォルトセクション追加
    }
    /**
     * Only an existing, readable regular file is opened; otherwise false is returned and the
     * loaded data is left as it was.
     */
    public boolean read() {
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
     * mFile's path is handed to AssetManager.open, so it names an asset, not a file system path.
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
    /**
     * Replaces all content rather than merging, and closes the reader in every case once it is
     * non-null.
     */
    public boolean read(BufferedReader br) {
        if (br != null) {
            mSections.clear();
            setSection("");     // デフォルトセクション追加
            String line = null;
            boolean result = true;
            do {
                try {
                    line = br.readLine();
                    if (line != null) {
                        parseLine(line);
                    }
                } catch(IOException e) {
                    // A read error ends reading; the lines read so far are kept.
                    line = null;
                    result = false;
                }
            } while(line != null);
            try {
                br.close();
            } catch(IOException e) {
                // 無視
            }
            // Parsing leaves the last header's section current; reselecting "" makes later lookups
            // start from the default section.
            selectSection("");
            return result;
        }
        return false;
    }
    public boolean write() {
        // A missing file is accepted so write can create it; an existing path must be a writable
        // regular file.
        if (mFile != null && (!mFile.exists() || (mFile.isFile() && mFile.canWrite()))) {
            return write(mFile);
        }
        return false;
    }
    public boolean write(String path) {
        return write(new File(path));
    }
    public boolean write(File file) {
        if (file == null) {
            return false;
        }
        FileWriter fw;
        try {
            fw = new FileWriter(file);
        } catch(IOException e) {
            return false;
        }
        return write(new BufferedWriter(fw));
    }
    /**
     * Closes the writer, so it cannot be reused after this call.
     */
    public boolean write(BufferedWriter bw) {
        if (bw == null) {
            return false;
        }
        boolean result = true;
        // The default section goes first and without a header, so its keys are read back into ""
        // rather than into a later section.
        if (!writeSection(bw, "")) {
            result = false;
        }
        // セクションが無くなるまで出力
        String section;
        // Each writeSection call selects its section, so afterwards the last non-empty title is
        // current, not the section selected before writing.
        String[] titles = getSectionList();
        for (int i = 0; i < titles.length; ++i) {
            section = titles[i];
            if (section != null && section.length() > 0) {
                if (!writeSection(bw, section)) {
                    result = false;
                }
            }
        }
        try {
            bw.close();
        } catch(IOException e) {
            // Closing flushes the buffer, so the file may be incomplete.
            result = false;
        }
        return result;
    }
    private boolean writeSection(BufferedWriter bw, String section) {
        if (bw == null || section == null) {
            return false;
        }
        selectSection(section);
        boolean result = false;
        boolean no_section = (section.length() == 0);
        try {
            if (!no_section) {
                bw.write("[" + section + "]");
                bw.newLine();
            }
            boolean no_keys = true;
            String key, value;
            for (Entry entry : this.mSection) {
                key = entry.key;
                value = entry.value;
                no_keys = false;
                // Keys beginning with ';' mark comment and blank-line entries from setComment, and
                // only their stored text is written.
                if (key.startsWith(";")) {
                    bw.write(value);
                } else {
                    bw.write(key + "=" + value);
                }
                bw.newLine();
            }
            // Separates a headed section that has entries from the next header.
            if (!no_section && !no_keys) {
                bw.newLine();
            }
            result = true;
        } catch(IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Order matters: "[a]" is tested as a header before anything else, and lines matching none of
     * the three, such as text with no '=' or starting with '=', are dropped.
     */
    private void parseLine(String line) {
        if (line != null) {
            line = line.trim();
            if (parseSection(line)) {
                return;
            }
            if (parseComment(line)) {
                return;
            }
            if (parseValue(line)) {
                return;
            }
        }
    }
    private boolean parseSection(String line) {
        if (line.startsWith("[") && line.endsWith("]")) {
            // "[net]" makes section "net" current, creating it if new; the inner name is not
            // trimmed, so "[ net ]" gives " net ".
            String section = line.substring(1, line.length() - 1);
            setSection(section);
            return true;
        }
        return false;
    }
    private boolean parseComment(String line) {
        // Blank lines are stored as comment entries so they are kept when writing.
        if (line.startsWith(";") || line.trim().length() == 0) {
            setComment(line);
            return true;
        }
        return false;
    }
    private boolean parseValue(String line) {
        // Splits at the first '=', so "url=a=b" gives key "url" and value "a=b"; i > 0 rejects
        // lines that start with '='.
        int i = line.indexOf("=");
        if (i > 0) {
            String key = line.substring(0, i).trim();
            if (key.length() > 0) {
                String value = line.substring(i + 1).trim();
                setValue(key, value);
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every section of the other object through setValue under this object's duplicate
     * rule, so a comment whose ';n' key matches one here replaces its text unless duplicates are
     * allowed; both objects end with their last section current.
     */
    public CFIniFile append(CFIniFile inifile) {
        if (inifile != null) {
            LinkedHashMap<String, ArrayList<Entry>> sections = inifile.mSections;
            Set<String> titles = sections.keySet();
            for (String title : titles) {
                inifile.selectSection(title);
                setSection(title);
                ArrayList<CFIniFile.Entry> entries = inifile.mSection;
                for (Entry entry : entries) {
                    setValue(entry.key, entry.value);
                }
            }
        }
        return this;
    }

    /**
     * Unlike selectSection, creates the section when the name is new.
     */
    public void setSection(String name) {
        mSection = mSections.get(name);
        if (mSection == null) {
            mSection = new ArrayList<Entry>();
            mSections.put(name, mSection);
        }
    }
    public void setComment(String comment) {
        if (mSection == null)
            return;
        int sz = mSection.size();
        // The third entry of a section gets key ";2", which keeps comment keys apart within a
        // section at insertion time.
        mSection.add(new Entry(";" + sz, comment));  // キーとして末尾に数値を付与
    }
    public void setValue(String key, String value) {
        if (mSection == null || key == null) {
            return;
        }
        if (mDuplicatable) {
            mSection.add(new Entry(key, value));
            return;
        }
        // Updates the first matching entry in place, so the key keeps its position in the section.
        Entry entry = getEntry(key);
        if (entry != null) {
            entry.value = value;
        } else {
            mSection.add(new Entry(key, value));    // 重複キーが無い時のみ追加
        }
    }
    /**
     * Removes every matching entry, duplicates included, from the current section only.
     */
    public void removeKey(String key) {
        if (mSection != null && key != null) {
            Iterator<Entry> it = mSection.iterator();
            Entry entry;
            while(it.hasNext()) {
                entry = it.next();
                if (entry.key.equals(key)) {
                    it.remove();
                }
            }
        }
    }
    public void selectSection(String name) {
        mSection = mSections.get(name);
    }
    /**
     * Returns the live list, so changes to it change the stored data.
     */
    public ArrayList<Entry> getSection() {
        return mSection;
    }
    public String[] getSectionList() {
        Set<String> keys = mSections.keySet();
        String[] sections = new String[keys.size()];
        int i = 0;
        for (String title : keys) {
            sections[i++] = title;
        }
        return sections;
    }
    /**
     * Includes the ";n" keys of comment and blank-line entries, in stored order.
     */
    public String[] getKeyList() {
        if (mSection == null) {
            return null;
        }
        String[] keys = new String[mSection.size()];
        int i = 0;
        for (Entry entry : mSection) {
            keys[i++] = entry.key;
        }
        return keys;
    }
    public Entry getEntry(String key) {
        if (mSection != null) {
            for (Entry entry : mSection) {
                if (entry.key.equals(key)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * "0x10 ; hex" gives 16, and "010" gives 8 because Long.decode reads a leading 0 as octal;
     * "08", "", or a missing key makes decode throw, so def is returned.
     */
    public long   getLong(String key, long def)          { try { return Long.decode(getLongString(getString(key))); } catch(Exception e) { return def; }}
    public double getDouble(String key, double def)      { try { return Double.parseDouble(getDoubleString(getString(key))); } catch(Exception e) { return def; }}
    /**
     * getBooleanString never returns null; a missing key or non-boolean text gives "", and then
     * def is returned.
     */
    public boolean getBoolean(String key, boolean def)   { String s = getBooleanString(getString(key)); return (s == null || s.isEmpty()) ? def : Boolean.parseBoolean(s); }
    /**
     * A key that is present with value "" returns "", not def; only a missing key, a null value or
     * no current section gives def.
     */
    public String getString(String key, String def)      { return (mSection == null) ? def : ((getEntry(key) == null) ? def : new String((getEntry(key).value != null) ? getEntry(key).value : def)); }

    public long    getLong(String key)                   { return getLong(key, 0); }
    public double  getDouble(String key)                 { return getDouble(key, 0.0); }
    public boolean getBoolean(String key)                { return getBoolean(key, false); }
    public String  getString(String key)                 { return getString(key, ""); }
}
