/*
 * Splits a string into tokens on demand, one per nextToken call, which returns a type code and
 * leaves a number in mValDbl or text in mValStr for the getters. A 256-entry table of bit flags
 * decides whether a character starts whitespace, a number, a word or a quoted string; anything
 * else comes back as itself. The constructor fills the table, and wordChars, whiteSpaceChars,
 * ordinaryChars, quoteChar, commentChar, parseNumbers and resetSytax change it. Between calls,
 * getChar advances mChar through the string, the one character read ahead waits in mPeekc, and
 * pushBack makes the next call repeat the last type.
 */
package com.elnotra.core.ds;

public class Tokenizer {
	public static final String TAG = "Tokenizer";
    // Token Type
    public static final int TT_EOF = -1;
    /**
     * Codes for EOF, numbers and words are negative, so they never clash with single-character
     * tokens, which are returned as their own char value; EOL and the two string types reuse the
     * newline and quote characters.
     */
    public static final int TT_INTEGER = -2;
    public static final int TT_REAL = -3;
    public static final int TT_WORD = -4;
    public static final int TT_EOL = '\n';
    public static final int TT_STRING = '"';
    public static final int TT_CHAR = '\'';

    // ByteCharacter Type
    public static final int CT_WHITESPACE = 1;  
    /**
     * Flags are separate bits, so one character can carry several, e.g. a character passed to both
     * wordChars and parseNumbers is both CT_ALPHA and CT_DIGIT.
     */
    public static final int CT_DIGIT = 2;
    public static final int CT_ALPHA = 4;  
    public static final int CT_QUOTE = 8;
    public static final int CT_COMMENT = 16;

    // Internal Byte Type Value
    private byte[] mctType;
    
    /**
     * Highest code with its own table entry; the table holds NCHAR + 1 = 256 bytes, and nextToken
     * treats any larger code as a word character.
     */
    public static final int NCHAR = 0xFF;
    

    // Parsing Data
    protected String mString;
    /**
     * Set by pushBack and cleared by the next nextToken, which then returns the previous type
     * again without reading.
     */
    private boolean mPushedBack = false;
    /**
     * When true, line ends come back as TT_EOL tokens instead of being skipped as whitespace.
     */
    private boolean mEolIsSignificant = false;
    /**
     * Starts at 1 and grows by one per \n, per lone \r or per \r\n pair met while skipping
     * whitespace.
     */
    private int mLineNo = 1;
    private boolean mForceLower;
    /**
     * Index of the next character getChar reads from mString.
     */
    protected int mChar= 0;

    // Value Data
    private int mType;
    /**
     * Value of the last TT_INTEGER or TT_REAL token, sign included; other tokens leave it
     * unchanged.
     */
    protected double mValDbl;
    protected String mValStr;
    
    // Private variable
    private int mPeekc = 0x20; // ' '


    /**
     * Default syntax: ASCII letters and 0xA0 to 0xFF are word characters, both quote marks start
     * strings, control codes and space are whitespace, and digits, '.', '-' and '+' start numbers;
     * every other character is an ordinary token.
     */
    public Tokenizer(String strBuffer) {
        super();
        mctType = new byte[NCHAR + 1];
        mString = strBuffer;
        resetSytax();
        wordChars('a', 'z');
        wordChars('A', 'Z');
        wordChars(0xA0, 0xFF);
        quoteChar('"');
        quoteChar('\'');
        whiteSpaceChars(0x00, 0x20);
        parseNumbers();
    }
    
    public void destroy(){
    }
    
    /*********************** Current Values *********************************/
	public double	getDoubleValue(){ return mValDbl;  }	
	/**
	 * The narrowing getters cast the stored double, truncating toward zero, e.g. -2.7 gives -2
	 * from getIntValue.
	 */
	public float    getFloatValue() { return (float)mValDbl; }	
	public long	    getLongValue()  { return (long)mValDbl;	}	
	public int  	getIntValue()   { return (int)mValDbl; }	
	public short	getShortValue() { return (short)mValDbl; }	
	public byte	    getByteValue()  { return (byte)mValDbl; }

