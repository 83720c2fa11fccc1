/*
 * Streams a 9x9 block of 256-pixel map tiles around a moving position into one 2048x2048 GL
 * texture, and keeps the map, sky and fog shader uniforms in step with that position. The
 * constructor creates the texture and starts a worker thread. The worker takes tile requests from
 * the images queue, loads each from a disk cache or over HTTP, decodes it and queues its GL
 * upload. When MoveTo sees the position enter a new 768-unit cell, it clears the texture,
 * recolours sky and fog from the sun value and replaces all pending requests. _prevx and _prevy
 * are written by MoveTo and read by the worker to place tiles.
 */
package com.quanenor.paraversume;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class MapHandler {
    /**
     * Texture size in texels, eight 256-pixel tiles per side.
     */
    final int texx = 2048;
    final int texy = 2048;

    /**
     * Tile coordinates in 768-unit cells, used both in the cache file name and in the download
     * URL.
     */
    class ImagePart {
        public ImagePart(int _x, int _y) {
            x = _x;
            y = _y;
        }

        int x;
        int y;
    }


    /**
     * Flattened (dx, dy) offsets from the centre tile, ordered ring by ring from distance 0 to 4,
     * so nearer tiles are fetched first; the 81 pairs cover a 9x9 block.
     */
    final int [] mapload = new int[] {
            0,      0,
            1,0,    1,1,    0,1,    -1,1,   -1,0,   -1,-1,  0,-1,      1,-1,
            2,0,    2,1,    2,2,    1,2,    0,2,    -1,2,   -2,2,   -2,1,  -2,0,   -2,-1,  -2,-2,  -1,-2,  0,-2,   1,-2,  2,-2,  2,-1,
            3,0,    3,1,    3,2,    3,3,    2,3,    1,3,    0,3,    -1,3,  -2,3,   -3,3,   -3,2,   -3,1,  -3,0,  -3,-1, -3,-2, -3,-3, -2,-3, -1,-3,   0,-3,   1,-3,   2,-3,  3,-3,  3,-2,  3,-1,
            4,0,    4,1,    4,2,    4,3,    4,4,    3,4,    2,4,    1,4,   0,4,    -1,4,   -2,4,   -3,4,   -4,4,  -4,3,  -4,2,  -4,1,  -4,0,  -4,-1, -4,-2, -4,-3, -4,-4, -3,-4, -2,-4, -1,-4,  0,-4,   1,-4,   2,-4,  3,-4,  4,-4,  4,-3,  4,-2,  4,-1
    };




    /**
     * Pending tile requests, filled by MoveTo and drained by the worker thread; unbounded, so put
     * never waits.
     */
    LinkedBlockingQueue<ImagePart> images = new LinkedBlockingQueue<ImagePart>();
    /**
     * Makes GL calls directly, so it must run on the thread that owns the GL context.
     */
    public MapHandler()
    {
        int [] TexID = new int[1];
        GLES20.glGenTextures(1, TexID, 0);
        Globals.maptexid = TexID[0];

        // Sentinel cell, so the first MoveTo almost always counts as a cell change and loads
        // tiles.
        _prevy = -99999;
        _prevx = -99999;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Globals.maptexid);
        GameRenderer.checkGlError("Map");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GameRenderer.checkGlError("Map");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GameRenderer.checkGlError("Map");
        // Allocates 16 MB of zeroed RGBA storage up front, so later glTexSubImage2D calls only
        // overwrite regions.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texx, texy, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.allocate(texx*texy*4));
        GameRenderer.checkGlError("Map");

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs for the life of the process; the outer catch keeps one failing tile from
                // ending the loop.
                while (true) {
                    try {
                        final ImagePart ip = images.take();
                        final File file = new File(Globals.cachedir.getPath() + String.format("/map-%d-%d", ip.x, ip.y));
                        // An empty file is treated as missing, so a download that wrote nothing is
                        // attempted again.
                        if (!file.exists() || file.length() == 0) {
                            try {
                                URL url = new URL(String.format("https://tiles.example/Map/piece/%d/%d", ip.x, ip.y));
                                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                                c.setRequestMethod("GET");
                                c.setDoOutput(true);
                                c.connect();

                                FileOutputStream fos = new FileOutputStream(file);
                                InputStream is = c.getInputStream();

                                byte[] buffer = new byte[10240];
                                int len1 = 0;
                                while ((len1 = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, len1);
                                }
                                fos.close();
                                is.close();
                                c.disconnect();
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        // If the file still does not exist after a failed download, this throws
                        // and the outer catch skips the tile.
                        FileInputStream fis = new FileInputStream(file);
                        final Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();

                        if(bitmap == null) {
                            // Deletes an undecodable file, such as a partial download, so the next
                            // request for this tile fetches it again.
                            file.delete();
                            continue;
                        }

                        final int [] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        // swap the red and blue channels for GL_RGBA upload
                        for (int i=0; i<pixels.length; i++) {
                            // For example 0xFF112233 becomes 0xFF332211; alpha and green stay in
                            // place.
                            pixels[i] = (pixels[i] & ~0xff00ff) | ((pixels[i] & 255) << 16) | ((pixels[i] & 0xff0000) >> 16);
                        }
                        bitmap.recycle();

                        // Converts the tile's cell coordinates into a texel offset relative to the
                        // current centre cell. Example: with centre cell (2, 5), a tile requested
                        // as (2+dx, 6+dy) gives xx = (dx+4)*256 and yy = (3-dy)*256, so dx = dy =
                        // 0 lands at (1024, 768).
                        final int yy = (_prevy / 256 / 3 - ip.y + 4) * 256;
                        final int xx = (-_prevx / 256 / 3 + ip.x + 4) * 256;

                        // Drops tiles that would land outside the texture, e.g. dx = 4 gives xx =
                        // 2048 and dy = 4 gives yy = -256, as well as tiles that fall out of range
                        // because the centre moved after they were queued.
                        if(xx < 0 || xx > texx - 256 || yy < 0 || yy > texy - 256) continue;

                        // GL calls must run on the context's thread, so the upload is queued
                        // there; pixels is captured and is not touched by the worker afterwards.
                        Globals.Responder.queueEvent(new Runnable() {
                            public void run() {
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Globals.maptexid);
                                GameRenderer.checkGlError("Map");
                                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                                GameRenderer.checkGlError("Map");
                                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                                GameRenderer.checkGlError("Map");
                                // Reads exactly 256x256 pixels, so each tile image is expected to
                                // decode to that size.
                                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, xx, yy, 256, 256, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                                GameRenderer.checkGlError("Map");
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                                GameRenderer.checkGlError("Map");
                                GLES20.glFlush();
                                GameRenderer.checkGlError("Map");
                            }
                        });
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }});
        t.start();
    }

    /**
     * Called with a new position; every call updates the centre uniform, and tiles are reloaded
     * only when the 768-unit cell changes.
     */
    public void MoveTo(int x, int y) {
        final int xx = x;
        int yy = y;
        Globals.Responder.queueEvent(new Runnable() {
            public void run() {
                GLES20.glUseProgram(Globals.programmap);
                // Shifts the map by the position inside its cell, e.g. x = 1000 gives 1000 % 768 =
                // 232 and an offset of -232*1.5/1536 = -0.227.
                GLES20.glUniform4f(Globals.mapcenterslot, -(xx % 768) * 1.5f / 1536.0f, 0.0f, yy % 768 * 1.5f / 1536.0f, 0.0f);
            }
        });

        if(_prevx / 256 / 3 != x / 256 / 3 || _prevy / 256 / 3 != y / 256 / 3) {
            // mercator metres to radians
            double lon = x / 20037508.342789244d * 3.1415926536d;
            double lat = 2.0d * Math.atan(Math.exp(y / 20037508.342789244d * 3.1415926536d)) - 1.5707963268d;

            // The returned value also drives the fog colour choice through Globals.sunpos.
            int az = Globals.GetSun(lon, lat);

            Globals.sunpos = az;
            // A value of 0 or below becomes 10 - 20*az, capped at 20, and then 5 is added, so az =
            // 8 gives 13, az = 0 gives 15 and az = -1 gives 25. The colours below scale by azz/20,
            // e.g. 13 gives red 0.957*0.65 = 0.62.
            if(az <= 0) az = az * -20 + 10;
            if(az > 20) az = 20;

            az = az + 5;
            final int azz = az;


            // A full-texture buffer of byte 15, queued before any new tile requests, so old tiles
            // are blanked before the new ones arrive.
            byte [] mapdata = new byte[texx*texy*4];
            Arrays.fill(mapdata, (byte)15);

            Globals.Responder.queueEvent(new Runnable() {
                public void run() {
                    GLES20.glUseProgram(Globals.programortho);
                    GameRenderer.checkGlError("Map");
                    GLES20.glUniform4f(Globals._skyshadeslot, 0.95686275f * azz / 20.0f, 0.89411765f * azz / 20.0f, azz * 0.8039216f / 20.0f, 1.0f);
                    GameRenderer.checkGlError("Map");
                    GLES20.glUseProgram(Globals.programmain);
                    GameRenderer.checkGlError("Map");
                    if(Globals.sunpos > 0)
                        GLES20.glUniform4f(Globals._fogcolslot, 0.95686275f * azz / 20.0f, 0.89411765f * azz / 20.0f, azz * 0.8039216f / 20.0f, 0.0f);

                    else
                        GLES20.glUniform4f(Globals._fogcolslot, 0.25f, 0.25f, 0.5f, 0.0f);
                    GameRenderer.checkGlError("Map");
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Globals.maptexid);
                    GameRenderer.checkGlError("Map");
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, texx, texy, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(mapdata));
                    GameRenderer.checkGlError("Map");
                }});
            // Must be updated before the new requests are queued, because the worker positions
            // each tile from these fields.
            _prevx = x;
            _prevy = y;
            final int mapx = _prevx / 256 / 3;
            final int mapy = _prevy / 256 / 3;
            // Discards requests for the old centre that the worker has not yet taken.
            images.clear();
            for (int i = 0; i < mapload.length; i+=2) {
                // The y offset is shifted by one tile, which the worker's yy formula undoes into
                // (3-dy)*256.
                ImagePart ip = new ImagePart(mapx + 0 + mapload[i], mapy + 1 + mapload[i + 1]);

                try {
                    images.put(ip);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Pans within the current cell only; unlike MoveTo it never reloads tiles or changes sky
     * colours.
     */
    public void MoveInMap(int x, int y)
    {
        final int xx = x;
        final int yy = y;
        Globals.Responder.queueEvent(new Runnable() {
            public void run() {
                GLES20.glUseProgram(Globals.programmap);
                GLES20.glUniform4f(Globals.mapcenterslot, -(xx % 768) * 1.5f / 1536.0f, 0.0f, yy % 768 * 1.5f / 1536.0f, 0.0f);
            }
        });
    }

    /**
     * Last position that triggered a reload; read by the worker thread without locking.
     */
    private int _prevy;
    private int _prevx;
}
