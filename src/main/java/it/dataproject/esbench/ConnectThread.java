package it.dataproject.esbench;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Gestisce l'oggetto che su ogni connessione riceve i comandi. Mantiene il socket aperto e trasforma in byte i comandi verso l'host
 */
public class ConnectThread extends Thread {
	private int connessioni_provate = 0;
    private BluetoothDevice mDevice = null;
    private Socket mSocketTCP = null;
    private BluetoothSocket mSocketBT;
    /**
     * This is the standard Serial Port Profile UUID for RFCOMM.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private boolean connection_result;
    private BluetoothAdapter mAdapter = null;
    private boolean interruptByUser = false;
        
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote device
    public static final int STATE_DISCONNECTED = 4; // not connected and not trying to reconnect
    
    Timer timerInviaPing;
    Timer timerVerificaPing;
    TimerTask timerTaskInviaPing;
    TimerTask timerTaskVerificaPing;

    private Handler mHandler;
    
    private int status = STATE_DISCONNECTED;
    
    private String partialMessage = "";
    private String MSG_START ="<MSG>";
    private String MSG_END ="</MSG>";

	private InputStream is;
	private OutputStream os;

	private boolean tryToReconnect = false;
  
    ESBenchMessage messagePing = new ESBenchMessage();

    /**
     * Constructor
     * @param device
     * @param mHandler
     */
    public ConnectThread(BluetoothDevice device, Handler mHandler) {
    	setStatus(STATE_DISCONNECTED);
    	interruptByUser=false;
    	this.mHandler = mHandler;
    	
        try {
        	if (VariabiliDiProgetto.BTConnection) {
                mDevice = device;
                mAdapter = BluetoothAdapter.getDefaultAdapter();
                // The insecure variant does not require an authenticated link key.
                mSocketBT = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);	
        	} else {
        		// run() builds a new socket on every attempt, in both modes, because a socket cannot
        		// be connected twice.
        		mSocketTCP = new Socket();
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Manage the force exit by user and the reconnection in case of broken socket
     */
    public void run() {
    	setStatus(STATE_CONNECTING);
    	Log.d("ES_BENCH", "Start Connection Thread");
    	setName("Connect thread");
        // Discovery slows down an RFCOMM connect, so it is stopped first.
        if (VariabiliDiProgetto.BTConnection) mAdapter.cancelDiscovery();

        connection_result=false;
        interruptByUser = false;
        tryToReconnect=false;
        
        while (!interruptByUser ) {
        	connection_result = false;
	        try {
	        	// While this is true, cancel() does nothing, so a connect in progress is never
	        	// closed from another thread.
	        	tryToReconnect = true;
	        	// The name is resolved in Bluetooth mode too, so a failed lookup counts as a
	        	// failed attempt.
	        	InetAddress serverAddr = InetAddress.getByName(VariabiliDiProgetto.server_address);
                if (VariabiliDiProgetto.BTConnection) {
                	mSocketBT.close();
                	mSocketBT = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                	mSocketBT.connect();
                } else {
	        		mSocketTCP.close();
	        		mSocketTCP = new Socket();
	        		mSocketTCP.connect(new InetSocketAddress(serverAddr, VariabiliDiProgetto.server_port), 3000);
	        	}
                connection_result=true;
                setStatus(STATE_CONNECTED);		    
		    } catch (Exception e) {
		    	VariabiliDiProgetto.errorConnection="The server may be closed or inactive";
		    	Log.d("ES_BENCH", "Connection Error: " + e.getMessage());
		    }
		    if (!connection_result){
		    	// The counter holds consecutive failures. It is reset at every successful
		    	// connection, so four failures in a row, each followed by 2 s, end the loop.
		    	connessioni_provate++;
		    	try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    	Log.d("ES_BENCH", "Connection Loop: " + connessioni_provate);
		    } 
		    if (connessioni_provate > 3 ){
		    	Log.d("ES_BENCH", "Connection Loop Break");
		    	break;
		    }
		    // A connection made after the user asked to disconnect is not used.
		    if (connection_result && !interruptByUser){
				InputStreamReader reader;
				try {
	                if (VariabiliDiProgetto.BTConnection) {
						is = mSocketBT.getInputStream();
						os = mSocketBT.getOutputStream();
	                } else {
	                	is = mSocketTCP.getInputStream();
	                	os = mSocketTCP.getOutputStream();
	                }
	                // The reader keeps a character split between two reads until its last bytes arrive.
	                reader = new InputStreamReader(is);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} 
				
				char[] buffer = new char[1024];
				// Ping timers run only over TCP.
				if (!VariabiliDiProgetto.BTConnection) startTimerPing();
				tryToReconnect = false;
				while (true) {
					// Once connected, the counter goes back to zero, so later drops get the full
					// set of retries again.
					connessioni_provate=0; 
					Log.d("ES_BENCH", "Connection Loop #1");
					// Read from the InputStream
					try {
						// SEND_DATA and CONNECT are sent after every successful connection, including
						// reconnections.
						Message msg = mHandler.obtainMessage(MainActivity.SEND_DATA);
						mHandler.sendMessage(msg);
						Message msg3 = mHandler.obtainMessage(MainActivity.CONNECT);
						mHandler.sendMessage(msg3);
						
						while (is != null) {
							int bytes = reader.read(buffer);
							// At the end of the stream the link is treated as lost, as by the watchdog.
							if (bytes<0) is = null;
							// Send the obtained bytes to the UI Activity
							if (bytes>0){
								String readMessage = new String(buffer, 0, bytes);
								partialMessage =partialMessage +readMessage;
								// Frames are <MSG>...</MSG>. For example, "x<MSG>a</MSG><MS" emits
								// "a" and keeps "x<MS". Text before <MSG> is kept, and a partial
								// frame waits for the next read. An end marker is looked for only after a
								// start marker.
								int iniz = partialMessage.indexOf(MSG_START);
								int fine = partialMessage.indexOf(MSG_END, iniz);
								while (iniz>=0 && fine>iniz) {
									String messaggio = partialMessage.substring(iniz + MSG_START.length(),fine);
									Message msgr = mHandler.obtainMessage(MainActivity.RECEIVED);
						            msgr.obj = messaggio;
						            mHandler.sendMessage(msgr);
									String parteprima="";
									if (iniz>0) parteprima = partialMessage.substring(0,iniz);
									partialMessage = parteprima + partialMessage.substring(fine + MSG_END.length());
									iniz = partialMessage.indexOf(MSG_START);
									fine = partialMessage.indexOf(MSG_END, iniz);
								}
							}
						}
						// The ping watchdog, or the end of the stream, sets is to null, which ends the
						// read loop. The outer loop then reconnects unless the user interrupted.
						if (is == null) break;	
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
		    }
        }
        tryToReconnect=false;
        stoptimertaskPing();
        Log.d("ES_BENCH", "Connection Loop Leave");
		// DISCONNECT and STATE_DISCONNECTED are sent only when the user did not ask for the
		// disconnection.
		if (!interruptByUser) {
			Log.d("ES_BENCH", "Connection Break Not By User");
			Message msg = mHandler.obtainMessage(MainActivity.DISCONNECT);
	        mHandler.sendMessage(msg);
	        setStatus(STATE_DISCONNECTED);
		} else {
			Log.d("ES_BENCH", "Connection Break By User");
			interruptByUser=false;
		}
		Log.d("ES_BENCH", "Connection Terminate");
    }

    /**
     * Start on connection the ping timer
     */
    public void startTimerPing() {
    	stoptimertaskPing();
    	if (!VariabiliDiProgetto.BTConnection) {
	    	timerInviaPing = new Timer();
	        initializeTimerTaskPing();
	        // A ping goes out at 2 s and then every 7 s. The check runs at 10 s and then every 14
	        // s, and it drops the link if more than 10 s have passed since lastPingReceived.
	        timerInviaPing.schedule(timerTaskInviaPing, 2000, 7000);
	    	timerVerificaPing = new Timer();
	        // A TimerTask can be scheduled only once, so new tasks are built before each schedule.
	        initializeTimerTaskPing();
	        timerVerificaPing.schedule(timerTaskVerificaPing, 10000, 14000);
    	}
    }

    /**
     * On disconnect or without connection stop the ping timer
     */
    public void stoptimertaskPing() {
		if (timerInviaPing != null) {
		    timerInviaPing.cancel();
		    timerInviaPing = null;
		}
		if (timerVerificaPing != null) {
		    timerVerificaPing.cancel();
		    timerVerificaPing = null;
		}
    }

    /**
     * Initializes ping timer tasks. Used to send pings and to check the connection
     */
    public void initializeTimerTaskPing() {
    	// Reset to 0 here. Unless a current time is stored before the first check at 10 s, the
    	// check sees a gap well over 10 s and closes the socket.
    	VariabiliDiProgetto.lastPingReceived=0;
    	messagePing.setClientSource();
    	messagePing.setCommand("PING_TCP");
    	messagePing.setContent1("esbench ping");
    	messagePing.setContent2("");
    	
    	timerTaskInviaPing = new TimerTask() {
			public void run() {
				try {
		    		if (!VariabiliDiProgetto.BTConnection) {
		    			messagePing.setClientSource();
		    			sendMessage(messagePing.saveToString().getBytes(Charset.forName("UTF-8")));
		    		}
	    		} catch (Exception e) {
	    			Log.e("ES_BENCH", "Ping Timer - Error: ",  e);
	    		}
			}
		};

    	timerTaskVerificaPing = new TimerTask() {
			public void run() {
				try {
		    		if (!VariabiliDiProgetto.BTConnection) {
		    			Calendar now = Calendar.getInstance();
		    			long nowMilliseconds = now.getTimeInMillis();
		    			if ((nowMilliseconds- VariabiliDiProgetto.lastPingReceived)>10000){
		        			try {
		        				Log.d("ES_BENCH", "Ping Timer - Close() of connect socket failed");
		        			    // Closing the socket makes the blocking read fail, and is = null
		        			    // stops the read loop if it does not.
		        			    mSocketTCP.close();
	        					stoptimertaskPing();
		        			    is.close();
		        			    is = null;
		        			} catch (Exception e) {
		        			    Log.d("ES_BENCH", "Ping Timer - Failed to close connection");
		        			}
		    			}
		    		}
	    		} catch (Exception e) {
	    			Log.e("ES_BENCH", "Ping Timer - Run Error: ",  e);
	    		}
			}
		};
    }
    
    public void setInterruptByUser(boolean val){
    	interruptByUser = val;
    }
    
    /**
     * Close the streams and force the interrupt of the thread flow
     */
    public void disconnect(){
    	// The streams are closed to unblock the read. The flag stays set until run() ends, which
    	// clears it; it is cleared here only when the thread has already ended.
    	interruptByUser=true;
    	try { if (is!=null) is.close(); } catch (IOException je){je.printStackTrace();}
    	try { if (os!=null) os.close(); } catch (IOException je){je.printStackTrace();}
    	// sleep is Thread.sleep, so it blocks the calling thread. With the flag set, cancel()
    	// sends no DISCONNECT.
    	try {sleep(1000);  interruptByUser=true;    	 cancel(); } catch (Exception e) { e.printStackTrace();}
    	if (!isAlive()) interruptByUser=false;
    }

    /**
     * do not change UI, do not alert an error (this call is used in case of exit from application)
     */
    public void silen_cancel() {
    	// In each mode one of the two sockets is null. The resulting exception is swallowed, so
    	// this never reports anything.
    	try {
    		mSocketBT.close();
        } catch (Exception e) {   }
		try {
			mSocketTCP.close();
		} catch (Exception e) {  }
    }
    
    /**
     * Close the socket on error or interruption
     * Force the UI setting STATE_DISCONNECTED
     */
    public void cancel() {
        try {
        	// This is a no-op while a connection attempt is in progress.
        	if (!tryToReconnect) {
        		try {
		        	mSocketBT.close();
		        } catch (Exception e) {   }
				try {
			    	mSocketTCP.close();
				} catch (Exception e) { }
				// esce disconnesso
		        if (!interruptByUser) {
		        	Message msg = mHandler.obtainMessage(MainActivity.DISCONNECT);
			        mHandler.sendMessage(msg);
			        setStatus(STATE_DISCONNECTED);
		        }
        	}
        } catch (Exception e) {
        	Log.e("ES_BENCH","Ping Timer - onCancel - close() of connect socket failed" , e);
        }
    }

    /**
     * Write the array of byte to the Output Stream
     * @param dataBuffer
     * @return true if the data has been written
     */
    public boolean sendMessage(byte[] dataBuffer){
    	// Pings from the timer thread and sends from other threads are serialized here. If os is
    	// null before the first connection, the call fails and goes through cancel().
    	synchronized(this){
    		try {
    			if (!VariabiliDiProgetto.BTConnection)
    			{
    				if (!mSocketTCP.isBound()) throw new Exception("Disconnected");
    			}
    			os.write(dataBuffer);
    			os.flush();
    			return true;
    		} catch (Exception e) {
    			stoptimertaskPing();
    			// Any failed write stops the pings and closes the socket.
    			cancel();
    			String msg = "Send Message Error: " + e.getMessage();
    			Log.d("ES_BENCH", msg);
    			return false;
    		}
    	}
    }

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