    /**
     * Replaces every flag of ch with CT_QUOTE; ch must be 0 to 255 because this setter does not
     * clamp.
     */
    public void quoteChar(int ch) { mctType[ch] = (byte) CT_QUOTE; }
    public int lineNo() { return mLineNo; }   
    /**
     * When on, word tokens are lower-cased before being stored; quoted strings stay as read.
     */
    public void lowerCaseMode(boolean bFlag) { mForceLower = bFlag;  }
    public void eolIsSignificant(boolean bFlag) { mEolIsSignificant = bFlag; }
    
    /**
     * A sign or dot only starts a number attempt; nextToken gives it back as an ordinary character
     * when no number follows.
     */
    public void parseNumbers() {
        for (int ch='0'; ch<= '9';ch++) mctType[ch] |= CT_DIGIT;
        mctType['.'] |= CT_DIGIT;        
        mctType['-'] |= CT_DIGIT;        
        mctType['+'] |= CT_DIGIT;        
    }

    /**
     * Clears every flag, making all 256 codes ordinary characters until flags are set again.
     */
    public void resetSytax() { for (int ch=0; ch<=NCHAR; ch++) mctType[ch] = 0; }
    
    /**
     * Clamps the range to 0..NCHAR and ORs in CT_ALPHA, keeping any flags already present.
     */
    public void wordChars(int cLow, int cHi) { 
    	if (cLow<0) cLow = 0; 
    	if (cHi>NCHAR) cHi = NCHAR;
    	while (cLow<=cHi) mctType[cLow++] |= CT_ALPHA; 
    }
    
    public void whiteSpaceChars(int cLow, int cHi) { 
    	if (cLow<0) cLow = 0; 
    	if (cHi>NCHAR) cHi = NCHAR;
    	while (cLow<=cHi) mctType[cLow++] |= CT_WHITESPACE; 
    }
    
    /**
     * Clears all flags in the clamped range, where wordChars only adds one.
     */
    public void ordinaryChars(int cLow, int cHi) { 
    	if (cLow<0) cLow = 0; 
    	if (cHi>NCHAR) cHi = NCHAR;
    	while (cLow<=cHi) mctType[cLow++] = 0;
    }
    
    public void ordinaryChar(int ch) { mctType[ch] = 0; }
    /**
     * Replaces all flags of ch with CT_COMMENT; like quoteChar it does not clamp ch.
     */
    public void commentChar(int ch)  { mctType[ch] = CT_COMMENT; }

    /*********************** TOKENS *********************************/
    public String getStrValue() {
    	// Numbers use %f, six decimals in the default locale, so 3 gives "3.000000"; any other
    	// single-character token is quoted, as 'x'.
    	String ret = "";
        switch (mType) {
        	case TT_EOF:     // End of file has been reached
        		ret = "EOF"; break;
        	case TT_EOL:     // An end of line was read
        		ret = "EOL"; break;
        	case TT_INTEGER: // A number was read
        	case TT_REAL:    // An number was read 
        		ret = String.format("%f", mValDbl); 
        		break;
        	case TT_WORD:    // A word was read
        		ret = mValStr; break;
        	case TT_STRING:  // A double-quoted string was read
        	case TT_CHAR:    // A single-quoted string was read
        		ret = mValStr; break;
        	default:
        		ret = String.format("'%c'", (char)mType); break;
        }
    	return ret;
    }
    
    /**
     * Only the type is replayed: mValDbl and mValStr keep whatever the last token left.
     */
    public void pushBack() {
        mPushedBack = true;
    }
    
