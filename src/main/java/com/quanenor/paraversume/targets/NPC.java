/*
 * Represents a non-player target drawn as a hovering mesh with a cloud of rising particles. read
 * takes one extra byte after the base record, and draw uses it to pick the mesh. draw projects the
 * map position through Globals.mattotal, draws the mesh when it is in view and stores the screen
 * point for mouseover, or parks that point off screen. draw also advances wobble, which drawpart
 * reads to get the same bob height. drawpart animates the parts array and packs a quad for each
 * active particle into the shared Globals.partdata before one draw call.
 */
package com.quanenor.paraversume.targets;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quanenor.paraversume.FactionType;
import com.quanenor.paraversume.GameRenderer;
import com.quanenor.paraversume.Globals;
import com.quanenor.paraversume.ObjectType;

import java.nio.ByteBuffer;

public class NPC extends Target {
    /**
     * Offset added to Globals.MeshIDD1 to choose the mesh; only read sets it, so it is 0 until
     * then.
     */
    private byte Type;
    /**
     * Three floats per particle: spiral angle in radians, rise speed in [0.001, 0.006), and
     * current height above the base.
     */
    float[] parts;

    /**
     * Each NPC gets user 0 as owner and the PPA faction. Wobble starts at a random phase in [0, 3)
     * and its speed lies in [0.1, 0.3).
     */
    public NPC() {
        OType = ObjectType.NPC;
        Owner = Globals.GetUser(0);
        Faction = FactionType.FactionPPA;
        wobble = Globals.Rand.nextFloat() * 3.0f;
        wobblespeed = 0.1f + Globals.Rand.nextFloat() * 0.2f;

        parts = new float[Globals.NPCPARTICLECOUNT * 3];
        for (int i = 0; i < Globals.NPCPARTICLECOUNT; i++) {
            parts[i * 3 + 0] = Globals.Rand.nextFloat() * (float)Math.PI * 2;
            parts[i * 3 + 1] = Globals.Rand.nextFloat() * 0.005f + 0.001f;
            // Multiplying by 0.0f makes every starting height zero, so all particles begin at the
            // base.
            parts[i * 3 + 2] = Globals.Rand.nextFloat() * 0.0f;
        }
    }

    public void read(ByteBuffer bb) {
        // The base record is read first, so the type byte must follow it in the stream.
        super.read(bb);
        Type = bb.get();
    }

