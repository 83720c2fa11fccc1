/*
 * Holds process-wide mutable state as static fields: links to the location service, server
 * connection, activity, view and map; shader slots and mesh tables; player, target, message and
 * mission collections; and audio. Audio starts with InitSounds, which runs CheckMusic and builds
 * the SoundPool once, after which PlaySound may be used; Pause, Resume and Logout manage the
 * background MediaPlayer. Helpers cover epoch-relative time, flag images cut from one atlas, solar
 * elevation and HTTP file download.
 */
package com.quanenor.paraversume;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.quanenor.paraversume.targets.Portal;
import com.quanenor.paraversume.targets.Target;
import com.quanenor.paraversume.targets.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.FloatBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;

public class Globals
{
	static LocationManager LocMgr;
	static ServerComm Server;
	static Activity Activity; 
	static GameView Responder; 
	static MapHandler Mapper; 
	static final int MAXCOORDINATE = 20137508;

	/**
	 * Colors are packed ARGB ints, all with full alpha in the top byte.
	 */
	public static final int colorFactionUndefined = 0xffCFCFCF;
	public static final int colorFactionAnarchists = 0xffff5a00;
	public static final int colorFactionRadicals = 0xff5a5aff;
	public static final int colorFactionPPA = 0xffffffff;
	public static final int colorMessage = 0xffffd672;

	static final float PARTICLESIZE = 0.04f;
	public static final float NPCHEIGHT = -0.2f;
    public static final float PLAYERHEIGHT = -0.2f;

    public static final float CELLSIZE = 1f/8f;

    static float sunpos;

    //Mesh indexes for each object object type

	public static final int MeshIDSiphonA = 0;
  	public static final int MeshIDSiphonR = 1;
	public static final int MeshIDTurretA = 2;
  	public static final int MeshIDTurretR = 3;
	public static final int MeshIDPortalA = 4;
  	public static final int MeshIDPortalR = 5;
	public static final int MeshIDPortalBeam = 6;
  	public static final int MeshIDNexus = 7;
	public static final int MeshIDPlayerA = 8;
	public static final int MeshIDPlayerR = 9;
	public static final int MeshIDPlayerPPA = 10;
	public static final int MeshIDShip4 = 11;
	static final int MeshIDShip5 = 12;
	static final int MeshIDShip6 = 13;
	static final int MeshIDShip7 = 14;
	static final int MeshIDShip8 = 15;
	static final int MeshIDShip9 = 16;
	static final int MeshIDShip10 = 17;
	public static final int MeshIDOwnedStructure = 18;
  
	public static final int MeshIDD1 = 19;
	static final int MeshIDD2 = 20;
	static final int MeshIDD3 = 21;
	static final int MeshIDD4 = 22;
	static final int MeshIDD5 = 23;
	static final int MeshIDD6 = 24;
	static final int MeshIDD7 = 25;
	static final int MeshIDD8 = 26;

    /**
     * Must equal the number of MeshNames entries and sizes MeshStarts and MeshGeomVerts; a new
     * mesh needs an ID, a name in the same position and a higher count here.
     */
    public static final int MESHCOUNT = 27;

    /**
     * The name at index n belongs to mesh ID n, so index 7 is Nexus and index 18 is
     * OwnedStructure.
     */
    static final String MeshNames[] = 
          {
             "SiphonA",
    					"SiphonR",
					    "TurretA",
    					"TurretR",
					    "PortalA",
    					"PortalR",
					    "PortalBeam",
    					"Nexus",
					    "PlayerA",
					    "PlayerR",
					    "PlayerPPA",
					    "Ship4",
					    "Ship5",
					    "Ship6",
					    "Ship7",
					    "Ship8",
          	    "Ship9",
              	"Ship10",
					    "OwnedStructure",
					    "D1",
					    "D2",
					    "D3",
					    "D4",
					    "D5",
					    "D6",
					    "D7",
					    "D8",
          }; 

	static final int ATTACKSHAKEDIV = 90;
	static final int ATTACKSHAKELENGTH = 15;

	  private static Bitmap allflags;

