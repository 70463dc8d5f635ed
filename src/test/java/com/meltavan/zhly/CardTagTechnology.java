package com.meltavan.zhly;

import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Robolectric's tag technology connects without telling the tag, so transceive would refuse: here
 * transceive goes to the tag's service (the card of TestCards) once connected, as on a phone.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class CardTagTechnology extends ShadowBasicTagTechnology {
    @RealObject
    private TagTechnology realObject;

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        Tag tag = realObject.getTag();
        try {
            TransceiveResult result = tag.getTagService().transceive(tag.getServiceHandle(), data, raw);
            if (result == null) throw new IOException("transceive failed");
            return result.getResponseOrThrow();
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }
}
