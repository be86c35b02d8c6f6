/*
 * Runs a Bluetooth L2CAP link on its own thread, which start creates. run can only look up a
 * peer's connection URL (resolveOnly). It can also act as server, registering a service under
 * serviceUuid and accepting one client, or as client, inquiring for devices, searching each one
 * for that service and opening the URL it finds, or reopening a saved connectionUrl. Once
 * connected, the thread exchanges one fixed-size block each way, with the server sending first,
 * then parks in wait; a wakeUp starts another exchange only after exchanged has been cleared.
 * connectionUrl and the flags are static and shared with callers, and reset or closeConnections
 * tears the link down.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class L2capLink implements Runnable {
/**
 * Fields
 */
	static boolean serverMode;
	/**
	 * Static, so it outlives instances; a non-null value makes a client reconnect directly instead
	 * of running discovery, and reset and the end of run clear it.
	 */
	static String connectionUrl;
	
	/**
	 * stopRequested makes run return at its next check; resolveOnly makes run only fill
	 * connectionUrl.
	 */
	boolean stopRequested, resolveOnly;
	/**
	 * Both are blockSize bytes long; each send transmits the whole sendBuffer, and each receive
	 * writes into receiveBuffer.
	 */
	byte[] receiveBuffer, sendBuffer;
	DeviceListener inquiryListener;
	DiscoveryAgent discoveryAgent;
	LocalDevice serverDevice;
	L2CAPConnection connection;
	ServiceRecord serviceRecord;
	L2CAPConnectionNotifier notifier;
	/**
	 * Read as 32 hex digits forming a 128-bit UUID; the server registers under it and clients
	 * search for it.
	 */
	String serviceUuid = "1020304050d0708093a1b121d1e1f103";
	/**
	 * Attribute 0x0100, the SDP service name, which the server sets to its role string.
	 */
	int[] attributeIds;
	/**
	 * True once a send and a receive have both completed in the current round.
	 */
	static boolean exchanged;
	static boolean connected, running = false;
	ServiceListener serviceListener;
	LocalDevice clientDevice;
	Enumeration devices;
	Thread thread;
	String role;
	String friendlyName;
	/**
	 * 0 while a client open is in progress, 1 when connected (also the starting value), 2 after a
	 * failed open.
	 */
	int connectState = 1;
/**
 * Constructor
 */
	public L2capLink(int blockSize) {
	  attributeIds = new int[1];
	  attributeIds[0] = 0x0100;
		connection = null;
		notifier = null;
		friendlyName = null;
		serviceRecord = null;
		serverDevice = null;
		inquiryListener = null;
		serviceListener = null;
		clientDevice = null;
		discoveryAgent = null;
		devices = null;
		thread = null;		
		exchanged = false;
		resolveOnly = false;
		// Buffer sizes are fixed here for the life of the object.
		receiveBuffer = new byte[blockSize];
		sendBuffer = new byte[blockSize];
		role = "server";
	} // end of constructor
/**
 * Client Role
 */	
   private void clientConnect() {
		try {
      clientDevice = LocalDevice.getLocalDevice();
      discoveryAgent = clientDevice.getDiscoveryAgent();
      inquiryListener = new DeviceListener();
      clientDevice.setDiscoverable(DiscoveryAgent.GIAC);
			// The lock is taken before the inquiry starts, so the synchronized notify in
			// inquiryCompleted cannot run until wait has released it.
			synchronized(inquiryListener) {
				discoveryAgent.startInquiry(DiscoveryAgent.GIAC, inquiryListener);
				try { inquiryListener.wait(); } catch (InterruptedException ie) {
				  connected = false;
				  return;
				}
			}
			devices = inquiryListener.found.elements();
			UUID[]  uuids = new UUID[1];
			uuids[0]      = new UUID(serviceUuid, false);
			int[] attribs = new int[] { 0x0100 };
			serviceListener = new ServiceListener();
			// Devices are searched one at a time; ServiceListener keeps only the latest record, so
			// with several matching devices the last one reported wins.
			while (devices.hasMoreElements() == true) {
				synchronized(serviceListener) {
					discoveryAgent.searchServices(attribs, uuids, ((RemoteDevice)devices.nextElement()), serviceListener);
					try { serviceListener.wait(); } catch (InterruptedException ie) {
					  connected = false;
					  return;
					}
				}
			}
		} catch (BluetoothStateException be) {
		  connected = false;
		  return;
		}
		// Without a record connected stays false, and run's exchange loop is skipped.
		if (serviceListener.record != null) {
			connectState = 0;
			try {
			  serviceListener.record.getHostDevice().getFriendlyName(true);
				LocalDevice.getLocalDevice().getFriendlyName();
			  // Security option 0 and mustBeMaster false: no authentication or encryption, and no
			  // master role required.
			  connectionUrl = serviceListener.record.getConnectionURL(0, false);
				connection = (L2CAPConnection)Connector.open(connectionUrl); 
        connectState = 1;
        connected = true;
			} catch (Exception cx) {
        connectState = 2;
				connected = false;
				return;
			}
		} else {
			connected = false;
		}
	} // end of clientConnect()
