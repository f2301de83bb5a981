/*
 * Builds the Android core platform and decides which discovery and DIAL parts it runs. The
 * constructor matches `Build.DEVICE` against each core feature's device filter and keeps the
 * matching features. The create methods then combine those flags with the inherited platform
 * features to choose which explorers, services and internal channels to build. Each explorer or
 * service is stored in a map under its identifier and initialized with the Android context before
 * the map is returned. The class also serves as its own `DialServer` feature and supplies the SSL
 * parameters and key and trust managers through a `PasswordProvider`.
 */
package com.amazon.whisperlink.core.android;

import android.os.Build;

import com.amazon.whisperlink.cds.android.explorers.WhisperCastExplorer;
import com.amazon.whisperlink.core.activity.ActivityProviderService;
import com.amazon.whisperlink.core.activity.ActivityRegistrarService;
import com.amazon.whisperlink.core.android.explorers.AndroidMdnsExplorer;
import com.amazon.whisperlink.core.android.explorers.CloudExplorer;
import com.amazon.whisperlink.core.android.explorers.DialDeviceExplorer;
import com.amazon.whisperlink.core.android.feature.DialServer;
import com.amazon.whisperlink.core.eventnotifier.PropertyBrokerService;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreInitializer;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.platform.AndroidPlatformContext;
import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.platform.PlatformFeature;
import com.amazon.whisperlink.platform.PlatformFeatureFilter;
import com.amazon.whisperlink.platform.PlatformInitializerImpl;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.AmazonAndroidPlatform;
import com.amazon.whisperlink.port.android.SecurityManagerFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWpObjectCacheChannelFactory;
import com.amazon.whisperlink.transport.WPSSLTransportParameters;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

public class PlatformCoreInitializerImpl extends PlatformInitializerImpl implements PlatformCoreInitializer<AmazonAndroidPlatform>, DialServer {
  private static final String TAG = "PlatformCoreInitializerImpl";
  private static final String dialAction = "com.amazon.intent.action.WHATS_NEXT";
  private static final String dialCategory = "android.intent.category.HOME";
  /**
   * Starts empty and is filled only in the constructor. `supportsDialServices` and
   * `createExplorers` read it afterwards.
   */
  EnumSet<SubPlatformCoreFeature> enabledPlatformCoreFeatures = EnumSet.noneOf(SubPlatformCoreFeature.class);
  
  public PlatformCoreInitializerImpl(AndroidPlatformContext platformContext) {
    super(platformContext, new PlatformFactory() {
      public AmazonAndroidPlatform createPlatform() {
        return new AmazonAndroidCorePlatform();
      }
    });
    SubPlatformCoreFeature[] coreFeatures = SubPlatformCoreFeature.values();
    int featureCount = coreFeatures.length;
    
    // Each constant is tested against the device name. For example, on "bueller" DIAL_SERVER
    // matches, DIAL_DISCOVERY does not because its filter excludes "bueller", and
    // MIRRORING_DISCOVERY does because it excludes only "jem" and "soho".
    for(int i = 0; i < featureCount; ++i) {
      SubPlatformCoreFeature coreFeature = coreFeatures[i];
      if (coreFeature.isEnabledOnPlatform(Build.DEVICE)) {
        this.enabledPlatformCoreFeatures.add(coreFeature);
      }
    }
    
  }
  
  /**
   * True only on devices that match the DIAL_SERVER filter, which are "bueller" or "montoya".
   */
  public boolean supportsDialServices() {
    return this.enabledPlatformCoreFeatures.contains(SubPlatformCoreFeature.DIAL_SERVER);
  }
  
  public String getDialServerDetailsAction() {
    return dialAction;
  }
  
  public String getDialServerDetailsCategory() {
    return dialCategory;
  }
  
  /**
   * The map key comes from the explorer itself, so a second explorer with the same identifier
   * replaces the earlier entry. The explorer is initialized with the inherited Android context as
   * soon as it is stored.
   */
  private void addAndInitializeExplorer(Map<String, Explorer> map, Explorer explorer) {
    map.put(explorer.getExplorerIdentifier(), explorer);
    explorer.initialize(this.androidContext);
  }
  
  /**
   * The mDNS explorer is added on every device. The cloud explorer depends on the inherited TCOMM
   * flag, and the cast and DIAL explorers depend on this class's core flags. On a "bueller" device
   * the result is mDNS and cast, plus cloud when TCOMM is on, but no DIAL device explorer.
   */
  public Map<String, Explorer> createExplorers() {
    Map<String, Explorer> explorers = new HashMap();
    this.addAndInitializeExplorer(explorers, new AndroidMdnsExplorer());
    if (this.enabledPlatformFeatures.contains(PlatformInitializerImpl.SubPlatformFeature.TCOMM)) {
      this.addAndInitializeExplorer(explorers, new CloudExplorer());
    }
    
    if (this.enabledPlatformCoreFeatures.contains(SubPlatformCoreFeature.MIRRORING_DISCOVERY)) {
      this.addAndInitializeExplorer(explorers, new WhisperCastExplorer());
    }
    
    if (this.enabledPlatformCoreFeatures.contains(SubPlatformCoreFeature.DIAL_DISCOVERY)) {
      this.addAndInitializeExplorer(explorers, new DialDeviceExplorer());
    }
    
    return explorers;
  }
  
