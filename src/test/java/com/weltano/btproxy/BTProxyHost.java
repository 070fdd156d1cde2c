package com.weltano.btproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;

import com.android.bluetooth.egar.EgarBTServiceStandIn;
import com.nforetek.bt.standin.NfBluetoothModule;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.service.goc.BTGocConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Android plays on the head unit, done here under Robolectric: Robolectric
 * has created BTServiceApp from the manifest; this grants the manifest's permissions, sends
 * BOOT_COMPLETED, creates every service the app asks to start (as Android would, once each),
 * hands a bind to one of the app's services that service's onBind binder, and installs the
 * Bluetooth hosts' stand-ins: the Bluetooth module's service app as package com.nforetek.bt (when
 * goc is wanted) and the vendor's EgarBTService.
 */
public class BTProxyHost {

    /**
     * Only started services in this package are created by createStartedServices.
     */
    private static final String PACKAGE = "com.weltano.btproxy";

    /**
     * Each action is bound to the module's binder for that action.
     */
    private static final List<String> GOC_ACTIONS = Arrays.asList(
            BTGocConstants.ACTION_BLUETOOTH_SERVICE_NAME, BTGocConstants.ACTION_HFP_SERVICE_NAME,
            BTGocConstants.ACTION_PBAP_SERVICE_NAME, BTGocConstants.ACTION_A2DP_SERVICE_NAME,
            BTGocConstants.ACTION_AVRCP_SERVICE_NAME);

    public final Application app = RuntimeEnvironment.getApplication();

    public final NfBluetoothModule module = new NfBluetoothModule();

    public final EgarBTServiceStandIn egar = new EgarBTServiceStandIn();

    /** Services created so far, by class, in the order they were started. */
    public final Map<Class<?>, Service> services = new LinkedHashMap<>();

    /** True when the boot broadcast asked for BTDeviceService. */
    public boolean bootReceiverRan;

    private final ShadowApplication shadowApp = shadowOf(app);

    /** Starts the app as the head unit does, with the Bluetooth module installed (goc). */
    public static BTProxyHost start() {
        return start(true);
    }

    public static BTProxyHost start(boolean withModule) {
        BTProxyHost host = new BTProxyHost();
        host.boot(withModule);
        return host;
    }

