/*
 * Holds one wrapped WebRTC renderer together with flags telling whether it is local and whether it
 * came from the GLSurfaceView-based path.
 */
package com.dalnoria.voximplant;

import org.webrtc.VideoRenderer;

public class VoxImplantRendererInfo
{
    public boolean localRenderer;
    public VideoRenderer renderer;
    public boolean deprecated;
    
    public VoxImplantRendererInfo(boolean local, VideoRenderer rend, boolean deprecated)
    {
        localRenderer = local;
        renderer = rend;
        this.deprecated = deprecated;
    }
}