     static final float WARPSHAKEAMPLITUDE = 0.01f;

	static final int ActionNone = 0; 
	static final int ActionAttack = 1; 
	static final int ActionJump = 2; 
	static final int ActionDewarp = 3; 
	static final int ActionRepair = 4; 
	static final int ActionDrain = 5; 
	static final int ActionTurret = 64; 
	static final int ActionSiphon = 65; 
	static final int ActionNewPortal = 66; 
	static final int ActionDestroyEntity = 67; 
	static final int ActionJumpPortal = 68; 
	static final int ActionRadarPing = 69; 
	static final int ActionDisappear = 100; 

 	static final int TARGETTHINGSTART = 60;

	static float rotx;
	static float roty;

	public static Random Rand = new Random();

  public static User userself = new User();

	/**
	 * Vector locks each single call, but iterating while another thread changes the contents still
	 * needs an outer lock.
	 */
	static Vector<Mission> Missions = new Vector<Mission>();

	static Vector<Portal> teamportals = new Vector<Portal>();

	static Vector<BuffItem> BuffItems = new Vector<BuffItem>();

  public static float [] mattotal = new float[16]; 


  public static final int USERPARTICLECOUNT  = 40;

  public static final int PARTICLECOUNT  = 100;
  public static final int SIPHONPARTICLECOUNT  = 30;
  public static final int NPCPARTICLECOUNT = 30;
  public static final int COORDOFFSCREEN = 99999;
  public static float [] partdata;
  public static FloatBuffer partbuf; 

  static int _projslot;
  public static int _objectposslot;
  static int _lightslot;
  static int _skyshadeslot;

  public static int _texcellslot;
  public static int _anicolslot;
  static int _fogcolslot;
  public static int _modelslot;

	public static int attrib_texCoords;
	static int attrib_normal;
	static int attrib_vertexCoords;
  static int attrsuserid;
	static int minimapcolslot;
	static int maptexslot;
	static int orttexslot;
	static int partslottex;
	static int partslotpos;

	static int maptexid;

	static int playerviewid;
	static int mapcenterslot;
	static int mapmodelslot;

	static int mapposslot;
	static int ortposslot;

	static int minimapposslot;

	static int mapprojslot;
	static int programmap;
	static int programmain;
	static int programortho;
	static int programminimap;
	static int partmatprojection;
	static int partmatmodelview;

  static int programparticle;

  static int[] texarray = new int[5];

  static int programui;
  static int slotuitex;
  static int slotuipos;
  static int slotuiproj;
  static int slotuialpha;


	static int [] attrs = new int[20];
	static int [] attrcosts = new int[20];
	static int [] structurecosts = new int[20];
	static int credits;
	static int messageflags;
	static int lastfeed;
	static int lastprivate;

	static Bitmap msgimages[] = new Bitmap[16];
	public static Vector<Bitmap> Badges = new Vector<Bitmap>();

 	static String webhash;
	/**
	 * Kept for this run only, never in prefs.
	 */
	static String password;

	/**
	 * Indexed by mesh ID and sized by MESHCOUNT.
	 */
	public static int [] MeshStarts = new int[Globals.MESHCOUNT]; 
	public static int [] MeshGeomVerts = new int[Globals.MESHCOUNT];

	static int performance = 4;

	public static ModelUser GetUser(int id)
	{
			// Returns null when no ModelUser is stored under id, as SparseArray.get does for
			// absent keys.
			return Globals.userlist.get(id);
	}

	/**
	 * SparseArray maps int keys without boxing but is not thread-safe.
	 */
	static SparseArray<ModelUser> userlist = new SparseArray<ModelUser>();
 
	private static SparseArray<Bitmap> flags = new SparseArray<Bitmap>();  

	static int targettapsize = 100;
	static Target target;
	static int seltargetptr;

	static File cachedir;	
	static File datadir;	

