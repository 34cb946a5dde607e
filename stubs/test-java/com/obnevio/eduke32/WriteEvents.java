/*
 * Stand-in for the kernel's close-write and moved-to events on the Robolectric phone. Robolectric's
 * FileObserver runs on Java's WatchService, which reports only create, modify and delete, so a
 * watch for close-write or moved-to also takes the create and modify events that come with them.
 */
package com.obnevio.eduke32;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

@Implements(FileObserver.class)
public class WriteEvents extends ShadowFileObserver {
    @Implementation
    @Override
    protected void __constructor__(String path, int mask) {
        boolean written = (mask & (FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)) != 0;
        super.__constructor__(path, written ? mask | FileObserver.CREATE | FileObserver.MODIFY : mask);
    }
}
