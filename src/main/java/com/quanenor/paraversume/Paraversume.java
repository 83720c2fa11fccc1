/*
 * Main activity: it shows a login screen, starts the server connection when the user logs in, and
 * switches to the game view when notified. onCreate stores the activity, preferences and cache and
 * files directories in Globals. It also fills the login fields from preferences, configures
 * AdColony and calls displayLoginView. displayLoginView registers this activity for the LoginOK,
 * LoginFail and DownloadUpdates notifications, pre-renders sixteen message-handle images and
 * requests fine location permission. A login attempt ends in a call to Connect, and its outcome
 * arrives later through update. In the game, handle buttons and back presses go to the GameView
 * held in Globals.Responder.
 */
package com.quanenor.paraversume;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.quanenor.paraversume.targets.User;

import java.util.Observable;
import java.util.Observer;

public class Paraversume extends AppCompatActivity implements View.OnClickListener, Observer
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paraversume);

		// On SDK levels above 9 the thread policy is replaced with one that permits everything.
		if (Build.VERSION.SDK_INT > 9)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnRegister).setOnClickListener(this);
		findViewById(R.id.txtRegisterClose).setOnClickListener(this);

		// cachedir and datadir are read through Globals.Activity, so it must be assigned first.
		// All of these Globals fields are set before InitPrefs and displayLoginView run.
		Globals.Activity = this;
		Globals.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Globals.cachedir = Globals.Activity.getCacheDir();
		Globals.datadir = Globals.Activity.getFilesDir();

		((TextView)findViewById(R.id.txtUsername)).setText(Globals.prefs.getString("Username",""));
		((TextView)findViewById(R.id.txtPassword)).setText(Globals.prefs.getString("Password",""));

		((WebView)Globals.Activity.findViewById(R.id.webRegister)).setWebViewClient(new WebViewClient());

		Globals.InitPrefs();

		AdColony.configure(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");

		displayLoginView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Globals.Pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Globals.Resume();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnLogin:
			{
			boolean err = true;

			// Both fields are trimmed before the check, so whitespace-only input counts as empty.
			// The username is checked first, so only one dialog appears per press.
			if (((TextView)findViewById(R.id.txtUsername)).getText().toString().trim().length() == 0)
				{
				AlertDialog.Builder al = new AlertDialog.Builder(this);
				al.setTitle(R.string.LoginErrorTitle);
				al.setMessage(R.string.ErrorNoUsernameMessage);
				al.setNeutralButton("OK", null);
				al.show();
				}
			else if (((TextView)findViewById(R.id.txtPassword)).getText().toString().trim().length() == 0)
				{
				AlertDialog.Builder al = new AlertDialog.Builder(this);
				al.setTitle(R.string.LoginErrorTitle);
				al.setMessage(R.string.ErrorNoPasswordMessage);
				al.show();
				}
			else
				{
				// The trimmed username is stored in preferences. The password goes only into
				// Globals.password, and any saved Password entry is removed. commit writes
				// synchronously.
				SharedPreferences.Editor edit = Globals.prefs.edit();
				edit.putString("Username",((TextView)findViewById(R.id.txtUsername)).getText().toString().trim());
				Globals.password = ((TextView)findViewById(R.id.txtPassword)).getText().toString().trim();
				edit.remove("Password");
				edit.commit();
				Globals.LocMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				Criteria c = new Criteria();
				c.setAccuracy(Criteria.ACCURACY_FINE);
				c.setAltitudeRequired(false);
				// With enabledOnly set to true, getBestProvider returns null when no enabled
				// provider is available, and the login then stops at the GPS dialog.
				String provider = Globals.LocMgr.getBestProvider(c,true);
				err = provider == null;

				if (err)
					{
					AlertDialog.Builder al = new AlertDialog.Builder(this);
					al.setTitle(R.string.ErrorGPSTitle);
					al.setMessage(R.string.ErrorGPSMessage);
					al.show();
					}
				else
					{
					// The button stays disabled while connecting, and update re-enables it only on
					// LoginFail. Connect's result is not awaited here; it comes back as a
					// notification.
					findViewById(R.id.btnLogin).setEnabled(false);
					Globals.userself = new User();
					Globals.Server = new ServerComm();
					Globals.Server.Connect();
					Globals.Responder = ((GameView)findViewById(R.id.gameview));
					}
				}
			}
			break;

		case R.id.btnRegister:
			{
			findViewById(R.id.webRegister).setVisibility(View.VISIBLE);
			findViewById(R.id.txtRegisterClose).setVisibility(View.VISIBLE);
			// The registration page gets a fully transparent background and software rendering,
			// and txtRegisterClose hides both views again.
			findViewById(R.id.webRegister).setBackgroundColor(0x00000000);
			findViewById(R.id.webRegister).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			((WebView)Globals.Activity.findViewById(R.id.webRegister)).loadUrl("https://map.game-server.example/Game/Register/");
			}
			break;

		case R.id.txtRegisterClose:
			findViewById(R.id.webRegister).setVisibility(View.GONE);
			findViewById(R.id.txtRegisterClose).setVisibility(View.GONE);
			break;

		// onCreate does not wire these handle buttons. They route to Globals.Responder, which is
		// assigned only after a login attempt reaches Connect.
		case R.id.btnHandlePlayer:
			Globals.Responder.ShowPlayer();
			break;
		case R.id.btnHandleBuild:
			Globals.Responder.ShowBuild();
			break;
		case R.id.btnHandleChat:
			Globals.Responder.ShowChat();
			break;
		case R.id.btnHandleObjectives:
			Globals.Responder.ShowObjectives();
			break;
		case R.id.lblLocalChat1:
		case R.id.lblLocalChat2:
			Globals.Responder.ShowLocalChat();
			break;
		}
	}

	@Override
	public void update(Observable observable,Object data)
	{
		// The notification name, not data, picks the branch, and names other than these three are
		// ignored.
		NotificationService.Obs ob = (NotificationService.Obs)observable;

		if (ob.Name.equals("LoginOK"))
			{
			findViewById(R.id.btnLogin).setEnabled(false);
			findViewById(R.id.ViewLogin).setVisibility(View.GONE);
			findViewById(R.id.viewGame).setVisibility(View.VISIBLE);
			findViewById(R.id.viewGame).bringToFront();

			try
				{
				((TextView)findViewById(R.id.txtLoginVersion)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				}
			catch (PackageManager.NameNotFoundException e)
				{
				e.printStackTrace();
				}
			}
		else if (ob.Name.equals("LoginFail"))
			{
			((TextView)findViewById(R.id.txtLoginVersion)).setText("Login failed");
			findViewById(R.id.btnLogin).setEnabled(true);
			}
		else if (ob.Name.equals("DownloadUpdates"))
			{
			// Only this branch posts its label change through runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView)findViewById(R.id.txtLoginVersion)).setText("Loading updates...");
				}});
			}
	}

	private void displayLoginView()
	{
		findViewById(R.id.ViewLogin).setVisibility(View.VISIBLE);
		findViewById(R.id.ViewLogin).bringToFront();
		findViewById(R.id.viewGame).setVisibility(View.INVISIBLE);
		findViewById(R.id.viewPortals).setVisibility(View.INVISIBLE);
		findViewById(R.id.viewChats).setVisibility(View.INVISIBLE);
		findViewById(R.id.viewObjectives).setVisibility(View.INVISIBLE);
		findViewById(R.id.viewPlayer).setVisibility(View.INVISIBLE);
		findViewById(R.id.viewBuild).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnLogin).setEnabled(true);
		// displayLoginView runs again after each logout, so these registrations are repeated then.
		Globals.Notifications.addObserver("LoginOK",this);
		Globals.Notifications.addObserver("LoginFail",this);
		Globals.Notifications.addObserver("DownloadUpdates",this);

		Bitmap b = BitmapFactory.decodeResource(getResources(),R.drawable.handlemessaging);

		// Pre-render every combination of the four message indicators onto the handle image
		for (int i=0; i < 16; i++)
			{
			// Bit 2 adds msgind1, bit 1 adds msgind2, bit 4 adds msgind3 and bit 8 adds msgind4.
			// For example, index 5 (binary 0101) gets msgind2 and msgind3 over the base handle.
			// Each index stores its own ARGB_8888 copy.
			Bitmap b2 = Bitmap.createBitmap(b.getWidth(),b.getHeight(),Bitmap.Config.ARGB_8888);
			Canvas can = new Canvas(b2);
			can.drawBitmap(b,0,0,null);

			if ((i & 2) != 0)
				can.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.msgind1),0,0,null);

			if ((i & 1) != 0)
				can.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.msgind2),0,0,null);

			if ((i & 4) != 0)
				can.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.msgind3),0,0,null);

			if ((i & 8) != 0)
				can.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.msgind4),0,0,null);

			Globals.msgimages[i] = b2;
			}

		try
			{
			((TextView) findViewById(R.id.txtLoginVersion)).setText(getPackageManager().getPackageInfo(getPackageName(),0).versionName);
			}
		catch (PackageManager.NameNotFoundException e)
			{
			e.printStackTrace();
			}

		// Request code 1 is the value that onRequestPermissionsResult checks.
		if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
			ActivityCompat.requestPermissions(this,
											  new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
											  1);
			}
	}

	/**
	 * True for 2000 ms after a back press that the game view did not consume.
	 */
	boolean _firstBackPressed;

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
	{
		if (requestCode == 1)
			if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
				}
	}

	@Override
	public void onBackPressed()
	{
		// On the login screen, back behaves normally. Otherwise Responder.BackPressed is asked
		// first, and a false result starts the two-press logout.
		if (findViewById(R.id.ViewLogin).getVisibility() == View.VISIBLE)
			super.onBackPressed();
		else if (!Globals.Responder.BackPressed())
		{
			// On a second press in the window, this disconnects, clears state through Logout and
			// shows the login view. The toast and timer below still run, and since the login view
			// is now visible, the next press leaves the activity.
			if (_firstBackPressed)
				{
				Globals.Server.Disconnect();
				Globals.Logout();
				displayLoginView();
				}

			Toast.makeText(this,"Press back again to exit",Toast.LENGTH_SHORT).show();
			_firstBackPressed = true;
			// The reset is posted on the GameView. Presses 1.5 s apart log out, while presses 2.5
			// s apart only show the toast again.
			Globals.Responder.postDelayed(new Runnable() {
				@Override
				public void run()
					{
					_firstBackPressed = false;
					}
				},2000);
		}
	}
}
