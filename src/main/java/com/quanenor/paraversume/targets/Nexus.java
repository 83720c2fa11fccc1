/*
 * Represents a faction-owned target drawn as a fixed-height mesh with a fountain of rising
 * particles. read resolves the owner and its faction from the stream and then rebuilds the
 * particle array, so every read restarts the particle animation. draw projects the position, picks
 * a texture cell by faction, draws the mesh and stores the screen point used for mouseover.
 * drawpart steps all particles, respawns them only for factions above zero, and packs the visible
 * ones into Globals.partdata for one draw call.
 */
package com.quanenor.paraversume.targets;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quanenor.paraversume.FactionType;
import com.quanenor.paraversume.GameRenderer;
import com.quanenor.paraversume.Globals;
import com.quanenor.paraversume.ObjectType;

import java.nio.ByteBuffer;

public class Nexus extends Target {
    /**
     * Three floats per particle: angle, rise speed in [0.001, 0.006) and height. The array is null
     * until the first read, so drawpart needs a prior read.
     */
    float[] parts;

    public Nexus() {
        OType = ObjectType.Nexus;
    }

    public void read(ByteBuffer bb) {
        super.read(bb);
        // The owner lookup is skipped when the id matches the current owner, so the existing user
        // object is kept.
        int owner = bb.getInt();
        if (Owner == null || Owner.id != owner) {
            Owner = Globals.GetUser(owner);
        }
        // The faction follows the owner on every read, so a change of owner switches the mesh
        // texture cell and the particle columns.
        Faction = Owner.faction;

        // Rebuilt on every read, which discards the particles' progress.
        parts = new float[Globals.PARTICLECOUNT * 3];
        for (int i = 0; i < Globals.PARTICLECOUNT; i++) {
            parts[i * 3 + 0] = Globals.Rand.nextFloat() * (float)Math.PI * 2;
            parts[i * 3 + 1] = Globals.Rand.nextFloat() * 0.005f + 0.001f;
            // For factions above zero, heights start spread over [0, 0.3) so the fountain is
            // already in motion. Other factions start at 0.4, above the 0.3 limit in drawpart;
            // drawpart respawns only for factions above zero, so those particles are never drawn.
            if (Faction > 0) {
                parts[i * 3 + 2] = Globals.Rand.nextFloat() * 0.3f;
            }
            else {
                parts[i * 3 + 2] = 0.4f;
            }
        }
    }

