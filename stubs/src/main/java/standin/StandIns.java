// The stand-ins' starter, for the start (AppLauncher) and the tests: starts the camera, cloud,
// push and OTA stand-ins once per JVM on free loopback ports and points the app's settings
// (vsaas.url, tpns.url, ota.url, iotc.host, iotc.port) at them; the cloud accepts
// the UIDs of the cameras that the camera stand-in plays.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class StandIns {
    public static CameraStandIn camera;
    public static CloudStandIn cloud;
    public static PushStandIn push;
    public static OtaStandIn ota;

    private StandIns() {
    }

    public static synchronized void startAll() {
        if (camera != null) {
            return;
        }
        try {
            CameraStandIn cameras = CameraStandIn.start(0);
            cloud = CloudStandIn.start(0);
            push = PushStandIn.start(0);
            ota = OtaStandIn.start(0);
            camera = cameras;
            cloud.knownUids(uid -> camera.cams.containsKey(uid));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("vsaas.url", "http://127.0.0.1:" + cloud.getPort());
        System.setProperty("tpns.url", "http://127.0.0.1:" + push.getPort());
        System.setProperty("ota.url", "http://127.0.0.1:" + ota.getPort());
        System.setProperty("iotc.host", "127.0.0.1");
        System.setProperty("iotc.port", String.valueOf(camera.getPort()));
    }
}