    public int nextToken() {  
        if (mPushedBack) {
            mPushedBack = false;
            return mType;
        }
    
        // Initialize on every parse
        mValStr += 'c';
        // The initial space in mPeekc just sends the first call into the whitespace loop, which
        // fetches the first real character.
        int c = mPeekc;
        mValStr = "";
        
        // end of string (return EOF)
        if (c < 0) {
            c = TT_EOF; mType = c;
            return c;
        }
    
        // Skip white spaces, counting lines
        int cType = c <= NCHAR ? mctType[c] : CT_ALPHA; 
        while ((cType & CT_WHITESPACE) != 0) {
            switch (c) {
                // The character after \r (or after \r\n) is already read here, so with significant
                // EOL it is kept in mPeekc for the next call.
                case '\r':
                    mLineNo++;
					c = getChar();
					if (c== '\n') {
						c = getChar();
					}
                    if (mEolIsSignificant) {
                        mPeekc = c;
                        c = TT_EOL; mType = c;
                    	return c;
                    }
					break;     

                case '\n':
                    mLineNo++;
                    // Nothing has been read past the \n, so mPeekc gets a space and the next call
                    // reads on through the whitespace loop.
                    if (mEolIsSignificant) { mPeekc = 0x20; c = TT_EOL; mType = c; return c; }                    
                    // fall through
                default:
					c = getChar();
                    break;
            }
            if (c < 0) { c = TT_EOF; mType = c; return c; }
            cType = c <= NCHAR ? mctType[c] : CT_ALPHA; 
        }

        // Read Numbers
        if ((cType & CT_DIGIT) != 0) {
            // Read sign
            boolean neg = false;
            // A sign counts only if a digit or '.' follows; otherwise it is returned as an
            // ordinary character and the character after it waits in mPeekc.
            if (c == '-') {
                c = getChar();
                if (c != '.' && (c < '0' || c > '9')) {
                    mPeekc = c; c = '-'; mType = c;
                	return c;
                }
                neg = true; // Assume a negative number
            } else if (c == '+') {
                c = getChar();
                if (c != '.' && (c < '0' || c > '9')) {
                    mPeekc = c;  c = '+'; mType = c;
                	return c;
                }
            }
            double v = 0;   // Mantissa
            int decexp = 0; // Number of digits read after the decimal point
            int seendot = 0;// 1 once a decimal point has been read, otherwise 0
            boolean digits = false; // Set once a digit has been read
            // Builds the digits into v as a whole number and counts digits after the first dot; a
            // second dot stops the number. Example "3.25": v = 325, decexp = 2.
            for (; ; c = getChar()) {
                if (c == '.' && seendot==0) {
                    seendot = 1;
                } else if ('0' <= c && c <= '9') {
                    v = v * 10.0 + (c - '0');
                    decexp += seendot;
                    digits = true;
                } else {
                    break; // A non-digit
                }
            }
    
            mPeekc = c;
            // Divides by 10 to the power decexp: for "3.25", denom = 100 and v = 3.25; for ".5", v
            // = 0.5.
            if (decexp!=0) {  // Scale down by the digits after the decimal point
            	double denom = 10.0;
                decexp--;
                while (decexp > 0) { denom *= 10.0; decexp--; }
                v /= denom;
            }
            else if (seendot == 1) {
            	// A lone dot is returned as an ordinary character
            	if (!digits) { c = '.'; mType = c; return c; }
            	// A trailing dot is not part of the number: put it back
            	mChar--; mPeekc = '.'; seendot = 0; 
            }
            mValDbl = neg ? -v : v;
            // The type follows seendot, not the value: "1.0" is TT_REAL and "3" is TT_INTEGER;
            // "3." gives TT_INTEGER 3, then '.' as the next token.
            if (seendot==0)  { c = TT_INTEGER; mType = c; return c; }
            else { c = TT_REAL; mType = c; return c; }
        }
    
        // Read Words
        if ((cType & CT_ALPHA) != 0) {
            // A word runs on while characters carry CT_ALPHA or CT_DIGIT, so with the default
            // table "x-1.5" is one word.
            mValStr = "";
            do {
                mValStr += (char)c;
                c = getChar();
                
        		// End of input is given the whitespace flag so it ends the word.
        		cType = c < 0 ? 1 : (c <= NCHAR ? mctType[c] : CT_ALPHA);
            } while ((cType & (CT_ALPHA|CT_DIGIT)) != 0);
            mPeekc = c;            
            c = TT_WORD; mValStr = mForceLower ? mValStr.toLowerCase() : mValStr;
            mType = c;
            return c;
        }
    
        // Read Quoted Strings
        if ((cType & CT_QUOTE) != 0) {
            mValStr = "";
            // The opening quote becomes the token type: " gives TT_STRING and ' gives TT_CHAR; a
            // character made a quote by quoteChar is returned as that character.
            int q = mType = c;
            // The closing quote is consumed inside the loop below, so the next call starts with a
            // fresh read.
            mPeekc = 0x20;

            int c1;
            do {
            	c1 = getChar();
            	
                // The ending character is consumed and not stored, so a line break that ends an
                // unclosed string is not counted in lineNo.
                if ((c1 == q) || (c1 == '\n') || (c1 == '\r') || (c1 < 0)) break;
                if (c1 == '\\') {
                	c1 = getChar();
                    // Escaped a, b, f, n, r, t and v become their control codes, e.g. \n gives
                    // 0x0A; any other escaped character is appended unchanged.
                    switch (c1) {
                        case 'a': c1 = 0x7; break;
                        case 'b': c1 = 0x8; break;
                        case 'f': c1 = 0xC; break;
                        case 'n': c1= 0x0A; break;
                        case 'r': c1= 0x0D; break;
                        case 't': c1= 0x09; break;
                        case 'v': c1= 0x0B; break;
                        // Up to three octal digits form one character: "\101" gives 1, then 1*8+0
                        // = 8, then 8*8+1 = 65, 'A'. A quote-class character or end of input after
                        // a digit ends the whole string at once, storing the value so far.
                        case '0': case '1': case '2': case '3':
                        case '4': case '5': case '6': case '7':
                        {
                            // Octal Value
                        	c1 -= '0';
                        	c = getChar();
                            // End of input ends the string like a closing quote.
                            int cType2 = c < 0 ? CT_QUOTE : (c <= NCHAR ? mctType[c] : CT_ALPHA);
                            if ((cType2 & CT_QUOTE) != 0) 
                            { mValStr += (char)c1; c = mType; return c; }
                            // A non-octal character after one or two digits ends the escape, is
                            // appended after its value, and is then tested by the loop condition
                            // like any other character.
                            if ('0' <= c && c <= '7') {
                            	c1 = (c1 << 3) + (c - '0');
                            	c = getChar();
                                cType2 = c < 0 ? CT_QUOTE : (c <= NCHAR ? mctType[c] : CT_ALPHA);
                                if ((cType2 & CT_QUOTE) != 0) 
                                { mValStr += (char)c1; c = mType; return c; }
                                if ('0' <= c && c <= '7') c1 = (c1 << 3) + (c - '0');
                                else { mValStr += (char)c1; c1 = c; }
                            } else { mValStr += (char)c1; c1 = c; }
                            break;
                        }
                        default:
                            break;
                    }
                }                
                mValStr += (char)c1;
                
            } while ((c1 != q) && (c1 != '\n') && (c1 != '\r')); 
            c = mType;
            return c;
        }
        
        // An ordinary character is consumed; the space in mPeekc sends the next call through the
        // whitespace loop, which relies on 0x20 keeping its whitespace flag.
        mPeekc = 0x20;
    
        // Any Other Characters
        mType = c;
        return c;
    }
    
    /**
     * chars above 0xFF reach nextToken unchanged; at the end, reads still advance mChar.
     */
    private int getChar(){
    	// mChar is the index of the next character to read; past the end it gives -1.
    	return mChar++ < mString.length() ? mString.charAt(mChar - 1) : -1;
    }
}
