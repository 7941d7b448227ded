/*
 * Holds the app's process-wide shared state together with the string constants used as screen
 * names and message commands, all as static members of one final class. Other code reads and
 * writes these fields directly, so connection status, password state, server endpoint, displayed
 * scores and preferences are shared by every caller without being passed around. Fields left null
 * or empty here stay that way until some caller assigns them.
 */
package it.dataproject.esbench;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class VariabiliDiProgetto {
	    public final static String AppTAG = "ES_BENCH"; //log TAG of the App
	    /**
	     * Null until a caller assigns a Context; code that reads it before then gets null.
	     */
	    public static Context currentContext=null;
	    /**
	     * Starts with the same text as START, so the active tab begins in the start state; tabs
	     * are told apart by comparing strings with the FRAGMENT_ constants below.
	     */
	    public static String currentTABACTIVE ="START";
	    public static String currentTABACTIVEFromFragment ="";
		/**
		 * Evaluated once, when this class is first initialized, so it keeps whatever instance
		 * getInstance returned at that moment.
		 */
		public static MatchTeam matchteam= MatchTeam.getInstance();


	    public static final String BT_TYPE = "BT";
	    public static final String TCP_TYPE = "TCP";
	    /**
	     * Begins and ends with a slash, so a file name can be appended directly; it is not
	     * combined with a storage root here.
	     */
	    public static final String externalPATH = "/Android/data/it.dataproject.litescore/files/"; 
	
	    public static String NextFragment=""; 
	    public static String NextFragmentConnection=""; 
 
	 
	    /**
	     * The connection flag and device name and address start as false and empty until a
	     * connection sets them.
	     */
	    public static boolean isDeviceConnected=false;
	    public static String deviceName="";
	    public static String deviceAddress="";
		public static String LSName="LSName";
		public static String LSTime="LSTime";
		/**
		 * Null until connection info is stored.
		 */
		public static BTInfo LSInfo = null;
		protected static boolean dialogDisconnect = false;

		public static final String START="START";
		public static final String FRAGMENT_CONFIG="FRAGMENT_CONFIG";	
		public static final String FRAGMENT_LINEUP="FRAGMENT_LINEUP";
		public static final String FRAGMENT_SUBSTITUTION="FRAGMENT_SUBSTITUTION";
		public static final String FRAGMENT_INTERVAL="FRAGMENT_INTERVAL";
		public static final String FRAGMENT_SET="FRAGMENT_SET";
		public static final String FRAGMENT_RECONNECT="FRAGMENT_RECONNECT";
		public static final String FRAGMENT_BLUETOOTH="FRAGMENT_BLUETOOTH";
		
		
	    //Costanti di identificazione team SINISTRA DESTRA
	    public static final String ID_LEFT = "TL";
	    public static final String ID_RIGHT = "TR";
	    public static final String ID_NOONE = "NO";
	    
	    //Costanti di identificazione dei componenti del LiteScore
	    public static String CS_HOMETEAM="1";
	    public static String CS_GUESTTEAM="2";
	    public static String CS_ESCORESHEET="3";
	    public static String CS_SERVER="4";
	    public static String CS_LEFTTEAM="7";
	    public static String CS_RIGHTTEAM="8";

	    //Parametri regolamento
	    public static final String CONST_END_SUBSTITUTION ="ES";
		
	    //richiesta di elenco dei parametri necessari per l'impostazione del nuovo match
	    public static final String SET_CONNECTED_TEAM ="SET_CONNECTED_TEAM";
	    public static final String SET_TEAMS_NAMES ="SET_TEAMS_NAMES";
	    public static final String SET_HOMEORGUEST_TEAM ="SET_HOMEORGUEST_TEAM";
	    public static final String SET_CAPTAIN_RULE ="SET_CAPTAIN_RULE";
	    public static final String SET_CLIENT_CONNECTED ="SET_CLIENT_CONNECTED";
	    public static final String SET_CLIENT_DISCONNECTED ="SET_CLIENT_DISCONNECTED";
	    public static final String GET_VC_STATUS = "GET_VC_STATUS";
	    public static final String SET_VC_STATUS ="SET_VC_STATUS";
	    public static final String GET_VC_REASONS = "GET_VC_REASONS";
	    public static final String SET_VC_REASONS ="SET_VC_REASONS";
	    public static final String GET_LUP_ROSTER = "GET_LUP_ROSTER";
	    public static final String SET_LUP_ROSTER ="SET_LUP_ROSTER";
	    public static final String GET_MATCHSTATUS = "GET_MATCHSTATUS";
	    
	    
	    public static final String SET_MATCHSTATUS ="SET_MATCHSTATUS";
	    public static final String SET_CLIENT_TYPE ="SET_CLIENT_TYPE";
	    public static final String SET_PASSWORD ="SET_PASSWORD";
	    public static final String GET_SUB_STATUS = "GET_SUB_STATUS";
	    public static final String SET_SUB_STATUS ="SET_SUB_STATUS";
	    public static final String GET_TO_STATUS = "GET_TO_STATUS";
	    public static final String SET_TO_STATUS ="SET_TO_STATUS";
	    public static final String GET_TESTSPEEDCONNECTION ="GET_TESTSPEEDCONNECTION";
	    public static final String SET_TESTSPEEDCONNECTION ="SET_TESTSPEEDCONNECTION";
	    public static final String SET_TEST_REQUEST="SET_TEST_REQUEST";
	    /**
	     * Both default to null until a test request fills them.
	     */
	    public static String TestRequestCommand;
	    public static String TestRequestSubString;

	    
	    public static final String SET_TO_CHALLENGE_ACTIVE ="SET_TO_CHALLENGE_ACTIVE";
	    
	    public static final String SET_CHALLENGE_EXPIRED = "SET_CHALLENGE_EXPIRED";
	    public static final String SET_CURRENT_ROTATIONS ="SET_CURRENT_ROTATIONS";
	    public static final String SET_CURRENT_SCORE ="SET_CURRENT_SCORE";
	    
	    public static final String SET_CAP="SET_CAP";
	    public static final String GET_TEAM_LIST="GET_TEAM_LIST";
	    public static final String SET_TEAM_LIST="SET_TEAM_LIST";
	    public static final String GET_TEAM_NAME="GET_TEAM_NAME";
	    public static final String SET_TEAM_NAME="SET_TEAM_NAME";
	    public static final String NO_PASSWORD_INSERTED="NO_PASSWORD_INSERTED";
	    public static final String PASSWORD_RESULT ="PASSWORD_RESULT";
	    public static final String SET_ACTIVE_BUTTONS="SET_ACTIVE_BUTTONS";
	    public static final String GET_ACTIVE_BUTTONS="GET_ACTIVE_BUTTONS";
	    public static final String SET_HANDLE ="SET_HANDLE";
	    
	    /**
	     * Starts with the same text as NO_PASSWORD_INSERTED, so comparing against that constant
	     * shows whether a password has been stored; passwordInserita is a separate flag that
	     * starts false.
	     */
	    public static String PasswordES = "NO_PASSWORD_INSERTED";
	    public static boolean passwordInserita = false;
	    
	    //informazioni su eventuale uso del servizio di gestione del Capitano
	    public static boolean gestioneCapitano = false;
	    
	    //richieste da parte del LS
	    protected static String errorConnection = "UNKNOWN";
	    public static final String REQ_SUB ="REQ_SUB";
	    public static boolean sendSubstitution=false;
	    public static final String RES_SUB ="RES_SUB";
	    public static final String REQ_VC ="REQ_VC";
	    public static boolean sentLineup=false;
	    public static final String RES_VC ="RES_VC";
	    public static String ReleaseAPKRequested = "";

	    public static final String REQ_TO ="REQ_TO";
	    public static final String RES_TO ="RES_TO";
	    public static final String PING ="PING";
	    public static final String PONG ="PONG";
	    public static final String PING_TCP ="PING_TCP";
	    public static boolean primaRiconnessione=true;
	    
	    public static final String CLEAR_CACHE="CLEAR_CACHE";

		protected static boolean AbortKillApplication=true;
		
		public static boolean homeConnected = false;
		public static boolean guestConnected = false;		
		
		/**
		 * One list instance for the whole process; every caller adds to or clears the same list.
		 */
		public static List<String> VCreason=new ArrayList<String>(); //Reason for Video Challenge
		public static boolean BTConnection=false;
		
		public static String server_address="";
	    /**
	     * The server address is empty and the port defaults to 50120 until a caller changes them.
	     */
	    public static int server_port = 50120;
	    /**
	     * Stays 0 until a ping time is stored, so 0 means no ping has been recorded.
	     */
	    public static long lastPingReceived=0;

	    
	  //Informazioni su quello che viene visualizzato sullo schermo del iLiteScore. Si mantiene un parallelismo tra UI iLS e LS
		public static String teamType="";
		public static String teamPunti="";
		public static String opponentPunti="";
		public static String teamOnTheLeft="";

		/**
		 * Null until a message is assigned.
		 */
		public static ESBenchMessage global_messaggio;


		/**
		 * Both are null until assigned; because the editor is shared, changes made through it from
		 * anywhere are saved only when it is committed or applied.
		 */
		public static SharedPreferences prefs;
		public static SharedPreferences.Editor editor;


}
