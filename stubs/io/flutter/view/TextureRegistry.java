// Stand-in for the Flutter engine's TextureRegistry (the engine can't be had here): each entry is a
// SurfaceTexture under the next id.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {
    private long nextId;

    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++);
    }

    public static class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture texture;

        SurfaceTextureEntry(long id) {
            this.id = id;
            this.texture = new SurfaceTexture((int) id);
        }

        public SurfaceTexture surfaceTexture() {
            return texture;
        }

        public long id() {
            return id;
        }

        public void release() {
            texture.release();
        }
    }
}
