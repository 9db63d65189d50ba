/*
 * Splits character input into records of string fields, skipping a fixed number of leading lines
 * once before the first record. readNext pulls one line through getNextLine and hands it to
 * parseLine, which splits on the separator and treats text between quote characters as one field.
 * When a quote is still open at the end of a line, parseLine calls getNextLine itself and joins
 * the next line with a newline, so one record can span several lines.
 */
package com.welvirel.mobile.utility.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader {
    public static final char DEFAULT_QUOTE_CHARACTOR = '\"';
    public static final char DEFAULT_SEPARATOR = ',';
    public static final int DEFAULT_SKIP_LINES = 1;
    public static final String TAG = "CSVReader";
    private BufferedReader mBufferedReader;
    private char mQuoteChar;
    /**
     * Set after the first read so that the skip lines are consumed only once.
     */
    private boolean mLinesSkipped;
    /**
     * Turns false at end of input and stays false, so later readNext calls return null.
     */
    private boolean mHasNext = true;
    private char mSeparator;
    private int mSkipLines;

    public CSVReader(Reader reader, char separator, char quotechar, int line) {
        this.mBufferedReader = new BufferedReader(reader);
        this.mSeparator = separator;
        this.mQuoteChar = quotechar;
        this.mSkipLines = line;
    }

    public CSVReader(Reader reader) {
        this(reader, DEFAULT_SEPARATOR, DEFAULT_QUOTE_CHARACTOR, DEFAULT_SKIP_LINES);
    }

    public String[] readNext() throws IOException {
        String nextLine = getNextLine();
        return this.mHasNext ? parseLine(nextLine) : null;
    }

    public String getNextLine() throws IOException {
        if (!this.mLinesSkipped) {
            for (int i = 0; i < this.mSkipLines; i++) {
                this.mBufferedReader.readLine();
            }
            this.mLinesSkipped = true;
        }
        String nextLine = this.mBufferedReader.readLine();
        if (nextLine == null) {
            this.mHasNext = false;
        }
        return this.mHasNext ? nextLine : null;
    }

    public String[] parseLine(String nextLine) throws IOException {
        if (nextLine == null) {
            return null;
        }
        List<String> tokensOnThisLine = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        boolean inQuotes = false;
        do {
            if (inQuotes) {
                sb.append("\n");
                nextLine = getNextLine();
                // At end of input the open field is closed with what was gathered so far,
                // including the appended newline.
                if (nextLine == null) {
                    break;
                }
            }
            for (int i = 0; i < nextLine.length(); i++) {
                char c = nextLine.charAt(i);
                if (c == this.mQuoteChar) {
                    // Inside quotes, a quote followed by another quote is an escape: one quote is
                    // kept and the second is skipped, so "x""y" yields x"y.
                    if (!inQuotes || nextLine.length() <= i + 1 || nextLine.charAt(i + 1) != this.mQuoteChar) {
                        if (inQuotes) {
                            inQuotes = false;
                        } else {
                            inQuotes = true;
                        }
                        // A quote that opens or closes a field is kept only when it sits inside
                        // text. In "a,b",c neither quote is kept, and the tokens are a,b and c.
                        if (i > 2 && nextLine.charAt(i - 1) != this.mSeparator && nextLine.length() > i + 1 && nextLine.charAt(i + 1) != this.mSeparator) {
                            sb.append(c);
                        }
                    } else {
                        sb.append(nextLine.charAt(i + 1));
                        i++;
                    }
                } else if (c != this.mSeparator || inQuotes) {
                    sb.append(c);
                } else {
                    tokensOnThisLine.add(sb.toString());
                    sb = new StringBuffer();
                }
            }
        } while (inQuotes);
        // The last field is added here, so an empty line yields one empty field, and a, yields a
        // and an empty field.
        tokensOnThisLine.add(sb.toString());
        return tokensOnThisLine.toArray(new String[0]);
    }

    public void close() throws IOException {
        this.mBufferedReader.close();
    }
}
