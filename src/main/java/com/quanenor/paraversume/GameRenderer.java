/*
 * Drives an OpenGL ES 2.0 game view on Android: it builds shader programs and vertex buffers, then
 * draws the sky, the 3D scene objects, effects, particles and a 2D heads-up display each frame,
 * and turns touches into camera turns, target picks and action choices. onSurfaceCreated must run
 * first; Start then loads the model file and textures and sets inited, which lets onDrawFrame draw
 * anything. onSurfaceChanged fixes the screen size and writes the fixed HUD vertices. Most state
 * lives in Globals, which other code also changes. The class observes the selected target's Energy
 * and Health so the target meters and labels follow them.
 */
package com.quanenor.paraversume;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanenor.paraversume.effects.VisualEffect;
import com.quanenor.paraversume.targets.Nexus;
import com.quanenor.paraversume.targets.Portal;
import com.quanenor.paraversume.targets.Target;
import com.quanenor.paraversume.targets.Turret;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders each frame and also receives Observable updates from the chosen target's Energy and
 * Health values, which SetTarget registers and unregisters.
 */
public class GameRenderer implements GLSurfaceView.Renderer, Observer {
	private Context ctx;
	/**
	 * Buffer roles: 0 holds all static model vertices (filled in Start), 1 the HUD quads, 2 the
	 * map disc, 3 particles and 4 minimap icons.
	 */
	private int[] vertbufs = new int[5];
	final float[] mProjectionMatrix = new float[16];
	final float[] mViewMatrix = new float[16];

	/**
	 * Holds one of the four Touch constants; TouchActions sends every event to ActionCircleTouch
	 * until the finger lifts, and only TouchNone lets onDrawFrame ease rotx back inside its
	 * limits.
	 */
	private int touchmode = 0;
	static final int TouchNone = 0,TouchMove=1,TouchActions=2,TouchDown=3;
	private float[] matortho = new float[16];
	/**
	 * HUD vertex array of 5 floats per vertex (x, y, z, u, v) in screen pixels; a vertex index is
	 * its float offset divided by 5. Layout: sky 0-3, compass 4-7, meter base 12-15, own energy
	 * 16-20, own shield 21-25, action segments 26-45, target radars 72-79, target box and labels
	 * 80-105.
	 */
	private float[] _dynvert = null;
	private FloatBuffer _dynbuf;
	/**
	 * Objects sliding from an old pose to a new one; onDrawFrame advances and prunes them under
	 * this set's lock, so other threads must lock it too when adding.
	 */
	Set<MoverInfo> movers = new HashSet<MoverInfo>();
	private int ssizex, ssizey;
	/**
	 * Screen width divided by 320; HUD sizes are written as width-relative numbers tuned for a
	 * 320-pixel-wide layout.
	 */
	float pixelscaler;
	private int tex,_bgpic,_bgpicnight;
	private boolean inited = false;
	boolean drawplasma;
	/**
	 * Alpha per action segment, indexed left to right: 0 hides a segment, 0.2 means no action, 0.4
	 * means an action is ready and higher values mark the one under the finger.
	 */
	private float[] actionalphas = new float[5];
	/**
	 * Segment index currently under the finger, or -1 when none; ActionCircleTouch reads it on
	 * release to pick what to fire.
	 */
	private int actionmode;
	/**
	 * Action id per segment, taken from the low 8 bits of the matching Globals.actiontargets
	 * entry; 0 means nothing can be done there.
	 */
	private int[] actions = new int[5];
	private long touchdowntime;
	private FloatBuffer minimapbuf;
	/**
	 * Minimap vertices at 6 floats each, 6 per icon (two triangles), for at most 1000 icons, so
	 * 36000 floats.
	 */
	private float[] minimapdata;
	boolean inwarp = false;
	/**
	 * Both lists hold effects drawn once per frame until their draw call returns true; effects2 is
	 * drawn with the main scene program and effects with the particle program.
	 */
	Vector<VisualEffect> effects = new Vector<VisualEffect>(), effects2 = new Vector<VisualEffect>();
	private ImageView _imgActionLabel;
	/**
	 * Off-screen bitmaps for the target name lines and the target health number, copied into the
	 * ui texture at rows 128 and 210 where the HUD label quads read them.
	 */
	Bitmap bmpHUDNames = Bitmap.createBitmap(250, 80, Bitmap.Config.ARGB_8888);
	Bitmap bmpHealthLabel = Bitmap.createBitmap(90, 32, Bitmap.Config.ARGB_8888);
	Canvas cnvHUDNames = new Canvas(bmpHUDNames);
	Canvas cnvHealthLabel = new Canvas(bmpHealthLabel);
	/**
	 * Running angles, in radians, of the two rings spun around the selected target, one turning
	 * each way.
	 */
	private float targetrot1,targetrot2;
	private float prevx, prevy;
	/**
	 * Selected target's energy and health as fractions of their maximum, 0 when the maximum is 0;
	 * a value of 0 also hides that meter.
	 */
	private float targetenergy, targethealth;
	boolean actiongoing;
	private float actioncounter;
	private int minipos;
	public boolean updateminimap;
	/**
	 * Shake strength after an attack; RecalcMatrices lowers it by 0.6 per call and shakes the
	 * camera while it is still 0 or more.
	 */
	float attackshaker;
	float shaker1, shaker2, warpshaker;
	private float skydelta;
	private static final float CAMERAHEIGHT = 0.2f;
	boolean baddiesnear;
	long framestart;
	boolean drawradar=false;
	
	/**
	 * Flipping each canvas vertically around its middle row puts the text upright in the HUD,
	 * because label quads map their bottom edge to the first bitmap row, for example v 128 at yy
	 * and 208 at yy+40 for the name label.
	 */
	public GameRenderer(Context context) {
        ctx = context;
        cnvHUDNames.scale(1, -1, 0, bmpHUDNames.getHeight() / 2);
        cnvHealthLabel.scale(1, -1, 0, bmpHealthLabel.getHeight() / 2);
	}

