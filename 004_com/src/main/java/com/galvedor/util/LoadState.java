package com.galvedor.util;

import java.lang.ref.WeakReference;

/**
 * Basic structure containing the information about load state.
 */
class LoadState
{
        Throwable error;
        boolean loading;
        /**
         * Weak so this cache alone never keeps a jar from being collected.
         */
        WeakReference<XJarFile> jarRef;
}
