/*
 * Discovers WhisperLink devices over Bluetooth and tells known Bluetooth peers when local services
 * are added or removed. start and stop register this object as a listener on the Bluetooth
 * connection manager. Its callbacks (deviceFound, discoveryStopped, setEnabled) feed a
 * DiscoveryQueue, whose own worker thread exchanges services with each found device, reports the
 * results to the DescriptionProvider, and retries failures. Local service changes are pushed by
 * short-lived threads to each known remote device that has a "bt" route, through that device's
 * device manager. initialize must run first, because it creates the queue and obtains the
 * btManager that most methods lock on; provider is set only in start.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.bluetooth.BluetoothDevice;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.port.android.transport.BluetoothConnectionManager;
import com.amazon.whisperlink.port.android.transport.TBluetoothSocketFactory;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.thrift.TException;

public class AndroidBluetoothExplorer implements Explorer, BluetoothConnectionManager.BTListener {

  private static final String TAG = "AndroidBluetoothExplorer";
  /**
   * Guards start and stop so the listener is registered or deregistered once per transition; both
   * methods are synchronized on this object.
   */
  private boolean started;
  /**
   * Created in initialize; it buffers devices reported during a search until their services have
   * been fetched.
   */
  private DiscoveryQueue discoveryQueue;
  /**
   * Receives found and lost devices and services, and search and discoverable completion. It is
   * assigned only in start, so callbacks that use it rely on start having run.
   */
  private DescriptionProvider provider;
  /**
   * Obtained from the Bluetooth channel's socket factory in initialize, and used as the lock
   * around every adapter and listener call in this class.
   */
  private BluetoothConnectionManager btManager;

  /**
   * Registers as a listener only on the first call while stopped; a repeated call keeps the
   * provider from the first call.
   */
  @Override
  public synchronized void start(
      DescriptionProvider descriptionProvider, Registrar.Iface reg, ServiceUpdate serviceUpdate)
      throws NotSupportedException {
    if (!started) {
      // Listener and adapter calls are serialized on btManager, the same lock taken by search,
      // stopSearch and the discoverable methods.
      synchronized (btManager) {
        btManager.registerListener(this);
      }
      this.provider = descriptionProvider;
      started = true;
    }
  }

  /**
   * Only deregisters the listener; the discovery queue and any running adapter search are left as
   * they are.
   */
  @Override
  public synchronized void stop(boolean explorerOnly) {
    if (started) {
      synchronized (btManager) {
        btManager.deregisterListener(this);
      }
      started = false;
    }
  }

  /**
   * The same "bt" key is used as the route key and transport when contacting peers below.
   */
  @Override
  public String getExplorerIdentifier() {
    return "bt";
  }

  @Override
  public String[] getAssociatedTransportIdentifiers() {
    return new String[] {"bt"};
  }

  @Override
  public void makeDiscoverable() {
    synchronized (btManager) {
      // Discoverability is requested only when the manager is not already discoverable.
      if (!btManager.isDiscoverable()) {
        btManager.setDiscoverable();
      }
    }
  }

  @Override
  public boolean isDiscoverable() {
    synchronized (btManager) {
      return (btManager.isDiscoverable());
    }
  }

  @Override
  public void stopDiscoverable() {}

  /**
   * Each call begins a new queue session, so devices tried in earlier searches can be queued
   * again, and then starts adapter discovery unless a search is already running.
   */
  @Override
  public void search(boolean accountOnly) {
    Log.perf(
        TAG,
        "BlueToothE2E_Discovery",
        "Perf Logging",
        Log.LogHandler.PerfIndicator.START);
    synchronized (btManager) {
        // newSession runs before the isSearching check, so even a repeated search resets the tried
        // list and cancels a pending timer poke.
        discoveryQueue.newSession();
        if (!btManager.isSearching()) {
            if (! btManager.getBluetoothAdapter().startDiscovery()) {
                // Winding down at once means the provider still receives searchComplete when
                // discovery cannot start.
                stopSearch();
                Log.error(TAG, "Failed to start Bluetooth discovery.");
            }
        }
    }
  }

  /**
   * Cancels adapter discovery, stops the queue worker and reports searchComplete to the provider,
   * even when no search was running.
   */
  @Override
  public void stopSearch() {
    synchronized (btManager) {
        if (btManager.isSearching()) {
            if (!btManager.getBluetoothAdapter().cancelDiscovery()) {
                Log.error(TAG, "Failed to stop Bluetooth discovery.");
            }
        }
        if (discoveryQueue.isRunning()) {
            // stop clears running and wakes the worker so that it leaves its loop.
            discoveryQueue.stop();
        }
        provider.searchComplete(this);
    }
  }

  /**
   * Each call starts a new unpooled thread, so updates for several services run concurrently and
   * in no fixed order.
   */
  private void runInWorker(Runnable r) {
    Thread t = new Thread(r);
    t.start();
  }

  @Override
  public void addDiscoveryRecord(final Description description) {
    runInWorker(
        new Runnable() {

          @Override
          public void run() {
            Description deviceManagerService =
                WhisperLinkUtil.getDeviceManagerServiceDescription();
            // Stays null when the registrar lookup throws, which ends the worker below.
            List<Device> devices = null;
            // Retrieve all known devices offering the device manager service from Registrar.
            Connection<Registrar.Iface, Registrar.Client> regConnection = null;
            try {
              regConnection =
                  WhisperLinkUtil.getRegistrarConnection();
              devices =
                  regConnection
                      .getClient()
                      .getKnownDevices(new SimpleFilter.ServiceIdFilter(deviceManagerService.sid));
            } catch (Exception e) {
              Log.error(
                  TAG, "Exception when gettign known devices from registrar :", e);
            } finally {
              // The registrar connection is closed before any peer is contacted.
              if (regConnection != null) {
                regConnection.close();
              }
            }

            if (devices == null) {
              Log.info(TAG, "known devices null");
              return;
            }

            List<Description> services = new ArrayList<Description>();
            services.add(description);
            // The local device is sent as the owner of the added service in every peer call.
            Device local = WhisperLinkUtil.getLocalDevice(true);
            for (Device device : devices) {
              if (WhisperLinkUtil.isLocalDevice(device)) {
                continue;
              }
              // Only peers with a "bt" route are contacted, because the connection below is opened
              // on the "bt" transport alone.
              if (device.routes == null || !device.routes.containsKey("bt")) {
                Log.debug(
                    TAG,
                    "No BT route to device :" + device.uuid + ": skipping service addition update.");
                continue;
              }
              Connection<DeviceManager.Iface, DeviceManager.Client> conn = null;
              try {
                conn =
                    new Connection<DeviceManager.Iface, DeviceManager.Client>(
                        device, deviceManagerService, new DeviceManager.Client.Factory());
                DeviceManager.Iface dm = conn.connect("bt");
                // Update remote devices's device Manager with this new
                // service added on this device.
                dm.remoteServicesFound(local, services, getExplorerIdentifier());
              } catch (Exception e) {
                Log.error(TAG, "Exception when calling device manager service :", e);
              } finally {
                if (conn != null) {
                  conn.close();
                }
              }
            }
          }
        });
  }

  @Override
  public void reAnnounceDiscoveryRecords(
      final ServiceUpdate serviceUpdate, final boolean updateDeviceInfo) {
    // Resends the update exactly as announceDiscoveryRecords does; updateDeviceInfo does not
    // change what is sent.
    announceDiscoveryRecords(serviceUpdate);
  }

  /**
   * Pushes the local services added and removed since the last announcement to the known
   * Bluetooth peers.
   */
  @Override
  public void announceDiscoveryRecords(ServiceUpdate serviceUpdate) {
    // Each added service gets its own thread and its own registrar lookup. For example, 2 added
    // and 1 removed with 3 Bluetooth peers gives 3 threads and 9 device manager calls.
    for (Description added : serviceUpdate.addedServices) {
      addDiscoveryRecord(added);
    }
    for (String removedSid : serviceUpdate.removedSids) {
      // Only the sid of a removed service is known, so peers receive a Description that carries
      // just that sid.
      removeDiscoveryRecord(new Description().setSid(removedSid));
    }
  }

  @Override
  public void removeDiscoveryRecord(final Description description) {
    runInWorker(
        new Runnable() {

          @Override
          public void run() {
            Description deviceManagerService =
                WhisperLinkUtil.getDeviceManagerServiceDescription();
            List<Device> devices = null;
            // Retrieve all known devices offering the device manager service from Registrar.
            Connection<Registrar.Iface, Registrar.Client> regConnection = null;
            try {
              regConnection =
                  WhisperLinkUtil.getRegistrarConnection();
              devices =
                  regConnection
                      .getClient()
                      .getKnownDevices(new SimpleFilter.ServiceIdFilter(deviceManagerService.sid));
            } catch (Exception e) {
              Log.error(
                  TAG, "Exception when getting known devices from registrar :", e);
            } finally {
              if (regConnection != null) {
                regConnection.close();
              }
            }

            if (devices != null) {
              List<Description> services = new ArrayList<Description>();
              services.add(description);

              // The local device is sent as the device that no longer offers the service.
              Device local = WhisperLinkUtil.getLocalDevice(true);
              for (Device device : devices) {
                if (WhisperLinkUtil.isLocalDevice(device)) {
                  continue;
                }
                if (device.routes == null || !device.routes.containsKey("bt")) {
                  Log.debug(
                      TAG,
                      "No BT route to device :" + device.uuid + ": skipping service deletion update.");
                  continue;
                }
                Connection<DeviceManager.Iface, DeviceManager.Client> conn = null;
                try {
                  conn =
                      new Connection<DeviceManager.Iface, DeviceManager.Client>(
                          device, deviceManagerService, new DeviceManager.Client.Factory());
                  DeviceManager.Iface dm = conn.connect("bt");
                  // Update remote devices's device Manager with this
                  // service removed from this device.
                  dm.remoteServicesLost(local, services, getExplorerIdentifier());
                } catch (Exception e) {
                  // The error names the peer, since one failing device does not stop updates to
                  // the rest.
                  Log.error(
                      TAG, "Exception when calling device manager service on :"
                              + WhisperLinkUtil.printDeviceUuid(device),
                      e);
                } finally {
                  if (conn != null) {
                    conn.close();
                  }
                }
              }
            }
          }
        });
  }

  @Override
  public boolean isExplorerPrivate() {
    return false;
  }

  /**
   * Turning Bluetooth off is handled like the end of discovery: the provider is told and the queue
   * is woken. Turning it on does nothing here.
   */
  public void setEnabled(boolean state) {
    if (!state) {
      discoveryStopped();
    }
  }

  public void connected(boolean state, BluetoothDevice device) {
    return;
  }

  @Override
  public void clearDiscoveredCache() {}

  /**
   * Called for each device seen during adapter discovery; duplicates within a session are dropped
   * by DiscoveryQueue.add.
   */
  public void deviceFound(BluetoothDevice device) {
    Log.perf(
        TAG,
        "BlueTooth_Discovery_Device",
        "Perf Logging",
        Log.LogHandler.PerfIndicator.START);

    discoveryQueue.add(device);
  }

  public void discoveryStarted() {}

  /**
   * Pokes the queue so that devices found so far are processed now instead of after the 5 s
   * found-device timer.
   */
  public void discoveryStopped() {
    provider.discoverableComplete(this);
    discoveryQueue.poke();
  }

  @Override
  public boolean isEnabled() {
    synchronized (btManager) {
      return (this.btManager.isEnabled());
    }
  }

  public void discoverableFinished() {
    stopDiscoverable();
  }

    /**
     * Tracks how many times service discovery on a device has been tried.
     */
    private static class DeviceRetries {
        /**
         * Identity of the entry; equals compares devices by address.
         */
        private final BluetoothDevice device;
        /**
         * Counts failed attempts, including the first; the run loop creates entries with 1 after a
         * first failure.
         */
        private int numRetries;

        public DeviceRetries(BluetoothDevice device, int numRetries) {
            this.device = device;
            this.numRetries = numRetries;
        }

        /**
         * Equal when both devices have the same non-null address, or when both devices are null. A
         * non-null device with a null address never equals anything.
         */
        @Override
        public boolean equals(Object obj) {
            boolean result = false;

            if (obj instanceof DeviceRetries) {
                DeviceRetries other = (DeviceRetries) obj;
                if ((device != null && other.device != null &&
                        device.getAddress() != null &&
                        device.getAddress().equals(other.device.getAddress())) ||
                        (device == null && other.device == null)) {
                    result = true;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            return device != null ? device.hashCode() : 0;
        }

        public int getNumRetries() {
            return numRetries;
        }

        public void incrementRetries() {
            numRetries++;
        }

        public BluetoothDevice getDevice() {
            return device;
        }
    }

  /**
   * This first tries to get all services from the devices in the queue.
   * Then once the queue is empty (list size 0) we try to process the failed
   * devices. First device in the failed list is processed and if it fails it
   * is added back to the end of the list until MAX_RETRIES_FOR_SERVICE_DISCOVERY is reached.
   */
  private class DiscoveryQueue implements Runnable {

    /**
     * Total wait per retry round, split across the failed devices. With 4 failed devices each
     * retry waits 1000 / 4 = 250 ms, so a round takes about 1 s.
     */
    private static final long MIN_RETRY_INTERVAL = 1000L;
    /**
     * A device gets at most 3 attempts. After the first failure the count is 1, after one failed
     * retry it is 2 and the device is requeued, and after a second failed retry it is 3 and the
     * device is dropped.
     */
    private static final int MAX_RETRIES_FOR_SERVICE_DISCOVERY = 3;
    /**
     * Delay in ms after the most recent newly queued device before the timer pokes the queue.
     */
    private static final int FOUND_DEVICE_TIMEOUT = 5000;
    /**
     * Devices awaiting their first attempt, taken in arrival order.
     */
    List<BluetoothDevice> queue = new ArrayList<BluetoothDevice>();
    /**
     * Devices queued in the current session; add checks it with contains so that a device found
     * again is not queued twice.
     */
    List<BluetoothDevice> triedConnection = new ArrayList<BluetoothDevice>();
    /**
     * Devices whose attempt failed; they are retried round-robin only once queue is empty.
     */
    List<DeviceRetries> failedDevices = new ArrayList<>();
    /**
     * Volatile because run and isRunning read it without holding the queue lock.
     */
    volatile boolean running = false;
    /**
     * Only the thread stored here keeps looping in run.
     */
    volatile Thread worker = null;
    /**
     * At most one pending poke; replacing it cancels the previous one.
     */
    TimerTask task = null;
    Timer foundDeviceTimer = new Timer();

    DiscoveryQueue() {}

    /**
     * Null devices are rejected and devices already tried this session are ignored. Each new
     * device restarts the 5 s timer, so processing starts 5 s after the last new device, or
     * earlier if discoveryStopped pokes first.
     */
    synchronized void add(BluetoothDevice d) {
      if (d == null) {
        Log.warning(TAG, "Cannot add null device to queue");
        return;
      }
      Log.debug(TAG, "Trying to add device with MAC :" + d.getAddress());
      boolean added = false;
      if (!triedConnection.contains(d)) {
        queue.add(d);
        triedConnection.add(d);
        added = true;
      }
      // If a device was added, restart the timer that pokes the queue.
      if (added) {
        if (task != null) {
          task.cancel();
        }
        task = new TimerTask() {
          @Override
          public void run() {
            synchronized (DiscoveryQueue.this) {
              poke();
            }
          }
        };
        foundDeviceTimer.schedule(task, FOUND_DEVICE_TIMEOUT);
      }
    }

    /**
     * Only the tried list and the pending poke are reset; devices still in queue or failedDevices
     * carry into the new session.
     */
    synchronized void newSession() {
      triedConnection.clear();
      // Cancel any pending poke left from the previous session.
      if (task != null) {
        task.cancel();
      }
    }

    /**
     * Starts a worker when none is running; otherwise wakes the worker from its wait in run.
     */
    synchronized void poke() {
      if (!running) {
        this.running = true;
        // A worker left from before a stop ends at its next turn; this one takes over.
        worker = new Thread(this);
        worker.start();
      } else {
        this.notifyAll();
      }
    }

    /**
     * Unsynchronized read that relies on running being volatile.
     */
    boolean isRunning() {
      return this.running;
    }

  synchronized void stop() {
      this.running = false;
      if (task != null) {
          task.cancel();
      }
      this.notifyAll();
  }

    /**
     * Each turn takes the first queued device, cancels adapter discovery and fetches its services;
     * a failure moves the device to failedDevices with count 1. When the queue is empty, it works
     * through the failed list until that list empties, then waits with no timeout for poke or
     * stop.
     */
    @Override
    public void run() {
        // After a stop followed by a poke, the new thread becomes the worker, so an older thread
        // exits at this check even though running is true again.
        while (running && worker == Thread.currentThread()) {
            // Remove first or retry with a failed device
            BluetoothDevice device;
            synchronized (this) {
                Log.debug(TAG, "Starting processing. Discovery Queue size :"
                        + queue.size());
                if (queue.size() == 0) {
                    // This loop does not check running, and getServicesFrom runs here with the
                    // queue lock held. add, poke and stop get the lock only while the loop waits,
                    // and stop takes effect once the failed list is empty.
                    while (failedDevices.size() > 0) {
                        // Spread the retry interval over the failed devices; the wait, unlike a
                        // sleep, lets add, poke and stop in meanwhile
                        long waitTime = MIN_RETRY_INTERVAL / failedDevices.size();
                        try {
                            this.wait(waitTime);
                        } catch (InterruptedException e) {
                            Log.debug(TAG, "Interrupted", e);
                        }

                        // Removing from the front and appending failures at the end gives
                        // round-robin retries.
                        DeviceRetries failedDevice = failedDevices.remove(0);
                        boolean success = getServicesFrom(failedDevice.getDevice());
                        if (!success) {
                            failedDevice.incrementRetries();
                            // Try next device in failed lists, if still more retries place in queue to try again.
                            if (failedDevice.getNumRetries() < MAX_RETRIES_FOR_SERVICE_DISCOVERY) {
                                failedDevices.add(failedDevice);
                            } else {
                                // Remove from tried connections in order to get another shot later.
                                Log.debug(TAG, "Removing the device from tried devices to give it another chance");
                                // With the device dropped from triedConnection, a later
                                // deviceFound in the same session can queue it again.
                                triedConnection.remove(failedDevice.getDevice());
                            }
                        }
                    }
                    Log.perf(
                            TAG,
                            "BlueToothE2E_Discovery",
                            "Perf Logging",
                            Log.LogHandler.PerfIndicator.END);
                    try {
                        // Woken by poke (from the found-device timer, discoveryStopped or
                        // setEnabled(false)) or by stop; continue then rechecks running and
                        // worker.
                        this.wait();
                    } catch (InterruptedException e) {
                        Log.debug(TAG, "Interrupted", e);
                    }
                    continue;
                }
                device = queue.remove(0);
            } // end sync

            try {
                // We have to cancel discovery before connecting to devices
                Log.info(TAG, "Cancelling discovery before connecting to devices.");
                // Adapter discovery is cancelled before each first connection attempt.
                btManager.getBluetoothAdapter().cancelDiscovery();

                boolean success = getServicesFrom(device);

                if (!success) {
                    synchronized (this) {
                        // A new failure is retried only after the queue has emptied.
                        failedDevices.add(new DeviceRetries(device, 1));
                    }
                }
            } catch (Exception e) {
                // A device whose attempt throws is logged and not added to failedDevices, so it is
                // not retried in this session.
                Log.error(TAG, "Failed to discover services on Bluetooth device: "
                        + device.getName(), e);
            }
        }
    }

    /**
     * Builds a route from the device's MAC address, exchanges services over "bt", and reports the
     * remote device and then each of its services. A null exchange result counts as failure.
     */
    private boolean getServicesFrom(BluetoothDevice device) {
        Log.debug(TAG, "Getting services from :" + device.getAddress());
        Route route = RouteUtil.createRouteWithMacAddr(device.getAddress());
        DeviceServices deviceServices =
                DiscoveryUtil.exchangeServicesAndGetUuid(
                        "bt", route, AndroidBluetoothExplorer.this);
        boolean serviceFound = false;
        Log.perf(
                TAG,
                "BlueTooth_Discovery_Device",
                "Perf Logging",
                Log.LogHandler.PerfIndicator.END);
        // Report the discovered device and its services to the provider
        if (deviceServices != null) {
            serviceFound = true;
            Device remoteDevice = deviceServices.getDevice();
            provider.deviceFound(AndroidBluetoothExplorer.this, remoteDevice);
            for (Description d : deviceServices.getServices()) {
                provider.serviceFound(AndroidBluetoothExplorer.this, d, remoteDevice);
            }
        }
        return serviceFound;
    }
  }

  /**
   * Must run before start, because start locks btManager, which is null until this sets it. Throws
   * RuntimeException when the platform has no "bt" external channel.
   */
  @Override
  public synchronized void initialize(Object object) {
    discoveryQueue = new DiscoveryQueue();
    // Ask the Bluetooth channel setup.
    TBluetoothSocketFactory factory =
        (TBluetoothSocketFactory) (PlatformCoreManager.getPlatform().getExternalChannel("bt"));
    if (factory == null) {
      throw new RuntimeException("BT channel not setup.");
    }
    this.btManager = factory.getCommunicationManager();
    started = false;
  }

  @Override
  public void onNetworkConnected(String transport) {
    return;
  }

  /**
   * Asks the registrar for known devices with a null filter and reports every non-local device as
   * lost, without checking its routes. A TException is logged and nothing further is reported.
   */
  @Override
  public void onNetworkDisconnected(String transport) {
    // When BT is disconnected, check list of known devices and notify device lost to provider.
    RegistrarService reg = PlatformCoreManager.getPlatform().getRegistrar();
    try {
      List<Device> knownDevices = reg.getKnownDevices(null);
      for (Device d : knownDevices) {
        if (!WhisperLinkUtil.isLocalDevice(d)) {
          provider.deviceLost(AndroidBluetoothExplorer.this, d);
        }
      }
    } catch (TException e) {
      Log.warning(
          TAG,
          "Exception when connecting to registrar for searching",
          e);
    }
  }
}
