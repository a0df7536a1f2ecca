/*
 * Single-method callback through which a caller is handed a File.
 */
package com.lz.keji.kq.support.interfaces;

import java.io.File;

public interface CompressListener {
    void onCompress(File file);
}
