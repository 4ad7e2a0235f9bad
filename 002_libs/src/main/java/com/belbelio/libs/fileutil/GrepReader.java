/*
 * Scans the reader line by line and returns a capture group of the first pattern match; each
 * getMatch call resumes after the last line read, so repeated calls yield later matches.
 */
package com.belbelio.libs.fileutil;

import java.io.BufferedReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reader which extracts the first line matching the regex pattern.
 */
public class GrepReader extends FilterReader {

    Pattern _pattern;

    BufferedReader _in;

    public GrepReader(Pattern pattern, Reader in) {
        super(in);
        _in = new BufferedReader(in);
        if (pattern == null)
                throw new IllegalArgumentException("pattern must not be null");
        _pattern = pattern;
    }

    public final String getMatch(int group) throws IOException {
        for(;;) {
            String line = _in.readLine();
            if (line != null) {
                Matcher matcher = _pattern.matcher(line);
                // find matches anywhere in the line; group 0 gives the whole matched text.
                if (matcher.find()) {
                    return matcher.group(group);
                }
            } 
            if (line == null) {
                return null;
            }
        }
    }
}
