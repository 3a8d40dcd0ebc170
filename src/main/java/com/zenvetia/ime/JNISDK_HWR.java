/*
 * Exposes static native methods from the library loaded below: a connect and disconnect pair,
 * setters for the candidate count, a type mask and a box, and calls that fill caller-supplied char
 * arrays with results. Recognition takes a short array of strokes, and phrase lookup takes a
 * character and a byte phrase kind.
 */
package com.zenvetia.ime;

public class JNISDK_HWR {
    /**
     * The type masks combine as bits: ALL_TYPE 0x07FF covers ALPHA 0x0003, NUMERIC 0x0004, SYMBOL
     * 0x0078 and GESTURE 0x0080, but not HK_TYPE 0x0800 or the 0x1000 and 0x2000 flags.
     */
    public static final int GESTURE_TYPE = 0x0080;
    public static final int HK_TYPE = 0x0800;
    public static final int NUMERIC_TYPE = 0x0004;
    public static final int ALPHA_TYPE = 0x0003;
    public static final int ALL_TYPE = 0x07FF;
    public static final int SYMBOL_TYPE = 0x0078;

    public static final byte TAIWAN_PHRASE = 1; 
    public static final byte HONGKONG_PHRASE = 2;
    public static final byte UNKNOWN_PHRASE = 0;
    public static final byte MAINLAND_PHRASE = 4;  

    public static final int SIMPLIFIED_ONLY_TYPE = 0x1000;
    public static final int TRADITIONAL_ONLY_TYPE = 0x2000;
    
    public static native int HWRConnect();

    public static native int HWRFindPhrase(char word, int nCount, char[] candidate, byte langtype);
    public static native void HWRDisconnect();

    public static native int HWRSetCandidateNum(short num);

    public static native int HWRSetType(int type);

    public static native int HWRSetBox(int y1, int y2, int x1, int x2);

    public static native int HWRRecognize(short[] strokes, char[] charlist);

    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method can be called.
        System.loadLibrary("pphwrsdk");
    }
}
