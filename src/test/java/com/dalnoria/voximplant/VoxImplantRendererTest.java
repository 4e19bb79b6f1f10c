/*
 * Checks how the client hands video views to the native renderer side. It reads the ids that
 * ShadowVoxImplantRenderer keeps in static fields and, by reflection, the map VoxImplantRenderer
 * keeps per id. SurfaceViewRenderer views are registered at once and disposed after removal.
 * GLSurfaceView views are registered only once main-looper work runs, and removing them through
 * VoxImplantDeprecatedRenderer clears the shared EGL context. Other view types are refused. Unlike
 * the client tests, the client singleton is not reset here.
 */
package com.dalnoria.voximplant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.NativeRendererAccessor;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

@RunWith(RobolectricTestRunner.class)
public class VoxImplantRendererTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final VoxImplantClient client = VoxImplantClient.instance();

    /**
     * The entry that VoxImplantRenderer keeps for a native renderer id.
     */
    @SuppressWarnings("unchecked")
    private static VoxImplantRendererInfo rendererInfo(long rendererId) throws Exception {
        // Reads the private static map from native renderer id to its entry; an unknown id gives
        // null.
        Field renderers = VoxImplantRenderer.class.getDeclaredField("renderers");
        renderers.setAccessible(true);
        return ((Map<Long, VoxImplantRendererInfo>) renderers.get(null)).get(rendererId);
    }

    /**
     * Waits, bounded, until the native side has reported the renderer's removal and it is disposed.
     */
    private static void awaitDisposed(VideoRenderer renderer) throws InterruptedException {
        // Disposal can finish after the removal call returns. This therefore polls up to 100 times
        // at 20 ms, about two seconds, before asserting that the native renderer is gone.
        for (int i = 0; i < 100 && NativeRendererAccessor.getNativeRenderer(renderer) != 0; i++) Thread.sleep(20);
        assertEquals(0, NativeRendererAccessor.getNativeRenderer(renderer));
    }

    @Test
    public void surfaceViewRenderersAreHeldUntilRemoved() throws Exception {
        client.setLocalPreview(new SurfaceViewRenderer(context));
        client.setRemoteView("stream", new SurfaceViewRenderer(context));
        // The shadow holds the local renderer id and the remote ids by stream name; each id names
        // an entry in the map.
        VoxImplantRendererInfo local = rendererInfo(ShadowVoxImplantRenderer.localRenderer);
        VoxImplantRendererInfo remote = rendererInfo(ShadowVoxImplantRenderer.remoteRenderers.get("stream"));
        assertTrue(local.localRenderer);
        assertFalse(remote.localRenderer);

        // Null removes a view: the local id goes back to 0 and the stream's key disappears.
        client.setLocalPreview(null);
        client.setRemoteView("stream", null);
        assertEquals(0, ShadowVoxImplantRenderer.localRenderer);
        assertFalse(ShadowVoxImplantRenderer.remoteRenderers.containsKey("stream"));
        awaitDisposed(local.renderer);
        awaitDisposed(remote.renderer);
    }

    @Test
    public void glSurfaceViewCommandsWaitForTheViewAndRemovalWaitsForTheNativeSide() {
        client.setRemoteView(new GLSurfaceView(context));
        // Nothing is registered until the main looper runs the posted work; a remote view set
        // without a stream name is keyed by the empty string.
        assertFalse(ShadowVoxImplantRenderer.remoteRenderers.containsKey(""));

        shadowOf(Looper.getMainLooper()).idle();
        // Once that work runs, the native side holds the EGL context of VideoRendererGui.
        assertSame(VideoRendererGui.getEGLContext(), ShadowVoxImplantRenderer.eglContext);
        assertTrue(ShadowVoxImplantRenderer.remoteRenderers.containsKey(""));
        client.setLocalPreview(new GLSurfaceView(context));
        // With that context in place, a second GL view registers without another idle.
        assertNotEquals(0, ShadowVoxImplantRenderer.localRenderer);

        VoxImplantDeprecatedRenderer.setRemoteView(null);
        VoxImplantDeprecatedRenderer.setLocalPreview(null);
        // Removing both GL views clears the EGL context held on the native side.
        assertNull(ShadowVoxImplantRenderer.eglContext);

        client.setLocalPreview(new GLSurfaceView(context));
        shadowOf(Looper.getMainLooper()).idle();
        // After the context was cleared, a new GL view again waits for the looper.
        assertSame(VideoRendererGui.getEGLContext(), ShadowVoxImplantRenderer.eglContext);
        assertNotEquals(0, ShadowVoxImplantRenderer.localRenderer);
        VoxImplantDeprecatedRenderer.setLocalPreview(null);
        assertNull(ShadowVoxImplantRenderer.eglContext);
    }

    @Test
    public void glRemovalReportedDuringTheCallDoesNotBlock() throws Exception {
        client.setLocalPreview(new GLSurfaceView(context));
        shadowOf(Looper.getMainLooper()).idle();
        // Makes the shadow report the removal during the removal call itself; it is reset in
        // finally since the flag is static.
        ShadowVoxImplantRenderer.reportAtOnce = true;
        try {
            // Removal runs on a daemon thread joined for at most two seconds, so a blocked removal
            // fails the assertion instead of hanging the run.
            Thread remove = new Thread(() -> VoxImplantDeprecatedRenderer.setLocalPreview(null));
            remove.setDaemon(true);
            remove.start();
            remove.join(2000);
            assertFalse(remove.isAlive());
        } finally {
            ShadowVoxImplantRenderer.reportAtOnce = false;
        }
        assertNull(ShadowVoxImplantRenderer.eglContext);
    }

    @Test
    public void viewsOfOtherTypesAreRefused() {
        try {
            client.setRemoteView(new SurfaceView(context));
            fail("a plain SurfaceView can't show remote video");
        } catch (RuntimeException ex) {
            // A plain SurfaceView given as the remote view throws with this message.
            assertEquals("Incorrect type of view. See VoxImplant SDK documentation", ex.getMessage());
        }
        // Given as local preview it does not throw; only the last log entry under the tag reports
        // it.
        client.setLocalPreview(new SurfaceView(context));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Dalnoria");
        assertEquals("Incorrect view type", logs.get(logs.size() - 1).msg);
    }
}