/**
 * Server Role
 */	 
  private void serverConnect() {
    try {
      serverDevice = LocalDevice.getLocalDevice();
      serverDevice.setDiscoverable(DiscoveryAgent.GIAC);
      // Opening this URL registers an L2CAP service under serviceUuid on the local device.
      notifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:"+serviceUuid);
      serviceRecord = serverDevice.getRecord(notifier);
      role = (friendlyName == null) ? serverDevice.getFriendlyName(): friendlyName;
      serviceRecord.setAttributeValue(attributeIds[0], new DataElement(DataElement.STRING, role));
      connectionUrl = serviceRecord.getConnectionURL(0,true).substring(10,serviceRecord.getConnectionURL(0,true).length());
      connectionUrl = connectionUrl.substring(0, connectionUrl.indexOf(";")); 
      // Blocks until a client connects; the notifier is closed right after, so only one client is
      // accepted.
      connection = notifier.acceptAndOpen();
      notifier.close();
			send();
      connected = true;
    } catch (Exception sx) {
      connected = false;
      // a notifier left open would keep the service registered
      try { notifier.close(); } catch (Exception ce) {;}
    }		
  } // end of serverConnect()
/**
 * Client reconnection
 */   
  private void reconnect() {
		try {
		  connectState = 0;
		  // Reuses the saved connectionUrl without any discovery.
		  connection = (L2CAPConnection)Connector.open(connectionUrl);
      connected = true;
			connectState = 1;
		} catch (Exception ce) {
      connectState = 2;
			connected = false;
		}
		// Runs even when the open failed; a receive that throws calls reset, which also clears
		// connectionUrl.
		receive();		
  } // end of reconnect()
/**
 * Nearby Device Inquiry
 */
   private void discoverUrl() {
    // Repeats clientConnect's inquiry and service search but only stores the URL; no connection is
    // opened.
    try {
      try {
        clientDevice = LocalDevice.getLocalDevice();
        discoveryAgent = clientDevice.getDiscoveryAgent();
        inquiryListener = new DeviceListener();
        clientDevice.setDiscoverable(DiscoveryAgent.GIAC);
  			synchronized(inquiryListener) {
          discoveryAgent.startInquiry(DiscoveryAgent.GIAC, inquiryListener);
  				try { inquiryListener.wait(); } catch (InterruptedException ie) { 
            connected = false;
            return;
          }
  			}
  			devices = inquiryListener.found.elements();
  			UUID[]  uuids = new UUID[1];
  			uuids[0]      = new UUID(serviceUuid, false);
  			int[] attribs = new int[] { 0x0100 };
  			serviceListener = new ServiceListener();
  			while (devices.hasMoreElements() == true) {
  				synchronized(serviceListener) {
  					discoveryAgent.searchServices(attribs, uuids, ((RemoteDevice)devices.nextElement()), serviceListener);
  					try { serviceListener.wait(); } catch (InterruptedException ie) { 
              connected = false;
              return;
            }
  				}
  			}
		  } catch (BluetoothStateException be) {
         connected = false;
        return;
      }
      
    } catch (Exception e) {
      connected = false;
      return;
    }
		if (serviceListener.record != null) {
			try {
  			serviceListener.record.getHostDevice().getFriendlyName(true);
  			LocalDevice.getLocalDevice().getFriendlyName();
  		  serviceListener.record.getConnectionURL(0, false);
  		  connectionUrl = serviceListener.record.getConnectionURL(0, false);
      } catch (Exception ce) {
         // do nothing   
      }      
		} 
    
    
  }
/**
 * Notify send/receive thread
 */
   final void wakeUp() {
     // notify needs the monitor on this, which is also what run's wait uses.
     synchronized(this) { notify(); }   
   }
/**
 * Close everything down
 */   
   final void closeConnections() {
	// Close connection
	 try { this.connection.close(); } catch (Exception ce) {;}
	 try { notifier.close();        } catch (Exception ce) {;}
   connected = false;
	 this.notifier      = null;
   // Sets the flag and wakes a parked worker, so its run ends; start() clears it again.
   stopRequested = true;
   wakeUp();
	} // end of closeConnections()

/**
 * Prepare to receive data
 */  
  private void receive() {
		// exchanged is cleared before the call, so a failed receive leaves it false.
		exchanged = false;
		try {
		 connection.receive(receiveBuffer);
		} catch (Exception ce) {
			reset();
		}
	} // end of receive() 