  /**
   * Services are keyed by the service id taken from their description, so two services with the
   * same id would leave only the last one.
   */
  private void addAndInitializeService(Map<String, DefaultSystemService> map, DefaultSystemService service) {
    map.put(service.getDescription().getSid(), service);
    service.initialize(this.androidContext);
  }
  
  /**
   * All three services are built on every device, and each is initialized in the order listed.
   */
  public Map<String, DefaultSystemService> createServices() {
    Map<String, DefaultSystemService> services = new HashMap();
    this.addAndInitializeService(services, new ActivityRegistrarService());
    this.addAndInitializeService(services, new ActivityProviderService());
    this.addAndInitializeService(services, new PropertyBrokerService());
    return services;
  }
  
  public Map<String, TInternalCommunicationChannelFactory> createInternalChannels() {
    // Starts from the superclass's channel map so the inherited channels stay, then adds the
    // object-cache channel factory.
    Map<String, TInternalCommunicationChannelFactory> channels = super.createInternalChannels();
    this.addAndInitializeInternalChannel(channels, new TWpObjectCacheChannelFactory());
    return channels;
  }
  
  public PlatformManager getNonInitializedPlatformManager() {
    return new PlatformCoreManager();
  }
  
  public <F extends PlatformFeature> boolean supportsFeature(Class<F> feature) {
    // Only the `DialServer` feature class is reported as supported; any other feature class gives
    // false.
    return DialServer.class.equals(feature);
  }
  
  public <F extends PlatformFeature> F getFeature(Class<F> feature) {
    // Returns this instance as the requested type, and it implements `DialServer`, the one feature
    // `supportsFeature` accepts.
    return (F) this;
  }
  
  public PasswordProvider getPasswordProvider() {
    // Each call returns a new provider, and each `getSSLParams` call builds new parameters. These
    // use a BKS trust store, the default `KeyManagerFactory` algorithm and a single AES-256 cipher
    // suite. Key and trust managers come from the `SecurityManagerFactory` instance.
    return new PasswordProvider() {
      public WPSSLTransportParameters getSSLParams() {
        WPSSLTransportParameters sslParams = new WPSSLTransportParameters();
        sslParams.setKeyStore("password");
        sslParams.setTrustStore("password", KeyManagerFactory.getDefaultAlgorithm(), "BKS");
        sslParams.setCipherSuites(new String[]{"TLS_RSA_WITH_AES_256_CBC_SHA"});
        return sslParams;
      }
      
      public KeyManager[] getKeyManagers() {
        return SecurityManagerFactory.getInstance().getKeyManagers();
      }
      
      public TrustManager[] getTrustManagers() {
        return SecurityManagerFactory.getInstance().getTrustManagers();
      }
    };
  }
  
  /**
   * Each constant carries a filter over the device name. DIAL_DISCOVERY excludes both DIAL_SERVER
   * devices, so no device gets both, and "jem" and "soho" get neither.
   */
  private enum SubPlatformCoreFeature {
    MIRRORING_DISCOVERY(PlatformFeatureFilter.and(new PlatformFeatureFilter[]{PlatformFeatureFilter.isNot("jem"), PlatformFeatureFilter.isNot("soho")})),
    DIAL_DISCOVERY(PlatformFeatureFilter.and(new PlatformFeatureFilter[]{PlatformFeatureFilter.isNot("jem"), PlatformFeatureFilter.isNot("soho"), PlatformFeatureFilter.isNot("bueller"), PlatformFeatureFilter.isNot("montoya")})),
    DIAL_SERVER(PlatformFeatureFilter.or(new PlatformFeatureFilter[]{PlatformFeatureFilter.is("bueller"), PlatformFeatureFilter.is("montoya")}));
    
    PlatformFeatureFilter deviceFilter;
    
    /**
     * With no filter given, the feature matches every device.
     */
    SubPlatformCoreFeature() {
      this.deviceFilter = PlatformFeatureFilter.ANY;
    }
    
    SubPlatformCoreFeature(PlatformFeatureFilter deviceFilter) {
      this.deviceFilter = deviceFilter;
    }
    
    public boolean isEnabledOnPlatform(String device) {
      return this.deviceFilter.match(device);
    }
  }
}
