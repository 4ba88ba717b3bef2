/*
 * Connects the MIDlet lifecycle to the game. startApp hands control to a VservManager built from
 * configHashTable until VservManager.startMainApp becomes true, and from then on start and pause
 * only touch GameScreen2 and SoundManager. constructorMainApp builds everything in a fixed order:
 * the sound manager, renderer resources, the menu screen, the canvas and finally the sound thread.
 * Destroying pauses the canvas, which ends its paint loop, then calls showAtEnd on a new
 * VservManager. The static fields are shared with the other classes.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet{

	/**
	 * Display that manages the display of the entire application.
	 */
	public static Display display;

	/**
	 * The gameplay screen; GameScreen creates it while the splash runs.
	 */
	public static GameEngine screen;
	public static MIDlet midletInstance = null;
	public static GameScreen gameLogic;
	
	/**
	 * application/MIDlet's version number.
	 */
	public static String appVersion;

	static Hashtable configHashTable;

	/**
	 * Set on the first startApp, so repeated startApp calls made before VservManager.startMainApp
	 * turns true do not build a second manager.
	 */
	static boolean isStartInstanceRunning = false;


	public final void startMainApp()  {
		GameScreen2.needsRepaint=true;
		GameScreen2.clearKeys();
	}

	public final void pauseMainApp() {
		SoundManager.requestStop();
		notifyPaused();
	}

	public final void destroyMainApp(boolean unconditional)  {
		GameScreen2.pause();
		configHashTable = new Hashtable();
		configHashTable.put("appId","YOUR_VSERV_APP_ID");//替换成vservCloud提供的appid
		configHashTable.put("viewMandatory", "true");//设置插屏模式
		VservManager vServAd2 = new VservManager(this, configHashTable);
		vServAd2.showAtEnd();//show插屏
	}





	//MIDlet.startApp(), MIDlet.pauseApp() and MIDlet.destroyApp(boolean) notifications which apply to the application
	public final void pauseApp()  {
		if(!VservManager.startMainApp) return;
		pauseMainApp();
	}
	public final void destroyApp(boolean unconditional)  {
		destroyMainApp(unconditional);
	}

	public void constructorMainApp() {
		appVersion = getAppProperty("MIDlet-Version");
		midletInstance = this;
		// Create the sound manager
		new SoundManager();
		// Loading failures are swallowed, so startup continues with whatever resources did load.
		try{
			GameScreen3.loadFont(0);
			System.gc();
			GameScreen3.loadTextTable(0);
			System.gc();
			GameScreen3.defaultFontHeight = GameScreen3.getFontHeight(0);
		}catch(Exception e){      
		}
		// Create main display
		display=Display.getDisplay(this); //this<->midlet
		gameLogic=new GameScreen();
		System.gc();
		// setWorld must run before the canvas paints, because paint draws through the GameScreen3
		// stored here and skips drawing while none is set.
		GameScreen.setScreen(18);
		// Send the menu screen to the GameScreen2		
		GameScreen2.setWorld(gameLogic);
		// Create new instance of the draw panel
		new GameScreen2(this);
		// Show the game canvas
		display.setCurrent(GameScreen2.instance);
		// startLoop must run before the sound thread starts, because SoundManager.run loops only
		// while GameScreen2.paused is false; starting the thread first would let it exit at once.
		GameScreen2.instance.startLoop();
		// Start the sound thread
		new Thread(SoundManager.instance).start();
	}


	protected void startApp() {
		if(VservManager.startMainApp) {
		   startMainApp();
			return;
		}

		if(isStartInstanceRunning)return;
		isStartInstanceRunning = true;

		configHashTable = new Hashtable();
		configHashTable.put("appId","YOUR_VSERV_APP_ID");//替换成vservCloud提供的appid
		configHashTable.put("viewMandatory", "true");//设置插屏模式
		VservManager vServAd = new VservManager(this, configHashTable);
		vServAd.showAtStart();//show插屏
	}
}