/**
 * Receive/send thread
 */

  public final void run() {
    // Stays true while the thread is working; callers can poll it.
    running = true;
    if (resolveOnly == true) {
      discoverUrl();
    } else {
	    byte[] receive = receiveBuffer;
      byte[] send    = sendBuffer;
      if (serverMode == true) {
    		// open server connection
    		serverConnect();
  		} else {
        // open client connection
        if (connectionUrl == null) {
    		  clientConnect();
        } else {
          reconnect();
        }	
      }
      exchanged = false;
  		while (connected == true) {
        // Returning here skips the cleanup below, and running is left as it is.
        if (stopRequested == true) { 
    			return; // skip steps below
    		}
  		  if (exchanged == false) {
          // The server sends then receives while the client receives then sends, so each side's
          // blocking call meets the other's.
          if (serverMode == true) {
            // Send event for Server
            try {
              connection.send(send);
              connection.receive(receive);
              exchanged = true;
            } catch (Exception ce) {
              // reset clears connected, so continue ends the loop and the cleanup follows.
              reset();
              continue;
            }
          } else {
            // Receive an event 
            try {
              connection.receive(receive);
              connection.send(send);
              exchanged = true;
            } catch (Exception ce) {
              reset();
              continue;
            }
          }
     		}
     		// Parks until wakeUp or closeConnections; if exchanged is still true after waking, the
     		// loop only parks again.
     		synchronized(this) { try { this.wait(); } catch (Exception e) {;}}	  
      }
    
      // close everything down
      try {    
        connection.close();
      } catch (Exception ce) { 
        // quench exception
      }
  		connection         = null;
      exchanged          = false;      
      notifier           = null;
      friendlyName       = null;
      serviceRecord      = null;
      serverDevice       = null;
      inquiryListener    = null;
      serviceListener    = null;
      clientDevice       = null;
      discoveryAgent     = null;
      devices            = null;
      // Clearing the URL makes the next client start run full discovery again.
      connectionUrl      = null;
      connected          = false;
      resolveOnly        = false;
    }
    resolveOnly = false;
    running = false;
  } // end of run()
/**
 * Send data
 */  
  private void send() {
  	exchanged = false;
  	try {
  		connection.send(sendBuffer);
  	} catch (Exception ce) {
  		reset();
  	}		
  } // end of send()
/**
 * Start up
 */   
   public final void start() {
		// Clears a stop left by closeConnections, so that the new thread is not stopped at once.
		stopRequested = false;
		thread        = null;
		connected = false;
		thread = new Thread(this);
		thread.start();
	} // end of start() 
/**
 * Do a dignified reset
 */	 
	 public final void reset() {	 
	   // Clears connectionUrl as well, so a client must rediscover; the notifier reference is
	   // nulled without being closed.
	   connected = false; 
	// Close connection
	 try { this.connection.close(); } catch (Exception ce) {}
	 connection         = null;
	 resolveOnly        = false;
	 exchanged          = false;
	 notifier           = null;
   friendlyName       = null;
   serviceRecord      = null;
   serverDevice       = null;
   inquiryListener    = null;
   serviceListener    = null;
   clientDevice       = null;
   discoveryAgent     = null;
   devices            = null;
   connectionUrl      = null;
	} // end of reset()
/**
 * DeviceListener --
 *
 * Utility class to collect nearby devices
 */   
  private static final class DeviceListener implements DiscoveryListener {
    /**
     * Holds each discovered device once, even if it is reported more than once.
     */
    public Vector found = new Vector();
    // Collects devices
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass){
      if (found.contains(remoteDevice) == false) {
       found.addElement(remoteDevice);
      }
    } // end of deviceDiscovered()
    // Wake the thread waiting for the inquiry
    public final void inquiryCompleted(int discType){
      // Wakes the thread waiting in clientConnect or discoverUrl once the inquiry ends.
      synchronized(this){ this.notify(); }
    } // end of inquiryCompleted()
    public final void servicesDiscovered(int transId, ServiceRecord[] serviceRecord){
    }
    public final void serviceSearchCompleted(int transId, int respCode){
    }
  } // end of DeviceListener()
/**
 * ServiceListener --
 *
 * Utility class to scan for nearby services with a specified UUID
 */
  private static final class ServiceListener implements DiscoveryListener {
    public ServiceRecord record;
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass){
    }
    public final void inquiryCompleted(int discType){
    }
    public final void servicesDiscovered(int transId, ServiceRecord[] serviceRecord){
      // Keeps the first record of each batch, replacing any record from an earlier callback.
      record = serviceRecord[0];
    } // end of servicesDiscovered()
    public final void serviceSearchCompleted(int transId, int respCode){
      // Fires once per device search and releases the loop so it can search the next device.
      synchronized(this){ this.notify(); }
    } // end of serviceSearchCompleted()
  } // end of ServiceListener
} // end of L2capLink
