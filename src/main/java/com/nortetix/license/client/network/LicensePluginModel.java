package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.TimeoutTask;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.Nullable;

public class LicensePluginModel {
  private static final Logger log = Logger.getLogger(LicensePluginModel.class.getName());
  private final static Set<Integer> offlineOrderIds = new HashSet<Integer>();

  private final LicenseParams params;

  /** Thread that handles the heartbeat. Protected by LicensePluginModel.class lock */
  private KeepAliveThread _keepAliveThread;
  private String sessionId; // My session id with the server.
  private volatile int heartbeat = 0; // Number of milliseconds between heartbeats
  private final Object heartbeatLock = new Object();

  private OnlineModel onlineModel;
  private PropertiesHolder props;
  private Short productCode;

  private static LicensePluginModel sharedModel = null;
  /**
   * Get a LicensePluginModel instance.
   * If a LicensePluginModel has already been created, and it has the same
   * parameters as the one we are asking for, that one will be returned. Otherwise, a new one will
   * be created.
   */
  public static LicensePluginModel getLicensePluginModel(LicenseParams params,
                                                         PropertiesHolder props) {
    synchronized(LicensePluginModel.class) {
      if(sharedModel != null && !sharedModel.params.equals(params)) {
        sharedModel.close(6000);
        sharedModel = null;
      }
      if(sharedModel == null) {
        sharedModel = new LicensePluginModel(params, props);
      }
      return sharedModel;
    }
  }

  /**
   * Get a LicensePluginModel instance.
   * If a LicensePluginModel has already been created, and it has the same
   * parameters as the one we are asking for, that one will be returned. Otherwise, a new one will
   * be created.
   * @throws BackingStoreException
   */
  public static LicensePluginModel getLicensePluginModel(LicenseParams params,
                                                         String packageName) throws BackingStoreException {
    return getLicensePluginModel(params, new PropertiesHolder(Preferences.userRoot().node(packageName)));
  }


  private LicensePluginModel(LicenseParams params, PropertiesHolder props) {
    this.props = props;
    this.params = params;
    log.info("Creating new OnlineModel for LicensePluginModel "+System.identityHashCode(LicensePluginModel.this));
    onlineModel = new OnlineModel(params);
    try {
      productCode = params.registration.getStoreNumber();
    } catch(RuntimeException e) {
      log.log(Level.WARNING, "Couldn't get productId from params: "+params, e);
    }
  }


  /**
   * Open a license
   *
   * @return session ID, or "demo" in demo mode.
   * @throws com.nortetix.license.client.InvalidLicenseException
   *
   */
  public String checkLicense() throws InvalidLicenseException {
    log.info("Checking license key: " + params.registration.getLicenseKey() + " / registered to: " + params.registration.getCompanyName());
    if (params.registration.isDemo()) {
      return "demo";
    }

    Number orderId = null;
    try {
      orderId = params.registration.getLicense().getOrderID();
    } catch(InvalidLicenseException e) {
      // Couldn't get orderId. This is ok, we'll try to verify online anyway.
    }

    if(orderId != null && offlineOrderIds.contains(orderId.intValue())) {
      log.log(Level.INFO, orderId + " is set to use offline verification");
      // Fake a session ID.
      sessionId = UUID.randomUUID().toString();
      params.registration.checkLicense();
    } else {
      log.fine("Online license verification for orderId "+ orderId);
      if (sessionId == null) {
        try {
          checkLicenseOnServer();
        } catch (IOException e) {
          log.log(Level.INFO, "Online server access failed; will do an offline check instead: "+e, e);
          try {
            sessionId = checkOffline();
          } catch (InvalidLicenseException e1) {
            e1.setPossibleToRetry(true);
            throw e1;
          }
        }
      }
      if (params.keepConnectionOpen) getLicenseThread();
      if (!StringUtils.isEmpty(onlineModel.getLicenseKey()))
        params.registration.setLicenseKey(onlineModel.getLicenseKey());
      params.registration.checkLicense();
    }
    return sessionId;
  }

