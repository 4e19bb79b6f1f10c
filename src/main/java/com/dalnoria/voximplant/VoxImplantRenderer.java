package com.dalnoria.voximplant;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.NativeRendererAccessor;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Class to establish connection between lib internal functionality and GUI
 */
public class VoxImplantRenderer {

    enum Commands {
        CREATE_LOCAL_RENDERER, CREATE_REMOTE_RENDERER, REMOVE_LOCAL_RENDERER, REMOVE_REMOTE_RENDERER,
    }


    /**
     * Scaling type
     */
    private static RendererCommon.ScalingType scalingType =
            RendererCommon.ScalingType.SCALE_ASPECT_FILL;



    /**
     * Keep track of renderers by native renderer id
     */
    private static Map<Long, VoxImplantRendererInfo> renderers = new HashMap<Long, VoxImplantRendererInfo>();

    /**
     * Guards the renderers map, because native callbacks may arrive on threads other than the
     * creating one.
     */
    private static Object renderersLock = new Object();

    /**
     * Create local renderer and pass it to native lib
     *
     * @param renderer
     */
    public static void createLocalRenderer(VideoRenderer.Callbacks renderer, boolean deprecated) {

        VoxImplantRendererInfo rinfo = new VoxImplantRendererInfo(true, new VideoRenderer(renderer), deprecated);
        synchronized (renderersLock) {
            // Keyed by the native renderer pointer, the same id that native code later passes to
            // internalRemoveRenderer.
            renderers.put(NativeRendererAccessor.getNativeRenderer(rinfo.renderer), rinfo);
        }

        nativeSetLocalRenderer(NativeRendererAccessor.getNativeRenderer(rinfo.renderer));
    }

    /**
     * create remote renderer for streamID
     *
     * @param streamId
     * @param renderer
     */
    public static void createRemoteRenderer(String streamId, VideoRenderer.Callbacks renderer, boolean deprecated) {

        VoxImplantRendererInfo rinfo = new VoxImplantRendererInfo(false, new VideoRenderer(renderer), deprecated);
        synchronized (renderersLock) {
            renderers.put(NativeRendererAccessor.getNativeRenderer(rinfo.renderer), rinfo);
        }

        // Despite the name, this native method sets the remote renderer for the given stream.
        nativeSetRemoveRenderer(streamId, NativeRendererAccessor.getNativeRenderer(rinfo.renderer));
    }


    /**
     * Callback from native lib to make sure the renderer was removed
     *
     * @param rendererId Id of removed renderer
     */
    public static void internalRemoveRenderer(long rendererId) {
        VoxImplantRendererInfo rendererInfo;
        boolean allRenderersRemoved;

        synchronized (renderersLock) {
            // An id that is not in the map yields null, and the dereferences below then throw.
            rendererInfo = renderers.get(rendererId);
            renderers.remove(rendererId);
            allRenderersRemoved = renderers.isEmpty();
        }

        // The deprecated GL path is notified only when the last remaining renderer was a
        // deprecated one.
        if (allRenderersRemoved && rendererInfo.deprecated) {
            VoxImplantDeprecatedRenderer.onAllRenderersRemoved();
        }

        // Disposed only after it has been removed from the map, so the map never holds a disposed
        // renderer.
        rendererInfo.renderer.dispose();
    }


    /**
     * Pass EGL context to internal renderer
     *
     * @param glContext
     */
    static native void nativeSetEGLContext(Object glContext);

    /**
     * Set local render into Core engine
     *
     * @param rendererId
     */
    static native void nativeSetLocalRenderer(long rendererId);

    /**
     * @param streamId
     * @param rendererId
     */
    static native void nativeSetRemoveRenderer(String streamId, long rendererId);


    /**
     * Remove local renderer
     */
    public static void removeLocalRenderer() {
        // Native id 0 means the renderer is detached; removal completes when native code calls
        // internalRemoveRenderer.
        nativeSetLocalRenderer(0);
    }

    /**
     * Remove remote renderer
     *
     * @param streamId
     */
    public static void removeRemoteRenderer(String streamId) {
        nativeSetRemoveRenderer(streamId, 0);
    }


    /**
     * LibWebRTC wrapper to render local video
     */
    private static EglBase rootEglBase = null;


    /**
     * Set local renderer
     *
     * @param view can be null
     */

    public static void setLocalPreview(SurfaceViewRenderer view) {
        if (view != null) {
            // One shared EGL base is created lazily and reused by all SurfaceViewRenderer views.
            if (rootEglBase == null) rootEglBase = new EglBase();
            view.init(rootEglBase.getContext(), null);
            // Places the local preview above the remote video surface, and mirrors it the way a
            // camera preview is usually shown.
            view.setZOrderMediaOverlay(true);
            view.setScalingType(scalingType);
            view.setMirror(true);
            VoxImplantRenderer.createLocalRenderer(view, false);
        } else {
            VoxImplantRenderer.removeLocalRenderer();
        }
    }


    /**
     * Set remote renderer
     *
     * @param view can be null
     */
    public static void setRemoteView(String streamId, SurfaceViewRenderer view) {
        if (view != null) {
            if (rootEglBase == null) rootEglBase = new EglBase();
            view.init(rootEglBase.getContext(), null);
            view.setScalingType(scalingType);
            view.setMirror(false);
            VoxImplantRenderer.createRemoteRenderer(streamId, view, false);
        } else {
            VoxImplantRenderer.removeRemoteRenderer(streamId);
        }
    }


}