	static Vector<TextMessage> MsgLocalChat = new Vector<TextMessage>();
 	static Vector<TextMessage> MsgTeamChat = new Vector<TextMessage>();
 	static Vector<TextMessage> MsgMixedChat = new Vector<TextMessage>();
 	static Vector<TextMessage> MsgTeamChatNew = new Vector<TextMessage>();
 	static Vector<TextMessage> MsgMixedChatNew = new Vector<TextMessage>();
 	static Vector<StatusMessage> MsgStatuses = new Vector<StatusMessage>();
 	static Vector<StatusMessage> MsgPrivates = new Vector<StatusMessage>();
 	static StatusMessage pmitem;
 	static StatusMessage feeditem;
	static String launchkey;
  

    static int [][] actiontargets = new int[10][10];

    static final String S_LOGINOK = "LoginOK"; 
	static final String S_LOGINFAIL = "LoginFail"; 
    static final String S_STATUSESLOADED = "StatusesLoaded";
    static final String S_USERINFOLOADED = "UserInfoLoaded";
    static final String S_PRIVCHATLOADED = "PrivChatLoaded"; 
    static final String S_PRIVMSGSLOADED = "PrivMsgsLoaded";
    static final String S_STOREITEMSLOADED = "StoreItemsLoaded";
    static final String S_SETTINGSLOADED = "SettingsLoaded";
    static final String S_DRONEDATALOADED = "DroneDataLoaded";
    static final String S_DOWNLOADUPDATES = "DownloadUpdates";  
	static final String S_ONLINEDATALOADED = "OnlineDataLoaded";
	static final String S_NEWMESSAGES = "NewMessages"; 
    static final String S_NEWMESSAGESLOADED = "NewMessagesLoaded"; 
    static final String S_CREDITSUPDATED = "CreditsUpdated";
    static final String S_BUFFSCHANGED = "BuffsChanged";
    static final String S_EXPCHANGED = "ExpChanged";
    static final String S_MISSIONSCHANGED = "MissionsChanged";
    static final String S_OWNENTITIESCHANGED = "OwnEntitiesChanged";

   static Set<Target> ownentities = new HashSet<Target>(); 

   
   /**
    * final fixes only the reference; the Vector's contents still change.
    */
   final static Vector<Target> targets = new Vector<Target>(); 
    	
	static Map<String,Bitmap> actionimages = new HashMap<String,Bitmap>();   

    static Vector<String> actiontexts = new Vector<String>();

    static boolean showactions = true;

    public static float [] partup = new float[8];
    public static float [] partright = new float[8];  

    static boolean vibrate = true; 

    /**
     * Volumes run from 0 to 1 as passed to MediaPlayer.setVolume and SoundPool.play; InitPrefs
     * reloads both.
     */
    static float music = 0.5f;
    static float sounds = 0.5f; 

       
    static NotificationService Notifications = new NotificationService();

	static LocationInfo _locinfo = new LocationInfo();

	  
	 static MediaPlayer player; 

    
 static int SoundsZap; 
 static int SoundsBip;
 static int SoundsExplode;
 static int SoundsJump;
 static int SoundsEngine;
 static int SoundsRadar;
 static int SoundsPortalJump;
 static int SoundsSelfHit;
 static int SoundsSelfExplode;
 static int SoundsSelfRepair;
 static int SoundsTabOpen;
 static int SoundsTabClose;
 static int SoundsActionStart;
 static int SoundsActionSelect;
 static int SoundsActionEnd;
 static SoundPool soundpool;

	static void CheckMusic()
	{
	// Three cases: a positive volume starts or rescales the looping player, zero stops and
	// releases it, and a negative value leaves it untouched.
	if(music>0)
	{
		if(player==null)
		{
			// Needs Responder and datadir set first; if create returns null the player stays null
			// and the next call tries again.
			player = MediaPlayer.create(Globals.Responder.getContext(),Uri.fromFile(new File(Globals.datadir + "/bg.mp3")));
			if(player!=null)
			{
				player.setLooping(true);
				player.setVolume(music,music);
				player.start();
			}
		}
		else
		{
			player.setVolume(music,music);
			if(!player.isPlaying())
			{
				player.start();
			}
		}
	}
	else if(music==0)
	{
			//Stop music
			if(player!=null)
			{
				player.stop();
				player.release();
				// Clearing the reference lets a later positive volume build a new player, as a
				// released MediaPlayer cannot be restarted.
				player=null;
			}
	}
	}