  private void checkLicenseOnServer() throws IOException, InvalidLicenseException {
    sessionId = onlineModel.contactServer(sessionId);
    heartbeat = onlineModel.getHeartbeat();
    OfflineModel offlineModel = new OfflineModel(params, props);
    try {
      offlineModel.cacheLicense(onlineModel.getLicenseKey());
    } catch (BackingStoreException e) {
      log.log(Level.SEVERE, "Could not cache license key to disk", e);
    }
    try {
      offlineModel.checkRegistration(params.requireNetworkOnActivation);
    } catch (InvalidLicenseException e) {
      onlineModel.sendServerDisconnect(sessionId);
      throw e;
    }
  }

  public String getLastResponse() {
    return onlineModel.getLastResponse();
  }

  private String checkOffline() throws InvalidLicenseException {
    OfflineModel offlineModel = new OfflineModel(params, props);
    offlineModel.checkRegistration(params.requireNetworkOnActivation);
    String sessionId = UUID.randomUUID().toString();
    heartbeat = 60*1000;
    return sessionId;
  }



  public void close(final int closeWaitTime) {
    Runnable runnable = new Runnable() {
      public void run() {
        if (!shutdownLicenseThread(closeWaitTime)) {
          sendServerDisconnect(sessionId);
        }
      }
    };
    log.info("Closing LicensePluginModel with timeout "+closeWaitTime);
    if (closeWaitTime == 0) {
      new Thread(runnable, "Close license server connection").start();
    } else {
      try {
        new TimeoutTask().doWithTimeout(runnable, closeWaitTime, "Close license server connection");
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        log.log(Level.INFO, "Thread was interrupted while waiting for license server disconnection");
        // ignore
      }catch (TimeoutException e) {
        log.log(Level.INFO, "Thread timed out while waiting for license server disconnection");
        // ignore
      }
    }
  }

  private void sendServerDisconnect(String sessionId) {
    if ((sessionId != null) && !"demo".equals(sessionId)) {
      onlineModel.sendServerDisconnect(sessionId);
    }
  }

  private void setLicenseError(@Nullable InvalidLicenseException licenseError) {
    params.registration.storeLicenseError(licenseError);
  }

  public Registration getRegistration() {
    return params.registration;
  }

  /**
   * Forces an immediate heartbeat and waits until it has been handled.
   * @throws IOException if interrupted while waiting
   */
  public void forceUpdate() throws IOException, InvalidLicenseException {
    if (!StringUtils.isEmpty(onlineModel.getLicenseKey())) {
      getLicenseThread();
      synchronized(heartbeatLock) {
        heartbeatLock.notifyAll();
        try {
          heartbeatLock.wait();
        } catch (InterruptedException e) {
          throw new IOException("User canceled while waiting to update license limits");
        }
      }
    }
  }


  private KeepAliveThread getLicenseThread() {
    synchronized(LicensePluginModel.class) {
      if(_keepAliveThread == null) {
        _keepAliveThread = new KeepAliveThread();
        _keepAliveThread.start();
      }
      return _keepAliveThread;
    }
  }

  private boolean shutdownLicenseThread(int closeWaitTime) {
    if(_keepAliveThread != null && _keepAliveThread.isAlive()) {
      _keepAliveThread.interrupt();
      try {
        if(closeWaitTime < 0)
          closeWaitTime = 0;
        _keepAliveThread.join(closeWaitTime);
      } catch(InterruptedException e) {
        // Ignore
      }
      _keepAliveThread = null;
      return true;
    } else
      return false;
  }

  public void registrationDidChange() {
    if (onlineModel != null) {
      onlineModel.close(sessionId);
    }
    log.info("Creating new OnlineModel because registration did change");
    onlineModel = new OnlineModel(params);
    sessionId = null;
  }


  public class KeepAliveThread extends Thread {
    private KeepAliveThread() {
      super("LicensePlugin KeepaliveThread "+ productCode +"/"+ sessionId);
      setDaemon(true);
    }