    public void draw(int selfx, int selfy, int ssizex, int ssizey, float time)
    {
        // Slots 0 to 3 hold the homogeneous world point and slots 4 to 7 receive the clip-space
        // result.
        float[] v4 = new float[8];
        // Map offsets are scaled by 1.5/1536 and map Y is negated into world Z; a point 1024 units
        // east gives x = 1.0.
        v4[0] = (LocationX - selfx) * 1.5f / 1536;
        v4[2] = -(LocationY - selfy) * 1.5f / 1536;
        v4[1] = Globals.NPCHEIGHT + (float)Math.sin(wobble)*0.025f;
        v4[3] = 1.0f;
        Matrix.multiplyMV(v4, 4, Globals.mattotal, 0, v4, 0);
        // Wobble advances after the projection, so this mesh draw uses the phase from before the
        // step.
        wobble += wobblespeed * time;
        // The cull limit on clip x widens as clip z shrinks; with z = 1 the limit is ±190. Points
        // with z at or below 0.1 are dropped.
        float zz = 160.0f + 30.0f/v4[6];
        if (v4[6] > 0.1 && v4[4] < zz && v4[4] > -zz) {
            // Perspective divide by clip w, then scaled to a pixel offset from the screen centre.
            v4[4] = v4[4] / v4[7] * ssizex / 2;
            v4[5] = v4[5] / v4[7] * ssizey / 2;
            // While actionon is set, the red tint pulses as |cos(actioncol)|/2, between 0 and 0.5.
            // Otherwise the fixed addercol tint is sent.
            if (actionon) {
                actioncol += 3.9524355f * time;
                GLES20.glUniform4f(Globals._anicolslot, (float) Math.abs(Math.cos(actioncol)) / 2, 0.0f, 0.0f, 0.0f);
            } else {
                GLES20.glUniform4fv(Globals._anicolslot, 1, addercol, 0);
            }
            GLES20.glUniformMatrix4fv(Globals._modelslot, 1, false, matrix, 0);
            GLES20.glUniform4f(Globals._objectposslot, 0.0f, v4[1], 0.0f, 0.0f);
            GLES20.glUniform2f(Globals._texcellslot, 4f / 8f, 2f / 8f);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Type + Globals.MeshIDD1], Globals.MeshGeomVerts[Type + Globals.MeshIDD1]);
            //Set mouseover coordinates
            ScreenX = v4[4] + ssizex / 2;
            // Adds half the screen size to turn the centred offset into a screen coordinate; y is
            // not flipped.
            ScreenY = v4[5] + ssizey / 2;
        }
        else
        {
            // A culled NPC gets the off-screen sentinel, so no position from an earlier frame is
            // left behind.
            ScreenX = Globals.COORDOFFSCREEN;
            ScreenY = Globals.COORDOFFSCREEN;
        }
    }

    public void drawpart(int selfx, int selfy, float time)
    {
        vec[0] = (LocationX - selfx) * 1.5f / 1536;
        vec[2] = -(LocationY - selfy) * 1.5f / 1536;
        vec[1] = Globals.NPCHEIGHT + (float)Math.sin(wobble)*0.025f;

        // The particle count grows with lost health by integer division, which needs
        // Health.Maximum > 0. With maximum 100, value 75 and 20 particles, cnt = 25*20/100 = 5.
        // Only the first cnt particles animate.
        int cnt = (Health.Maximum - Health.Value) * Globals.NPCPARTICLECOUNT / Health.Maximum;
        if (cnt > 0) {
            int partcnt = 0;
            float t1, t2;
            float x1, y1, z1;
            for (int i = 0; i < cnt; i++) {
                // A particle above height 0.1 is respawned at the base with a new angle and speed,
                // and is not drawn this frame.
                if (parts[i * 3 + 2] > 0.1f) {
                    parts[i * 3 + 0] = Globals.Rand.nextFloat() * (float)Math.PI * 2;
                    parts[i * 3 + 1] = Globals.Rand.nextFloat() * 0.005f + 0.001f;
                    parts[i * 3 + 2] = 0;
                }
                else {
                    // Maps speed to one of four atlas columns. Speed 0.0028 gives 0.0018*16/0.005
                    // = 5.76, truncated to 5, and 5 % 4 = 1, so t1 = 0.125. Row 6 is fixed for
                    // NPCs.
                    int frame = ((int)((parts[i*3+1]-0.001f) * 16 / 0.005f)) % 4;
                    t1 = 0.125f * frame;
                    t2 = 0.125f * 6;

                    // Size is zero at the base, peaks near height 0.052 and returns to zero near
                    // 0.105, close to the respawn height.
                    float size = 0.5f*(float)Math.sin(parts[i*3+2] * 30);
                    // Each particle spirals around the base: the radius is height/2 plus a cos
                    // ripple of amplitude 1/20, whose frequency is 30 plus 2 to 12 depending on
                    // speed.
                    x1 = 0.5f * (float)Math.cos(parts[i*3+0]) * (parts[i*3+2]/2 + (float)Math.cos(parts[i*3+2] * (30 + parts[i*3+1]*10/0.005f))/20) + vec[0];
                    y1 = parts[i*3+2] + vec[1];
                    z1 = 0.5f * (float)Math.sin(parts[i*3+0]) * (parts[i*3+2]/2 + (float)Math.cos(parts[i*3+2] * (30 + parts[i*3+1]*10/0.005f))/20) + vec[2];

                    // Height advances after positioning, by speed*time/0.03. With speed 0.003 and
                    // time 0.03 a particle gains 0.003 per call and reaches 0.1 in about 34 calls.
                    parts[i*3+2] += parts[i*3+1] * time / 0.03f;

                    // Each particle becomes two triangles, six vertices of x, y, z, u, v, forming
                    // a square spanned by Globals.partup and Globals.partright. The third and
                    // fourth vertices are the shared corner.
                    Globals.partdata[partcnt*5 + 0] = x1 - Globals.partup[0] * size - Globals.partright[0] * size;
                    Globals.partdata[partcnt*5 + 1] = y1 - Globals.partup[1] * size - Globals.partright[1] * size;
                    Globals.partdata[partcnt*5 + 2] = z1 - Globals.partup[2] * size - Globals.partright[2] * size;
                    Globals.partdata[partcnt*5 + 3] = t1;
                    Globals.partdata[partcnt*5 + 4] = t2;
                    partcnt++;

                    Globals.partdata[partcnt*5 + 0] = x1 - Globals.partup[0] * size + Globals.partright[0] * size;
                    Globals.partdata[partcnt*5 + 1] = y1 - Globals.partup[1] * size + Globals.partright[1] * size;
                    Globals.partdata[partcnt*5 + 2] = z1 - Globals.partup[2] * size + Globals.partright[2] * size;
                    Globals.partdata[partcnt*5 + 3] = 0.125f + t1;
                    Globals.partdata[partcnt*5 + 4] = t2;
                    partcnt++;

                    Globals.partdata[partcnt*5 + 0] = Globals.partup[0] * size + x1 + Globals.partright[0] * size;
                    Globals.partdata[partcnt*5 + 1] = Globals.partup[1] * size + y1 + Globals.partright[1] * size;
                    Globals.partdata[partcnt*5 + 2] = Globals.partup[2] * size + z1 + Globals.partright[2] * size;
                    Globals.partdata[partcnt*5 + 3] = 0.125f + t1;
                    Globals.partdata[partcnt*5 + 4] = 0.125f + t2;
                    partcnt++;

                    Globals.partdata[partcnt*5 + 0] = Globals.partup[0] * size + x1 + Globals.partright[0] * size;
                    Globals.partdata[partcnt*5 + 1] = Globals.partup[1] * size + y1 + Globals.partright[1] * size;
                    Globals.partdata[partcnt*5 + 2] = Globals.partup[2] * size + z1 + Globals.partright[2] * size;
                    Globals.partdata[partcnt*5 + 3] = 0.125f + t1;
                    Globals.partdata[partcnt*5 + 4] = 0.125f + t2;
                    partcnt++;

                    Globals.partdata[partcnt*5 + 0] = Globals.partup[0] * size + x1 - Globals.partright[0] * size;
                    Globals.partdata[partcnt*5 + 1] = Globals.partup[1] * size + y1 - Globals.partright[1] * size;
                    Globals.partdata[partcnt*5 + 2] = Globals.partup[2] * size + z1 - Globals.partright[2] * size;
                    Globals.partdata[partcnt*5 + 3] = t1;
                    Globals.partdata[partcnt*5 + 4] = 0.125f + t2;
                    partcnt++;

                    Globals.partdata[partcnt*5 + 0] = x1 - Globals.partup[0] * size - Globals.partright[0] * size;
                    Globals.partdata[partcnt*5 + 1] = y1 - Globals.partup[1] * size - Globals.partright[1] * size;
                    Globals.partdata[partcnt*5 + 2] = z1 - Globals.partup[2] * size - Globals.partright[2] * size;
                    Globals.partdata[partcnt*5 + 3] = t1;
                    Globals.partdata[partcnt*5 + 4] = t2;
                    partcnt++;
                }
            }

            if (partcnt > 0) {
                // Clears any earlier GL error, so the checks below report only errors from this
                // upload and draw.
                GLES20.glGetError();
                // Writes partcnt vertices of five 4-byte floats at offset 0 into whatever buffer
                // is bound to GL_ARRAY_BUFFER.
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, partcnt*5*4, Globals.partbuf);
                GameRenderer.checkGlError("portal part");
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, partcnt);
                GameRenderer.checkGlError("portal part");
            }
        }
    }
}
