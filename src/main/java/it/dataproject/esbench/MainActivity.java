/*
 * MainActivity is the one screen that hosts every fragment. It sets up the title bar, log files
 * and Bluetooth discovery, and it drives the link to the peer through ConnectThread. The thread
 * reports back by posting messages to mHandler on the UI thread. CONNECT and DISCONNECT update the
 * shared flags in VariabiliDiProgetto and switch fragments. RECEIVED text is parsed into an
 * ESBenchMessage and dispatched by command, which updates the shared match state and refreshes the
 * active fragment. CaricaFrammento keeps VariabiliDiProgetto.currentTABACTIVE in step with the
 * fragment on screen, and every refresh call tests that value. Outgoing messages go through
 * sendESBenchMessage, which needs connectT already created by startBTConnection.
 */
package it.dataproject.esbench;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;

/**
 * Owns the connection thread, the discovery receiver and both progress dialogs, so their lifetimes
 * follow this activity.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Values for Message.what. Of these, mHandler has cases for MESSAGE_STATE_CHANGE,
	 * MESSAGE_TOAST, CONNECT, RECONNECT, DISCONNECT and RECEIVED; any other value reaches its
	 * default branch and does nothing.
	 */
	public static final int SEND_DATA = 6;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Bundle key under which a MESSAGE_TOAST message carries its text.
	 */
	public static final String TOAST = "toast";
	
	public static final int REPAIRING = 7;
	public static final int RECONNECT = 8;
	public static final int CONNECT = 9;
	public static final int INTERRUPT_BY_USER = 10;
	public static final int DISCONNECT = 11;
	public static final int RECEIVED = 12;

    TextView view = null;
	/** Adattore per la gestione del Bluetooth */	
    private BluetoothAdapter btAdapter = null;
    /** Adattare per le liste che contengono i dispositivi BluetootLE trovati */
	private BTInfoAdapter BTadapter = null;
	/** Dialog per la barra di progresso */
	private ProgressDialog myDialog = null;
	/**
	 * Current connection thread. It stays null until the first startBTConnection, and each new
	 * attempt replaces it after the old one is silently cancelled in tentaConnessione.
	 */
	public ConnectThread connectT = null;
	/**
	 * onCreate calls Initialize(this) on this singleton before initializeLogging and
	 * setupGraphicsTitle read preferences from it.
	 */
	private PrefSingleton preferenze = PrefSingleton.getInstance();
	/** Apre la schermata di configurazione */
	View.OnClickListener Click_but_Config = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// FRAGMENT_CONFIG is one of the top-level tags, so CaricaFrammento clears the whole
			// back stack before showing the configuration screen.
			MainActivity.this.CaricaFrammento("FRAGMENT_CONFIG", false);
		}
	};
	
	/**
	 * Sticky battery intent taken once in onCreate. A null receiver registers nothing, so the
	 * battery level later reported for GET_TESTSPEEDCONNECTION is the level at startup.
	 */
	private Intent batteryStatus = null;
	/**
	 * Spinner shown by startBTConnection while a connection is attempted; the CONNECT and
	 * DISCONNECT cases dismiss it.
	 */
	private ProgressDialog mprogressDialog;
	/**
	 * Handler per la gestione dei messaggi 
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				break;
				
			case DISCONNECT:
				// Every disconnect first drops the spinner and the connected flag, then chooses
				// how to tell the user based on the active tab.
				mprogressDialog.dismiss();
				VariabiliDiProgetto.isDeviceConnected = false;
				Log.d("ES_BENCH","Handler DISCONNECT");
				// On the Bluetooth or configuration tabs the user is already handling connections,
				// so a toast with the stored error text is enough.
				if (VariabiliDiProgetto.currentTABACTIVE.equals("FRAGMENT_BLUETOOTH") || VariabiliDiProgetto.currentTABACTIVE.equals("FRAGMENT_CONFIG"))
				{
					Toast.makeText(getApplicationContext(), "Connection ERROR: "+VariabiliDiProgetto.errorConnection, Toast.LENGTH_LONG).show();
				}
				else
				{
					Log.d("ES_BENCH","Handler DISCONNECT #1");
					// dialogDisconnect stops repeated DISCONNECT messages from stacking several
					// alert dialogs; it is set before showing and reset by both buttons.
					if (!VariabiliDiProgetto.dialogDisconnect)
					{
						Log.d("ES_BENCH","Handler DISCONNECT #2");
						VariabiliDiProgetto.dialogDisconnect = true;
						new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.ic_launcher).setTitle("Device Disconnected").setPositiveButton("Try to reconnect",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							VariabiliDiProgetto.dialogDisconnect = false;
							// Reconnects to the device last stored in LSInfo by tentaConnessione.
							tentaConnessione(
									VariabiliDiProgetto.LSInfo);
							}
							}).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										VariabiliDiProgetto.dialogDisconnect = false;
										dialog.dismiss();
										MainActivity.this.finish();
										// finish alone would leave the process alive; System.exit
										// ends it right after.
										System.exit(0);
									}
								}
							)
							.setCancelable(false).show();
					}
				}
				break;
				
			case CONNECT:
				mprogressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Connected ",Toast.LENGTH_SHORT).show();
				// LSName is the Bluetooth device name, or the form "host:port" for a network link;
				// for example, address A and port 5000 give "A:5000".
				if (VariabiliDiProgetto.BTConnection)
					VariabiliDiProgetto.LSName = VariabiliDiProgetto.LSInfo.getDeviceName();
				else
					VariabiliDiProgetto.LSName = VariabiliDiProgetto.server_address+":"+VariabiliDiProgetto.server_port;
				VariabiliDiProgetto.isDeviceConnected = true;		// ho collegato il dispositivo
				// Salva il nome del server
				PrefSingleton preferenze = PrefSingleton.getInstance();
				// Stored so the configuration screen can show the last server connected to.
				preferenze.setPreference("pref_config_servername", VariabiliDiProgetto.LSName);
				// se e' stata inserita la password, comunica al server la riconnessione del client
				if (VariabiliDiProgetto.passwordInserita)
				{
					VariabiliDiProgetto.global_messaggio.setClientSource();
					VariabiliDiProgetto.global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET);
					VariabiliDiProgetto.global_messaggio.setCommand("SET_CLIENT_TYPE");
					VariabiliDiProgetto.global_messaggio.setContent1(VariabiliDiProgetto.global_messaggio.getSource());
					VariabiliDiProgetto.global_messaggio.setContent2("reconnect");
					sendESBenchMessage(
					VariabiliDiProgetto.global_messaggio);
				}
				// Leaving the device list: its back-stack entry is popped, and the fragment parked
				// by CaricaFrammento before connecting is loaded once, then the parked tag is
				// cleared.
				if (VariabiliDiProgetto.currentTABACTIVE
						.equals("FRAGMENT_BLUETOOTH"))
				{
					removeFragment("FRAGMENT_BLUETOOTH");
					if (VariabiliDiProgetto.NextFragmentConnection != "") {
						// carico il Fragment pre scelto
						CaricaFrammento(
								VariabiliDiProgetto.NextFragmentConnection,
								true);
						VariabiliDiProgetto.NextFragmentConnection = "";
					}
				}
				// Refreshes the configuration screen so it shows the new connected state.
				if (VariabiliDiProgetto.currentTABACTIVE
						.equals("FRAGMENT_CONFIG"))
					updateUIFragment("FRAGMENT_CONFIG"); // aggiorna l'interfaccia
				break;
				
			case RECONNECT:
				Toast.makeText(getApplicationContext(), "Reconnected ",Toast.LENGTH_SHORT).show();
				break;
				
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				Log.d("ES_BENCH", "Show Toast "+msg.getData().getString(TOAST));
				break;
			case RECEIVED:
				// msg.obj holds the received text; it is handled under the activity lock so that
				// commands are processed one at a time.
				elaboraMessaggioESBench(msg.obj.toString());
				break;
			default:
				
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Keeps the display on for as long as this activity's window is visible.
		getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// assign the view to the actionbar
		getSupportActionBar().setCustomView(R.layout.titolo);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

	    // Returns null on hardware without Bluetooth; then the activity closes and none of the
	    // shared state below is set up.
	    btAdapter = BluetoothAdapter.getDefaultAdapter();
		    
		if (btAdapter != null) {
            // Intent per verificare il livello di carica della batteria
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            batteryStatus = registerReceiver(null, ifilter);
		    
		    // Preferences are initialised before initializeLogging and setupGraphicsTitle read
		    // them.
		    preferenze.Initialize(this);
		    initializeLogging();
		    VariabiliDiProgetto.global_messaggio = new ESBenchMessage();
			// "START" makes setupTabAttivo load the configuration fragment with a cleared back
			// stack.
			VariabiliDiProgetto.currentTABACTIVE = "START";
			VariabiliDiProgetto.currentContext = this;
			setupGraphicsTitle(false);
			setupTabAttivo();
		} //if
		else {
			Toast.makeText(this, getResources().getString(R.string.no_bluetooth), Toast.LENGTH_SHORT).show();
			finish();
		}		
	}

	/**
	 * Accoda il log corrente al file ES_Bench_Complete.log nella cache esterna e avvia logcat sul file corrente.
	 * Se l'APP e' gia' stata avviata in precedenza, svuota prima il buffer di logcat.
	 */
    private void initializeLogging()
    {

		// The current log is appended to the history file and deleted, then logcat is started
		// again writing into a fresh current file.
		String fileName_Storico="ES_Bench_Complete.log";
		String fileName_Corrente="ES_Bench_Current.log";
		// Defaults to false and is set to true at the end of this method, so logcat's buffer is
		// left alone on the very first run and cleared on every later start.
		boolean deleteOldLog = preferenze.getPreference("pref_first_time_logging", false);
		

		try
		{
			File outputFile_storico =  new File(getExternalCacheDir(), fileName_Storico);
			File outputFile =  new File(getExternalCacheDir(), fileName_Corrente);
			// controllo la dimensione per impedire di scrivere una cacata di file
			if (outputFile_storico.exists() && outputFile_storico.length()>3000000)
				outputFile_storico.delete();			
			if (!outputFile_storico.exists())
				outputFile_storico.createNewFile();
			if (outputFile.exists())
			{
		      FileInputStream fistream1 = new FileInputStream(outputFile);

		      FileOutputStream fostream = new FileOutputStream(outputFile_storico, true); //true = append

		      byte[] temp = new byte[4096];
		      // Copies in 4096-byte chunks until read returns -1 at end of file.
		      while(true) {
		          int count = fistream1.read(temp);
		          if(count == -1) {
		              break;
		          }
		          fostream.write(temp, 0, count);
		      }

		      fostream.close();
		      fistream1.close();
		      // Deleting after the copy keeps the next start from appending the same log again.
		      outputFile.delete();
			} //if
			
			if (deleteOldLog)
				Runtime.getRuntime().exec("logcat -c");
			// Starts logcat as a separate process writing to the current file; the call returns
			// without waiting for that process.
			Runtime.getRuntime().exec("logcat -f " + outputFile.getAbsolutePath());
		}
		catch (Exception e)
		{
			Log.d("ES_BENCH","Error initializin log "+e.getMessage());
			e.printStackTrace();
		}
		preferenze.setPreference("pref_first_time_logging", true);
    }
	
	@Override
	protected void onDestroy() {
		// Ends the link so the thread does not keep posting to a destroyed activity.
		if (connectT != null)
			connectT.disconnect();
		// The receiver is registered only once a search has run, so unregistering an unregistered
		// receiver throws IllegalArgumentException, which is ignored here.
		try { unregisterReceiver(mReceiver); } catch (IllegalArgumentException e) { }
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		// Result of the enable-Bluetooth request from bluetoothCheck; the device search continues
		// only when the user agreed.
		if (request_code == REQUEST_ENABLE_BT) {
			if (result_code == RESULT_OK) {
				Toast.makeText(getApplicationContext(), "Bluetooth is now Enabled", Toast.LENGTH_SHORT).show();
				searchDevices();
			}
			else {
				Toast.makeText(getApplicationContext(), "BlueTooth is not enabled", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Carica il fragment corrispondente all'ultimo TAB attivo.
	 * All'avvio dell'APP carica il TAB di Configurazione.
	 */
	private void setupTabAttivo() {
		// Called from onCreate right after currentTABACTIVE is set to "START", so on that path
		// only the first branch runs.
		if (VariabiliDiProgetto.currentTABACTIVE.equals("START"))
		{
			CaricaFrammento("FRAGMENT_CONFIG",false);
		}	
		else {
			if (VariabiliDiProgetto.currentTABACTIVE.equals("FRAGMENT_CONFIG"))
			{ 
				CaricaFrammento("FRAGMENT_CONFIG",true);
			}
			if (VariabiliDiProgetto.currentTABACTIVE.equals("FRAGMENT_INTERVAL"))
			{ 
				CaricaFrammento("FRAGMENT_INTERVAL",true);
			}
			if (VariabiliDiProgetto.currentTABACTIVE.equals("FRAGMENT_SET"))
			{ 
				CaricaFrammento("FRAGMENT_SET",true);
			}
			if (VariabiliDiProgetto.currentTABACTIVE.equals("FRAGMENT_BLUETOOTH"))
			{ 
				CaricaFrammento("FRAGMENT_BLUETOOTH",true);
			}
		}
	}
	
	/**
	 * Carica la grafica della barra del titolo
	 */
	private void setupGraphicsTitle(boolean b)
	{
		ImageButton but_Config = (ImageButton) findViewById(R.id.config_app);
		but_Config.setOnClickListener(Click_but_Config);	
		TextView tw = (TextView) findViewById(R.id.titolo_app);
		// The title comes from the Team_Title preference, which SET_TEAM_NAME updates, with "ES
		// Bench" as the fallback.
		tw.setText(preferenze.getPreference("Team_Title","ES Bench"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	boolean esciDaConfermare=true;

	/**
	 * Carica Fragment in base al tag
	 * @param FRAGMENT_TAG - Frammento da caricare
	 * @param back_button - Se è una freccia indietro.
	 */
	public void CaricaFrammento(String FRAGMENT_TAG, boolean back_button)
	{
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	
	    // For the top-level tags START, INTERVAL, SET and CONFIG, the whole back stack is popped
	    // and cleanUpAll forces a new fragment, which becomes the only entry.
	    boolean cleanUpAll=false;
	    
	    esciDaConfermare = true;
	    
	    if (FRAGMENT_TAG == "START" || FRAGMENT_TAG == "FRAGMENT_INTERVAL" || FRAGMENT_TAG == "FRAGMENT_SET" || FRAGMENT_TAG == "FRAGMENT_CONFIG")
	    {
	    	fragmentManager.popBackStack(null,	FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    	cleanUpAll = true;
	    }
	    
	    // Other tags, such as BLUETOOTH, LINEUP and SUBSTITUTION, return to an existing fragment
	    // by popping only the entries above it. Because that fragment is still found by tag, the
	    // creation step below is skipped.
	    if (!cleanUpAll) {
		    if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) != null)
		    {
		    	// se il frammento con quel TAG e' gia' presente torno a quello
		    	fragmentManager.popBackStack(FRAGMENT_TAG,	0);
		    }
	    }
	    
	    // START is only an alias; after the stack clean-up it loads the configuration fragment.
	    if (FRAGMENT_TAG == "START")
	    	FRAGMENT_TAG = "FRAGMENT_CONFIG";
	    
	    //Add here constraints on fragments
	    // all the fragments pre connection
	    if (!FRAGMENT_TAG.equalsIgnoreCase("FRAGMENT_CONFIG") && !FRAGMENT_TAG.equalsIgnoreCase("FRAGMENT_BLUETOOTH"))
	    {
	    	// While disconnected, the tag is parked in NextFragmentConnection and NextFragment.
	    	// Example: a first-ever request for FRAGMENT_SET keeps firstConnection true, so it
	    	// falls through and shows FRAGMENT_CONFIG instead.
	    	if (!VariabiliDiProgetto.isDeviceConnected)
	    	{
	    		// memorizzo il fragment che vorrei caricare dopo la connessione
	    		VariabiliDiProgetto.NextFragmentConnection = FRAGMENT_TAG;
	    		VariabiliDiProgetto.NextFragment = FRAGMENT_TAG;
	   	  		// Visualizza il Fragment di configurazione se non e' stata fatta una connessione in precedenza
	    		boolean firstConnection = preferenze.getPreference("pref_config_firstConnection", true);
	    		// After the first successful connection, this path starts a connection to the
	    		// stored device or server instead of loading anything. Before that, it falls back
	    		// to configuration.
	    		if (!firstConnection)
	    		{
	    			// faccio partire la connessione
	    			tentaConnessione(VariabiliDiProgetto.LSInfo);
	   	    		// The transaction begun above is not committed on this path, so the screen
	   	    		// stays as it is until the connection result arrives.
	   	    		return;
	    		}
		    	FRAGMENT_TAG="FRAGMENT_CONFIG";
	    	}
	    }
	    
	    // Creates the fragment class that matches the tag and puts it into R.id.container. A tag
	    // with no matching branch still becomes currentTABACTIVE and pushes a back-stack entry
	    // that changes nothing on screen.
	    if (cleanUpAll || fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null)
	    {
			if (FRAGMENT_TAG == "FRAGMENT_CONFIG")
			{
		    	FragmentConfig newTab1 = new FragmentConfig();
			    fragmentTransaction.replace(R.id.container, newTab1, FRAGMENT_TAG);
			}
			
			if (FRAGMENT_TAG == "FRAGMENT_INTERVAL")
			{
		    	FragmentInterval newTab1 = new FragmentInterval();
			    fragmentTransaction.replace(R.id.container, newTab1, FRAGMENT_TAG);
			}
			
			if (FRAGMENT_TAG == "FRAGMENT_SET")
			{
		    	FragmentSet newTab1 = new FragmentSet();
			    fragmentTransaction.replace(R.id.container, newTab1, FRAGMENT_TAG);
			}
			
			
			if (FRAGMENT_TAG == "FRAGMENT_LINEUP")
			{
		    	FragmentLineup newTab1 = new FragmentLineup();
			    fragmentTransaction.replace(R.id.container, newTab1, FRAGMENT_TAG);
			}
			
			if (FRAGMENT_TAG == "FRAGMENT_SUBSTITUTION")
			{
		    	FragmentSubstitution newTab1 = new FragmentSubstitution();
			    fragmentTransaction.replace(R.id.container, newTab1, FRAGMENT_TAG);
			}
			// salvo l'ultima pagina scelta dall'utente
		    if (FRAGMENT_TAG == "FRAGMENT_INTERVAL" || FRAGMENT_TAG == "FRAGMENT_SET")
		    {
		    	// Only INTERVAL and SET are remembered, under the preference key "START".
		    	preferenze.setPreference("START", FRAGMENT_TAG);
		    }

			if (FRAGMENT_TAG == "FRAGMENT_BLUETOOTH")
			{
				FragmentBT newTab1 = new FragmentBT();
				fragmentTransaction.replace(R.id.container, newTab1, FRAGMENT_TAG);
			}
			// Set before the commit, because updateUIFragment and mHandler decide which fragment
			// to refresh by comparing against this value.
			VariabiliDiProgetto.currentTABACTIVE = FRAGMENT_TAG;
			// The entry is named by its tag so that popBackStack(tag, ...) in this method and in
			// removeFragment can find it.
			fragmentTransaction.addToBackStack(FRAGMENT_TAG);
			fragmentTransaction.commit();
	    }
	}

	/**
	 * Rimuove il Fragment dal back stack del fragment manager.
	 * @param fragmentTag - Tag del Fragment da rimuovere
	 */
	public void removeFragment(String fragmentTag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Inclusive pop: removes the named entry and every entry above it.
		fragmentManager.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		setupGraphicsTitle(getSupportFragmentManager().getBackStackEntryCount()>1);
	}
	
	/**
	 * Carica il fragment successivo in base allo stato della partita
	 */
	private void startConnection(boolean back_button) {
           	// Delegates directly; the fragment is chosen from the current match status.
           	StartFragmentAfterConnection(back_button);
	}
		
	private void StartFragmentAfterConnection(boolean back_button)
	{
		// Interval, undefined and not-started states lead to FRAGMENT_INTERVAL; video challenge,
		// rally, set and match-end lead to FRAGMENT_SET. MS_GOLDEN_SET matches neither, so the
		// previous NextFragment is kept. For example, MS_RALLY gives FRAGMENT_SET.
		MatchTeam.MatchStatusType status = VariabiliDiProgetto.matchteam.getStatus();
		if ((status == MatchTeam.MatchStatusType.MS_INTERVAL || status == MatchTeam.MatchStatusType.MS_UNDEFINIED || status == MatchTeam.MatchStatusType.MS_NOT_STARTED) && VariabiliDiProgetto.NextFragment != "FRAGMENT_INTERVAL")
		{
				VariabiliDiProgetto.NextFragment = "FRAGMENT_INTERVAL";
		}
		if ((status == MatchTeam.MatchStatusType.MS_VIDEOCHALLENGE || status == MatchTeam.MatchStatusType.MS_RALLY || status == MatchTeam.MatchStatusType.MS_SET  || status == MatchTeam.MatchStatusType.MS_MATCH_END) && VariabiliDiProgetto.NextFragment != "FRAGMENT_SET")
		{
				VariabiliDiProgetto.NextFragment = "FRAGMENT_SET";
		}		
		// CaricaFrammento still applies its connection gate, so while disconnected this call may
		// start a connection instead of loading anything.
		CaricaFrammento(VariabiliDiProgetto.NextFragment, back_button);
	}
	
	public void StartFragmentSubstitutionDetail(boolean back_button)
	{
		// Substitution is not a top-level tag, so an existing substitution fragment is returned to
		// instead of being recreated.
		VariabiliDiProgetto.NextFragment = "FRAGMENT_SUBSTITUTION";				
		CaricaFrammento(VariabiliDiProgetto.NextFragment, back_button);
	}
	
	public void CloseConfigAndStartNext()
	{
		// The configuration entry is popped before the next fragment is chosen from the match
		// status.
		removeFragment("FRAGMENT_CONFIG");
		startConnection(false);
	}
	
	/**
	 * Request code matched in onActivityResult to continue the search after the system dialog.
	 */
	private final static int REQUEST_ENABLE_BT = 1;
	
	
	/**
	 * Verifica se il bluetooth e' abilitato
	 */
	private boolean bluetoothCheck() {
		// When Bluetooth is off, the system enable dialog is shown and false is returned; the
		// search then resumes from onActivityResult on RESULT_OK.
		if (!btAdapter.isEnabled()) {
        	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
   			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
   			return false;
		}	
		return true;
	}
	
	/**
	 * Elabora in modo sincronizzato il comando ricevuto dall'ES
	 * @param testo - Comando dell'ES
	 */
	protected void elaboraMessaggioESBench(String testo)
	{
		// Locks on the activity, so callers of this method take turns handling commands.
		synchronized (this) {
			elaboraComandoES(testo);
		}
		
	}
	
	/**
	 * Interpreta il comando ricevuto e aggiorna i dati e l'interfaccia; se il comando non e' valido lo richiede di nuovo
	 * @param testo - Comando ricevuto
	 */
	private void elaboraComandoES(String testo) {
		ESBenchMessage elaborazione_messaggio = new ESBenchMessage();
		
		// Only the log line depends on this test; keepalive PONG replies are kept out of the log,
		// but every text is still parsed below.
		if (!testo.contains("PONG"))
			Log.d("ES_BENCH", "Command Received: "+testo);
			
			// Text that fails to parse is not applied; RequestNewMessage asks the peer to send the
			// matching state again.
			if (!elaborazione_messaggio.loadFromString(testo))
			{
				Log.d("ES_BENCH", "Command Error: "+testo);
			    // chiedo un altro comando perché c'è stato un errore di formattazione
			    RequestNewMessage(testo);
			}
			else {
				switch (elaborazione_messaggio.getCommand()) {
				case "SET_TEAM_LIST":
					Utils.SettaSquadra(elaborazione_messaggio.getContent1());
					// updateUIFragment tests this list with contains, so the mixed comma and
					// semicolon separators make no difference.
					updateUIFragment("FRAGMENT_SET,FRAGMENT_SUBSTITUTION;FRAGMENT_LINEUP");
					updateP1Player();
					break;
				case "SET_TEAM_NAME":
					VariabiliDiProgetto.matchteam.setTeamName(elaborazione_messaggio.getContent1());
					preferenze.setPreference("Team_Title", VariabiliDiProgetto.matchteam.getTeamName());
					// An empty list means refresh whichever tab is active; updateUIFragment also
					// rewrites the title from the new team name.
					updateUIFragment("");
					break;
				case "SET_CURRENT_ROTATIONS":
					Utils.SettaRotazione(elaborazione_messaggio.getContent1());
					updateUIFragment("FRAGMENT_SET,FRAGMENT_SUBSTITUTION;FRAGMENT_LINEUP");
					updateP1Player();
					break;
				case "SET_SUB_STATUS":
					// The pending-request counter is reset before the status from the message is
					// applied.
					VariabiliDiProgetto.matchteam.setSubstitution_requested(0);
					Utils.SettaSubstitutionStatus(elaborazione_messaggio.getContent1(), elaborazione_messaggio.getContent2());
					updateUIFragment("FRAGMENT_SET,FRAGMENT_SUBSTITUTION");
					break;					
				case "SET_CONNECTED_TEAM":
					VariabiliDiProgetto.homeConnected = (elaborazione_messaggio.getContent1().equals("-1")); // se e' -1 sono collegati, altrimenti o sono disconnessi
					VariabiliDiProgetto.guestConnected = (elaborazione_messaggio.getContent2().equals("-1")); // se e' -1 sono collegati, altrimenti o sono disconnessi
					updateUIFragment("FRAGMENT_CONFIG");
					break;					
				case "SET_CHALLENGE_EXPIRED":
					// Forwarded only when FRAGMENT_SET is the active tab.
					sendCommandToFragment("FRAGMENT_SET", "SET_CHALLENGE_EXPIRED");
					break;
				case "SET_CAPTAIN_RULE":
					// Only the exact text "1" enables the captain rule; any other value disables
					// it.
					VariabiliDiProgetto.gestioneCapitano = elaborazione_messaggio.getContent1().equals("1");
					updateUIFragment("FRAGMENT_SUBSTITUTION");
					break;		
				case "SET_CURRENT_SCORE":
					Utils.SettaPunteggi(elaborazione_messaggio.getContent1(), elaborazione_messaggio.getContent2());
					updateScore();
					break;										
				case "SET_TO_STATUS":
					// The used and maximum timeout counts fall back to 0 and 2, the defaults
					// passed to strToIntDef.
					VariabiliDiProgetto.matchteam.setTimeOut_used(Utils.strToIntDef(elaborazione_messaggio.getContent1(), 0));
					VariabiliDiProgetto.matchteam.setTimeOut_requested(0);
					VariabiliDiProgetto.matchteam.setTimeOut_max(Utils.strToIntDef(elaborazione_messaggio.getContent2(), 2));
					updateUIFragment("FRAGMENT_SET");
					break;		
				case "SET_TO_CHALLENGE_ACTIVE":
					// Only the exact lowercase "true" enables a button; any other text disables
					// it.
					VariabiliDiProgetto.matchteam.setTO_Enabled(elaborazione_messaggio.getContent1().equals("true"));
					VariabiliDiProgetto.matchteam.setVC_Enabled(elaborazione_messaggio.getContent2().equals("true"));
					updateUIFragment("FRAGMENT_SET");
					break;							
				case "PONG":
					// salvo ultimo ping
					Calendar calendar = Calendar.getInstance();
					// Time of the latest keepalive reply, in epoch milliseconds.
					VariabiliDiProgetto.lastPingReceived = calendar.getTimeInMillis();
					break;					
				case "SET_VC_STATUS":
					VariabiliDiProgetto.matchteam.setChallenge_used(Utils.strToIntDef(elaborazione_messaggio.getContent1(), 0));
					VariabiliDiProgetto.matchteam.setChallenge_requested(0);
					VariabiliDiProgetto.matchteam.setChallenge_max(Utils.strToIntDef(elaborazione_messaggio.getContent2(), 2));
					updateUIFragment("FRAGMENT_SET");
					break;
				case "GET_TESTSPEEDCONNECTION":
					// A fresh local message is built here, so the shared
					// VariabiliDiProgetto.global_messaggio is left untouched.
					ESBenchMessage global_messaggio = new ESBenchMessage();
					global_messaggio.setClientSource();
					global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET); 
					global_messaggio.setCommand("SET_TESTSPEEDCONNECTION");
					global_messaggio.setContent1(elaborazione_messaggio.getContent1());
	                try{
	                	int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	        		    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

	        		    // A fraction, not a percentage: level 45 with scale 100 gives 0.45, sent
	        		    // as "0.45". If batteryStatus is null, the exception path sends "ERR".
	        		    float batteryPct = level / (float) scale;

	        		    global_messaggio.setContent2(""+batteryPct);
	                }
	                catch (Exception e)
	                {
	        		    global_messaggio.setContent2("ERR");
	                }
	
	                // content1 is echoed back unchanged, so the peer can match this reply to its
	                // own request.
	                sendESBenchMessage(global_messaggio);
				    break;
				case "SET_VC_REASONS":
					Utils.SettaReason(elaborazione_messaggio.getContent1());
					break;
				case "SET_HOMEORGUEST_TEAM":
					VariabiliDiProgetto.teamOnTheLeft = elaborazione_messaggio.getContent1();
					break;
				case "SET_MATCHSTATUS":
				{
					// The old status is captured before the update, so a fragment switch is made
					// only when the status changes group.
					MatchTeam.MatchStatusType oMST = VariabiliDiProgetto.matchteam.getStatus();
					boolean clearPendingSubs = false;
					// Codes "-1", "0", "1", "2", "3", "4", "5" and "7" each map to a status. Any
					// other code, such as "6", leaves the status unchanged. Only -1, 0, 1 and 3
					// mark pending substitutions for clearing.
					if (elaborazione_messaggio.getContent1().equalsIgnoreCase("-1"))
					{
						VariabiliDiProgetto.matchteam.setStatus(MatchTeam.MatchStatusType.MS_UNDEFINIED);
						clearPendingSubs = true;
					}
					if (elaborazione_messaggio.getContent1().equalsIgnoreCase("0"))
					{
						VariabiliDiProgetto.matchteam.setStatus(MatchTeam.MatchStatusType.MS_NOT_STARTED);
						clearPendingSubs = true;
					}
					if (elaborazione_messaggio.getContent1().equalsIgnoreCase("1"))
					{
						VariabiliDiProgetto.matchteam.setStatus(MatchTeam.MatchStatusType.MS_INTERVAL);
						clearPendingSubs = true;
					}
					if (elaborazione_messaggio.getContent1().equalsIgnoreCase("2"))
					{
						VariabiliDiProgetto.matchteam.setStatus(MatchTeam.MatchStatusType.MS_SET);
					}
					if (elaborazione_messaggio.getContent1().equalsIgnoreCase("3"))
					{
						VariabiliDiProgetto.matchteam.setStatus(MatchTeam.MatchStatusType.MS_MATCH_END);
						clearPendingSubs = true;
					}
					if (elaborazione_messaggio.getContent1().equalsIgnoreCase("4"))
					{
						VariabiliDiProgetto.matchteam.setStatus(MatchTeam.MatchStatusType.MS_GOLDEN_SET);
					}
					if (elaborazione_messaggio.getContent1().equalsIgnoreCase("5"))
					{
						VariabiliDiProgetto.matchteam.setStatus(MatchTeam.MatchStatusType.MS_RALLY);
					}
					if (elaborazione_messaggio.getContent1().equalsIgnoreCase("7"))
					{
						VariabiliDiProgetto.matchteam.setStatus(MatchTeam.MatchStatusType.MS_VIDEOCHALLENGE);
					}
					// Cambio di fragment
					MatchTeam.MatchStatusType nMST = VariabiliDiProgetto.matchteam.getStatus();
					// dall'intervallo entro nel set
					if ((oMST == MatchTeam.MatchStatusType.MS_INTERVAL || oMST == MatchTeam.MatchStatusType.MS_UNDEFINIED || oMST == MatchTeam.MatchStatusType.MS_NOT_STARTED)
							&& (nMST == MatchTeam.MatchStatusType.MS_RALLY || nMST == MatchTeam.MatchStatusType.MS_SET || nMST == MatchTeam.MatchStatusType.MS_MATCH_END))
					{
						StartFragmentAfterConnection(false);
					}
					// dal set entro nell'intervallo
					if ((nMST == MatchTeam.MatchStatusType.MS_INTERVAL || nMST == MatchTeam.MatchStatusType.MS_UNDEFINIED || nMST == MatchTeam.MatchStatusType.MS_NOT_STARTED)
							&& (oMST == MatchTeam.MatchStatusType.MS_RALLY || oMST == MatchTeam.MatchStatusType.MS_SET || oMST == MatchTeam.MatchStatusType.MS_MATCH_END))
					{
						StartFragmentAfterConnection(false);
					}
					if (clearPendingSubs)
						VariabiliDiProgetto.matchteam.requestSubstitutionList.clear();
					updateUIFragment("FRAGMENT_SET,FRAGMENT_INTERVAL");
					updateP1Player();
					break;
				}
				case "SET_PASSWORD":
					// Both values are stored as received.
					VariabiliDiProgetto.PasswordES = elaborazione_messaggio.getContent1();
					VariabiliDiProgetto.ReleaseAPKRequested = elaborazione_messaggio.getContent2();
					break;
				case "SET_ACTIVE_BUTTONS":
					Utils.SettaButtonEnabled(elaborazione_messaggio.getContent1());
					// The lineup tab is refreshed only while it is showing and lineup editing has
					// just been disabled.
					String tag = "FRAGMENT_SET,FRAGMENT_INTERVAL";					
					
					if (VariabiliDiProgetto.currentTABACTIVE == "FRAGMENT_LINEUP"
						&& !VariabiliDiProgetto.matchteam.isLineup_Enabled())
						tag +=","+"FRAGMENT_LINEUP";					
					updateUIFragment(tag);
					break;
				case "CLEAR_CACHE":
					// Drops every pending substitution request and refreshes the screens that
					// display them.
					VariabiliDiProgetto.matchteam.requestSubstitutionList.clear();
					updateUIFragment("FRAGMENT_SET,FRAGMENT_SUBSTITUTION");
					break;
				case "SET_TEST_REQUEST":
					VariabiliDiProgetto.TestRequestCommand = elaborazione_messaggio.getContent1();
					VariabiliDiProgetto.TestRequestSubString = elaborazione_messaggio.getContent2();
					updateUIFragmentTest("FRAGMENT_SET");
					break;								
				// Commands not listed above are ignored without any reply.
				default:
					break;
				}			
}
	}

	/**
	 * Richiede al client il comando richiesto
	 * @param testo - Stringa del comando
	 */
	private void RequestNewMessage(String testo) {
		// devo costruire il nuovo messaggio
		String richiesta="";
		
		// The raw text is searched for known SET_ commands. Each later match overwrites richiesta,
		// so text containing both SET_TEAM_LIST and SET_TEAM_NAME asks for GET_TEAM_NAME.
		if (testo.contains("SET_MATCHSTATUS"))
		{
			richiesta = "GET_MATCHSTATUS";
		}
		if (testo.contains("SET_SUB_STATUS"))
		{
			richiesta = "GET_SUB_STATUS";
		}
		if (testo.contains("SET_TO_STATUS"))
		{
			richiesta = "GET_TO_STATUS";
		}
		if (testo.contains("SET_VC_STATUS"))
		{
			richiesta = "GET_VC_STATUS";
		}
		// SET_LUP_ROSTER matches but sets no request, so nothing is asked for it.
		if (testo.contains("SET_LUP_ROSTER"))
		{
		}
		if (testo.contains("SET_TEAM_LIST"))
		{
			richiesta = "GET_TEAM_LIST";
		}
		
		// The plural SET_TEAMS_NAMES is a different string from SET_TEAM_NAME and needs its own
		// test; both map to GET_TEAM_NAME.
		if (testo.contains("SET_TEAMS_NAMES"))
		{
			richiesta = "GET_TEAM_NAME";
		}

		if (testo.contains("SET_TEAM_NAME"))
		{
			richiesta = "GET_TEAM_NAME";
		}
		if (testo.contains("SET_ACTIVE_BUTTONS"))
		{
			richiesta = "GET_ACTIVE_BUTTONS";
		}
		// Text with no known command, for example a broken SET_CAPTAIN_RULE, sends nothing.
		if (richiesta.length() > 0)
		{
			ESBenchMessage global_messaggio = new ESBenchMessage();
			global_messaggio.setClientSource();
			global_messaggio.setDestination(VariabiliDiProgetto.CS_ESCORESHEET);
			global_messaggio.setCommand(richiesta);
			global_messaggio.setContent1("");
			global_messaggio.setContent2("");
			Log.d("ES_BENCH", "Request= "+richiesta);
			sendESBenchMessage(global_messaggio);
		}
	}
	
	private void updateScore() {
		TextView teamScore = (TextView) findViewById(R.id.teamScore_title);
		TextView opponentScore = (TextView) findViewById(R.id.opponentScore_title);
		TextView separator = (TextView) findViewById(R.id.separatorScore_title);
		String p1_player_number = Utils.getP1Player();
		// The score is shown only while a P1 player is known and the status is MS_RALLY or MS_SET;
		// otherwise all three views are hidden with GONE.
		if (p1_player_number.length() > 0 && (VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_RALLY) || VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_SET)) )
		{
			teamScore.setVisibility(View.VISIBLE);
			opponentScore.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
			teamScore.setText(VariabiliDiProgetto.teamPunti);
			opponentScore.setText(VariabiliDiProgetto.opponentPunti);
		}
		else
		{
			teamScore.setVisibility(View.GONE);
			opponentScore.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}	
	}

	private void updateP1Player() {
		TextView p1_player = (TextView) findViewById(R.id.p1_player);
		TextView p1_title = (TextView) findViewById(R.id.p1_title);
		String p1_player_number = Utils.getP1Player();
		// Uses the same visibility rule as updateScore, so the P1 player and the score show and
		// hide together.
		if (p1_player_number.length() > 0 && (VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_RALLY) || VariabiliDiProgetto.matchteam.getStatus().equals(MatchTeam.MatchStatusType.MS_SET)) )
		{
			p1_player.setVisibility(View.VISIBLE);
			p1_title.setVisibility(View.VISIBLE);
			p1_player.setText(p1_player_number);
		}
		else
		{
			p1_player.setVisibility(View.GONE);
			p1_title.setVisibility(View.GONE);
		}			
	}

	
	/**
	 * Invia un comando al fragment attivo se e' tra quelli indicati (solo FRAGMENT_SET)
	 * @param fragment_To_Be_Updated - Tag dei Fragment a cui inviare il comando
	 * @param command - Comando da eseguire
	 */
	private void sendCommandToFragment(String fragment_To_Be_Updated, String command)
	{
		// The active tag must appear as a substring of the list. Only FRAGMENT_SET can act on a
		// command, and exceptions from the fragment are swallowed.
		if (fragment_To_Be_Updated.contains(VariabiliDiProgetto.currentTABACTIVE))
		{
			if (VariabiliDiProgetto.currentTABACTIVE == "FRAGMENT_SET")
			{
				FragmentSet fragment = (FragmentSet) getSupportFragmentManager().findFragmentByTag(VariabiliDiProgetto.currentTABACTIVE);
		        if (fragment != null)
		        	try {
		        		fragment.executeCommand(command);
		        	}
		        	catch (Exception e)
		        	{
		        		
		        	}
			}	
		}		
	}
	
	/**
	 * Aggiorna l'interfaccia utente del fragment_To_Be_Updated (activity). Se questo è vuoto, aggiorna quella corrente
	 * @param fragment_To_Be_Updated - Tag del Fragment per cui si aggiornerà UI
	 */
	private void updateUIFragment(String fragment_To_Be_Updated)
	{

		TextView titolo_app = (TextView) findViewById(R.id.titolo_app);
		// The title is rewritten on every call, whichever fragment is active.
		titolo_app.setText(VariabiliDiProgetto.matchteam.getTeamName());
		
		// An empty list is replaced by the active tag, so the active fragment is the one
		// refreshed.
		if (fragment_To_Be_Updated.length() <= 0)
			fragment_To_Be_Updated = VariabiliDiProgetto.currentTABACTIVE;
		// Each matching branch calls that fragment's own refresh method. A missing fragment is
		// skipped, and a thrown exception is swallowed so the handler keeps running.
		if (fragment_To_Be_Updated.contains(VariabiliDiProgetto.currentTABACTIVE))
		{
			if (VariabiliDiProgetto.currentTABACTIVE == "FRAGMENT_CONFIG")
			{
				FragmentConfig fragment = (FragmentConfig) getSupportFragmentManager().findFragmentByTag(VariabiliDiProgetto.currentTABACTIVE);
		        if (fragment != null)
		        	try {
		        		fragment.AssignUIMethods();
		        	}
		        	catch (Exception e)
		        	{
		        		
		        	}
			}
			if (VariabiliDiProgetto.currentTABACTIVE == "FRAGMENT_INTERVAL")
			{
				FragmentInterval fragment = (FragmentInterval) getSupportFragmentManager().findFragmentByTag(VariabiliDiProgetto.currentTABACTIVE);
		        if (fragment != null)
		        	try {
		        		fragment.setupUI();
		        	}
		        	catch (Exception e)
		        	{
		        		
		        	}
			}
			if (VariabiliDiProgetto.currentTABACTIVE == "FRAGMENT_SET")
			{
				FragmentSet fragment = (FragmentSet) getSupportFragmentManager().findFragmentByTag(VariabiliDiProgetto.currentTABACTIVE);
		        if (fragment != null)
		        	try {
		        		fragment.updateUI();
		        	}
		        	catch (Exception e)
		        	{
		        		
		        	}
			}	
			if (VariabiliDiProgetto.currentTABACTIVE == "FRAGMENT_SUBSTITUTION")
			{
				FragmentSubstitution fragment = (FragmentSubstitution) getSupportFragmentManager().findFragmentByTag(VariabiliDiProgetto.currentTABACTIVE);
		        if (fragment != null)
		        	try {
		        		fragment.initSubstitution();
		        	}
		        	catch (Exception e)
		        	{
		        		
		        	}
			}	
			if (VariabiliDiProgetto.currentTABACTIVE == "FRAGMENT_LINEUP")
			{
				FragmentLineup fragment = (FragmentLineup) getSupportFragmentManager().findFragmentByTag(VariabiliDiProgetto.currentTABACTIVE);
		        if (fragment != null)
		        	try {
		        		fragment.initializeLineup();
		        	}
		        	catch (Exception e)
		        	{
		        		
		        	}
			}	
		}
	}
	
	/**
	 * Same selection rules as updateUIFragment, but only FRAGMENT_SET is refreshed, and then its
	 * pending test command runs; failures are logged.
	 */
	private void updateUIFragmentTest(String fragment_To_Be_Updated)
	{
		if (fragment_To_Be_Updated.length() <= 0)
			fragment_To_Be_Updated = VariabiliDiProgetto.currentTABACTIVE;
		if (fragment_To_Be_Updated.contains(VariabiliDiProgetto.currentTABACTIVE))
		{
			if (VariabiliDiProgetto.currentTABACTIVE == "FRAGMENT_SET")
			{
				FragmentSet fragment = (FragmentSet) getSupportFragmentManager().findFragmentByTag(VariabiliDiProgetto.currentTABACTIVE);
		        if (fragment != null)
		        	try {
		        		fragment.updateUI();
		        		fragment.executeTestCommand();
		        	}
		        	catch (Exception e)
		        	{
		        		Log.d("ES_BENCH", "Error updating fragment: "+e.getMessage());
		        	}
			}	
		}
	}
	
	public void cercaDispositivi() {
		Log.d("ES_BENCH", "Bluetooth - Start discovery");
		// When Bluetooth is off, the search waits for onActivityResult.
		if (bluetoothCheck())
			searchDevices();
	}
	
	private void RestartBTSearch() {
		// Empties the visible list before a new search.
		if (BTadapter != null)
			BTadapter.Clear();
		cercaDispositivi();
	}

	private void StopBTSearch() {
		btAdapter.cancelDiscovery();	
	}

	
	private void searchDevices() {
		// Show the dialog box and search new devices
            myDialog = new ProgressDialog(this);
            myDialog.setMessage(getResources().getString(R.string.ricerca));
            myDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            StopBTSearch();
                            dialog.dismiss();
                    }
            
            });
            
            // A receiver left by an earlier search is removed, so each event is handled once.
            try { unregisterReceiver(mReceiver); } catch (IllegalArgumentException e) { }
            // The same receiver is registered for found, finished and started events, each with
            // its own filter.
            final IntentFilter action_found_filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(mReceiver, action_found_filter);
            
            final IntentFilter discovery_finished_filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, discovery_finished_filter);

            final IntentFilter discovery_start_filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            registerReceiver(mReceiver, discovery_start_filter);
            
            // A new list adapter for each search is bound to LSlist, replacing the one from the
            // previous search.
            BTadapter = new BTInfoAdapter(this);
            
            ListView list = (ListView) findViewById(R.id.LSlist);     
            list.setAdapter(BTadapter);
            
            BTadapter.setConnectToLitescore(new BTInfoAdapter.ConnectToLitescoreListener() {
                    @Override
                    public void onConnectToLitescore(BTInfo litescore) {
                    		// Picking a device from the list resets passwordInserita, so the
                    		// CONNECT case does not send the reconnect notice.
                    		VariabiliDiProgetto.passwordInserita = false;
                            tentaConnessione(litescore);
                    }
            });
           
            BTadapter.Clear();
            
            // When discovery cannot start, only a toast is shown and no dialog appears. Otherwise
            // the spinner appears and the searchServer label restarts the search when tapped.
            if (btAdapter.startDiscovery() == false)
            	Toast.makeText(this, getResources().getString(R.string.fail_discovery), Toast.LENGTH_SHORT).show();
            else
            {
            	myDialog.show();
                TextView tw = (TextView) findViewById(R.id.searchServer);
                if (tw != null)
                	tw.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							RestartBTSearch();
						}
					});
            }		
	}
	
	public void tentaConnessione(BTInfo infoDevice) {
        // Remembered so that DISCONNECT and CaricaFrammento can reconnect to the same device
        // later.
        VariabiliDiProgetto.LSInfo = infoDevice;
        
        // cancello un eventuale ConnectionThread prima di crearne uno nuovo
        if (connectT != null)
        	connectT.silen_cancel();

	    // Cleared before starting, so CaricaFrammento treats the link as down until CONNECT
	    // arrives.
	    VariabiliDiProgetto.isDeviceConnected = false;

	    startBTConnection();
	}

	/**
	 * Torna alla pagina di configurazione, o la aggiorna se e' gia' quella attiva
	 */
	public void GoToConfigurationPage() {
	    VariabiliDiProgetto.isDeviceConnected = false;
	    VariabiliDiProgetto.NextFragmentConnection = "";
	    VariabiliDiProgetto.NextFragment = "";		
		// Tests currentTABACTIVEFromFragment rather than currentTABACTIVE; when configuration is
		// already shown it is only refreshed, not reloaded.
		if (!VariabiliDiProgetto.currentTABACTIVEFromFragment.equals("FRAGMENT_CONFIG"))
			CaricaFrammento("FRAGMENT_CONFIG", false);
		else
			updateUIFragment("FRAGMENT_CONFIG");
	}
	
	private void startBTConnection() {
        BluetoothDevice device = null;

        // In Bluetooth mode a device stored in LSInfo is required; without one the method returns
        // before creating a thread or dialog.
        if (VariabiliDiProgetto.BTConnection)
        {
	        if (VariabiliDiProgetto.LSInfo == null)
	        	// non è configurato un dispositivo
	        	return;

        	device = btAdapter.getRemoteDevice(VariabiliDiProgetto.LSInfo.getDeviceAddress());
        	try
        	{
        		// Discovery is stopped before connecting; any error from stopping it is ignored.
        		btAdapter.cancelDiscovery();
        	}
        	catch (Exception e)
        	{
        		
        	}
        	connectT = new ConnectThread(device, mHandler);
        }
        else
        	connectT = new ConnectThread(null, mHandler);
    	String titolo  = getResources().getString(R.string.connection_start);
    	String messaggio;

    	if (VariabiliDiProgetto.BTConnection)	
        	messaggio = VariabiliDiProgetto.LSInfo.getDeviceName();
        else
        	messaggio = VariabiliDiProgetto.server_address+":"+VariabiliDiProgetto.server_port;
        
        // The dialog exists before connectT.start, so CONNECT and DISCONNECT always find a dialog
        // to dismiss.
        mprogressDialog = new ProgressDialog(this);
        mprogressDialog.setTitle(titolo);
        mprogressDialog.setMessage(messaggio);
        mprogressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mprogressDialog.setIndeterminate(true);
        mprogressDialog.show();
        mprogressDialog.setCancelable(true);

        // Cancelling the spinner, for example with Back, ends the attempt through
        // disconnectDevice.
        mprogressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public void onCancel(DialogInterface dialog) {
                	disconnectDevice();
                }

        });

        connectT.start();
        
	}
	
	/**
	 * Disconnette il device senza far nulla
	 */
	public void disconnectDevice() {
		if(connectT!=null){
			connectT.cancel();
        }
		
	    VariabiliDiProgetto.isDeviceConnected = false;
	}
	
	/**
	 * Disconnette il device su richiesta dell'utente
	 */
	public void disconnectDevice_byUser() {
		if(connectT!=null){
			connectT.disconnect();
        }
	    VariabiliDiProgetto.isDeviceConnected = false;
	}	
	
	/**
	 * Disconnette il device in silenzio senza dare alcun messaggio al thread
	 */
	public void disconnectDevice_Silent() {
		if(connectT!=null){
			connectT.silen_cancel();
        }
	    VariabiliDiProgetto.isDeviceConnected = false;
	}
	
	public boolean sendESBenchMessage(ESBenchMessage message) 
	{
		boolean ReturnValue = false;
		
		// The message is serialised with saveToString and sent as UTF-8 bytes. A false result from
		// sendMessage shows a toast and returns false.
		if (!connectT.sendMessage(message.saveToString().getBytes(Charset.forName("UTF-8"))))
			Toast.makeText(this, "Message not sent", Toast.LENGTH_SHORT).show();
		else
			ReturnValue = true;
		return ReturnValue;
	}
	
	// riceve gli eventi della ricerca bluetooth
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	setProgressBarIndeterminateVisibility(true);
	        String action = intent.getAction();

	        // se un dispositivo viene trovato
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            // ottieni un oggetto BluetoothDevice dall'intent
	           BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

	            // aggiungono il nome e l'indirizzo
	           BTadapter.addItem(device.getName(), device.getAddress());
	           BTadapter.notifyDataSetChanged();
	           findViewById(R.id.bt_nodevice).setVisibility(View.INVISIBLE);
	           TextView tw = (TextView) findViewById(R.id.bt_select_device);
	           tw.setVisibility(View.VISIBLE);
	        }
	        
	        // disconnessione ACL del bluetooth
	        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.d("ES_BENCH", "Bluetooth - Disconnection ACL");
	        }
	        
	        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
	        }
	        
	        // The end of discovery closes the search dialog. With an empty list, only a toast
	        // reports that nothing was found.
	        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	        	myDialog.dismiss();
	        	
	        	if (BTadapter.getCount() == 0) {
            		Toast.makeText(getApplicationContext(), "No device found...", Toast.LENGTH_SHORT).show();
	        	}
	        }
	    }
	};
	
	   @Override
	   public void onBackPressed() {
			// On the configuration tab while disconnected, Back asks whether to close the app
			// instead of navigating.
			if (VariabiliDiProgetto.currentTABACTIVE.equalsIgnoreCase("FRAGMENT_CONFIG") && !VariabiliDiProgetto.isDeviceConnected)
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage("Do you want to close the App?"); 

				alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							MainActivity.this.finish(); 
							System.exit(0);
						}
					});

				alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener()
					{ 
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{ // Do Nothing
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					return;
			}
	       // Back pops only while more than one entry exists; on the last entry it asks to close,
	       // so the container is never left empty.
	       if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
	    	   super.onBackPressed();
	       }
	       else
	       {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage("Do you want to close the App?"); 

				alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							MainActivity.this.finish(); 
							System.exit(0);
						}
					});

				alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener()
					{ 
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{ // Do Nothing
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
	       }
	   }
	
	public void CloseApplication() {
		// Same exit path as the dialogs: finish the activity, then end the process.
		this.finish(); 
		System.exit(0);		
	}
}
