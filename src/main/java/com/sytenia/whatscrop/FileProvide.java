/*
 * A FileProvider with no added behavior; all work is the androidx class's.
 */
package com.sytenia.whatscrop;

import androidx.core.content.FileProvider;

public class FileProvide extends FileProvider {
}