	/**
	 * Needs a current GL context, so it runs on the renderer thread; everything it creates is lost
	 * when the context is lost and made again on the next call.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Each attribute and uniform location is looked up once and cached in Globals, so later
		// draw code can bind it without a name lookup.
		Globals.Mapper=new MapHandler();
		// program for main
		Globals.programmain = loadProgram("shaders/main.vsh", "shaders/main.fsh");

		Globals.attrib_vertexCoords = GLES20.glGetAttribLocation(
				Globals.programmain, "position");
		Globals.attrib_normal = GLES20.glGetAttribLocation(Globals.programmain,
				"normal");
		Globals.attrib_texCoords = GLES20.glGetAttribLocation(Globals.programmain,
				"texturec");

		Globals._objectposslot = GLES20.glGetUniformLocation(Globals.programmain,
				"objectpos");
		Globals._texcellslot = GLES20.glGetUniformLocation(Globals.programmain,
				"texcell");

		Globals._projslot = GLES20.glGetUniformLocation(Globals.programmain, "projection");
		Globals._modelslot = GLES20.glGetUniformLocation(Globals.programmain, "modelview");
		Globals._anicolslot=GLES20.glGetUniformLocation(Globals.programmain, "anicol");
		Globals._lightslot= GLES20.glGetUniformLocation(Globals.programmain, "lightpos");
		Globals._fogcolslot= GLES20.glGetUniformLocation(Globals.programmain, "fogcol");

		// program for ortho
		
		Globals.programortho = loadProgram("shaders/ortho.vsh", "shaders/ortho.fsh");
		Globals._skyshadeslot= GLES20.glGetUniformLocation(Globals.programortho,"skyshade");
		Globals.ortposslot= GLES20.glGetAttribLocation(Globals.programortho,"position");
		Globals.orttexslot= GLES20.glGetAttribLocation(Globals.programortho,"texturec");		
		// glUniform writes only to the program in use, so the ortho program is made current before
		// its sky shading value is set.
		GLES20.glUseProgram(Globals.programortho);
		GLES20.glUniform4f(Globals._skyshadeslot,0.5f,0.5f,0.5f,1f);
		
		// prog for map
		Globals.programmap = loadProgram("shaders/map.vsh", "shaders/map.fsh");
		Globals.mapposslot= GLES20.glGetAttribLocation(Globals.programmap,"position");
		Globals.maptexslot= GLES20.glGetAttribLocation(Globals.programmap,"texturec");		
		Globals.mapprojslot= GLES20.glGetUniformLocation(Globals.programmap,"projection");
		Globals.mapmodelslot= GLES20.glGetUniformLocation(Globals.programmap,"modelview");
		Globals.mapcenterslot= GLES20.glGetUniformLocation(Globals.programmap,"center");
	
		// prog for ui
		Globals.programui = loadProgram("shaders/ui.vsh", "shaders/ui.fsh");
		Globals.slotuialpha= GLES20.glGetUniformLocation(Globals.programui,"alpha");
		Globals.slotuiproj= GLES20.glGetUniformLocation(Globals.programui,"projection");
		Globals.slotuipos= GLES20.glGetAttribLocation(Globals.programui,"position");
		Globals.slotuitex= GLES20.glGetAttribLocation(Globals.programui,"texturec");
		
		// prog for particle
		Globals.programparticle = loadProgram("shaders/particle.vsh", "shaders/particle.fsh");
		Globals.partmatprojection=GLES20.glGetUniformLocation(Globals.programparticle,"projection");
		Globals.partmatmodelview=GLES20.glGetUniformLocation(Globals.programparticle,"modelview");
		Globals.partslotpos=GLES20.glGetAttribLocation(Globals.programparticle,"position");
		Globals.partslottex=GLES20.glGetAttribLocation(Globals.programparticle,"texturec");

		// prog for minimap
		Globals.programminimap = loadProgram("shaders/minimap.vsh", "shaders/minimap.fsh");
		Globals.minimapposslot=GLES20.glGetAttribLocation(Globals.programminimap,"position");
		Globals.minimapcolslot=GLES20.glGetAttribLocation(Globals.programminimap,"pointcolor");
		
		
		// 5 vertex buffers
		GLES20.glGenBuffers(5, vertbufs, 0);
		checkGlError("P1");
		// buffer for ui
		_dynvert = new float[6 * 5 * 1024];
		// 6 * 5 * 1024 = 30720 floats; wrap shares the Java array, so later writes into _dynvert
		// reach the GPU with the next glBufferData or glBufferSubData on this buffer.
		_dynbuf = FloatBuffer.wrap(_dynvert);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[1]);
		checkGlError("P2");
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, _dynvert.length * 4,
				_dynbuf, GLES20.GL_DYNAMIC_DRAW);
		checkGlError("P3");
		// buffer for particles
		Globals.partdata= new float[6 * 5 * 1024];
		// The GPU side takes only 4*6*5*120 bytes, 3600 floats, of this 30720-float array, since
		// glBufferData copies just the given byte count.
		Globals.partbuf= FloatBuffer.wrap(Globals.partdata);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[3]);
		checkGlError("P4");
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * 6 * 5 * 120, Globals.partbuf, GLES20.GL_DYNAMIC_DRAW);
		checkGlError("P5");

		// set up minimap
		minimapdata= new float[1000*6*6]; // 1000 icons
		// Space for 1000 icons: 1000 * 6 * 6 = 36000 floats, or 144000 bytes on the GPU.
		minimapbuf= FloatBuffer.wrap(minimapdata);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[4]);
		checkGlError("P6");
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * 1000*6*6, minimapbuf, GLES20.GL_DYNAMIC_DRAW);
		checkGlError("P7");
		
		// init map vertices
		float[] _mapobj = new float[14 * 5];
		// Fan centre at y -0.51, just under the camera floor, with texture coordinate (0.5, 0.5).
		_mapobj[0] = 0;
		_mapobj[1] = -0.51f;
		_mapobj[2] = 0;
		_mapobj[3] = 0.5f;
		_mapobj[4] = 0.5f;
		int p = 1;
		// Thirteen rim points at -30 degree steps; point 12 sits at -360 degrees and so repeats
		// point 0, which closes the fan, giving 14 vertices with the centre, the count drawn
		// later. Radius 3 in space maps to a texture circle of radius 0.5.
		for (int k = 0; k < 13; k++) {
			_mapobj[p * 5 + 0] = (float) Math.cos(k * (-Math.PI / 6)) * 3f;
			_mapobj[p * 5 + 1] = -0.51f;
			_mapobj[p * 5 + 2] = (float) Math.sin(k * (-Math.PI / 6)) * 3f;
			_mapobj[p * 5 + 3] = (float) Math.cos(k * (-Math.PI / 6)) * 0.5f + 0.5f;
			_mapobj[p * 5 + 4] = (float) Math.sin(k * (-Math.PI / 6)) * 0.5f + 0.5f;
			p++;
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[2]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * _mapobj.length,
				FloatBuffer.wrap(_mapobj), GLES20.GL_STATIC_DRAW);
		
		// Seeds frame timing so the first frame's dt is measured from the end of setup.
		framestart=System.currentTimeMillis();
		
	}

	/**
	 * Reads models.txt from the app's private files as little-endian data: a vertex count, a mesh
	 * count, then for each mesh a name, a vertex count and 8 floats per vertex (position, normal,
	 * texture coordinates, the same stride the draw code uses). Known names record their first
	 * vertex and count in Globals; an empty name ends the list. It fills vertbufs[0], so
	 * onSurfaceCreated must have run, and it loads the textures before setting inited.
	 */
	void Start() {
		// initialize model
		byte[] buf = getFileData("models.txt");
		// ByteBuffer defaults to big-endian, so the order must be set before any getInt or
		// getFloat.
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		for (int i=0;i<Globals.MESHCOUNT;i++)
			Globals.MeshStarts[i]=Globals.MeshGeomVerts[i]=0;
		// Sizes the vertex array for the whole file up front; meshes with unknown names still take
		// up vertex space so later mesh starts stay right.
		int vertcount=bb.getInt();
		int meshcount=bb.getInt();
		float[] data = new float[vertcount*8]; // static model info
		int datapos=0, vertpos=0;
		for (int i = 0; i < meshcount; i++) {
			String name=ServerComm.readString(bb,"");
			// An empty name stops the loop even if meshcount says more meshes follow.
			if (name.length()==0)
				break;
			int meshpos=-1;
			for (int k=0;k<Globals.MeshNames.length;k++)
			{
				if (Globals.MeshNames[k].equals(name))
				{
					meshpos=k;
					break;
				}
			}
			// Read for every mesh, known or not, so the stream stays aligned to the next record.
			int verts=bb.getInt();
			if (meshpos>=0)
			{
				Globals.MeshStarts[meshpos]=vertpos;
				Globals.MeshGeomVerts[meshpos]=verts;
			}
			for (int j=0;j<verts*8;j++)
				data[datapos++]=bb.getFloat();		
			vertpos+=verts;
		}	
		
		// missing meshes fall back to mesh 19
		for (int i=Globals.MeshIDD2;i<Globals.MESHCOUNT;i++)
			if (Globals.MeshStarts[i]==0)
			{
				Globals.MeshStarts[i]=Globals.MeshStarts[Globals.MeshIDD1];
				Globals.MeshGeomVerts[i]=Globals.MeshGeomVerts[Globals.MeshIDD1];				
			}
		// missing meshes fall back to mesh 11
		for (int i=Globals.MeshIDShip5;i<=Globals.MeshIDShip10;i++)
			if (Globals.MeshStarts[i]==0)
			{
				Globals.MeshStarts[i]=Globals.MeshStarts[Globals.MeshIDShip4];
				Globals.MeshGeomVerts[i]=Globals.MeshGeomVerts[Globals.MeshIDShip4];								
			}
		// One upload for all meshes; draw calls then pick a mesh by its start vertex and vertex
		// count from Globals.
		FloatBuffer bbout = FloatBuffer.wrap(data);	
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[0]);
		checkGlError("P8");
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * data.length, bbout,
				GLES20.GL_STATIC_DRAW);
		checkGlError("P9");
		
		tex = loadTexture("atlas.png");
		_bgpic=loadTexture("sky.png");
		_bgpicnight=loadTexture("skynight.png");
	
		// textures
		
		Globals.texarray[0] = loadTexture("atlas.png");
		Globals.texarray[1] = loadTexture("anims.png");
		Globals.texarray[2] = loadTexture("ui.png");

		// From here onDrawFrame stops returning early.
		inited = true;
	}

	/**
	 * Runs after onSurfaceCreated and on every resize: it stores the size, sets the viewport,
	 * gives the perspective matrix to the 3D programs and a pixel ortho matrix to the 2D ones,
	 * then writes the fixed HUD vertices and uploads the whole HUD buffer. The 2D matrix spans
	 * 0..width and 0..height, so HUD y grows upward from the screen bottom.
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		ssizex = width;
		ssizey = height;
		GLES20.glViewport(0, 0, width, height);
		float ratio = (float) width / height;
		// Example: a 1080-pixel-wide screen gives 3.375.
		pixelscaler=(float)ssizex/320;
		// 65 degree vertical field of view with near and far planes at 0.1 and 100.
		Matrix.perspectiveM(mProjectionMatrix, 0, 65f, ratio, 0.1f, 100f);
		GLES20.glUseProgram(Globals.programmain);
		checkGlError("S1");
		GLES20.glUniformMatrix4fv(Globals._projslot,1,false,mProjectionMatrix,0);
		checkGlError("S2");
		GLES20.glUseProgram(Globals.programmap);
		checkGlError("S3");
		GLES20.glUniformMatrix4fv(Globals.mapprojslot,1,false,mProjectionMatrix,0);
		checkGlError("S4");
		GLES20.glUseProgram(Globals.programparticle);
		checkGlError("S5");
		GLES20.glUniformMatrix4fv(Globals.partmatprojection,1,false,mProjectionMatrix,0);
		checkGlError("S6");
		// build the matrix for orthogonal
		Matrix.orthoM(matortho,0,0,ssizex,0,ssizey,-10,10);
		// Each program keeps its own uniforms, so every program is made current in turn before its
		// projection is set.
		GLES20.glUseProgram(Globals.programortho);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(Globals.programortho,"projection"),1,false,matortho,0);
		GLES20.glUseProgram(Globals.programui);
		GLES20.glUniformMatrix4fv(Globals.slotuiproj,1,false,matortho,0);
		GLES20.glUseProgram(Globals.programminimap);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(Globals.programminimap,"projection"),1,false,matortho,0);
		// these are static ui parts
		int dynpos=20*5+30;
		// action circle segments
		{
			// HUD sizes use integer maths before any float conversion, for example a 1080-pixel
			// width gives r1 = 1080*51/320 = 172 and r2 = 502.
			float xx=ssizex/2;
			float r1=ssizex*51/320,r2=ssizex*149/320;
			float six=ssizex*93/320;
			float step=(float)Math.PI / 5.0f;
			// Five segment quads turned 36 degrees apart around the bottom centre, s=-2 on the
			// left to s=2 on the right, written at vertex 26 onward so segment j is vertices
			// 26+4j..29+4j; each runs from radius r1 out to r2 and is six pixels wide across.
			for (int s=-2;s<=2;s++)
			{
				// Inner-left corner: the point (-six/2, r1) turned by s*step, shifted to the
				// screen centre.
				_dynvert[dynpos+0]=(float)(xx-six/2*Math.cos(s*step)+r1*Math.sin(s*step));
				_dynvert[dynpos+1]=(float)(r1*Math.cos(s*step)-(-six/2)*Math.sin(s*step));
				_dynvert[dynpos+2]=0;
				_dynvert[dynpos+3]=770/1024.0f;
				_dynvert[dynpos+4]=474/1024.0f;
				dynpos+=5;
				_dynvert[dynpos+0]=(float)(xx-six/2*Math.cos(s*step)+r2*Math.sin(s*step));
				_dynvert[dynpos+1]=(float)(r2*Math.cos(s*step)-(-six/2)*Math.sin(s*step));
				_dynvert[dynpos+2]=0;
				_dynvert[dynpos+3]=770/1024.0f;
				_dynvert[dynpos+4]=256/1024.0f;
				dynpos+=5;
				_dynvert[dynpos+0]=(float)(xx+six/2*Math.cos(s*step)+r2*Math.sin(s*step));
				_dynvert[dynpos+1]=(float)(r2*Math.cos(s*step)-six/2*Math.sin(s*step));
				_dynvert[dynpos+2]=0;
				_dynvert[dynpos+3]=976/1024.0f;
				_dynvert[dynpos+4]=256/1024.0f;
				dynpos+=5;
				_dynvert[dynpos+0]=(float)(xx+six/2*Math.cos(s*step)+r1*Math.sin(s*step));
				_dynvert[dynpos+1]=(float)(r1*Math.cos(s*step)-six/2*Math.sin(s*step));
				_dynvert[dynpos+2]=0;
				_dynvert[dynpos+3]=976/1024.0f;
				_dynvert[dynpos+4]=474/1024.0f;
				dynpos+=5;
			}
		}

		// Re-sends the full array, so the fixed segments now live on the GPU and frames only need
		// to refresh the changing first 530 floats.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[1]);
		checkGlError("S7");
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, _dynvert.length * 4,_dynbuf,GLES20.GL_STATIC_DRAW);
		checkGlError("S8");
		// Label image view shown over the GL view while the finger sits on an action segment.
		_imgActionLabel=(ImageView)Globals.Activity.findViewById(R.id.imgActionLbl);
	}

	/**
	 * Runs once per display frame. It limits the frame rate, moves sliding objects, rebuilds the
	 * camera if needed, writes the changing HUD vertices, then draws in layers: sky, scene
	 * objects, map disc, particles and effects, HUD quads and minimap icons. Depth testing is on
	 * only for the 3D layers.
	 */
	@Override
	public void onDrawFrame(GL10 unused) {
		// dt is the time since the last frame start, used both to pad the frame and as the
		// animation step.
		long endTime=System.currentTimeMillis(),dt=endTime-framestart;

		// framerate control
		try
		{
			// Pads short frames to about 33 ms, roughly 30 frames per second; for example dt 20
			// sleeps 13 ms.
			if (dt<33)
				Thread.sleep(33-dt);
			framestart=endTime;
		} catch (Exception ex)
		{}
		
		// Caps the step at half a second so a long pause does not jump animations far ahead.
		if (dt>500)
			dt=500;
		float timestep=dt/1000f;
		
		// Timing above still runs before this check, so framestart stays current while Start is
		// pending.
		if (!inited)
			return; // render cycle called before init is ready

		// check if we are being in motion
		boolean rematrix = attackshaker>=0f || inwarp;

		// When no finger is down and the pitch is outside 0.15..1.5, each frame moves it a quarter
		// of the gap back toward the limit; for example rotx 0.07 becomes 0.07 + 0.081/4 =
		// 0.09025.
		if (touchmode==TouchNone && (Globals.rotx<0.15f || Globals.rotx>1.5f))
		{
			if (Globals.rotx<0.15f)
				Globals.rotx+=(0.151f-Globals.rotx)/4;
			else
				Globals.rotx+=(1.499f-Globals.rotx)/4;
			rematrix=true;
		}
		
		// Locked because other threads may add movers while this loop runs.
		synchronized (movers)
		{
			// update animated stuff
			HashSet<MoverInfo> toremove=new HashSet<MoverInfo>();
			for (MoverInfo mi : movers)
			{
				float pos;
				// Cosine easing from 1 down to 0 over stepper 0..10, so motion starts and stops
				// slowly; at stepper 5 pos is 0.5, halfway.
				pos=(float)(1+Math.cos(mi.stepper*Math.PI / 10))/2;
				// With pos 1 the result is the old point ox and with pos 0 the new point x; the
				// cast drops the fraction.
				mi.target.LocationX = (int) (mi.x - (mi.x - mi.ox) * pos);
				mi.target.LocationY = (int) (mi.y - (mi.y - mi.oy) * pos);
				mi.target.rotation = mi.r - (mi.r - mi.orot) * pos;
				mi.target.doMatrix(mViewMatrix,Globals.userself.LocationX,Globals.userself.LocationY);

				// Adds 30 per second, so a move of stepper 0 to 10 takes about a third of a
				// second.
				mi.stepper += 120 * timestep / 4;
				// Snaps exactly onto the new pose, since the last eased step may stop short or
				// overshoot.
				if (mi.stepper >= 10) // reached destination
				{
					mi.target.LocationX = mi.x;
					mi.target.LocationY = mi.y;
					mi.target.rotation = mi.r;
					mi.target.doMatrix(mViewMatrix,Globals.userself.LocationX,Globals.userself.LocationY);
					toremove.add(mi);
				}
				// Moving the player moves the camera anchor, so the map follows and every matrix
				// is rebuilt.
				if (mi.target==Globals.userself) {
					Globals.Mapper.MoveInMap(Globals.userself.LocationX,	Globals.userself.LocationY);
					rematrix=true;
				}
				updateminimap=true;
				
			}
			// Removal happens after the loop, as removing from a HashSet while iterating it would
			// throw.
			for (MoverInfo mi :toremove)
			{
				movers.remove(mi);
			}
		}
		// Only rebuilds the camera when it shook, warped, eased or the player moved, saving
		// per-target matrix work on still frames.
		if (rematrix)
			RecalcMatrices();

		// draw updated animation positions
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		GLES20.glDisable(GLES20.GL_BLEND);
		// Compass quad turned against the camera heading, with a 45 degree offset because its
		// corners sit at ±ss on both axes.
		float roty = -Globals.roty-(float)Math.PI/4;
		// Top-right corner position, shared with the minimap centre below.
		float xx = ssizex-ssizex * 38 / 320, yy = ssizey-ssizex * 40 / 320;
		float ss = ssizex * 32 / 320;
		float tx=0;
		// Picks the next 128-pixel texture cell for the compass while enemies are near.
		if (baddiesnear)
			tx=1/8f;
		// Each corner is (±ss, ±ss) turned by roty around (xx, yy), stored at vertices 4-7 and
		// drawn as a strip.
		_dynvert[20] = xx
				- (float) Math.cos(roty) * ss + (float) Math.sin(roty)
				* ss;
		_dynvert[21] = yy + (float) Math.sin(roty) * ss
				+ (float) Math.cos(roty) * ss;
		_dynvert[22] = 0;
		_dynvert[23] = tx;
		_dynvert[24] = 256 / 1024.0f;

		_dynvert[25] = xx + (float) Math.cos(roty) * ss
				+ (float) Math.sin(roty) * ss;
		_dynvert[26] = yy - (float) Math.sin(roty) * ss
				+ (float) Math.cos(roty) * ss;
		_dynvert[27] = 0;
		_dynvert[28] = tx + 128 / 1024.0f;
		_dynvert[29] = 256 / 1024.0f;

		_dynvert[30] = xx - (float) Math.cos(roty) * ss
				- (float) Math.sin(roty) * ss;
		_dynvert[31] = yy + (float) Math.sin(roty) * ss
				- (float) Math.cos(roty) * ss;
		_dynvert[32] = 0;
		_dynvert[33] = tx;
		_dynvert[34] = 384 / 1024.0f;

		_dynvert[35] = xx + (float) Math.cos(roty) * ss
				- (float) Math.sin(roty) * ss;
		_dynvert[36] = yy - (float) Math.sin(roty) * ss
				- (float) Math.cos(roty) * ss;
		_dynvert[37] = 0;
		_dynvert[38] = tx + 128 / 1024.0f;
		_dynvert[39] = 384 / 1024.0f;

		// The two rings use vertices 72-75 and 76-79; without a target they keep old values and
		// are not drawn.
		if (Globals.target!=null)
		{
			// 2 rotating radars around the target
			float si1=ssizex*8/320,si2=ssizex*20/320;
			roty=targetrot1;
			// The rings turn at fixed rates per second, one each way, so targetrot grows without
			// bound but only its sine and cosine are used.
			targetrot1+=1.948238f*timestep;
			xx=Globals.target.ScreenX;
			yy=Globals.target.ScreenY;
			_dynvert[72*5+0] = xx
					- (float) Math.cos(roty) * si1 + (float) Math.sin(roty)
					* si1;
			_dynvert[72*5+1] = yy + (float) Math.sin(roty) * si1
					+ (float) Math.cos(roty) * si1;
			_dynvert[72*5+2] = 0;
			_dynvert[72*5+3] = 640 / 1024.0f;
			_dynvert[72*5+4] = 0;

			_dynvert[72*5+5] = xx + (float) Math.cos(roty) * si1
					+ (float) Math.sin(roty) * si1;
			_dynvert[72*5+6] = yy - (float) Math.sin(roty) * si1
					+ (float) Math.cos(roty) * si1;
			_dynvert[72*5+7] = 0;
			_dynvert[72*5+8] = 768 / 1024.0f;
			_dynvert[72*5+9] = 0;

			_dynvert[72*5+10] = xx - (float) Math.cos(roty) * si1
					- (float) Math.sin(roty) * si1;
			_dynvert[72*5+11] = yy + (float) Math.sin(roty) * si1
					- (float) Math.cos(roty) * si1;
			_dynvert[72*5+12] = 0;
			_dynvert[72*5+13] = 640 / 1024.0f;
			_dynvert[72*5+14] = 32 / 256.0f;

			_dynvert[72*5+15] = xx + (float) Math.cos(roty) * si1
					- (float) Math.sin(roty) * si1;
			_dynvert[72*5+16] = yy - (float) Math.sin(roty) * si1
					- (float) Math.cos(roty) * si1;
			_dynvert[72*5+17] = 0;
			_dynvert[72*5+18] = 768 / 1024.0f;
			_dynvert[72*5+19] = 32 / 256.0f;
			
			roty=targetrot2;
			targetrot2-=4.5346546f*timestep;
			_dynvert[76*5+0] = xx
					- (float) Math.cos(roty) * si2 + (float) Math.sin(roty)
					* si2;
			_dynvert[76*5+1] = yy + (float) Math.sin(roty) * si2
					+ (float) Math.cos(roty) * si2;
			_dynvert[76*5+2] = 0;
			_dynvert[76*5+3] = 640 / 1024.0f;
			_dynvert[76*5+4] = 0;

			_dynvert[76*5+5] = xx + (float) Math.cos(roty) * si2
					+ (float) Math.sin(roty) * si2;
			_dynvert[76*5+6] = yy - (float) Math.sin(roty) * si2
					+ (float) Math.cos(roty) * si2;
			_dynvert[76*5+7] = 0;
			_dynvert[76*5+8] = 768 / 1024.0f;
			_dynvert[76*5+9] = 0;

			_dynvert[76*5+10] = xx - (float) Math.cos(roty) * si2
					- (float) Math.sin(roty) * si2;
			_dynvert[76*5+11] = yy + (float) Math.sin(roty) * si2
					- (float) Math.cos(roty) * si2;
			_dynvert[76*5+12] = 0;
			_dynvert[76*5+13] = 640 / 1024.0f;
			_dynvert[76*5+14] = 32 / 256.0f;

			_dynvert[76*5+15] = xx + (float) Math.cos(roty) * si2
					- (float) Math.sin(roty) * si2;
			_dynvert[76*5+16] = yy - (float) Math.sin(roty) * si2
					- (float) Math.cos(roty) * si2;
			_dynvert[76*5+17] = 0;
			_dynvert[76*5+18] = 768 / 1024.0f;
			_dynvert[76*5+19] = 32 / 256.0f;
		}
		
		// From here roty is the plain camera heading, used to turn the minimap.
		roty = -Globals.roty;

		// update minimap
		if (updateminimap) {
			// minipos is reused as a write cursor inside the loop and set to the real vertex count
			// at the end.
			minipos = 0;
			updateminimap = false;
			// friendly and neutral icons fill from the front, hostile ones from the back
			int pos1=0,pos2=(Globals.targets.size()-1)*6*6;
			// 36000 - 36 = 35964 is the start of the last icon slot, so hostile icons never write
			// past the 1000-icon array.
			if (pos2>36000-6*6) pos2=36000-6*6;
			float ox, oy, os, ty, mms, rots, rotc, icons;
			// Minimap centre matches the compass centre; os is the radius scale in pixels and
			// icons is half an icon's width.
			ox = ssizex - ssizex * 38 / 320;
			oy = ssizey - ssizex * 40 / 320;
			os = 24.0f * ssizex / 320;
			icons = 4.0f * ssizex / 320;
			synchronized (Globals.targets)
			{
			rots = (float) Math.sin(roty);
			rotc = (float) Math.cos(roty);
			// Texture cell coordinates are steps of one sixty-fourth of the texture.
			mms = 1 / 64f; // icon cell size in texture coords
			for (Target t: Globals.targets) {
				// Hostile means a faction other than undefined, PPA and the player's own; those
				// fill from the back, the rest from the front.
				if (t.Faction!=FactionType.FactionUndefined && t.Faction!=FactionType.FactionPPA && t.Faction!=Globals.userself.Faction)
					minipos=pos2;
				else
					minipos=pos1;
				
				// World offset from the player scaled to pixels: 16*96 world units map to os
				// pixels, for example 24 pixels on a 320-wide screen.
				float dx = (t.LocationX - Globals.userself.LocationX) * os / (16*96);
				float dy = (t.LocationY - Globals.userself.LocationY) * os / (16*96);
				// Turns the offset by the camera heading so the minimap's up follows the view.
				xx = rotc * dx + rots * dy;
				yy = rotc * dy - rots * dx;
				// Column picks the colour by faction, row picks the shape by object type; unknown
				// types keep row 0.
				if (t.Faction==Globals.userself.Faction)
					tx=1*mms;
				else if (t.Faction==FactionType.FactionUndefined)
					tx=2*mms;
				else if (t.Faction==FactionType.FactionPPA)
					tx=3*mms;
				else
					tx=0*mms;
				ty = 0;
				if (t.OType==ObjectType.Nexus)
					ty=0*mms;
				else if (t.OType==ObjectType.NPC || t.OType==ObjectType.User)
					ty=1*mms;
				else if (t.OType==ObjectType.Portal)
					ty=2*mms;
				else if (t.OType==ObjectType.Siphon)
					ty=3*mms;
				else if (t.OType==ObjectType.Turret)
					ty=4*mms;
				
				// Two triangles per icon, 6 floats per vertex with only the first five written;
				// the sixth float of each vertex is never read by the pointers below.
				minimapdata[minipos+0] = ox + xx - icons;
				minimapdata[minipos+1] = oy + yy - icons;
				minimapdata[minipos+2] = 0;
				minimapdata[minipos+3] = tx;
				minimapdata[minipos+4] = ty;
				minipos+=6;
				minimapdata[minipos+0] = ox + xx + icons;
				minimapdata[minipos+1] = oy + yy - icons;
				minimapdata[minipos+2] = 0;
				minimapdata[minipos+3] = tx + mms;
				minimapdata[minipos+4] = ty;
				minipos+=6;
				minimapdata[minipos+0] = ox + xx + icons;
				minimapdata[minipos+1] = oy + yy + icons;
				minimapdata[minipos+2] = 0;
				minimapdata[minipos+3] = tx + mms;
				minimapdata[minipos+4] = ty + mms;
				minipos+=6;
				minimapdata[minipos+0] = ox+ xx + icons;
				minimapdata[minipos+1] = oy + yy + icons;
				minimapdata[minipos+2] = 0;
				minimapdata[minipos+3] = tx + mms;
				minimapdata[minipos+4] = ty + mms;
				minipos+=6;
				minimapdata[minipos+0] = ox+ xx - icons;
				minimapdata[minipos+1] = oy + yy + icons;
				minimapdata[minipos+2] = 0;
				minimapdata[minipos+3] = tx;
				minimapdata[minipos+4] = ty + mms;
				minipos+=6;
				minimapdata[minipos+0] = ox + xx - icons;
				minimapdata[minipos+1] = oy + yy - icons;
				minimapdata[minipos+2] = 0;
				minimapdata[minipos+3] = tx;
				minimapdata[minipos+4] = ty;
				
				// Stops once the two fill pointers meet, so the front and back fills never
				// overlap.
				if (pos1>=pos2)
					break;
				// Advances whichever cursor was just used, one icon slot of 36 floats.
				if (t.Faction!=FactionType.FactionUndefined && t.Faction!=FactionType.FactionPPA && t.Faction!=Globals.userself.Faction)
					pos2-=6*6;
				else
					pos1+=6*6;
			}
			// Draw count covers all slots up to the target count; slots between the two fills keep
			// older icon data.
			minipos=Math.min(Globals.targets.size(),1000)*6*6;
			}
			// upload new data
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[4]);checkGlError("DF1");
			// Uploads only the used part, 4 bytes per float.
			GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,0,4*minipos,minimapbuf);checkGlError("DF2");
		
		}

		// draw other fg elements
		int dynpos=60;
			
		float si, eval;
		// Meter base and both player meters are centred on the bottom middle of the screen,
		// starting at vertex 12.
		xx = ssizex / 2;
		yy = 0;
		// base of the meters
		si = ssizex * 40 / 320;
		// Meter base quad at vertices 12-15, drawn as a fan.
		_dynvert[dynpos + 0] = xx - si; _dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
		_dynvert[dynpos + 3] = 430 / 1024.0f;_dynvert[dynpos + 4] = 208 / 1024.0f;dynpos += 5;
		_dynvert[dynpos + 0] = xx - si; _dynvert[dynpos + 1] = yy + si;_dynvert[dynpos + 2] = 0;
		_dynvert[dynpos + 3] = 430 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;dynpos += 5;
		_dynvert[dynpos + 0] = xx + si;	_dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0;
		_dynvert[dynpos + 3] = 590 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;dynpos += 5;
		_dynvert[dynpos + 0] = xx + si;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
		_dynvert[dynpos + 3] = 590 / 1024.0f;_dynvert[dynpos + 4] = 208 / 1024.0f;dynpos += 5;
		// energy meter
		// energy is variable size
		si = ssizex * 48 / 320;
		// Default of a full meter is kept when the value is already at its maximum on the
		// high-detail path.
		eval=1.0f;
		// On high detail the shown value adds the part of the next step already earned, then
		// updates the text label.
		if (Globals.performance>2)
		{
			if (Globals.userself.Energy.Value != Globals.userself.Energy.Maximum) {
				// Integer maths: for example Value 50, Adder 10, Timespan 1000, _curtime 250 gives
				// 50 + 10*750/1000 = 57, then clamped to Maximum.
				int val=Globals.userself.Energy.Value+Globals.userself.Energy.Adder*(Globals.userself.Energy.Timespan-Globals.userself.Energy._curtime)/Globals.userself.Energy.Timespan;
				if (val>Globals.userself.Energy.Maximum)
					val=Globals.userself.Energy.Maximum;
				final int vall=val;
				// The label is a view, so it is set on the UI thread; vall is a final copy the
				// runnable can capture.
				Globals.Activity.runOnUiThread(new Runnable() {
 					public void run() {
 						TextView t=(TextView)Globals.Activity.findViewById(R.id.lblEnergy);
 						t.setText(String.format("%d", vall));
 					}
 				});
				// A zero maximum leaves the meter full rather than dividing by zero.
				if (Globals.userself.Energy.Maximum>0)
					eval=(float)val/Globals.userself.Energy.Maximum;
			}
		}
		else
			eval=(float) Globals.userself.Energy.Value / Globals.userself.Energy.Maximum;
		// Five-vertex fan at vertices 16-20: pivot at the bottom centre, first edge to the left,
		// then the edge tip sweeps over the top to the right as eval goes 0 to 1.
		_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
		_dynvert[dynpos + 3] = 695 / 1024.0f;_dynvert[dynpos + 4] = 224 / 1024.0f;dynpos += 5;
		_dynvert[dynpos + 0] = xx - si;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
		_dynvert[dynpos + 3] = 599 / 1024.0f;_dynvert[dynpos + 4] = 224 / 1024.0f;dynpos += 5;
		// Bands follow the half-square edges: up to 0.25 the tip climbs the left side, up to 0.75
		// it crosses the top, above that it falls down the right side. The tangent maps the
		// fraction to a point on that side, for example eval 0.5 gives tan(0) = 0, straight up.
		if (eval<=0.25f)
		{
			// In this band only one new point is needed, so it is written three times to keep five
			// vertices in the fan; repeats make empty triangles.
			_dynvert[dynpos + 0] = xx - si; 
			_dynvert[dynpos + 1] = yy+(float)Math.tan((float)Math.PI*eval)*si;
			_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 599 / 1024.0f;
			_dynvert[dynpos + 4] = (224-48*2*(float)Math.tan((float)Math.PI*eval)) / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx - si; 
			_dynvert[dynpos + 1] = yy+(float)Math.tan((float)Math.PI*eval)*si;
			_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 599 / 1024.0f;
			_dynvert[dynpos + 4] = (224-48*2*(float)Math.tan((float)Math.PI*eval)) / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx - si; 
			_dynvert[dynpos + 1] = yy+(float)Math.tan((float)Math.PI*eval)*si;
			_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 599 / 1024.0f;
			_dynvert[dynpos + 4] = (224-48*2*(float)Math.tan((float)Math.PI*eval)) / 1024.0f;
			dynpos += 5;
		}
		else if (eval<=0.75f)
		{
			// Top-left corner, then the tip on the top edge repeated to fill the fan.
			_dynvert[dynpos + 0] = xx - si; _dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0; 
			_dynvert[dynpos + 3] = 599 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx+(float)Math.tan((eval-0.5f)*(float)Math.PI)*si; _dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0; 
			_dynvert[dynpos + 3] = (695+96*(float)Math.tan((eval-0.5f)*(float)Math.PI)) / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx+(float)Math.tan((eval-0.5f)*(float)Math.PI)*si; _dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0; 
			_dynvert[dynpos + 3] = (695+96*(float)Math.tan((eval-0.5f)*(float)Math.PI)) / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
			dynpos += 5;
		}
		else
		{
			// Top-left and top-right corners, then the tip on the right side; eval 1 gives tan(0)
			// = 0, back at the baseline.
			_dynvert[dynpos + 0] = xx - si;	_dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 599 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx + si;	_dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 791 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx + si; _dynvert[dynpos + 1] = yy+(float)Math.tan((1-eval)*(float)Math.PI)*si;
			_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 791 / 1024.0f;
			_dynvert[dynpos + 4] = (224-96*(float)Math.tan((1-eval)*(float)Math.PI)) / 1024.0f;
			dynpos += 5;
		}
		// shield meter
		si = ssizex * 55 / 320;
		eval=1.0f;
		// Same scheme as energy for the shield meter at vertices 21-25, with a larger radius and
		// its own texture area.
		if (Globals.performance>2)
		{
			if (Globals.userself.Health.Value != Globals.userself.Health.Maximum) {
				int val=Globals.userself.Health.Value+Globals.userself.Health.Adder*(Globals.userself.Health.Timespan-Globals.userself.Health._curtime)/Globals.userself.Health.Timespan;
				if (val>Globals.userself.Health.Maximum)
					val=Globals.userself.Health.Maximum;
				final int vall=val;
				Globals.Activity.runOnUiThread(new Runnable() {
					public void run() {
						TextView t=(TextView)Globals.Activity.findViewById(R.id.lblShields);
						t.setText(String.format("%d", vall));
					}
				});
				if (Globals.userself.Health.Maximum>0)
					eval=(float)val/Globals.userself.Health.Maximum;
			}
		}
		else
			eval=(float) Globals.userself.Health.Value / Globals.userself.Health.Maximum;
		// Pivot and left edge of the shield fan.
		_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
		_dynvert[dynpos + 3] = 910 / 1024.0f;_dynvert[dynpos + 4] = 239 / 1024.0f;dynpos += 5;
		_dynvert[dynpos + 0] = xx - si;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
		_dynvert[dynpos + 3] = 800 / 1024.0f;_dynvert[dynpos + 4] = 239 / 1024.0f;dynpos += 5;
		// Same three bands as the energy meter.
		if (eval<=0.25f)
		{
			_dynvert[dynpos + 0] = xx - si; 
			_dynvert[dynpos + 1] = yy+(float)Math.tan((float)Math.PI*eval)*si;
			_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 800 / 1024.0f;
			_dynvert[dynpos + 4] = (239-(float)Math.tan((float)Math.PI*eval)*55*2) / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx - si; 
			_dynvert[dynpos + 1] = yy+(float)Math.tan((float)Math.PI*eval)*si;
			_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 800 / 1024.0f;
			_dynvert[dynpos + 4] = (129+2*si-(float)Math.tan((float)Math.PI*eval)*55*2) / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx - si; 
			_dynvert[dynpos + 1] = yy+(float)Math.tan((float)Math.PI*eval)*si;
			_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 800 / 1024.0f;
			_dynvert[dynpos + 4] = (129+2*si-(float)Math.tan((float)Math.PI*eval)*55*2) / 1024.0f;
			dynpos += 5;
		}
		else if (eval<=0.75f)
		{
			_dynvert[dynpos + 0] = xx - si; _dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0; 
			_dynvert[dynpos + 3] = 800 / 1024.0f;_dynvert[dynpos + 4] = 129 / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx+(float)Math.tan((eval-0.5f)*(float)Math.PI)*si; _dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0; 
			_dynvert[dynpos + 3] = (910+110*(float)Math.tan((eval-0.5f)*(float)Math.PI)) / 1024.0f;_dynvert[dynpos + 4] = 129 / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx+(float)Math.tan((eval-0.5f)*(float)Math.PI)*si; _dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0; 
			_dynvert[dynpos + 3] = (910+110*(float)Math.tan((eval-0.5f)*(float)Math.PI)) / 1024.0f;_dynvert[dynpos + 4] = 129 / 1024.0f;
			dynpos += 5;
		}
		else
		{
			_dynvert[dynpos + 0] = xx - si;	_dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 800 / 1024.0f;_dynvert[dynpos + 4] = 129 / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx + si;	_dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 1020 / 1024.0f;_dynvert[dynpos + 4] = 129 / 1024.0f;
			dynpos += 5;
			_dynvert[dynpos + 0] = xx + si; _dynvert[dynpos + 1] = yy+(float)Math.tan((1-eval)*(float)Math.PI)*si;
			_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 1020 / 1024.0f;
			_dynvert[dynpos + 4] = (239-110*(float)Math.tan((1-eval)*(float)Math.PI)) / 1024.0f;
			dynpos += 5;
		}
		
		// Copied once so the whole block draws one target even if Globals.target changes
		// meanwhile.
		Target tt = Globals.target;
		if (tt != null) {
			// Float 400 is vertex 80, the start of the target box and its meters and labels.
			dynpos=400;
			xx = tt.ScreenX - ssizex * 28 / 320;
			yy = tt.ScreenY - ssizex * 28 / 320;
			// draw box
			si = ssizex * 56 / 320;
			_dynvert[dynpos+ 0] = xx;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 128 / 1024.0f;_dynvert[dynpos + 4] = 112 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy + si;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 128 / 1024.0f;_dynvert[dynpos + 4] = 0;dynpos += 5;
			_dynvert[dynpos + 0] = xx + si;	_dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 240 / 1024.0f;_dynvert[dynpos + 4] = 0;dynpos += 5;
			_dynvert[dynpos + 0] = xx + si;	_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 240 / 1024.0f;
			_dynvert[dynpos + 4] = 112 / 1024.0f;dynpos += 5;
			
			// energy for target
			eval=targetenergy;
			// Target meters pivot on the target's screen point; energy sweeps the left half from
			// bottom to top.
			xx=tt.ScreenX;yy=tt.ScreenY;
			si=ssizex*34/320;
			float tsi=48;
			// Pivot texture point is the centre of a 96-pixel texture square with corner (599,
			// 128).
			_dynvert[dynpos+ 0] = xx;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0; // pivot
			_dynvert[dynpos + 3] = (599+2*tsi) / 1024.0f;_dynvert[dynpos + 4] = (128+2*tsi) / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy-si;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 599 / 1024.0f;_dynvert[dynpos + 4] = (128+2*tsi) / 1024.0f;
			dynpos += 5;
			// Bands: up to 0.25 along the bottom edge to the left, up to 0.75 up the left side,
			// above that across the top back toward the centre.
			if (eval<=0.25f)
			{
				_dynvert[dynpos + 0] = xx-(float)Math.tan((float)Math.PI*eval)*si;
				_dynvert[dynpos + 1] = yy-si;
				_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 599/1024.0f;
				_dynvert[dynpos + 4] = (128+2*tsi-(float)Math.tan((float)Math.PI*eval)*tsi*2) / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx-(float)Math.tan((float)Math.PI*eval)*si;
				_dynvert[dynpos + 1] = yy-si;
				_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 599/1024.0f;
				_dynvert[dynpos + 4] = (128+2*tsi-(float)Math.tan((float)Math.PI*eval)*tsi*2) / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx-(float)Math.tan((float)Math.PI*eval)*si;
				_dynvert[dynpos + 1] = yy-si;
				_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 599/1024.0f;
				_dynvert[dynpos + 4] = (128+2*tsi-(float)Math.tan((float)Math.PI*eval)*tsi*2) / 1024.0f;
				dynpos += 5;
			}
			else if (eval<=0.75f)
			{
				// Bottom-left corner, then the tip on the left side repeated.
				_dynvert[dynpos + 0] = xx- si; _dynvert[dynpos + 1] = yy - si;_dynvert[dynpos + 2] = 0; 
				_dynvert[dynpos + 3] = 599 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx - si; _dynvert[dynpos + 1] = yy+(float)Math.tan((eval-0.5f)*(float)Math.PI)*si;_dynvert[dynpos + 2] = 0; 
				_dynvert[dynpos + 3] = (599+2*tsi+2*tsi*(float)Math.tan((eval-0.5f)*(float)Math.PI)) / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx -si; _dynvert[dynpos + 1] = yy+(float)Math.tan((eval-0.5f)*(float)Math.PI)*si;_dynvert[dynpos + 2] = 0; 
				_dynvert[dynpos + 3] = (599+2*tsi+2*tsi*(float)Math.tan((eval-0.5f)*(float)Math.PI)) / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
			}
			else
			{
				// Bottom-left and top-left corners, then the tip on the top edge.
				_dynvert[dynpos + 0] = xx - si;_dynvert[dynpos + 1] = yy - si;_dynvert[dynpos + 2] = 0;
				_dynvert[dynpos + 3] = 599 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx - si;	_dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0;
				_dynvert[dynpos + 3] = (599 + 4*tsi) / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx-(float)Math.tan((1-eval)*(float)Math.PI)*si; _dynvert[dynpos + 1] = yy+si;
				_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] =(599 + 4*tsi)/1024.0f;
				_dynvert[dynpos + 4] = (128+2*tsi-2*tsi*(float)Math.tan((1-eval)*(float)Math.PI))/1024.0f;
				dynpos += 5;
			}
			
			// shield for target
			eval=targethealth;
			// Shield for the target mirrors the energy fan on the right half, at vertices 89-93.
			tsi=55.5f;
			// Pivot and the straight-down edge.
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy;
			_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = (799+2*tsi)/1024.0f;
			_dynvert[dynpos + 4] = (128+2*tsi)/1024.0f;
			dynpos+=5;
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy-si;
			_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 799/1024.0f;
			_dynvert[dynpos + 4] = (128+2*tsi)/1024.0f;
			dynpos+=5;
			if (eval<=0.25f)
			{
				// Tip moves right along the bottom edge.
				_dynvert[dynpos + 0] = xx+(float)Math.tan((float)Math.PI*eval)*si;
				_dynvert[dynpos + 1] = yy-si;
				_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 799 / 1024.0f;
				_dynvert[dynpos + 4] = (128+2*tsi-(float)Math.tan((float)Math.PI*eval)*tsi*2) / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx+(float)Math.tan((float)Math.PI*eval)*si;
				_dynvert[dynpos + 1] = yy-si;
				_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 799 / 1024.0f;
				_dynvert[dynpos + 4] = (128+2*tsi-(float)Math.tan((float)Math.PI*eval)*tsi*2) / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx+(float)Math.tan((float)Math.PI*eval)*si;
				_dynvert[dynpos + 1] = yy-si;
				_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] = 799 / 1024.0f;
				_dynvert[dynpos + 4] = (128+2*tsi-(float)Math.tan((float)Math.PI*eval)*tsi*2) / 1024.0f;
				dynpos += 5;
			}
			else if (eval<=0.75f)
			{
				// Bottom-right corner, then the tip up the right side.
				_dynvert[dynpos + 0] = xx+ si; _dynvert[dynpos + 1] = yy - si;_dynvert[dynpos + 2] = 0; 
				_dynvert[dynpos + 3] = 799 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx+ si; _dynvert[dynpos + 1] = yy+(float)Math.tan((eval-0.5f)*(float)Math.PI)*si;_dynvert[dynpos + 2] = 0; 
				_dynvert[dynpos + 3] = (799+2*tsi+2*tsi*(float)Math.tan((eval-0.5f)*(float)Math.PI)) / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx+ si; _dynvert[dynpos + 1] = yy+(float)Math.tan((eval-0.5f)*(float)Math.PI)*si;_dynvert[dynpos + 2] = 0; 
				_dynvert[dynpos + 3] = (799+2*tsi+2*tsi*(float)Math.tan((eval-0.5f)*(float)Math.PI)) / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
			}
			else
			{
				_dynvert[dynpos + 0] = xx + si;_dynvert[dynpos + 1] = yy - si;_dynvert[dynpos + 2] = 0;
				_dynvert[dynpos + 3] = 799 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx + si;	_dynvert[dynpos + 1] = yy + si;	_dynvert[dynpos + 2] = 0;
				_dynvert[dynpos + 3] = (799 + 4*tsi) / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;
				dynpos += 5;
				_dynvert[dynpos + 0] = xx+(float)Math.tan((1-eval)*(float)Math.PI)*si; _dynvert[dynpos + 1] = yy+si;
				_dynvert[dynpos + 2] = 0;_dynvert[dynpos + 3] =(799 + 4*tsi)/1024.0f;
				_dynvert[dynpos + 4] = (128+2*tsi-2*tsi*(float)Math.tan((1-eval)*(float)Math.PI))/1024.0f;
				dynpos += 5;
			}
			
			// name+faction
			xx=tt.ScreenX+ssizex*40/320;
			// Name quad at vertices 94-97 shows the name bitmap uploaded at texture rows 128-208.
			yy=tt.ScreenY+ssizex*-3/320;
			// Texture width 250 and height 80 match bmpHUDNames.
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 0;_dynvert[dynpos + 4] = 128 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy+ssizex*40/320;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 0;_dynvert[dynpos + 4] = 208 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx+ssizex*125/320;	_dynvert[dynpos + 1] = yy+ssizex*40/320;	_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 250 / 1024.0f;_dynvert[dynpos + 4] = 208 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx+ssizex*125/320;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 250 / 1024.0f;_dynvert[dynpos + 4] = 128 / 1024.0f;dynpos += 5;
			// health label box
			xx=tt.ScreenX+ssizex*41/320;
			// Four-digit health gets the label shifted left so the wider number still fits.
			if (tt.Health.Value>=1000)
				xx-=(ssizex*10/320);
			// Health label quad at vertices 98-101 shows the bitmap uploaded at rows 210-242.
			yy=tt.ScreenY+ssizex*-31/320;
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 0;_dynvert[dynpos + 4] = 210 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy+ssizex*16/320;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 0;_dynvert[dynpos + 4] = 242 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx+ssizex*45/320;	_dynvert[dynpos + 1] = yy+ssizex*16/320;	_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 90 / 1024.0f;_dynvert[dynpos + 4] = 242 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx+ssizex*45/320;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 90 / 1024.0f;_dynvert[dynpos + 4] = 210 / 1024.0f;dynpos += 5;
			// radar line for target
			xx=tt.ScreenX+ssizex*11/320;
			// Radar line quad at vertices 102-105, the last HUD vertex refreshed each frame.
			yy=tt.ScreenY+ssizex*-36/320;
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy+ssizex*24/320;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 256 / 1024.0f;_dynvert[dynpos + 4] = 48 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx;_dynvert[dynpos + 1] = yy;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 256 / 1024.0f;_dynvert[dynpos + 4] = 96 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx+ssizex*70/320;	_dynvert[dynpos + 1] = yy;	_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 396 / 1024.0f;_dynvert[dynpos + 4] = 96 / 1024.0f;dynpos += 5;
			_dynvert[dynpos + 0] = xx+ssizex*70/320;_dynvert[dynpos + 1] = yy+ssizex*24/320;_dynvert[dynpos + 2] = 0;
			_dynvert[dynpos + 3] = 396 / 1024.0f;_dynvert[dynpos + 4] = 48 / 1024.0f;dynpos += 5;
		}
		// draw background
		
		skydelta=Globals.rotx*ssizey*3f/8*1.1f+ssizey/4.2f;
		// sky quad, scrolled with the camera rotation
		_dynvert[0] = 0;
		// Sky quad spans the full width from the top edge down to skydelta; for example rotx 1 and
		// height 1000 gives 412.5 + 238 = 650.5.
		_dynvert[1] = ssizey;
		_dynvert[2] = 0;
		// Horizontal scroll: 0.159155 times 2π is about 1, so a full turn of roty moves one
		// texture width; the quad shows 0.18 of it.
		_dynvert[3] = Globals.roty*0.159155f;
		_dynvert[4] = Globals.rotx*0.7f+0.1f;
		_dynvert[5] = ssizex;
		_dynvert[6] = ssizey;
		_dynvert[7] = 0;
		_dynvert[8] = Globals.roty*0.159155f+0.18f;
		_dynvert[9] = Globals.rotx*0.7f+0.1f;
		_dynvert[10] = 0;
		_dynvert[11] = skydelta;
		_dynvert[12] = 0;
		_dynvert[13] = Globals.roty*0.159155f;
		_dynvert[14] = 1f;
		_dynvert[15] = ssizex;
		_dynvert[16] = skydelta;
		_dynvert[17] = 0;
		_dynvert[18] = Globals.roty*0.159155f+0.18f;
		_dynvert[19] = 1f;

		// 530 floats are 106 vertices, 0 through 105, which covers every per-frame HUD vertex; the
		// action segments are not sent again.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[1]);checkGlError("DF3");
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,0,530*4,_dynbuf);checkGlError("DF4");
		// Skipped once the pitch pushes the sky's lower edge past the top of the screen.
		if (skydelta<ssizey)
		{
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);  
		GLES20.glDisable(GLES20.GL_CULL_FACE);				
		GLES20.glUseProgram(Globals.programortho);checkGlError("sky1");
		GLES20.glEnableVertexAttribArray(Globals.ortposslot);checkGlError("sky2");
		GLES20.glVertexAttribPointer(Globals.ortposslot, 3, GLES20.GL_FLOAT,false, 4 * (3 + 2), 0);checkGlError("sky3");
		GLES20.glEnableVertexAttribArray(Globals.orttexslot);checkGlError("sky4");
		GLES20.glVertexAttribPointer(Globals.orttexslot, 2, GLES20.GL_FLOAT,false, 4 * (3 + 2), 3 * 4);checkGlError("sky5");

		// Night sky when the sun position is zero or below.
		if (Globals.sunpos<=0)
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _bgpicnight);
		else
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _bgpic);
		checkGlError("sky6");
		// Repeat wrapping lets the heading offset run past 1 without clamping the sky.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_REPEAT);
		checkGlError("sky7");
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("sky8");
		}
		// Attributes are turned off each frame, also when the sky was skipped, so the next program
		// starts from a known state.
		GLES20.glDisableVertexAttribArray(Globals.ortposslot);
		GLES20.glDisableVertexAttribArray(Globals.orttexslot);

		// ---
		GLES20.glUseProgram(Globals.programmain);
		checkGlError("DF5");
		GLES20.glUniformMatrix4fv(Globals._projslot,1,false,mProjectionMatrix,0);
		checkGlError("DF6");
		// Model vertices are 8 floats: position at offset 0 and texture coordinates at byte 12;
		// the normals between them are not bound here.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[0]);
		checkGlError("DF7");
		GLES20.glEnableVertexAttribArray(Globals.attrib_vertexCoords);
		checkGlError("DF8");
		GLES20.glVertexAttribPointer(Globals.attrib_vertexCoords, 3,
				GLES20.GL_FLOAT, false, 4 * (3 + 3 + 2), 0);
		checkGlError("DF9");
		GLES20.glEnableVertexAttribArray(Globals.attrib_texCoords);
		checkGlError("DF10");
		GLES20.glVertexAttribPointer(Globals.attrib_texCoords, 2, GLES20.GL_FLOAT,
				false, 4 * (3 + 3 + 2), 3 * 4);
		checkGlError("DF11");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
		checkGlError("DF12");

		// Scene objects need depth test, back-face culling and alpha blending.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		checkGlError("DF13");
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		checkGlError("DF14");
		GLES20.glEnable(GLES20.GL_BLEND);
		checkGlError("DF15");
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		checkGlError("DF16");

		// Each target draws itself from the player position and the frame step; the lock keeps
		// other threads from changing the list mid-draw.
		synchronized (Globals.targets)
		{
			// render targets
			for (Target t:Globals.targets)
			{
				t.draw(Globals.userself.LocationX,Globals.userself.LocationY,ssizex,ssizey,timestep);
			}
		}

		// Resets the view matrix after target drawing, before effects use the same program.
		GLES20.glUniformMatrix4fv(Globals._modelslot,1,false,mViewMatrix,0);
		checkGlError("DF17");
		// visual effects
		int i;
		
		// An effect returning true is finished; i is stepped back so the element that slides into
		// its place is not skipped.
		synchronized (effects2)
		{
			for (i=0;i<effects2.size();i++)
			{
				VisualEffect veff=effects2.elementAt(i);
				if (veff.draw(Globals.userself.LocationX,Globals.userself.LocationY,timestep))
				{
					effects2.remove(i);i--;
				}
			}
		}
			// map
		GLES20.glUseProgram(Globals.programmap);
		// Culling off so the flat map disc shows from either side.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Globals.maptexid);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[2]);
		GLES20.glEnableVertexAttribArray(Globals.mapposslot);
		GLES20.glVertexAttribPointer(Globals.mapposslot, 3,GLES20.GL_FLOAT, false, 4 * (3 + 2), 0);
		GLES20.glEnableVertexAttribArray(Globals.maptexslot);
		GLES20.glVertexAttribPointer(Globals.maptexslot, 2, GLES20.GL_FLOAT, false, 4 * (3 + 2), 3 * 4);
		// 14 vertices: centre plus 13 rim points.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 14);
		GLES20.glDisableVertexAttribArray(Globals.mapposslot);
		GLES20.glDisableVertexAttribArray(Globals.maptexslot);

		// draw particles
		GLES20.glUseProgram(Globals.programparticle);
		checkGlError("DF18");
		// Particles test against the scene depth but do not write depth, so blended sprites do not
		// hide each other.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		checkGlError("DF19");
		GLES20.glDepthMask(false);
		checkGlError("DF20");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Globals.texarray[1]);
		checkGlError("DF21");

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[3]);
		checkGlError("DF22");
		GLES20.glEnableVertexAttribArray(Globals.partslotpos);
		checkGlError("DF23");
		GLES20.glVertexAttribPointer(Globals.partslotpos, 3, GLES20.GL_FLOAT, false,
				4 * (3 + 2), 0);
		checkGlError("DF24");
		GLES20.glEnableVertexAttribArray(Globals.partslottex);
		checkGlError("DF25");
		GLES20.glVertexAttribPointer(Globals.partslottex, 2, GLES20.GL_FLOAT, false,
				4 * (3 + 2), 3 * 4);
		checkGlError("DF26");
	
		// render particles in targets
		if (Globals.performance>=3)
		{
			// Target particles are only drawn at performance level 3 or more, going from the last
			// target to the first.
			synchronized (Globals.targets)
			{
				 for (i=Globals.targets.size()-1;i>=0;i--)
					Globals.targets.elementAt(i).drawpart(Globals.userself.LocationX,Globals.userself.LocationY,timestep);
			}
		}
		// Same finish-and-remove rule as effects2.
		synchronized (effects)
		{
			// render explosions etc
			for (i=0;i<effects.size();i++)
			{
				VisualEffect veff=effects.elementAt(i);
				if (veff.draw(Globals.userself.LocationX,Globals.userself.LocationY,timestep))
				{
					effects.remove(i);i--;
				}
			}
		}

		
		GLES20.glDisableVertexAttribArray(Globals.partslotpos);
		GLES20.glDisableVertexAttribArray(Globals.partslottex);
		// Depth writes back on for the next frame's scene.
		GLES20.glDepthMask(true);
		
		// draw ui elements
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);  
		// HUD is flat and drawn last, so depth test and culling are off.
		GLES20.glDisable(GLES20.GL_CULL_FACE);				
		GLES20.glUseProgram(Globals.programui);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Globals.texarray[2]);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[1]);
		// Both pointers use the 5-float HUD layout; the minimap below re-points them to its
		// 6-float layout.
		GLES20.glVertexAttribPointer(Globals.slotuipos,3,GLES20.GL_FLOAT, false,5*4,0);
		GLES20.glVertexAttribPointer(Globals.slotuitex,2,GLES20.GL_FLOAT,false,5*4,3*4);
		GLES20.glEnableVertexAttribArray(Globals.slotuipos);
		GLES20.glEnableVertexAttribArray(Globals.slotuitex);
		// compass
		GLES20.glUniform1f(Globals.slotuialpha,1f);
		// Compass is vertices 4-7; the sky's vertices 0-3 are in the same buffer.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
		if (Globals.target!=null)
		{
			// target radars
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 72, 4);
			// Box, meters and labels are only drawn with a target; empty meters are skipped.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 76, 4);
			// target box
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 80, 4);
			// target energy and shield
			if (targetenergy>0)
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 84, 5);
			// Zero health also hides the health label and radar line.
			if (targethealth>0)
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 89, 5);
			// name label
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 94, 4);
			// radar line and health label
			if (targethealth>0)
			{
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 102, 4);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 98, 4);
			}
		}
	
		// own energy and shield
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 16, 5);
		// Own energy fan at 16 and shield fan at 21, five vertices each.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 21, 5);
		
		if (actiongoing) // pulse the meter base while an action is running
		{
			// Alpha swings between 0.5 and 1 and stays set for the meter base draw below.
			GLES20.glUniform1f(Globals.slotuialpha,1-Math.abs((float)Math.sin(actioncounter))/2);
		}
		// Counter gains 2π per second, so the pulse repeats every half second.
		actioncounter+=2*timestep*(float)Math.PI;
		
		// Meter base quad at vertices 12-15.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 12, 4);
		// action circle segments
		GLES20.glUniform1f(Globals.slotuialpha,actionalphas[0]);
		// Each segment's alpha uniform is only sent again when it differs from the previous one.
		if (actionalphas[0]>0)
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 26, 4);

		if (actionalphas[1]!=actionalphas[0])
			GLES20.glUniform1f(Globals.slotuialpha,actionalphas[1]);
		if (actionalphas[1]>0)
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 30, 4);
		
		if (actionalphas[2]!=actionalphas[1])
			GLES20.glUniform1f(Globals.slotuialpha,actionalphas[2]);
		if (actionalphas[2]>0)
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 34, 4);
		
		if (actionalphas[3]!=actionalphas[2])
			GLES20.glUniform1f(Globals.slotuialpha,actionalphas[3]);
		if (actionalphas[3]>0)
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 38, 4);
		
		if (actionalphas[4]!=actionalphas[3])
			GLES20.glUniform1f(Globals.slotuialpha,actionalphas[4]);
		if (actionalphas[4]>0)
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 42, 4);
		// Full opacity again before the minimap.
		GLES20.glUniform1f(Globals.slotuialpha,1f);
		
		// minimap
		if (minipos>0)
		{
			GLES20.glGetError(); // clear pending error
			// draw the radar points
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertbufs[4]);checkGlError("DF27");
			// Minimap vertices hold 6 floats, so the stride is 24 bytes.
			GLES20.glVertexAttribPointer(Globals.slotuipos,3,GLES20.GL_FLOAT, false,6*4,0);
			GLES20.glVertexAttribPointer(Globals.slotuitex,2,GLES20.GL_FLOAT,false,6*4,3*4);
			// minipos counts floats, so dividing by 6 gives vertices.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, minipos/6);checkGlError("DF28");
		}
	}

	/**
	 * Compiles both shaders from assets and links them into a new program, returning its handle;
	 * it checks GL errors at each step but not compile or link status.
	 */
	private int loadProgram(String vshader, String fshader) {
		int fragmentShader;
		int vertexShader;
		int program;

		vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getAssetString(vshader));
		fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getAssetString(fshader));
		program = GLES20.glCreateProgram();
		checkGlError("LP1");
		GLES20.glAttachShader(program, vertexShader);
		checkGlError("LP2");
		GLES20.glAttachShader(program, fragmentShader);
		checkGlError("LP3");
		GLES20.glLinkProgram(program);
		checkGlError("LP4");
		return program;
	}

	/**
	 * Reads an asset as text with the platform default charset, sized by available(); returns an
	 * empty string if opening or reading throws.
	 */
	static String getAssetString(String name) {
		String s = "";
		try {
			InputStream is = Globals.Activity.getAssets().open(name);

			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			// Convert the buffer into a string.
			s = new String(buffer);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Decodes an asset image; returns null when opening fails, and whatever decodeStream returns
	 * otherwise.
	 */
	static Bitmap getAssetImage(String name) {
		Bitmap bmp=null;
		try {
				InputStream is = Globals.Activity.getAssets().open(name);

				bmp=BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				Log.d("getAssetImage",e.getMessage());
			}
			return bmp;

	}

	/**
	 * Like getAssetImage but reads from the app's private files.
	 */
	static Bitmap loadImage(String name) {
		Bitmap bmp=null;
		try {
			InputStream is = Globals.Activity.openFileInput(name);

				bmp=BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				Log.d("loadImage",e.getMessage());
			}
			return bmp;

	}
	
	/**
	 * Reads an asset as raw bytes sized by available(); returns null if opening fails.
	 */
	static byte[] getAssetData(String name) {
		byte[] buffer=null;
		try {
			InputStream is = Globals.Activity.getAssets().open(name);

			int size = is.available();

			// Read the entire asset into a local byte buffer.
			buffer = new byte[size];
			is.read(buffer);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}
	
	/**
	 * Reads a private app file as raw bytes; returns null if it cannot be opened, which Start
	 * would then wrap.
	 */
	static byte[] getFileData(String name) {
		byte[] buffer=null;
		try {
			InputStream is = Globals.Activity.openFileInput(name);

			int size = is.available();

			// Read the entire file into a local byte buffer.
			buffer = new byte[size];
			is.read(buffer);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Creates and compiles one shader from source text and returns its handle without checking the
	 * compile result.
	 */
	public static int loadShader(int type, String shaderCode) {

	    // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
	    // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)

	    int shader = GLES20.glCreateShader(type);

	    // add the source code to the shader and compile it
	    GLES20.glShaderSource(shader, shaderCode);
	    GLES20.glCompileShader(shader);

	    return shader;
	}
	
	/**
	 * Loads a private app file into a new GL texture with linear filtering and edge clamping,
	 * returning its handle; if the file cannot be opened, the handle stays 0.
	 */
	static int loadTexture(String name) {
		int[] texh = new int[1];
		try {
			InputStream is = Globals.Activity.openFileInput(name);

			final Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			int[] pix = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pix, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

			// swap red and blue channels
			for (int i = 0; i < pix.length; i++) {
				// getPixels gives ARGB ints; swapping red and blue makes 0xAABBGGRR, whose bytes
				// on a little-endian device are R, G, B, A, the order GL_RGBA reads.
				pix[i] = (pix[i] & 0xFF00FF00) | ((pix[i] & 0xFF) << 16) | ((pix[i] & 0xFF0000) >> 16);
			}
			// A wrapped int array uses native byte order, which the channel swap relies on.
			IntBuffer px = IntBuffer.wrap(pix);

			GLES20.glGenTextures(1, texh, 0);checkGlError("Tex1");
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texh[0]);checkGlError("Tex2");
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px);checkGlError("Tex3");

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
													GLES20.GL_LINEAR);checkGlError("Tex4");
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
													GLES20.GL_LINEAR);checkGlError("Tex5");
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
													GLES20.GL_CLAMP_TO_EDGE);checkGlError("Tex6");
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
													GLES20.GL_CLAMP_TO_EDGE);checkGlError("Tex7");

			// Pixels are already copied into GL, so the bitmap's memory can be freed.
			bitmap.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return texh[0];
	}
	

	/**
	 * Same as loadImage, but logs errors as a stack trace.
	 */
	static Bitmap loadBitmap(String name)
	{
		Bitmap bmp=null;
		try {
			InputStream is = Globals.Activity.openFileInput(name);

			bmp=BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmp;
	}
	
	/**
	 * Loops because GL may hold several error flags; each one is shown in chat as a local system
	 * message and logged with the caller's tag.
	 */
	public static void checkGlError(String glOperation) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
    		 // inform the response handler
     		TextMessage tm=new TextMessage();
     		tm.Type=TextMessage.MSGLocalChat;
     		tm.Sender="(System)";
     		tm.Message=String.format("Error: %s glErr %d",glOperation,error);
     		Globals.Responder.MessageReceived(tm);

     		Log.e("RENDERER", glOperation + ": glError " + error);
		}
	}
	
	/**
	 * While touchmode is TouchActions, all events go to the action circle; otherwise a press
	 * inside the circle switches to it, and other touches turn the camera or count as taps.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		boolean handled=true;
		if (touchmode==TouchActions)
			handled= ActionCircleTouch(e);
		else
		{
			float x = e.getX(), y = e.getY();

			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// check for the action circle touch
					float sx = ssizex * 55 / 320;
					// Squared radius so the hit test needs no square root; touch y counts from the
					// top, so ssizey - y is the height above the bottom.
					sx *= sx;
					float dist = (ssizey - y) * (ssizey - y) + (x - ssizex / 2)
							* (x - ssizex / 2);
					// Example: on a 320x480 screen the circle radius is 55, so a press at (160,
					// 440) is 40 pixels up and starts action selection.
					if (dist < sx) {
						touchmode = TouchActions;
						handled = ActionCircleTouch(e);
					} else {
						touchmode = TouchDown;
						prevx = x;
						prevy = y;
						touchdowntime = System.currentTimeMillis();
					}
					break;
				case MotionEvent.ACTION_UP:
					// Releases within 150 ms of the press count as taps, even if the finger moved.
					if (System.currentTimeMillis() - touchdowntime < 150)
						Tap(x, y);
					touchmode = TouchNone;
					break;
				case MotionEvent.ACTION_MOVE:
					touchmode = TouchMove;
					// One radian of turn per 500 pixels dragged.
					Globals.roty += (prevx - x) / 500;
					// Past the pitch limits drags are nine times weaker, and onDrawFrame pulls the
					// pitch back after release.
					if (Globals.rotx < 0.15f || Globals.rotx > 1.5f)
						Globals.rotx += (prevy - y) / 4500;
					else
						Globals.rotx += (prevy - y) / 500;
					prevx = x;
					prevy = y;
					// Matrix and uniform work is queued through Globals.Responder instead of being
					// done directly in the touch handler.
					Globals.Responder.queueEvent(new Runnable() {
						public void run() {
							RecalcMatrices();
						}
					});
					break;
			}
		}

		return handled;
	}


	/**
	 * Top-right corner opens the portal list; any tap below the top strip picks a target near the
	 * touch, or clears the target when none is near.
	 */
	private void Tap(float x, float y) {
		// check the portal list button
		if (x>ssizex*250/320 && y<ssizex*75/320)
		{
			// The list is UI, so it is shown on the UI thread.
			Globals.Activity.runOnUiThread(new Runnable() {
  				public void run() {
  					Globals.Responder.ShowPortalList();
  				}
			});								
		}
		else if (y >= ssizex * 50 / 320)
		{
			//tapped a target
			
			Target newt=null;
			
			// Squared tap radius compared with squared pixel distances.
			int dist=Globals.targettapsize*Globals.targettapsize;
			synchronized (Globals.targets)
			{
				// find the next target close to the tap
				int tarcnt=Globals.targets.size();
				// Starting one past the last pick makes repeated taps on overlapping targets cycle
				// through them; for example with three close targets the taps pick 0, 1, 2, then
				// wrap to 0.
				Globals.seltargetptr++;
		 		// Clamping to the count lets the upward search run zero times and the downward one
		 		// cover the whole list.
		 		if (Globals.seltargetptr > tarcnt)
		 			Globals.seltargetptr=tarcnt;
				int i;
				
				// try select up
				for (i=Globals.seltargetptr;i<tarcnt;i++)
				{
					Target t=Globals.targets.elementAt(i);
			
					if (t.ScreenX!=Globals.COORDOFFSCREEN)
					{
						// ScreenY counts from the bottom while touch y counts from the top, so
						// ssizey - ScreenY converts it.
						int ndist=(int) ((t.ScreenX-x)*(t.ScreenX-x)+(ssizey-t.ScreenY-y)*(ssizey-t.ScreenY-y));
						if (ndist<dist)
						{
							Globals.seltargetptr=i;
							newt=t;
							break;
						}
					}
				}
				
				// try select down
				if (newt==null)
				for (i=0;i<Globals.seltargetptr;i++)
				{
					// Wraps around: searches the targets before the start point.
					Target t=Globals.targets.elementAt(i);
					if (t.ScreenX!=Globals.COORDOFFSCREEN)
					{
						int ndist=(int) ((t.ScreenX-x)*(t.ScreenX-x)+(ssizey-t.ScreenY-y)*(ssizey-t.ScreenY-y));
						if (ndist<dist)
						{
							Globals.seltargetptr=i;
							newt=t;
							break;
						}
					}
				}				
			}
			
			// A null result clears the selection.
			SetTarget(newt);
		}
	}

	/**
	 * Does nothing when the target is the same. Otherwise it moves the observer from the old
	 * target's Energy and Health to the new one's, fills the meter fractions at once and queues
	 * the label redraws.
	 */
	void SetTarget(Target newtarget)
	{
		if (newtarget!=Globals.target)
		{
			// Unregistering first stops updates from a target no longer shown.
			if (Globals.target!=null)
			{
				Globals.target.Energy.deleteObserver(this);
				Globals.target.Health.deleteObserver(this);
			}
			Globals.target=newtarget;
			
			if (newtarget!=null) // selected a target
			{
				Globals.PlaySound(Globals.SoundsBip,0,0);
				
				// A zero maximum gives an empty, hidden meter rather than a division by zero.
				if (newtarget.Energy.Maximum>0)
					targetenergy=(float)Globals.target.Energy.Value/Globals.target.Energy.Maximum;
				else
					targetenergy=0;
				if (newtarget.Health.Maximum>0)
					targethealth=(float)Globals.target.Health.Value/Globals.target.Health.Maximum;
				else
					targethealth=0;
				
				// From now on changes to these values reach update and then targetChanged.
				newtarget.Energy.addObserver(this);
				newtarget.Health.addObserver(this);
				
				// Queues the health label redraw before the name job queued below.
				targetChanged();
				
				// Queued work that draws the name bitmap and copies it into the ui texture; the GL
				// calls inside only work on a thread with the renderer's context current.
				Globals.Responder.queueEvent(new Runnable() {
					public void run() {
						String name = newtarget.Name, add = "";
						int namecolor = Color.rgb(0xcf, 0xcf, 0xcf), addcolor = Color.rgb(0xcf, 0xcf, 0xcf);
						// Users have their name tinted by faction; other objects keep a grey name
						// and show their owner's name, tinted by faction, on a second line.
						if (newtarget.OType == ObjectType.User) {
							if (newtarget.Faction == FactionType.FactionUndefined)
								namecolor = Globals.colorFactionUndefined;
							else if (newtarget.Faction == FactionType.FactionAnarchists)
								namecolor = Globals.colorFactionAnarchists;
							else if (newtarget.Faction == FactionType.FactionRadicals)
								namecolor = Globals.colorFactionRadicals;
							else if (newtarget.Faction == FactionType.FactionPPA)
								namecolor = Globals.colorFactionPPA;
						} else {
							namecolor = Color.rgb(0xcf, 0xcf, 0xcf);
							if (newtarget.Faction == FactionType.FactionUndefined)
								addcolor = Globals.colorFactionUndefined;
							else if (newtarget.Faction == FactionType.FactionAnarchists)
								addcolor = Globals.colorFactionAnarchists;
							else if (newtarget.Faction == FactionType.FactionRadicals)
								addcolor = Globals.colorFactionRadicals;
							else if (newtarget.Faction == FactionType.FactionPPA)
								addcolor = Globals.colorFactionPPA;
						}
						// update more info
						switch (newtarget.OType) {
							// Runs after the health job queued by targetChanged, so for a Nexus
							// the zero here is kept and the shield meter and health label stay
							// hidden until the next health update.
							case ObjectType.Nexus:
								Nexus u = (Nexus) newtarget;
								add = u.Owner.name;
								// hide shields meter
								targethealth = 0;
								break;
		
							case ObjectType.Turret:
								Turret t = (Turret) newtarget;
								add = t.Owner.name;
								break;
		
							case ObjectType.Portal:
								Portal a = (Portal) newtarget;
								add = a.Owner.name;
								break;
		
							case ObjectType.Siphon:
								add = newtarget.Owner.name;
								break;
						}
						
						// now update our bitmap
						bmpHUDNames.eraseColor(Color.TRANSPARENT);
						// Text is drawn twice: a half-transparent black copy moved 2 pixels, then
						// the coloured copy, giving a shadow.
						Paint textPaint = new Paint();
						textPaint.setTextSize(32);
						textPaint.setAntiAlias(true);
						textPaint.setARGB(0x7f, 0, 0, 0);
						textPaint.setStyle(Paint.Style.FILL);
		
						if (add.length() > 0) {
							// Owner line at baseline 74 and name at 38 within the 80-pixel bitmap.
							cnvHUDNames.drawText(add, 2, 74, textPaint);
						}
						if (name.length() > 0) {
							cnvHUDNames.drawText(name, 2, 38, textPaint);
						}
		
						textPaint.setColor(addcolor);
						if (add.length() > 0) {
							cnvHUDNames.drawText(add, 0, 72, textPaint);
						}
						textPaint.setColor(namecolor);
						if (name.length() > 0) {
							cnvHUDNames.drawText(name, 0, 36, textPaint);
						}
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Globals.texarray[2]);
						// Copies the 250x80 bitmap to texture position (0, 128), the area the name
						// quad reads.
						GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 128,bmpHUDNames);
					}
				});
			}
		}
	}
	
	/**
	 * Queues a redraw of the health number and a new reading of both meter fractions for the
	 * current target; it does nothing without a target.
	 */
	private void targetChanged()
	{
		final Target targ=Globals.target;
		if (targ!=null)
		{
			Globals.Responder.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					// Cleared first, since the label is drawn over the previous number.
					bmpHealthLabel.eraseColor(Color.TRANSPARENT);
					Paint textPaint = new Paint();
					textPaint.setTextSize(30);
			 		textPaint.setAntiAlias(true);
			 		textPaint.setStyle(Paint.Style.FILL);

			 		// Shadow copy at (2, 30), then white text at (0, 28).
			 		String hla=String.format("%d", targ.Health.Value);
					textPaint.setARGB(0x7f, 0, 0, 0);
					cnvHealthLabel.drawText(hla,2,30,textPaint);
					textPaint.setARGB(255, 255, 255, 255);
					cnvHealthLabel.drawText(hla,0,28,textPaint);

					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Globals.texarray[2]);
					// Copies the 90x32 label into texture rows 210-242, read by the health label
					// quad.
					GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0,210,bmpHealthLabel);
					
					// update bars
					if (targ.Energy.Maximum>0)
						targetenergy=(float)targ.Energy.Value/targ.Energy.Maximum;
					else
						targetenergy=0;
					
					// Fractions are read again here, so update keeps the meters in step with the
					// observed values.
					if (targ.Health.Maximum>0)
						targethealth=(float)targ.Health.Value/targ.Health.Maximum;
					else
						targethealth=0;
				}
			});

		}
	}
	
	/**
	 * Handles all events of a touch that began in the action circle: the press marks which
	 * segments offer an action, moves track the segment under the finger and light it, and release
	 * fires the chosen action. It always reports the event as handled.
	 */
	boolean ActionCircleTouch(MotionEvent e)
	{
		float x=e.getX(), y=e.getY();
		int ang=-1;
		
		// Release clears all segments and the label and returns to TouchNone before firing.
		if (e.getAction()==MotionEvent.ACTION_UP)
		{
			touchmode=TouchNone;
			actionalphas[4]=actionalphas[3]=actionalphas[2]=actionalphas[1]=actionalphas[0]=0;
			_imgActionLabel.setVisibility(View.INVISIBLE);
			_imgActionLabel.setImageBitmap(null);
			
			
			// Fires only when the finger was over a segment that offers an action.
			if (actionmode>=0 && actions[actionmode]>0)
			{
				ActionFired(actions[actionmode]);
				actionmode=-1;
			}
		}
		else if (e.getAction()==MotionEvent.ACTION_DOWN)
		{
			// turn on all alphas
			actionalphas[4]=actionalphas[3]=actionalphas[2]=actionalphas[1]=actionalphas[0]=0.2f;
			// show availability
			for (int j=0;j<5;j++)
			{
				actions[j]=0;
				// Without a target the condition is bit 20 alone; with one it is the target's type
				// bit (OType + 7) plus one faction bit: 16 own, 17 hostile, 18 PPA, 19 undefined.
				int cond=1<<20;
				if (Globals.target!=null)
				{
					cond=0;
					cond|=1<<(Globals.target.OType+7);
					if (Globals.target.Faction==FactionType.FactionPPA)
						cond|=1<<18;
					else if (Globals.target.Faction==FactionType.FactionUndefined)
						cond|=1<<19;
					else if (Globals.target.Faction==Globals.userself.Faction)
						cond|=1<<16;
					else
						cond|=1<<17;
				}
			
				// First of up to 10 entries holding every condition bit wins; its low 8 bits are
				// the action id, and a 0 id leaves the segment dim.
				for (int i=0;i<10;i++)
					if ((Globals.actiontargets[j][i]&cond)==cond)
					{
						actions[j]=Globals.actiontargets[j][i]&255;
						if (actions[j]!=0)
							actionalphas[j]=0.4f;
						break;
					}
			}
			actionmode=-1;
		}
		else if (e.getAction()==MotionEvent.ACTION_MOVE)
		{
			// x becomes an offset from the screen centre; y is turned into height above the bottom
			// below.
			x-=ssizex/2;
			float sx = ssizex * 55 / 320;
			sx *= sx;
			// Inside the circle radius no segment is chosen and ang stays -1.
			float dist = (ssizey - y) * (ssizey - y) + x * x;
			if (dist > sx) {
				// Angle from the left, scaled so each fifth of a half turn is one segment; for
				// example straight up gives 5 * (π/2) / π = 2.5, cast to 2, the middle segment.
				ang=(int)(5*Math.atan2(ssizey - y, -x)/Math.PI);
			}
			// Leaving a segment drops its highlight back to the ready level.
			if (actionmode!=ang)
			{
				if (actionmode>=0)
					actionalphas[actionmode]=0.4f;
			}
			// Shows the action's label image while the finger is on a segment with an action.
			if (ang>=0 && this.actions[ang]>0)
			{
				_imgActionLabel.setVisibility(View.VISIBLE);
				_imgActionLabel.setImageBitmap(Globals.actionimages.get(Globals.actiontexts.elementAt(this.actions[ang])));
				// Brightness grows with distance beyond the circle; for example dist = 2 * sx
				// gives 0.4 + 0.6 * (0.5 + 0.25) = 0.85, and the step is capped at 0.75.
				actionalphas[ang]=(0.4f+0.6f*(0.5f+Math.min(((dist - sx) / sx / 4),0.75f)));
			}
			else
			{
				_imgActionLabel.setVisibility(View.INVISIBLE);
				_imgActionLabel.setImageBitmap(null);
			}
			// Saved for release and for the next move's highlight change.
			actionmode=ang;	
		}		
		return true;
	}

	/**
	 * Acts on a chosen action: jumps and dewarps are handled here, some ids do nothing, and the
	 * rest go to the server with the current target.
	 */
	private void ActionFired(int action) {
		switch (action)
		{
		case Globals.ActionJump: // jump to target
			if (Globals.target!=null)
			{
				// Jumps are refused to any faction except undefined and the player's own; the
				// error message is posted to Globals.Responder.
				if (Globals.target.Faction!=FactionType.FactionUndefined && Globals.target.Faction!=Globals.userself.Faction)
				{
					final TextMessage tm=new TextMessage();
					tm.Type=TextMessage.MSGErrorMessage;
					tm.Message="Can't jump to hostile targets";
					Globals.Responder.post(new Runnable()
					{
						public void run() {
							Globals.Responder.MessageReceived(tm);
						}
					});
					
				}
				else
				{
					// Sends the jump, clears the target and starts the warp shake, which
					// RecalcMatrices keeps up each frame while inwarp is set.
					drawradar=false;
					Globals.Server.SendAction(action, Globals.target);
					SetTarget(null);
					inwarp=true;
				}
			}
			break;

		case Globals.ActionNone:
		case Globals.ActionDestroyEntity:
		case Globals.ActionJumpPortal:
			break;
		
		case Globals.ActionDewarp:
			// Returns the player to the position stored on Globals.Responder and tells the server,
			// with the same point as both location pairs.
			SetTarget(null);
			
			// return to the previous location
			Globals.Responder.islocal=true;
			// islocal is set before the position changes.
			Globals.userself.LocationX=Globals.Responder._prevx;
			Globals.userself.LocationY=Globals.Responder._prevy;
			Globals.Server.SendLocation(Globals.userself.LocationX,Globals.userself.LocationY,Globals.userself.LocationX,Globals.userself.LocationY);
			Globals.Mapper.MoveTo(Globals.Responder._prevx,Globals.Responder._prevy);
			
			// Icons are placed relative to the player, so they must be rebuilt.
			updateminimap=true;
			
			break;	

		default:
			// The target may be null here when the action needs none.
			Globals.Server.SendAction(action,Globals.target);
			break;
		}
	}

	/**
	 * Builds the view matrix from the pitch and heading: step back 0.25, turn, then lift by
	 * CAMERAHEIGHT. While attackshaker is 0 or more or a warp is running, sine waves are added to
	 * both angles. It then updates the combined matrix, the particle axes, each program's view
	 * uniform and every target's matrix, and flags the minimap.
	 */
	void RecalcMatrices() {
		if (attackshaker >= 0f) {
			Matrix.setIdentityM(mViewMatrix, 0);
			Matrix.translateM(mViewMatrix, 0, 0, 0, -0.25f);
			// Shake offsets are in radians and converted with the angles to the degrees rotateM
			// expects; their size shrinks as attackshaker drops.
			Matrix.rotateM(mViewMatrix, 0, (Globals.rotx + (float) Math.sin(shaker1)*attackshaker/Globals.ATTACKSHAKEDIV) * 180 / (float) Math.PI, 1, 0, 0);
			Matrix.rotateM(mViewMatrix, 0, (Globals.roty + (float) Math.sin(shaker2)*attackshaker/Globals.ATTACKSHAKEDIV) * 180 / (float) Math.PI, 0, 1, 0);
			Matrix.translateM(mViewMatrix, 0, 0, CAMERAHEIGHT, 0);
			// Lowers the shake by 0.6 per call; for example 3.0 gives six shaking calls, with
			// rounding deciding whether a last one runs near 0. The two phases move at different
			// rates so the wobble does not repeat quickly.
			attackshaker-=0.59999996f;
			shaker1+=0.973498f;
			shaker2+=0.60767496f;
		} else if (inwarp) {
			Matrix.setIdentityM(mViewMatrix, 0);
			Matrix.translateM(mViewMatrix, 0, 0, 0, -0.25f);
			// Warp shakes both angles with one phase and a fixed amplitude, for as long as inwarp
			// is set.
			Matrix.rotateM(mViewMatrix, 0, (Globals.rotx+(float)Math.sin(warpshaker)*Globals.WARPSHAKEAMPLITUDE) * 180 / (float) Math.PI, 1, 0, 0);
			Matrix.rotateM(mViewMatrix, 0, (Globals.roty+(float)Math.sin(warpshaker)*Globals.WARPSHAKEAMPLITUDE) * 180 / (float) Math.PI, 0, 1, 0);
			Matrix.translateM(mViewMatrix, 0, 0, CAMERAHEIGHT, 0);	
			warpshaker+=0.973498f;
		} else {	
			Matrix.setIdentityM(mViewMatrix, 0);
			Matrix.translateM(mViewMatrix, 0, 0, 0, -0.25f);
			Matrix.rotateM(mViewMatrix, 0, Globals.rotx * 180 / (float) Math.PI, 1, 0, 0);
			Matrix.rotateM(mViewMatrix, 0, Globals.roty * 180 / (float) Math.PI, 0, 1, 0);
			Matrix.translateM(mViewMatrix, 0, 0, CAMERAHEIGHT, 0);
		}
		// Shared projection times view matrix, stored in Globals for other drawing code.
		Matrix.multiplyMM(Globals.mattotal, 0, mProjectionMatrix, 0,
				mViewMatrix, 0);

		float[] mat = new float[16];
		Matrix.invertM(mat, 0, mViewMatrix, 0);
		// Camera-space up and right vectors of length PARTICLESIZE are turned into world space by
		// the inverse view, so particles can be laid out facing the camera; only the x, y and z
		// inputs are written here.
		Globals.partup[4] = 0;Globals.partup[5] = Globals.PARTICLESIZE;Globals.partup[6] = 0; 
		Matrix.multiplyMV(Globals.partup, 0, mat, 0, Globals.partup, 4);
		Globals.partright[4] = Globals.PARTICLESIZE;Globals.partright[5] = 0;Globals.partright[6] = 0;
		Matrix.multiplyMV(Globals.partright, 0, mat, 0, Globals.partright, 4);
		
		// Each program needs its own view uniform, and each must be current while it is set.
		GLES20.glUseProgram(Globals.programmain);checkGlError("RM1");
		GLES20.glUniformMatrix4fv(Globals._modelslot,	1, false,mViewMatrix, 0);checkGlError("RM2");
		
		GLES20.glUseProgram(Globals.programmap);checkGlError("RM3");
		GLES20.glUniformMatrix4fv(Globals.mapmodelslot,1,false,mViewMatrix,0);checkGlError("RM4");
		
		GLES20.glUseProgram(Globals.programparticle);checkGlError("RM5");
		GLES20.glUniformMatrix4fv(Globals.partmatmodelview, 1, false,mViewMatrix, 0);checkGlError("RM6");
	
		// recalc matrices for all targets
		synchronized (Globals.targets)
		{
			// Target matrices depend on the view and the player position, so all are rebuilt under
			// the list lock.
			for (Target t:Globals.targets)
				t.doMatrix(mViewMatrix,Globals.userself.LocationX,Globals.userself.LocationY);
		}
		
		// A camera turn changes the minimap rotation as well.
		updateminimap=true;
	}
	
	/**
	 * Observer callback: changes to the player's own Energy or Health go to
	 * Globals.Responder.SelfChanged, and any other observed value, which is one of the target's,
	 * triggers targetChanged.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable == Globals.userself.Energy || observable == Globals.userself.Health) {
			Globals.Responder.SelfChanged();
		} else {
			targetChanged();
		}
	}


	
}