    private void boot(boolean withModule) {
        // Must run before any service is created, or the next test would reuse the previous test's
        // instances.
        clearSingletons();
        // Android grants a system app's install-time permissions as it installs it.
        try {
            // requestedPermissions lists what the manifest asks for. A missing package means the
            // manifest was not loaded.
            shadowApp.grantPermissions(app.getPackageManager()
                    .getPackageInfo(PACKAGE, PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (withModule) {
            PackageInfo info = new PackageInfo();
            info.packageName = BTGocConstants.GOC_SERVICE_PKG_NAME;
            // The package has to be known to the package manager, not just bindable, for the goc
            // back end to be chosen.
            shadowOf(app.getPackageManager()).installPackage(info);
            for (String action : GOC_ACTIONS) {
                Intent intent = new Intent(action).setPackage(BTGocConstants.GOC_SERVICE_PKG_NAME);
                // Binds are looked up by the intent (action plus package), so the action doubles
                // as the component's class name.
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(BTGocConstants.GOC_SERVICE_PKG_NAME, action), module.onBind(action));
            }
        }
        ComponentName egarService = new ComponentName("com.android.bluetooth",
                "com.android.bluetooth.egar.EgarBTService");
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(egarService),
                egarService, egar);
        // Registered before the first service is created, so any ring player made from then on
        // finds its data source.
        registerRing();

        // BTServiceApp.onCreate asked for BTDeviceService already; the boot broadcast asks again.
        createStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Peeked before the next createStartedServices drains the queue. Anything pending earlier
        // was already drained, so this is the receiver's own request, or null if it asked for
        // nothing.
        Intent next = shadowApp.peekNextStartedService();
        bootReceiverRan = null != next && next.getComponent().getClassName().endsWith("BTDeviceService");
        createStartedServices();
    }

    /** Creates each of the app's services that was asked to start, until none is pending. */
    public void createStartedServices() {
        Intent intent;
        while (true) {
            // Settling first queues starts posted by handlers of services created in the last
            // round.
            settle();
            intent = shadowApp.getNextStartedService();
            if (null == intent) {
                return;
            }
            ComponentName component = intent.getComponent();
            // Starts aimed at other packages, or without a component, are dropped without creating
            // anything.
            if (null == component || !PACKAGE.equals(component.getPackageName())) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                Service service = services.get(cls);
                // A later start of the same class reuses the instance, as Android does, and only
                // onStartCommand runs again.
                if (null == service) {
                    service = Robolectric.buildService(cls, intent).create().get();
                    services.put(cls, service);
                    Intent bind = new Intent().setComponent(component);
                    // Later binds to this component get this service's own onBind binder.
                    shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
                }
                // The startId is the count of services created so far, not a count of this
                // service's starts.
                service.onStartCommand(intent, 0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Binds one of the three client classes as another app would; null when it did not connect. */
    public IBTProxy bind(int kind) {
        // A one-element array, so the anonymous listener can store into it.
        IBTProxy[] proxy = new IBTProxy[1];
        IBTProxy.ServiceListener listener = new IBTProxy.ServiceListener() {
            @Override
            public void onServiceConnected(int k, IBTProxy p) {
                proxy[0] = p;
            }

            @Override
            public void onServiceDisconnected(int k) {
            }
        };
        Context context = app;
        if (IBTProxy.BTDEVICE == kind) {
            com.weltano.btproxy.device.BTDeviceClient.create(context, listener);
        } else if (IBTProxy.BTMUSIC == kind) {
            com.weltano.btproxy.music.BTMusicClient.create(context, listener);
        } else {
            com.weltano.btproxy.phone.BTPhoneClient.create(context, listener);
        }
        // Runs the services the client's bind started and delivers the connection. proxy[0] stays
        // null if it did not arrive by then.
        createStartedServices();
        return proxy[0];
    }

    /** A phone comes into range and pairs from its side; true when the module paired it. */
    public boolean pairPhone(String name, String addr) {
        module.addPhone(name, addr);
        boolean paired = module.phoneRequestsPairing(addr);
        settle();
        return paired;
    }

    /** Runs every due message on the main and the background loopers until all are idle. */
    public void settle() {
        // Capped at 100 rounds, so a looper that keeps posting work ends the wait without an
        // error.
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (!shadow.isIdle()) {
                    busy = true;
                    shadow.idle();
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    /** Lets time pass on the main looper's clock, settling every second. */
    public void advance(Duration duration) {
        // Only whole seconds advance. For example, 1.5 s moves the clock by 1 s.
        for (long s = 0; s < duration.getSeconds(); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
        settle();
    }

    /** Robolectric's MediaPlayer plays only data sources it was told about: the ring asset. */
    private void registerRing() {
        try (AssetFileDescriptor afd = app.getAssets().openFd("ring.mp3")) {
            // MediaInfo(800, 0) is an 800 ms duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(800, 0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric keeps the app's classes between tests, so the singletons of the last run
     * (services, back ends) are cleared, as a new process would have them.
     */
    private static void clearSingletons() {
        String[] names = {"service.BTDeviceService", "service.BTMusicService", "service.BTPhoneService",
                "service.AutoConnectService", "service.PbapManager", "service.A2dpStreamFocusHandler",
                "service.goc.BTDeviceGocImpl", "service.goc.BTMusicGocImpl", "service.goc.BTPhoneGocImpl",
                "service.qcom.BTDeviceQcomImpl", "service.qcom.BTMusicQcomImpl", "service.qcom.BTPhoneQcomImpl",
                "service.qcom.BTCommunicationInstance"};
        for (String name : names) {
            try {
                for (Field field : Class.forName(PACKAGE + "." + name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // Final fields cannot be set. Primitive fields cannot take null, so they keep
                    // their last values.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // A listed class that cannot be found fails the start rather than leaving old
                // state behind.
                throw new IllegalStateException(e);
            }
        }
    }
}
