/*
 * Declares the in-process binder contract for downloads keyed by item id. An item is added with
 * its URL, file and size details, then started, paused, restarted or aborted by the same id, and
 * the list methods read the items back. Stub attaches itself under its descriptor so that
 * asInterface finds it through queryLocalInterface.
 */
package com.garnovex.video.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The download service's binder interface. The service runs in the app's own process, so a
 * client always gets the service's own Stub back from asInterface.
 */
public interface IDownloadService extends IInterface {

    public static abstract class Stub extends Binder implements IDownloadService {
        private static final String DESCRIPTOR = "com.garnovex.video.service.IDownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder or one of another process.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface only answers for interfaces attached in this process, so a
            // remote binder gets no proxy, and the instanceof check also rejects a foreign
            // interface.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IDownloadService) ? (IDownloadService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public void startDownload(long itemId) throws RemoteException;

    public void abortDownload(long itemId) throws RemoteException;

    public void addToDownload(long itemId, int status, String url, long timeStep, String filename,
            String showName, long fileSize, long downSize, int downloadType, String contentId) throws RemoteException;

    public void pauseDownload(long itemId) throws RemoteException;

    public void restartDownload(long itemId) throws RemoteException;

    /**
     * The items of one download type, without aborted ones.
     */
    public List getDownloadList(int type) throws RemoteException;

    public List getTotalDownloadList() throws RemoteException;
}