    public void draw(int selfx, int selfy, int ssizex, int ssizey, float time)
    {
        float[] v4 = new float[8];
        v4[0] = (LocationX - selfx) * 1.5f / 1536;
        v4[2] = -(LocationY - selfy) * 1.5f / 1536;
        // The projection uses height -0.45, while the model uniform below gets -0.5, the same base
        // height the particles use.
        v4[1] = -0.45f;
        v4[3] = 1.0f;
        Matrix.multiplyMV(v4, 4, Globals.mattotal, 0, v4, 0);
        // The cull limit on clip x widens as clip z shrinks; with z = 1 it is ±190, and points
        // with z at or below 0.1 are dropped.
        float zz = 160.0f + 30.0f/v4[6];
        if (v4[6] > 0.1 && v4[4] < zz && v4[4] > -zz) {
            // Perspective divide by clip w, scaled to a pixel offset from the screen centre.
            v4[4] = v4[4] / v4[7] * ssizex / 2;
            v4[5] = v4[5] / v4[7] * ssizey / 2;
            GLES20.glUniform4fv(Globals._anicolslot, 1, addercol, 0);
            v4[1] = -0.5f;
            // Each of the four listed factions selects a cell in texture row 0. Any other value
            // leaves the cell uniform as it was last set.
            switch (Faction) {
                case FactionType.FactionUndefined:
                    GLES20.glUniform2f(Globals._texcellslot, 2f/8f, 0.0f);
                    break;
                case FactionType.FactionAnarchists:
                    GLES20.glUniform2f(Globals._texcellslot, 0.0f, 0.0f);
                    break;
                case FactionType.FactionRadicals:
                    GLES20.glUniform2f(Globals._texcellslot, 1f/8f, 0.0f);
                    break;
                case FactionType.FactionPPA:
                    GLES20.glUniform2f(Globals._texcellslot, 3f/8f, 0.0f);
                    break;
            }
            GLES20.glUniformMatrix4fv(Globals._modelslot, 1, false, matrix, 0);
            GLES20.glUniform4f(Globals._objectposslot, 0.0f, v4[1], 0.0f, 0.0f);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, Globals.MeshStarts[Globals.MeshIDNexus], Globals.MeshGeomVerts[Globals.MeshIDNexus]);
            //Set mouseover coordinates
            ScreenX = v4[4] + ssizex / 2;
            // Half the screen size is added to turn the centred offset into the mouseover
            // coordinate.
            ScreenY = v4[5] + ssizey / 2;
        }
        else
        {
            // The off-screen sentinel replaces the position from any earlier frame.
            ScreenX = Globals.COORDOFFSCREEN;
            ScreenY = Globals.COORDOFFSCREEN;
        }
    }

    public void drawpart(int selfx, int selfy, float time)
    {
        // Base point of the fountain in the same scaled map space as draw, at height -0.5.
        float[] vec = new float[3];
        vec[0] = (LocationX - selfx) * 1.5f / 1536;
        vec[2] = -(LocationY - selfy) * 1.5f / 1536;
        vec[1] = -0.5f;

        int partcnt = 0;
        // All PARTICLECOUNT particles are stepped, whatever the target's health.
        for (int i = 0; i < Globals.PARTICLECOUNT; i++) {
            // Above height 0.3 a particle is respawned at the base only for factions above zero;
            // otherwise it stays above the limit and is skipped.
            if (parts[i*3+2] > 0.3f) {
                if (Faction > 0) {
                    parts[i * 3 + 0] = Globals.Rand.nextFloat() * (float)Math.PI * 2;
                    parts[i * 3 + 1] = Globals.Rand.nextFloat() * 0.005f + 0.001f;
                    parts[i * 3 + 2] = 0;
                }
            }
            else {
                int frame = ((int)((parts[i*3+1]-0.001f) * 16 / 0.005f)) % 4;
                float t1, t2;
                // Radicals use columns 4 to 7 of row 7, other factions columns 0 to 3. Speed
                // 0.0028 gives frame 1, so t1 = 0.125, or 0.625 for Radicals.
                t1 = 0.125f * (((Faction == FactionType.FactionRadicals) ? 4 : 0) + frame);
                t2 = 0.125f*7;

                // Size is zero at height 0, peaks near 0.157 and returns to zero near 0.314, just
                // past the 0.3 respawn height.
                float size = 0.5f*(float)Math.sin(parts[i*3+2] * 10);
                // The spiral radius is height/5 plus a cos ripple of amplitude 1/20, so it widens
                // more slowly with height than a height/2 radius would.
                float x1 = 0.5f * (float)Math.cos(parts[i*3+0]) * (parts[i*3+2]/5 + (float)Math.cos(parts[i*3+2] * (30 + parts[i*3+1]*10/0.005f))/20) + vec[0];
                float y1 = parts[i*3+2] + vec[1];
                float z1 = 0.5f * (float)Math.sin(parts[i*3+0]) * (parts[i*3+2]/5 + (float)Math.cos(parts[i*3+2] * (30 + parts[i*3+1]*10/0.005f))/20) + vec[2];

                // Height advances after positioning. With speed 0.003 and time 0.03 it gains 0.003
                // per call and reaches 0.3 in about 100 calls.
                parts[i*3+2] += parts[i*3+1] * time / 0.03f;

                // Two triangles per particle, six vertices of x, y, z, u, v, forming a square
                // spanned by Globals.partup and Globals.partright.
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
            // Clears any earlier GL error, so the checks below report only this upload and draw.
            GLES20.glGetError();
            // Writes partcnt vertices of five 4-byte floats at offset 0 into whatever buffer is
            // bound to GL_ARRAY_BUFFER.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, partcnt*5*4, Globals.partbuf);
            GameRenderer.checkGlError("portal part");
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, partcnt);
            GameRenderer.checkGlError("portal part");
        }
    }
}
