/*
 * A TextureView that turns every surface lifecycle callback into a SurfaceTextureEvent and hands
 * it to a MediaCoreConsumer. Each constructor registers the view as its own listener, so the
 * callbacks are active as soon as the view exists. Every callback dereferences the consumer, so
 * setGamestreamConsumer must be called before the surface first becomes available. Width and
 * height are passed only for size changes; the other three event types carry 0 and 0.
 */
package com.brilerel.xboxOneGameRecorder.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.brilerel.xboxOneGameRecorder.service.stream.MediaCoreConsumer;
import com.brilerel.xboxOneGameRecorder.service.stream.SurfaceTextureEvent;

public class CustomTextureView extends TextureView implements TextureView.SurfaceTextureListener{
    private MediaCoreConsumer gamestreamConsumer;

    /**
     * Must be set before the view is attached and its surface created, since the callbacks below
     * do not check for null.
     */
    public void setGamestreamConsumer(MediaCoreConsumer gamestreamConsumer) {
        this.gamestreamConsumer = gamestreamConsumer;
    }

    public CustomTextureView(Context context) {
        super(context);
        setListener();
    }

    public CustomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setListener();
    }

    public CustomTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setListener();
    }

    public CustomTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setListener();
    }

    private void setListener(){
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The initial size is not forwarded here; the consumer receives 0 and 0 even though width
        // and height are known.
        gamestreamConsumer.setSurfaceTextureEvent(new SurfaceTextureEvent(
                SurfaceTextureEvent.SurfaceTextureEventType.TextureAvailable, surfaceTexture,0,0));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        gamestreamConsumer.setSurfaceTextureEvent(new SurfaceTextureEvent(
                SurfaceTextureEvent.SurfaceTextureEventType.TextureSizeChanged, surfaceTexture,width,height));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        gamestreamConsumer.setSurfaceTextureEvent(new SurfaceTextureEvent(
                SurfaceTextureEvent.SurfaceTextureEventType.TextureDestroyed, surfaceTexture,0,0));
        // Returning false means TextureView does not release the SurfaceTexture itself, which
        // leaves releasing it to whoever handles the destroyed event.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // This fires once per new frame drawn into the texture, so the consumer receives an event
        // for every frame.
        gamestreamConsumer.setSurfaceTextureEvent(new SurfaceTextureEvent(
                SurfaceTextureEvent.SurfaceTextureEventType.TextureUpdated, surfaceTexture,0,0));
    }
}
