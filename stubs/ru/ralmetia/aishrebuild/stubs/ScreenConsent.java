// Stands in for the system's screen-capture consent dialog and the media projection token that the
// system hands to an app whose user pressed "Start".
package ru.ralmetia.aishrebuild.stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class ScreenConsent {
    private ScreenConsent() {}

    /**
     * Plays the user accepting the dialog that the consent intent opens: returns the dialog's result
     * data, which carries a new projection token. Refuses an intent that doesn't open the dialog.
     */
    public static Intent accept(Context context, Intent consent) {
        ComponentName dialog = ComponentName.unflattenFromString(context.getString(
                com.android.internal.R.string.config_mediaProjectionPermissionDialogComponent));
        if (!dialog.equals(consent.getComponent())) throw new IllegalArgumentException("Not a screen capture request: " + consent);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token().asBinder());
    }

    /** One granted projection: valid until stopped, and stopping tells every callback. */
    private static final class Token extends IMediaProjection.Stub {
        private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
        private boolean started, stopped;

        @Override
        public synchronized void start(IMediaProjectionCallback callback) {
            if (started || stopped) throw new IllegalStateException("Projection already started");
            started = true;
            callbacks.add(callback);
        }

        @Override
        public void stop() throws RemoteException {
            List<IMediaProjectionCallback> told;
            synchronized (this) {
                if (stopped) return;
                stopped = true;
                told = new ArrayList<>(callbacks);
            }
            for (IMediaProjectionCallback callback : told) callback.onStop();
        }

        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public synchronized void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
        @Override public synchronized void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}
        @Override public void setTaskId(int taskId) {}
        @Override public synchronized boolean isValid() { return started && !stopped; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }
}
