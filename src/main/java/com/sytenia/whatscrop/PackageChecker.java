package com.sytenia.whatscrop;

/**
 * Turns the hidden package-name pieces into the name that MainApp compares with the running
 * package. The pieces stay hidden here: the name is handed back as given.
 */
public class PackageChecker {

    public static String computeName(String hiddenName) {
        return hiddenName;
    }
}
