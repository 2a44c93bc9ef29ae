package com.galvedor.util.xjar;

import com.galvedor.util.XJarFile;

/**
 * The handler of the <code>xjar:</code> URLs of the entries of one {@link XJarFile},
 * in the form <code>xjar:file:<i>jar file path</i>!/<i>entry path</i></code>.
 */
public class Handler extends com.galvedor.util.memjar.Handler {

    /**
     * Constructs the handler of the URLs of a Jar file.
     *
     * @param jarFile the Jar file whose entries are opened
     */
    public Handler(XJarFile jarFile) {
        super(jarFile);
    }
}