    public void run() {
      log.info("LicensePluginModel: Started heartbeat thread for product " + productCode + " / session " + sessionId);
      synchronized(heartbeatLock) {
        while(true) {
          boolean keepRunning = false;
          try {
            heartbeatLock.wait(heartbeat);
            log.fine("Sending keepalive request");
            onlineModel.contactServer(sessionId);
            heartbeat = onlineModel.getHeartbeat();
            setLicenseError(null);
            keepRunning = true;
          } catch(IOException e) {
            log.log(Level.FINE, "IOException while running heartbeat, will try again in " + heartbeat +
                "ms", e);
            keepRunning = true;
          } catch(InvalidLicenseException e) {
            setLicenseError(e);
          } catch(InterruptedException e) {
            log.info("heartbeat thread was interrupted; exiting");
          } catch(Exception e) {
            log.log(Level.SEVERE, "Unexpected exception while sending heartbeat: " + e.toString() +
                ", cancelling heartbeat thread", e);
          }
          if (!keepRunning) {
            // Invalid license, interruption or unexpected error: leave the server and stop.
            try {
              onlineModel.sendServerDisconnect(sessionId);
            } catch(Exception e) {
              log.log(Level.WARNING, "Failed to send license server disconnect message", e);
            }
            heartbeatLock.notifyAll();
            break;
          }
          // Avoid busy-looping if for some reason the server is sending us really small heartbeats.
          heartbeat = Math.max(heartbeat, 30000);
          // Wake up anyone waiting in forceUpdate.
          heartbeatLock.notifyAll();
        } // while(true)
      }
      log.info("LicensePluginModel: Finished heartbeat thread for product " + productCode + " / session " + sessionId);
    }


  } // KeepAliveThread



    
    public static void addOfflineOrderId(Integer offlineOrderId) {
	offlineOrderIds.add(offlineOrderId);
    }
    
    public void setOfflineOrderIds(Set<Integer> orderIDs) {
	offlineOrderIds.clear();
	offlineOrderIds.addAll(orderIDs);
    }


