package com.telmeLix.helpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where finished images are written. Both methods name the same file for the same name.
 */
public interface FileIO {

    /**
     * Opens the file name for writing, replacing any earlier content. The caller closes it.
     */
    public OutputStream writeFile(String name) throws IOException;

    /**
     * The file writeFile(name) writes. It may not exist yet.
     */
    public File returnFile(String name);
}
