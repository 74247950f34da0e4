/*
 * Reads and writes a parameter string made of '!'-separated tokens, each an index, a one-letter
 * type and a value, as a tree of typed elements under one root GMatrix. parse splits the string
 * and hands the tokens to a Parser whose shared pointer walks them. A matrix token ('m') owns the
 * count of tokens that follow it, nested ones included, and a child Parser fills it and hands its
 * pointer back. build walks the tree and writes each element prefixed by '!', recomputing every
 * matrix count on the way. Getters follow a path of indexes through first matches, and put methods
 * create missing intermediate matrices and then append the new element.
 */
package catfish.android.lib.GoogleParameterBlock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleParameterBlock {

    /**
     * The one tree this block holds; parse and clear empty it in place, so elements obtained
     * earlier are no longer reachable from it afterwards.
     */
    private GMatrix mRoot = new GMatrix();

    public void clear(){
        mRoot.clear();
    }

    /**
     * Returns false for null or for any token that fails to parse, and the elements parsed before
     * the failing token stay in the tree. Splitting "!1m1!2i7" gives "", "1m1" and "2i7", and
     * GMatrix.parse skips the leading empty token.
     */
    public boolean parse(String params){
        mRoot.clear();
        if(params == null) return false;

        String[] pars = params.split("!");
        Parser parser = new Parser(mRoot,pars);
        return mRoot.parse(parser);
    }

    /**
     * Prints the tree to standard output, one line per element and four spaces per nesting level,
     * with no line for the root itself. The printed matrix counts are the size fields, so matrices
     * created by put methods show 0 until the next build.
     */
    public void dump(){
        if(mRoot == null) return;
        mRoot.dump(0,false);
    }

    /**
     * Writes the root's children without a header for the root, so a non-empty tree gives text
     * starting with '!' and an empty one gives an empty string. Parsing and then building does not
     * always return the same text: empty tokens are dropped, hex is lowercased, doubles lose
     * trailing zeros and matrix counts are recomputed.
     */
    public String build(){
        if(mRoot == null) return null;
        StringBuilder builder = new StringBuilder();
        mRoot.build(builder,false);
        return builder.toString();
    }

    public Boolean getBoolean(int...indexes){
        return mRoot != null ? mRoot.getBoolean(indexes) : null;
    }
    public String getString(int...indexes){
        return mRoot != null ? mRoot.getString(indexes) : null;
    }
    public String getZ(int...indexes){
        return mRoot != null ? mRoot.getZ(indexes) : null;
    }
    public Integer getInteger(int...indexes){
        return mRoot != null ? mRoot.getInteger(indexes) : null;
    }
    public Double getDouble(int...indexes){
        return mRoot != null ? mRoot.getDouble(indexes) : null;
    }
    public Long getUInteger(int...indexes){
        return mRoot != null ? mRoot.getUInteger(indexes) : null;
    }
    public Long getHex(int...indexes){
        return mRoot != null ? mRoot.getHex(indexes) : null;
    }
    /**
     * Returns every enum stored under the path, since repeated enum tokens with one index act as a
     * list of values.
     */
    public GEnum[] getEnum(int...indexes){
        return mRoot != null ? mRoot.getEnum(indexes) : null;
    }
    /**
     * False both when the path is missing and when no enum there has value v.
     */
    public boolean hasEnum(int v, int...indexes){
        return mRoot != null && mRoot.hasEnum(v,indexes);
    }

    public GMatrix[] getMatrix(int...indexes){
        return mRoot != null ? mRoot.getMatrix(indexes) : null;
    }
    public Element[] getElement(int...indexes){
        return mRoot != null ? mRoot.getElement(indexes) : null;
    }
    /**
     * Put methods append: an existing element at the same path is kept, and the typed getters keep
     * returning that earlier one.
     */
    public void putBoolean(boolean v,int ... indexes){
        if(mRoot != null) mRoot.putBoolean(v,indexes);
    }
    public void putString(String v,int ... indexes){
        if(mRoot != null) mRoot.putString(v,indexes);
    }
    public void putZ(String v,int ... indexes){
        if(mRoot != null) mRoot.putZ(v,indexes);
    }
    public void putInteger(int v,int ... indexes){
        if(mRoot != null) mRoot.putInteger(v,indexes);
    }
    public void putDouble(double v,int ... indexes){
        if(mRoot != null) mRoot.putDouble(v,indexes);
    }
    public void putUInteger(long v,int ... indexes){
        if(mRoot != null) mRoot.putUInteger(v,indexes);
    }
    public void putHex(long v,int ... indexes){
        if(mRoot != null) mRoot.putHex(v,indexes);
    }
    public void putEnum(int v,int ... indexes){
        if(mRoot != null) mRoot.putEnum(v,indexes);
    }
    public void putMatrix(int ... indexes){
        if(mRoot != null) mRoot.putMatrix(indexes);
    }
    public void putElement(Element elm,int ... indexes){
        if(mRoot != null) mRoot.putElement(elm,indexes);
    }


    /**
     * Parser class.
     * Used while parsing.
     */
    private class Parser {
        /**
         * Matrix that receives the elements this parser reads.
         */
        GMatrix mMatrix;
        /**
         * Index of the next token in params; nested parsers start from it, and the outer one takes
         * their final value back.
         */
        int pointer;
        String[] params;

        public Parser(GMatrix m,String[] list){mMatrix = m;params = list;pointer = 0;}
        /**
         * Used for a nested matrix: the same token array, starting at the outer parser's current
         * position.
         */
        public Parser(GMatrix m,String[] list,int ptr){mMatrix = m; params = list;pointer = ptr;}

        /**
         * Returns null once every token is consumed; otherwise it hands out the current token and
         * advances.
         */
        public String next(){
            if(params == null) return null;
            if(pointer >= params.length) return null;
            return params[pointer++];
        }

        /**
         * Splits a token into leading decimal digits (the index), one type letter and the rest
         * (the value), then builds the element for that letter. For "12i-3" the index is 12, the
         * letter 'i' and the value "-3". Any malformed part gives null.
         */
        public Element parseElement(String str){

            if(str == null) return null;
            int len = str.length();
            if(len == 0) return null;


            int i;
            for(i = 0;i < len;i++){
                if(str.charAt(i) < '0' || '9' < str.charAt(i)) break;
            }
            // No leading digits, or digits with no type letter after them as in "7", gives null.
            if(i == 0 || len <= i) return null;

            // A digit run too large for int makes parseInt throw NumberFormatException, which is
            // not caught here and leaves the enclosing parse by exception.
            int num = Integer.parseInt(str.substring(0, i));
            char c = str.charAt(i);
            String element = str.substring(i + 1);
            // Index 0 is rejected, so "0i5" fails.
            if(num <= 0) return null;

            Element result = null;
            switch(c){
                case 'b' : result = GBoolean.newInstance(num,element); break;
                case 's' : result = GString.newInstance(num,element); break;
                case 'z' : result = GZ.newInstance(num,element); break;
                case 'i' : result = GInteger.newInstance(num,element); break;
                case 'd' : result = GDouble.newInstance(num,element); break;
                case 'u' : result = GUInteger.newInstance(num,element); break;
                case 'h' : result = GHex.newInstance(num,element); break;
                case 'e' : result = GEnum.newInstance(num,element); break;
                case 'm' : {
                    GMatrix m = GMatrix.newInstance(num,element);
                    if(m == null) return null;
                    // The child parser reads the next m.size tokens into m. Copying its pointer
                    // back makes the outer loop resume after those tokens instead of reading them
                    // again as siblings.
                    Parser parser = new Parser(m,params,pointer);
                    boolean parsed = m.parse(parser,m.size);
                    pointer = parser.pointer;
                    if(!parsed) return null;
                    result = m;
                } break;
                // An unknown type letter leaves result null, which makes the whole parse fail.
                default: break;
            }

            return result;
        }

        public void addChild(Element elm){
            if(mMatrix != null) mMatrix.addChild(elm);
        }
    }

    /*-------------------------------------------------------------------
       Element Classes
     -------------------------------------------------------------------*/
    /**
     * Element class
     * contains index
     */
    public abstract static class Element {
        /**
         * Position key used for lookups; several children of one matrix may share it.
         */
        public int index = 0;
        /**
         * Each concrete element returns its type letter, and getters compare it before casting.
         */
        public char getId(){return 0;}
        /**
         * Only prints the indentation, four spaces per level; subclasses call it and then print
         * their own token.
         */
        public void dump(int d){
            for(int i = 0;i < d;i++){
                System.out.print("    ");
            }
        }
        public abstract void build(StringBuilder builder);
    }

    /**
     * Boolean Element class
     */
    public static class GBoolean extends Element {
        public boolean value = false;

        public GBoolean(int i,boolean b){index = i;value = b;}

        /**
         * Any integer text is accepted and nonzero means true, so "2" and "-1" read as true, but
         * build writes them back as 1.
         */
        static GBoolean newInstance(int i,String str){
            boolean b;
            try {
                int n = Integer.parseInt(str);
                b = n != 0;
            } catch (Throwable t) {
                return null;
            }
            return new GBoolean(i,b);
        }

        @Override
        public void dump(int d){
            super.dump(d);
            System.out.println(String.format("%db%d",index,(value) ? 1 : 0));
        }

        @Override
        public void build(StringBuilder builder) {
            builder.append(String.format("!%db%d",index,(value) ? 1 : 0));
        }

        @Override
        public final char getId(){return 'b';}
    }

    /**
     * String Element class
     * a parameter must not contain '!'
     */
    public static class GString extends Element {
        public String value = null;

        public GString(int i,String s){index = i;value = s;}

        static GString newInstance(int i,String str){
            return new GString(i,str);
        }

        @Override
        public void dump(int d){
            super.dump(d);
            System.out.println(String.format("%ds%s",index,value));
        }

        @Override
        public void build(StringBuilder builder) {
            // The value is written as stored; a null value comes out as the text "null".
            builder.append(String.format("!%ds%s",index,value));
        }

        @Override
        public final char getId(){return 's';}
    }

    /**
     * Z-String Element class
     */
    public static class GZ extends Element {
        /**
         * Handled the same way as GString; only the type letter 'z' differs.
         */
        public String value = null;

        public GZ(int i,String s){index = i;value = s;}

        static GZ newInstance(int i,String str){
            return new GZ(i,str);
        }

        @Override
        public void dump(int d){
            super.dump(d);
            System.out.println(String.format("%dz%s",index,value));
        }

        @Override
        public void build(StringBuilder builder) {
            builder.append(String.format("!%dz%s",index,value));
        }

        @Override
        public final char getId(){return 'z';}
    }

    /**
     * Integer Element class
     */
    public static class GInteger extends Element {
        public int value = 0;

        public GInteger(int i,int n){index = i;value = n;}

        /**
         * A value that is not a decimal int, or is out of int range, gives null and so fails the
         * whole parse.
         */
        static GInteger newInstance(int i,String str){
            int n;
            try {
                n = Integer.parseInt(str);
            } catch (Throwable t) {
                return null;
            }
            return new GInteger(i,n);
        }

        @Override
        public void dump(int d){
            super.dump(d);
            System.out.println(String.format("%di%d",index,value));
        }

        @Override
        public void build(StringBuilder builder) {
            builder.append(String.format("!%di%d",index,value));
        }

        @Override
        public final char getId(){return 'i';}
    }

    /**
     * Double Element class
     * A display digit was set to 8
     */
    public static class GDouble extends Element {
        public double value = 0.0;

        public GDouble(int i,double n){index = i;value = n;}

        static GDouble newInstance(int i,String str){
            double n;
            try {
                n = Double.parseDouble(str);
            } catch (Throwable t) {
                return null;
            }
            return new GDouble(i,n);
        }

        @Override
        public void dump(int d){
            super.dump(d);
            System.out.println(String.format("%dd%s",index,floatString(value)));
        }

        @Override
        public void build(StringBuilder builder) {
            builder.append(String.format("!%dd%s",index,floatString(value)));
        }

        /**
         * Formats with eight decimals, then strips trailing zeros, and the dot too when no decimal
         * is left. 1.5 gives "1.50000000" and then "1.5"; 2.0 gives "2.00000000" and then "2". The
         * format rounds digits past the eighth decimal.
         */
        private String floatString(double f){
            // A fixed locale, so that the decimal separator is always a dot.
            String s = String.format(Locale.US,"%.8f",f);
            int t = s.length() - 1;
            int i = t;
            for(;i >= 0;i--){
                char c = s.charAt(i);
                // Reaching the dot means every decimal was zero, so i also steps back over the
                // dot.
                if(c == '.'){
                    i--;
                    break;
                }
                if(c != '0') break;
            }
            // i equals t only when the last character is a nonzero digit, and then nothing is cut.
            if(i != t){
                s = s.substring(0, i+1);
            }
            return s;
        }

        @Override
        public final char getId(){return 'd';}
    }

    /**
     * Unsigned Integer Element class
     */
    public static class GUInteger extends Element {
        public long value = 0;

        public GUInteger(int i,long n){index = i;value = n;}

        static GUInteger newInstance(int i,String str){
            long n;
            try {
                // Signed text is accepted, so "-5" is stored as -5; text outside the long range
                // gives null.
                n = Long.parseLong(str);
            } catch (Throwable t) {
                return null;
            }
            return new GUInteger(i,n);
        }

        @Override
        public void dump(int d){
            super.dump(d);
            System.out.println(String.format("%du%d",index,value));
        }

        @Override
        public void build(StringBuilder builder) {
            builder.append(String.format("!%du%d",index,value));
        }

        @Override
        public final char getId(){return 'u';}
    }

    /**
     * Hexadecimal Element class.
     */
    public static class GHex extends Element {
        public long value = 0;

        public GHex(int i,long n){index = i;value = n;}

        static GHex newInstance(int i,String str){
            long n;
            try {
                // Radix 16 accepts an optional sign and at most sixteen digits, read as the 64 bits
                // that build writes for any value, negative ones included; larger text makes
                // newInstance return null. Build writes lowercase hex.
                BigInteger b = new BigInteger(str,16);
                if (b.bitLength() > 64) return null;
                n = b.longValue();
            } catch (Throwable t) {
                return null;
            }
            return new GHex(i,n);
        }

        @Override
        public void dump(int d){
            super.dump(d);
            System.out.println(String.format("%dh%x",index,value));
        }

        @Override
        public void build(StringBuilder builder) {
            builder.append(String.format("!%dh%x",index,value));
        }

        @Override
        public final char getId(){return 'h';}
    }

    /**
     * Enum Element class.
     */
    public static class GEnum extends Element {
        public int value = 0;

        public GEnum(int i,int n){index = i;value = n;}

        /**
         * Parsed like GInteger. Several enum tokens with one index stay separate children, and
         * getEnum reads them back together.
         */
        static GEnum newInstance(int i,String str){
            int n;
            try {
                n = Integer.parseInt(str);
            } catch (Throwable t) {
                return null;
            }
            return new GEnum(i,n);
        }

        @Override
        public void dump(int d){
            super.dump(d);
            System.out.println(String.format("%de%d",index,value));
        }

        @Override
        public void build(StringBuilder builder) {
            builder.append(String.format("!%de%d",index,value));
        }

        @Override
        public final char getId(){return 'e';}
    }

    /**
     * Matrix Element class.
     * represents ParameterBlock
     */
    public static class GMatrix extends Element {
        /**
         * Children in parse or insertion order; lookups return them in this order.
         */
        public List<Element> children = new ArrayList<Element>();
        /**
         * Count of tokens that follow this matrix's header, all descendants included. Parse relies
         * on it to know where the matrix ends, and build recomputes it.
         */
        public int size = 0;


        public GMatrix(){
            index = 0;
            size = 0;
        }

        public GMatrix(int i){
            index = i;
            size = 0;
        }

        public GMatrix(int i,int sz){
            index = i;
            size = sz;
        }

        /**
         * A negative or non-numeric count gives null, which fails the parse; a count of 0 gives an
         * empty matrix.
         */
        static GMatrix newInstance(int i,String str){
            int n;
            try {
                n = Integer.parseInt(str);
                if(n < 0) return null;
                return new GMatrix(i,n);
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        public void dump(int d){
            dump(d,true);
        }

        @Override
        public void build(StringBuilder builder){
            build(builder,true);
        }

        /**
         * The root passes false, so it prints no line of its own and its children start at depth
         * d.
         */
        public void dump(int d,boolean innerClass){
            if(innerClass){
                super.dump(d);
                System.out.println(String.format("%dm%d",index,size));
                d++;
            }
            for(Element e : children){
                e.dump(d);
            }
        }

        public void build(StringBuilder builder,boolean innerClass){
            // The count is refreshed before the header is written, so the header reflects edits
            // made through put methods.
            size = calcSize();
            if(innerClass){
                builder.append(String.format("!%dm%d",index,size));
            }
            for(Element e : children){
                e.build(builder);
            }
        }

        public void clear(){
            index = 0;
            size = 0;
            children.clear();
        }

        /**
         * Counts every descendant. A matrix holding an int and a child matrix with one boolean
         * gives 2 + 1 = 3, matching the three tokens "!1i5!2m1!1b1" that follow its header.
         */
        private int calcSize(){
            int sz = children.size();
            for(Element e : children){
                if(e instanceof GMatrix){
                    sz += ((GMatrix) e).calcSize();
                }
            }
            return sz;
        }

        public void addChild(Element elm){
            children.add(elm);
        }

        public boolean parse(Parser parser){
            return parse(parser,-1);
        }

        /**
         * With sz below zero the loop reads to the last token; otherwise it reads exactly sz
         * tokens from the current pointer. For ten tokens, pointer 7 and sz 3, end is 9. With sz
         * 4, end would be 10, past the array, so false is returned before anything is read.
         */
        public boolean parse(Parser parser,int sz){
            if(parser == null) return false;

            int end = (sz < 0) ? parser.params.length - 1 : parser.pointer + sz - 1;
            if(end >= parser.params.length) return false;

            while(parser.pointer <= end){
                String v = parser.next();
                // Empty tokens, from "!!" or the leading '!', are skipped but still count toward
                // sz. So "!1m2!!1i5" parses, while build later writes that matrix with a count of
                // 1.
                if(v == null || v.length() == 0){
                    continue;
                }
                Element elm = parser.parseElement(v);
                // One bad token stops the parse; children already added stay.
                if(elm == null) return false;
                parser.addChild(elm);
            }
            return true;
        }

        /**
         * Collects every direct child with index i, in order, or returns an empty array.
         */
        public Element[] getChild(int i){
            List<Element> list = new ArrayList<Element>();
            for(Element e : children){
                if(e.index == i) list.add(e);
            }
            return list.toArray(new Element[list.size()]);
        }

        public Element[] digElement(int ... indexes){
            return digElement(0,indexes);
        }

        /**
         * Descends one index per level, using only the first child with that index, and at the
         * last index returns all matching children of any type. Returns null when a level has no
         * match, or when the first match on an inner level is not a matrix even if a later child
         * with that index is one. At least one index is required, since indexes[gen] is read
         * before any length check.
         */
        public Element[] digElement(int gen,int ... indexes){
            if(indexes == null) return null;
            Element[] matchs = getChild(indexes[gen]);
            if(matchs == null || matchs.length == 0) return null;
            if(gen >= indexes.length - 1) return matchs;
            if(!(matchs[0] instanceof GMatrix)) return null;
            GMatrix m = (GMatrix)matchs[0];
            return m.digElement(gen+1,indexes);
        }


        /**
         * Each typed getter looks only at the first element found; if its letter differs, it
         * returns null even when a later duplicate has the wanted type.
         */
        public Boolean getBoolean(int ... indexes){
            Element[] es = digElement(indexes);
            if(es == null || es[0].getId() != 'b') return null;
            return ((GBoolean)es[0]).value;
        }
        public String getString(int ... indexes){
            Element[] es = digElement(indexes);
            if(es == null || es[0].getId() != 's') return null;
            return ((GString)es[0]).value;
        }
        public String getZ(int ... indexes){
            Element[] es = digElement(indexes);
            if(es == null || es[0].getId() != 'z') return null;
            return ((GZ)es[0]).value;
        }
        public Integer getInteger(int ... indexes){
            Element[] es = digElement(indexes);
            if(es == null || es[0].getId() != 'i') return null;
            return ((GInteger)es[0]).value;
        }
        public Double getDouble(int ... indexes){
            Element[] es = digElement(indexes);
            if(es == null || es[0].getId() != 'd') return null;
            return ((GDouble)es[0]).value;
        }
        public Long getUInteger(int ... indexes){
            Element[] es = digElement(indexes);
            if(es == null || es[0].getId() != 'u') return null;
            return ((GUInteger)es[0]).value;
        }
        public Long getHex(int ... indexes){
            Element[] es = digElement(indexes);
            if(es == null || es[0].getId() != 'h') return null;
            return ((GHex)es[0]).value;
        }
        /**
         * Keeps only the enum elements among all matches; an empty array means the path exists but
         * holds no enum.
         */
        public GEnum[] getEnum(int ... indexes){
            Element[] es = digElement(indexes);
            if(es == null) return null;
            List<GEnum> list = new ArrayList<GEnum>();
            for(Element e : es){
                if(e.getId() == 'e'){
                    list.add((GEnum)e);
                }
            }
            return list.toArray(new GEnum[list.size()]);
        }
        public boolean hasEnum(int v, int ... indexes){
            GEnum[] es = getEnum(indexes);
            if(es == null) return false;
            for(GEnum e : es){
                if(e.value == v) return true;
            }
            return false;
        }

        /**
         * Same filtering as getEnum, for matrices.
         */
        public GMatrix[] getMatrix(int ... indexes){
            Element[] es = digElement(indexes);
            if(es == null) return null;
            List<GMatrix> list = new ArrayList<GMatrix>();
            for(Element e : es){
                if(e.getId() == 'm'){
                    list.add((GMatrix)e);
                }
            }
            return list.toArray(new GMatrix[list.size()]);
        }

        public Element[] getElement(int ... indexes){
            return digElement(indexes);
        }

        /**
         * Returns the matrix that should hold the last index, walking every index but the last. At
         * each level it uses the first matrix child with that index, skipping non-matrix children
         * that share it, and creates and appends an empty one when none exists. A single index
         * returns this; null or no indexes return null, and then put methods add nothing.
         */
        public GMatrix ensureMatrix(int ... indexes){
            if(indexes == null || indexes.length < 1) return null;
            GMatrix root = this;
            for(int i = 0;i < indexes.length - 1;i++){
                GMatrix[] m = root.getMatrix(indexes[i]);
                if(m == null || m.length == 0){
                    GMatrix next = new GMatrix(indexes[i]);
                    root.addChild(next);
                    root = next;
                    continue;
                }
                root = m[0];
            }
            return root;
        }

        /**
         * Appends even when an element with the same path exists, and returns the parent matrix,
         * not the new element.
         */
        public GMatrix putBoolean(boolean v,int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                m.addChild(new GBoolean(indexes[indexes.length - 1],v));
            }
            return m;
        }
        public GMatrix putString(String v,int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                m.addChild(new GString(indexes[indexes.length - 1],v));
            }
            return m;
        }
        public GMatrix putZ(String v,int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                m.addChild(new GZ(indexes[indexes.length - 1],v));
            }
            return m;
        }
        public GMatrix putInteger(int v,int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                m.addChild(new GInteger(indexes[indexes.length - 1],v));
            }
            return m;
        }
        public GMatrix putDouble(double v,int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                m.addChild(new GDouble(indexes[indexes.length - 1],v));
            }
            return m;
        }
        public GMatrix putUInteger(long v,int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                m.addChild(new GUInteger(indexes[indexes.length - 1],v));
            }
            return m;
        }
        public GMatrix putHex(long v,int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                m.addChild(new GHex(indexes[indexes.length - 1],v));
            }
            return m;
        }
        public GMatrix putEnum(int v,int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                m.addChild(new GEnum(indexes[indexes.length - 1],v));
            }
            return m;
        }
        /**
         * Creates an empty matrix at the full path and returns its parent; a later put through
         * that path finds and fills it.
         */
        public GMatrix putMatrix(int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                m.addChild(new GMatrix(indexes[indexes.length - 1]));
            }
            return m;
        }
        public GMatrix putElement(Element elm,int ... indexes){
            GMatrix m = ensureMatrix(indexes);
            if(m != null){
                // The last path index replaces the element's own index; a null elm throws
                // NullPointerException here.
                elm.index = indexes[indexes.length - 1];
                m.addChild(elm);
            }
            return m;
        }

        @Override
        public final char getId(){return 'm';}
    }
}