  static {
    addOfflineOrderId(36299); // FMPP Elements
    addOfflineOrderId(57798); // Avery Viewer
    addOfflineOrderId(59082); // Avery Designer
    addOfflineOrderId(63837); // Signature Pro Viewer
    addOfflineOrderId(63838); // Signature Pro Workstation
    addOfflineOrderId(63839); // Signature Pro Network
    addOfflineOrderId(63840); // Signature Pro Workgroup
    addOfflineOrderId(63841); // Signature Pro Plugin
    addOfflineOrderId(53734); // DataExtract
    addOfflineOrderId(0);     // Template for OrderID 0
    addOfflineOrderId(62527);
    addOfflineOrderId(61277);
    addOfflineOrderId(64887);
    addOfflineOrderId(40024);
    addOfflineOrderId(11086);
    addOfflineOrderId(14155);
    addOfflineOrderId(65782);
    addOfflineOrderId(37554);
    addOfflineOrderId(52218);
    addOfflineOrderId(63933);
    addOfflineOrderId(63934);
    addOfflineOrderId(67398);
    addOfflineOrderId(34459);
    addOfflineOrderId(63189);
    addOfflineOrderId(67720);
    addOfflineOrderId(44160);
    addOfflineOrderId(67534);
    addOfflineOrderId(69277);
    addOfflineOrderId(69753);
    addOfflineOrderId(67028);
    addOfflineOrderId(44711);
	addOfflineOrderId(58866); // FMPP Elements
    addOfflineOrderId(88304); // Transporter Filemaker
	addOfflineOrderId(62308); // FMBT3
	addOfflineOrderId(8988);  // PH7
  addOfflineOrderId(54680); // FMBT4
  addOfflineOrderId(55067); // PH8
  addOfflineOrderId(70510); // XL FMBT4
  addOfflineOrderId(74861); // FMBT5
  addOfflineOrderId(76455); // PH9
  addOfflineOrderId(81505); // NetSuite Connect
  addOfflineOrderId(78534); // PE15
  addOfflineOrderId(77030); // CM15.5
  addOfflineOrderId(77819); // DCM15.5
  addOfflineOrderId(73810); // BCM1
  addOfflineOrderId(80394); // Document Assembly Plugin
  addOfflineOrderId(34835); // FM Barcode
  addOfflineOrderId(81300); // Sharepoint for FileMaker 2
  addOfflineOrderId(82645); // Sharepoint for FileMaker 2 XL
  addOfflineOrderId(83159); // PE15.5
  addOfflineOrderId(79272); // PM16
  addOfflineOrderId(83537); // Mail Chimp Connect
  addOfflineOrderId(72594); // FMC5
  addOfflineOrderId(85731); // NetSuite Connect 15
  addOfflineOrderId(59767); // NetSuite Shopping Cart 2 Dynamic
  addOfflineOrderId(85650); // SQL Connect3 (Data importer for FMP15)
  addOfflineOrderId(42751); // NetSuite Connect 3 for FileMaker
  addOfflineOrderId(86744); // NetSuite Connect 3 for FileMaker
  addOfflineOrderId(44160); // PM16 (dupe orderid actually used during order)
  addOfflineOrderId(90976); // Mail Chimp Connect
  addOfflineOrderId(91561); // Mail Chimp Sender
  addOfflineOrderId(90283); // BCM 2.0
  addOfflineOrderId(92961); // Product Email Management
  addOfflineOrderId(90392); // PE17
  addOfflineOrderId(86019); // PE16
  addOfflineOrderId(64238); // PM17
  addOfflineOrderId(90253); // Document Assembly 3 Plugin
  addOfflineOrderId(93889); // PM 17
  addOfflineOrderId(96865); // FileMaker LeaveMask
  addOfflineOrderId(95188); // NetSuite Connect 16
  addOfflineOrderId(99189); // BCM2
  addOfflineOrderId(99231); // QuickShip2
  addOfflineOrderId(99468); // NSC2
  addOfflineOrderId(100007); // FFC3
  addOfflineOrderId(100009); // NSC3
  addOfflineOrderId(106873); // StreetTalk
  addOfflineOrderId(107378); // PE18
  addOfflineOrderId(107026); // Vendor Central
  addOfflineOrderId(107635); // PM18
  addOfflineOrderId(109124); // Email Extractor 18
  addOfflineOrderId(110328); // Text Extractor 18
  addOfflineOrderId(111580); // PM18 w/Send & WebConnect OEM orderid
  addOfflineOrderId(107551); // NetSuite Connect 4
  addOfflineOrderId(111554); // NetSuite Connect for FileMaker Pro 4.0
  addOfflineOrderId(113036); // Signature Pro Automated Signer
  addOfflineOrderId(107284); // Form XL
  addOfflineOrderId(101060); // Barcode Connect
  addOfflineOrderId(106019); // NetSuite Excel Wizard
  addOfflineOrderId(113365); // Sharepoint for FileMaker 3
  addOfflineOrderId(114338); // ESP4
  addOfflineOrderId(114591); // WooCommerce Filemaker Integration
  addOfflineOrderId(111300); // Salesforce Connect 18
  addOfflineOrderId(114947); // Data Importer 18 for FileMaker Advanced Plugin
  addOfflineOrderId(114186);  //PM18 with Send (OEM)
  addOfflineOrderId(115622);  //ESP5
  addOfflineOrderId(112188);  //Barcode Scanner DLL
  addOfflineOrderId(113804);  //Getbill
  addOfflineOrderId(117677);  //Book Connect 18
  addOfflineOrderId(117968); // Inventory Connect 18 v1
  addOfflineOrderId(107428); // Inventory Connect 18 v2
  addOfflineOrderId(119296);  // FmPortal2 for FmPro
  addOfflineOrderId(119417);  // PE5 nz
  addOfflineOrderId(119418);  //PE 5 us
  addOfflineOrderId(116217);  //Calendar Connect
  addOfflineOrderId(117161);  //Email Extractor FileMaker
  addOfflineOrderId(100112);  //Salesforce Connect Advanced
  addOfflineOrderId(121254);  //AWCM3
  addOfflineOrderId(106328);  //QuickShip3
  addOfflineOrderId(107653);  //Data Marker
  addOfflineOrderId(122398);  //Loop Connect
  addOfflineOrderId(105151);  //FMS PS 4
  addOfflineOrderId(107365);  //Email Extractor Black and white sheet 
  addOfflineOrderId(122947);  //DM2z
  addOfflineOrderId(122971);  //Mini Xe
  addOfflineOrderId(125356);  //ESP 10 z
  addOfflineOrderId(124776);  //Pro Performance Monitor
  addOfflineOrderId(123931);  //Pro Encrypt
  addOfflineOrderId(124776);  //Pro Performance Monitor
  addOfflineOrderId(123931);  //Pro Encrypt
  addOfflineOrderId(127258);  //PM20
  addOfflineOrderId(127416);  //Docx Engine plugin
  addOfflineOrderId(123323);  //Trigga
  addOfflineOrderId(129462);  //Multi Line Filemaker Plugin
  addOfflineOrderId(104195);  //Word Extractor Advanced 18
  addOfflineOrderId(130279);  //Product Management Sharing
  }
}
