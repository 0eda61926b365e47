/*
 * Runs TelemetryClient.upload against an in-process ClientTelemetryService under Robolectric. The
 * first test registers the service's binder for the start intent and checks the data that arrives
 * there. The second makes the action unbindable and checks how the task fails. Each test idles the
 * main looper before asserting.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.internal.service.ClientTelemetryService;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import internal.ClientSettings;
import internal.TelemetryData;

@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The client's bind intent has to equal this action and package for the registered binder to
     * be handed back.
     */
    private final Intent start = new Intent(ClientTelemetryService.ACTION_START).setPackage("com.google.android.gms");

    @Test
    public void uploadReachesTheTelemetryService() {
        // The binder is cast to TelemetryBinder so that its received list can be read after the
        // upload.
        ClientTelemetryService.TelemetryBinder binder = (ClientTelemetryService.TelemetryBinder)
                Robolectric.setupService(ClientTelemetryService.class).onBind(start);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName("com.google.android.gms", ClientTelemetryService.class.getName()), binder);

        Task<Void> task = new TelemetryClient(app, new ClientSettings("test")).upload(new TelemetryData(3, Arrays.asList("a", "b")));
        // The bind and its callbacks are queued on the main looper, and idling it runs them so the
        // task completes before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isSuccessful());
        TelemetryData received = binder.received.get(0);
        assertEquals(1, binder.received.size());
        assertEquals(3, received.getVersion());
        assertEquals(Arrays.asList("a", "b"), received.getEntries());
    }

    @Test
    public void uploadFailsWhenTheServiceIsMissing() {
        // From here on, any bind for the start action fails, as if the service were absent.
        shadowOf(app).declareActionUnbindable(ClientTelemetryService.ACTION_START);

        Task<Void> task = new TelemetryClient(app, new ClientSettings(null)).upload(new TelemetryData(1, null));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isComplete());
        // The failure surfaces as an ApiException carrying SERVICE_MISSING on the task, rather
        // than as a thrown exception.
        assertEquals(ConnectionResult.SERVICE_MISSING, ((ApiException) task.getException()).getStatusCode());
    }
}