    static void InitSounds()
    {
        //Check and reactivate music here
		CheckMusic();
        // Built once; later calls only rerun CheckMusic, so the stored sound IDs stay valid.
        if(soundpool==null)
        {
            // SoundPool.Builder and AudioAttributes exist from API 21; older releases use the
            // constructor with the music stream.
            if(Build.VERSION.SDK_INT>=21)
            {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // At most ten sounds play at once; beyond that SoundPool stops the lowest-priority
                // stream.
                soundpool = new SoundPool.Builder()
                        .setMaxStreams(10)
                        .setAudioAttributes(aa)
                        .build();
            }
            else
            {
                soundpool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            }
            // load returns an ID at once and decodes in the background, so a play right after may
            // be silent; each ID is kept for PlaySound.
            SoundsZap = soundpool.load(Globals.datadir + "/zap1.wav", 1);
            SoundsBip = soundpool.load(Globals.datadir + "/bip.wav", 1);
            SoundsExplode = soundpool.load(Globals.datadir + "/explode.wav", 1);
            SoundsJump = soundpool.load(Globals.datadir + "/jump.wav", 1);
            SoundsEngine = soundpool.load(Globals.datadir + "/engine.wav", 1);
            SoundsRadar = soundpool.load(Globals.datadir + "/radar.wav", 1);
            SoundsPortalJump = soundpool.load(Globals.datadir + "/portaljump.wav", 1);
            SoundsSelfHit = soundpool.load(Globals.datadir + "/selfhit.wav", 1);
            SoundsSelfExplode = soundpool.load(Globals.datadir + "/selfexplode.wav", 1);
            SoundsSelfRepair = soundpool.load(Globals.datadir + "/selfrepair.wav", 1);
            SoundsTabOpen = soundpool.load(Globals.datadir + "/tabopen.wav", 1);
            SoundsTabClose = soundpool.load(Globals.datadir + "/tabclose.wav", 1);
            SoundsActionStart = soundpool.load(Globals.datadir + "/actionstart.wav", 1);
            SoundsActionEnd = soundpool.load(Globals.datadir + "/actionend.wav", 1);
            SoundsActionSelect = soundpool.load(Globals.datadir + "/actionsel.wav", 1);
        }
    }

    public static void PlaySound(int sound,float pitch,int priority)
    {
      // Call only after InitSounds. Plays at the global sounds volume on both channels, without
      // looping, at rate 1 plus a random share of pitch: pitch 0.2 gives a rate between 1.0 and
      // 1.2, and SoundPool clamps rate to 0.5–2.0.
      soundpool.play(sound,sounds,sounds,priority,0,1+Rand.nextFloat()*pitch);  
    }

    static JSONArray ServerSettings;	    

    public static int MinutesEpoch()
    {
        // Integer division truncates: 90 seconds past the offset gives min 1.
        long time = System.currentTimeMillis()/1000 - 1325376000; //Subtract 2012/1/1
        int min = (int)(time/60);
        return min;
    }	

	public static int SecondsEpoch()
	{
		// The int holds this count for about 68 years past the offset.
		return (int)(System.currentTimeMillis()/1000 - 1325376000); //Subtract 2012/1/1
	}

    public static Bitmap GetFlag(Integer country)
    {
        // Cut flags are cached per country code, so the atlas is sliced once per code.
        Bitmap curflag = flags.get(country,null);

        if(curflag==null)
        {
            if(Globals.allflags==null)
            {
                // If allflags is still null after loading, nothing is cut or cached, null is
                // returned and the next call tries loading again.
                allflags = GameRenderer.loadBitmap("flags.png");
            }

            if(allflags!=null)
            {
                // The atlas is a 16 by 16 grid; the low four bits pick the column and code/16 the
                // row, so code 35 takes column 3, row 2.
                int cellw = allflags.getWidth()/16;
                int cellh = allflags.getHeight()/16;
                curflag = Bitmap.createBitmap(allflags,(country & 0xf)*cellw,(country / 16)*cellh,cellw,cellh);
                if(curflag!=null)
                {
                    flags.put(country, curflag);
                }
            }
        }
        return curflag;
    }

