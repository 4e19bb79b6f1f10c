package com.dalnoria.voximplant;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRendererGui;

/**
 * Class to establish connection between lib internal functionality and GUI
 */
public class VoxImplantDeprecatedRenderer {

    /**
     * Renderer operations queued until the GL view has been established.
     */
    enum Commands {
        CREATE_LOCAL_RENDERER, CREATE_REMOTE_RENDERER, REMOVE_LOCAL_RENDERER, REMOVE_REMOTE_RENDERER,
    }


    /**
     * Establish connection
     */
    private static boolean viewEstablished = false;

    /**
     * Surface View
     */
    private static GLSurfaceView videoView = null;

    /**
     * Scaling type
     */
    private static RendererCommon.ScalingType scalingType =
            RendererCommon.ScalingType.SCALE_ASPECT_FILL;

    /**
     * Blocking renderers
     */
    private static final Lock renderersCondLock = new ReentrantLock();

    /**
     * Renderer remove waiting condition
     */
    private static final Condition allRenderersRemoved = renderersCondLock.newCondition();

    /**
     * Set when all renderers were removed, cleared before each removal; guarded by renderersCondLock
     */
    private static boolean renderersRemoved = false;

    /**
     * Local video renderer
     */
    private static final int LOCAL_X_CONNECTED = 72;
    /**
     * Local preview position and size, in percent of the view: starting at 72%, 72% and 25% wide
     * and high, so it ends at 97% and overlaps the bottom-right corner of the remote video.
     */
    private static final int LOCAL_Y_CONNECTED = 72;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    private static boolean hasLocalRenderer = false;

    /**
     * Remote video renderer
     */
    private static final int REMOTE_X = 0;
    /**
     * The remote video covers the whole view, 0 to 100 percent on both axes.
     */
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    private static boolean hasRemoteRenderer = false;


    /**
     * Create local renderer
     */
    private static void internalCreateLocalRenderer() {
        hasLocalRenderer = true;
        VoxImplantRenderer.createLocalRenderer(VideoRendererGui.create(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType, true), true);
    }

    /**
     * Create remote renderer
     */
    private static void internalCreateRemoteRenderer() {
        hasRemoteRenderer = true;
        VoxImplantRenderer.createRemoteRenderer("", VideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false), true);
    }

    /**
     * Remove local renderer
     */
    private static void internalRemoveLocalRenderer() {
        // The previous state is captured so the method waits only when this call actually removed
        // the last active renderer.
        boolean hadLocalRenderer = hasLocalRenderer;
        hasLocalRenderer = false;
        renderersRemoved = false;
        VoxImplantRenderer.removeLocalRenderer();
        if (hadLocalRenderer && !hasRemoteRenderer) {
            // Blocks until onAllRenderersRemoved signals, which is called from native code. If
            // that signal never arrives, this thread blocks forever, so the call must not run on a
            // thread the signal depends on.
            waitForRenderersRemoved();
        }
    }

    /**
     * Remove remote renderer
     */
    private static void internalRemoveRemoteRenderer() {
        boolean hadRemoteRenderer = hasRemoteRenderer;
        hasRemoteRenderer = false;
        renderersRemoved = false;
        VoxImplantRenderer.removeRemoteRenderer("");
        if (hadRemoteRenderer && !hasLocalRenderer) {
            waitForRenderersRemoved();
        }
    }






    /**
     * Main thread handler to synchronize callbacks
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Queue of commands waiting for the view. It is not synchronized, so it is read on the UI
     * thread and appended from the caller's thread.
     */
    private static List<Commands> pendingCommands = new ArrayList<>();


    /**
     * Called from lib when all renderers was removed
     */
    public static void onAllRenderersRemoved() {
        // Resetting the view lets the next setLocalPreview or setRemoteView call establish a new
        // GLSurfaceView.
        videoView = null;
        viewEstablished = false;

        // remove EGL context from internal modules
        VoxImplantRenderer.nativeSetEGLContext(null);

        renderersCondLock.lock();
        try {
            // Wakes a single waiter, which matches the one caller in waitForRenderersRemoved. The
            // flag keeps a signal sent before anyone waits.
            renderersRemoved = true;
            allRenderersRemoved.signal();
        } finally {
            renderersCondLock.unlock();
        }
    }

    /**
     * Run command on UI thread
     */
    public static void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }


    /**
     * Set local renderer
     *
     * @param view can be null
     */

    public static void setLocalPreview(GLSurfaceView view) {
        // Only the first non-null view is attached; later views are ignored until all renderers
        // are removed and videoView is reset.
        if (view != null && videoView == null) {
            videoView = view;
            setRenderersView(videoView);
        }

        if (viewEstablished) {
            if (view != null) {
                internalCreateLocalRenderer();
            } else {
                internalRemoveLocalRenderer();
            }
        } else {
            // Before the GL context exists, the command is queued and then replayed in order by
            // setRenderersView.
            pendingCommands.add(view != null ? Commands.CREATE_LOCAL_RENDERER : Commands.REMOVE_LOCAL_RENDERER);
        }
    }


    /**
     * Set remote renderer
     *
     * @param view can be null
     */
    public static void setRemoteView(GLSurfaceView view) {
        if (view != null && videoView == null) {
            videoView = view;
            setRenderersView(videoView);
        }

        if (viewEstablished) {
            if (view != null) {
                internalCreateRemoteRenderer();
            } else {
                internalRemoveRemoteRenderer();
            }
        } else {
            pendingCommands.add(view != null ? Commands.CREATE_REMOTE_RENDERER : Commands.REMOVE_REMOTE_RENDERER);
        }
    }


    /**
     * Establish a connection
     */
    private static void setRenderersView(GLSurfaceView view) {
        VideoRendererGui.setView(view, new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Передаем EGL-контекст в нативную часть
                        VoxImplantRenderer.nativeSetEGLContext(VideoRendererGui.getEGLContext());
                        // Set before the queue is drained, so commands issued from now on run
                        // immediately instead of being queued.
                        viewEstablished = true;

                        // Выполняем отложенные команды
                        while (!pendingCommands.isEmpty()) {
                            // Commands are processed oldest first and removed only after running,
                            // which keeps create and remove pairs in their original order.
                            switch (pendingCommands.get(0)) {
                                case CREATE_LOCAL_RENDERER:
                                    internalCreateLocalRenderer();
                                    break;
                                case REMOVE_LOCAL_RENDERER:
                                    internalRemoveLocalRenderer();
                                    break;
                                case CREATE_REMOTE_RENDERER:
                                    internalCreateRemoteRenderer();
                                    break;
                                case REMOVE_REMOTE_RENDERER:
                                    internalRemoveRemoteRenderer();
                                    break;
                            }

                            pendingCommands.remove(0);
                        }
                    }
                });
            }
        });
    }

    public static void updateVideoView() {

    }

    /**
     * Waiter renderer thread to ensure of renderer removed
     */
    private static void waitForRenderersRemoved() {
        renderersCondLock.lock();
        try {
            // Returns at once if the removal was reported before this wait began. An interrupt
            // returns early; it is only printed, and the interrupt flag is not restored.
            while (!renderersRemoved) allRenderersRemoved.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            renderersCondLock.unlock();
        }
    }

}
