/*
 * Carries one texture lifecycle notification: its type, the texture and its size, which default to
 * null and zero. MediaCoreConsumer reads only the type and the texture.
 */
package com.brilerel.xboxOneGameRecorder.service.stream;

import android.graphics.SurfaceTexture;

public class SurfaceTextureEvent {

    public SurfaceTextureEventType eventType;
    public SurfaceTexture surfaceTexture = null;
    public int textureWidth = 0;
    public int textureHeight = 0;

    public enum SurfaceTextureEventType{
        /**
         * MediaCoreConsumer takes no action for this type.
         */
        TextureUpdated,
        TextureSizeChanged,
        TextureAvailable,
        TextureDestroyed,
    }

    public SurfaceTextureEvent(SurfaceTextureEventType eventType,
                               SurfaceTexture surfaceTexture,
                               int textureWidth,
                               int textureHeight){
        this.eventType = eventType;
        this.surfaceTexture = surfaceTexture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

}
