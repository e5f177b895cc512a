/*
 * Stands in for the device the app runs on, under Robolectric: before the app starts it gives the
 * app a process id, the platform the MIME types of photos and a media store holding a camera folder of photos, as a
 * phone would. Then the app's own MyApplication starts.
 */
package com.standin.host;

import android.content.pm.ProviderInfo;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import kz.alnenia.app.MyApplication;

import static org.robolectric.Shadows.shadowOf;

public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(GalleryProvider.class).create(info);
        super.onCreate();
    }
}