    public static void Pause()
	{
		// Pause keeps the player so Resume's CheckMusic can restart it; Resume waits for Responder
		// because CheckMusic needs its context to create a player.
		if(player!=null) player.pause();
	}

	public static void Resume()
	{
		if(Responder!=null) CheckMusic();
	}

	public static void Logout()
	{
		// Unlike Pause this releases the player, so the next CheckMusic builds a new one.
		if(player!=null)
		{
			player.stop();
			player.release();
			player = null;
		}
	}

	static SharedPreferences prefs;
	public static void InitPrefs()
	{
			// Needs prefs assigned first; missing keys fall back to half volume.
			Globals.music = Globals.prefs.getFloat("MusicVolume", 0.5f);
			Globals.sounds = Globals.prefs.getFloat("SoundVolume", 0.5f);
	}

	static int GetSun(double longitude, double latitude)
  {
    // UTC time is used because the hour angle below counts from noon at zero longitude.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    int doy = cal.get(Calendar.DAY_OF_YEAR);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minutes = cal.get(Calendar.MINUTE);
    // Fractional year in radians: day 1 at midnight gives about 0.0172.
    double y = 2 * Math.PI / 365.25 * (doy + (hour + minutes/60d) / 24);
    // Declination and the time correction are Fourier series in y; declination is turned into
    // radians, while tc is added to the hour term before its conversion.
    double declin = (0.396372d - 22.91327d * Math.cos(y) + 4.025430d * Math.sin(y)
            - 0.387205d * Math.cos(2 * y) + 0.051967d * Math.sin(2 * y)
            - 0.154527d * Math.cos(3 * y) + 0.084798d * Math.sin(3 * y)) * Math.PI / 180;
    double tc =0.004297d + 0.107029d * Math.cos(y) - 1.837877d * Math.sin(y)
            - 0.837378d * Math.cos(2 * y) - 2.340475d * Math.sin(2 * y);
    // Solar hour angle in radians, wrapped to [-PI, PI]
    double sha = (((hour+(double)minutes/60)-12)*15+tc) * Math.PI / 180 + longitude;
    if (sha > Math.PI) {
      sha = sha-2*Math.PI;
    } else if (sha < -Math.PI) {
      sha = sha+2*Math.PI;
    }
    // Cosine of the solar zenith angle; latitude and longitude must be radians, since sin and the
    // sha sum use them directly.
    double sza = Math.sin(latitude) * Math.sin(declin) + Math.cos(latitude) * Math.cos(declin) * Math.cos(sha);
    // Clamped so rounding cannot push acos outside its domain and yield NaN.
    if (sza < -1) {
      sza = -1;
    } else if (sza > 1) {
      sza = 1;
    }
    double sz = Math.acos(sza);
    // Elevation in whole degrees, truncated toward zero: sun overhead gives 90, on the horizon 0,
    // below it negative.
    return (int) (((Math.PI/2)-sz)/Math.PI*180);
  
  }

    static boolean DownloadFile(String file,String target)
    {
      boolean ok = false;
      try{
      URL url = new URL(file);
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setRequestMethod("GET");
      c.connect();
      // Creating this stream overwrites any existing file at target.
      FileOutputStream fos = new FileOutputStream(target);
      InputStream is = c.getInputStream();

      byte[] buffer = new byte[10240]; 
      int len1 = 0;
      // read returns -1 at end of stream; each pass copies up to 10240 bytes.
      while ((len1 = is.read(buffer)) > 0) 
      {
          fos.write(buffer, 0, len1);
      }
      fos.close();
      is.close();
      c.disconnect();
      ok = true;
      }
       catch (Exception e) 
       {
       // Any failure, including HTTP error responses that make getInputStream throw, returns
       // false.
       e.printStackTrace();
       }
       return ok;
    }



}
