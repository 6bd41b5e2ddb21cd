// Stand-in of the host's library: an MQL command built by append, run through the stand-in
// MqlHandler. Running it empties what was appended, so one instance serves a loop.
package com.dassault_systemes.iPLMDictionaryUnification.implementation.m1;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MqlHandler;
import matrix.util.MatrixException;

public class IPLMDictionaryMqlCommand {

    private final StringBuilder command = new StringBuilder();

    public void append(String text) {
        command.append(text);
    }

    public String mql(Context context) throws MatrixException {
        String text = command.toString();
        command.setLength(0);
        return MqlHandler.execute(context, text, List.of());
    }

    public List<String> tokenizedMql(Context context) throws MatrixException {
        return tokenizedMql(context, "|");
    }

    public List<String> tokenizedMql(Context context, String delimiters) throws MatrixException {
        List<String> tokens = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(mql(context), delimiters);
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }
}
