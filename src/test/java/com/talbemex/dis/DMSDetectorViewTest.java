/*
 * Drives DMSDetectorView inside a Robolectric activity the way an app would. CameraTestSupport
 * plays the camera and the preview surface, a local HttpServer plays the payoff resolver, and
 * ResolverService and DISAudioService are bound through Robolectric. Results arrive
 * asynchronously, so tests feed frames and then poll with await, which sleeps and idles the main
 * looper until a condition holds. The listener, the error listener and the resolver log what they
 * see as strings in events, errors and resolverRequests, so most tests compare these lists.
 * tearDown stops the server, stops and uninitializes any view still set, and closes the camera so
 * that the next test opens it fresh.
 */
package com.talbemex.dis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;
import com.talbemex.dis.audio.DISAudioConfiguration;
import com.talbemex.dis.audio.DISAudioService;
import com.talbemex.dis.audio.DISAudioServiceListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.views.DISReticuleDrawable;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.dms.DMSIBase;
import com.talbemex.dms.DMSManager;
import com.talbemex.dms.DMSPayload;
import com.talbemex.dms.resolver.ResolverService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** An activity that embeds the detector view and calls it as an app would. */
@RunWith(RobolectricTestRunner.class)
public class DMSDetectorViewTest {
    private Activity activity;
    private Application app;
    private DMSDetectorView view;
    private HttpServer resolver;
    /**
     * Resolver answers keyed by code value; an id not in the map gets a 404 with no body.
     */
    private final Map<String, String> payoffs = new HashMap<>();
    /**
     * Each entry is the requested id and the Authorization header, separated by a space.
     */
    private final List<String> resolverRequests = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Each visualizer block is cloned, in case the caller reuses its array.
     */
    private final List<byte[]> audioBlocks = new ArrayList<>();

    private final DISListener listener = new DISListener() {
        @Override
        public void OnMediaIdentified(MediaType mediaType, String mediaId, String title, String recordId, String rawPayload) {
            // Encodes an identification as "TYPE id title/recordId/rawPayload"; the tests expect
            // the resolver JSON's title, subtitle and content in those three slots.
            events.add(mediaType + " " + mediaId + " " + title + "/" + recordId + "/" + rawPayload);
        }

        @Override
        public boolean OnTalbemexDetected(DMSPayload payload) {
            events.add("detected " + payload.getValue());
            // Always returns true; every test expects resolution to follow detection.
            return true;
        }

        @Override
        public void onError(int error) {
            events.add("error " + error);
        }

        @Override
        public void onWarning(int warning) {
            events.add("warning " + warning);
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        // Port 0 picks a free port, which is read back below to point the view at the server.
        resolver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        resolver.createContext("/payoffs/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/payoffs/".length());
            resolverRequests.add(id + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = payoffs.getOrDefault(id, "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, and is used for the 404.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        resolver.start();
        // Stored under resolverUrl in the default shared preferences, where the view is expected
        // to find it.
        resolverAt("http://127.0.0.1:" + resolver.getAddress().getPort());
        ResolverService service = Robolectric.setupService(ResolverService.class);
        // Binding to ResolverService in Robolectric returns the binder of this service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(activity, ResolverService.class),
                new ComponentName(activity, ResolverService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        resolver.stop(0);
        if (view != null) {
            view.stop();
            view.uninitialize();
        }
        // Closes any camera still open, so that the next test starts without one.
        CameraTestSupport.release();
    }

    private void resolverAt(String url) {
        // commit writes at once, so the value is in place before the view starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("resolverUrl", url).commit();
    }

    /** Embeds a started detector view with its camera running. */
    private void embed(boolean imageOnly, boolean withErrorListener) {
        view = new DMSDetectorView(activity, null);
        activity.setContentView(view);
        view.setImageOnly(imageOnly);
        // initialize must succeed. Without an error listener, errors are expected to show as a
        // dialog instead.
        assertTrue(view.initialize("user", "secret", listener,
                withErrorListener ? (error, description) -> errors.add(error + " " + description) : null));
        view.setVisualizerListener(samples -> audioBlocks.add(samples.clone()));
        view.start();
        idle();
        // The surface is created only after start and idling, the order the system would give;
        // after that, frames can be shown.
        CameraTestSupport.createSurface(view);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds, idling the main looper each round so that
        // posted callbacks run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void show(BarcodeFormat format, String value) throws Exception {
        CameraTestSupport.show(CameraTestSupport.frame(format, value));
    }

    @Test
    public void detectedCodesAreResolvedToTheirPayoff() throws Exception {
        payoffs.put("ITEM-1", "{\"title\":\"Bananas\",\"subtitle\":\"Aisle 4\",\"content\":\"2 for 1\"}");
        payoffs.put("PALLET-2", "{\"title\":\"Pallet\",\"subtitle\":\"Dock\",\"content\":\"inbound\"}");
        embed(true, true);
        show(BarcodeFormat.CODE_128, "ITEM-1");
        await(() -> events.size() == 2);
        assertEquals(List.of("detected ITEM-1", "BARCODE ITEM-1 Bananas/Aisle 4/2 for 1"), events);
        // A CODE_128 frame reports the detection first and then the resolved payoff as BARCODE.
        // The resolver sees the id together with an Authorization header built from the
        // credentials given to initialize.
        assertEquals("ITEM-1 Basic dXNlcjpzZWNyZXQ=", resolverRequests.get(0));

        show(BarcodeFormat.QR_CODE, "PALLET-2");
        await(() -> events.size() == 4);
        // A QR frame reports its type as QR_CODE.
        assertEquals("QR_CODE PALLET-2 Pallet/Dock/inbound", events.get(3));

        show(BarcodeFormat.CODE_128, "UNKNOWN-3");
        await(() -> events.size() == 6);
        assertEquals("error 601", events.get(5));
        // An id the resolver answers with 404 reports error 601 through onError, and the error
        // listener stays empty.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void unreachableResolverIsAnErrorForTheListenerOrADialog() throws Exception {
        // With the server stopped, every resolve fails with error 600, which goes both to onError
        // and, labelled "Resolve" with its description, to the error listener.
        resolver.stop(0);
        embed(true, true);
        show(BarcodeFormat.CODE_128, "ITEM-1");
        await(() -> events.size() == 2);
        assertEquals("error 600", events.get(1));
        assertEquals(List.of("Resolve " + DISStatus.getStatusDescription(600)), errors);
        view.stop();
        view.uninitialize();

        embed(true, false);
        show(BarcodeFormat.CODE_128, "ITEM-2");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Embedded again without an error listener, the same failure shows an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void sameImagePayloadResolvesOnceWithinThreeSeconds() throws Exception {
        embed(true, true);
        show(BarcodeFormat.CODE_128, "ITEM-1");
        await(() -> events.contains("error 601"));
        show(BarcodeFormat.CODE_128, "ITEM-1");
        Thread.sleep(300);
        idle();
        // The same code shown again at once sends no second resolver request.
        assertEquals(1, resolverRequests.size());
        Thread.sleep(2800);
        show(BarcodeFormat.CODE_128, "ITEM-1");
        // After 300 plus 2800 ms, over three seconds, the same code is resolved again.
        await(() -> resolverRequests.size() == 2);
    }

    @Test
    public void spinnerShowsWhileResolvingAndHidesTheAimingView() throws Exception {
        payoffs.put("ITEM-1", "{\"title\":\"t\"}");
        embed(true, true);
        DISSpinnerView spinner = new DISSpinnerView(activity);
        view.setSpinner(spinner, null);
        View aim = new View(activity);
        view.setAimingView(aim, null);
        // While idle, the spinner is hidden and the aiming view is shown.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, aim.getVisibility());

        resolver.stop(0);
        show(BarcodeFormat.CODE_128, "ITEM-1");
        // Checked right after the frame, with no await, so the switch happens before resolving
        // ends.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, aim.getVisibility());
        await(() -> events.contains("error 600"));
        // Both views return to their idle state once the resolve fails.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, aim.getVisibility());

        view.showAimingView(false);
        // showAimingView(false) hides the aiming view outside of resolving.
        assertEquals(View.INVISIBLE, aim.getVisibility());
    }

    @Test
    public void centerOffsetsPlaceTheReticuleAndSpinnerOnce() {
        DISReticuleDrawable reticule = new DISReticuleDrawable(activity, null);
        DISSpinnerView spinner = new DISSpinnerView(activity);
        // Both views are 200 by 100 at (10, 20). Offsets of 0.1 and 0.2 of the size add 20 and 20,
        // giving x 30 and y 40.
        reticule.layout(10, 20, 210, 120);
        spinner.layout(10, 20, 210, 120);
        for (int i = 0; i < 2; i++) {
            reticule.setCenterOffset(0.1f, 0.2f);
            spinner.setCenterOffset(0.1f, 0.2f);
        }
        // Two calls give the same place as one, so the offset is applied from the laid-out
        // position and does not accumulate.
        assertEquals(30f, reticule.getX(), 0.01f);
        assertEquals(40f, reticule.getY(), 0.01f);
        assertEquals(30f, spinner.getX(), 0.01f);
        assertEquals(40f, spinner.getY(), 0.01f);
    }

    @Test
    public void tapFocusesOnTheCentreOnlyWhileAllowed() {
        // Set before embed, because it applies to the parameters the camera has when the view
        // opens it.
        CameraTestSupport.defaultCameraParameters().setMaxNumFocusAreas(1);
        embed(true, true);
        View preview = view.getChildAt(0);
        view.setTapFocusState(false);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // With tap focus off, a touch sets no focus area.
        assertNull(CameraTestSupport.camera().getParameters().getFocusAreas());
        view.setTapFocusState(true);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Camera.Area area = CameraTestSupport.camera().getParameters().getFocusAreas().get(0);
        // A touch at (5, 5) still gives an area centred at (0, 0), the middle of the camera's
        // -1000 to 1000 coordinate space, so the focus always goes to the centre.
        assertEquals(0, area.rect.centerX());
        assertEquals(0, area.rect.centerY());
    }

    @Test
    public void detectionAndReadersDecideWhatIsReported() throws Exception {
        embed(true, true);
        view.setDetectionEnabled(false);
        // Disabling detection sets the image reading profile to IDLE, and frames report nothing.
        assertEquals(DMSIBase.DMS_PROFILES.IDLE, DMSManager.getInstance().getImageReadingProfile());
        show(BarcodeFormat.CODE_128, "ITEM-1");
        assertTrue(events.isEmpty());
        view.setDetectionEnabled(true);
        assertEquals(DMSIBase.DMS_PROFILES.MEDIUM, DMSManager.getInstance().getImageReadingProfile());
        show(BarcodeFormat.CODE_128, "ITEM-1");
        // Enabling sets MEDIUM, and the next frame is reported, checked right away without await.
        assertEquals("detected ITEM-1", events.get(0));

        // Four readers are available.
        assertEquals(4, view.getAvailableReaders().size());
        view.readerEnable(DMSManager.READER_QRCODE, false);
        assertFalse(view.isReaderEnabled(DMSManager.READER_QRCODE));
        assertFalse(view.getEnabledReaders().contains(DMSManager.READER_QRCODE));
        show(BarcodeFormat.QR_CODE, "PALLET-2");
        // With the QR reader off, a QR frame adds no second detection.
        assertEquals(1, events.stream().filter(e -> e.startsWith("detected")).count());
    }

    @Test
    public void audioIsRecordedInSixteenthSecondBlocksUntilStop() throws Exception {
        DISAudioService audioService = Robolectric.setupService(DISAudioService.class);
        DISAudioService.AudioServiceClientBinder audio = (DISAudioService.AudioServiceClientBinder) audioService.onBind(null);
        // The view's bind to DISAudioService gets this binder, whose state is read at the end.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DISAudioService.class),
                new ComponentName(app, DISAudioService.class), audio);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Byte i of each read is i, so byte 7 of the first block is 7 when blocks line
                    // up with reads.
                    data[offset + i] = (byte) i;
                }
                // A microphone gives 16-bit samples at 16 kHz, 32 bytes a millisecond; unpaced, the
                // recording thread outruns the main looper and idling it never ends.
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        embed(false, true);
        await(() -> audioBlocks.size() >= 2);
        // A block is a sixteenth of a second of 16-bit samples at 16 kHz: 16000 * 2 / 16 = 2000
        // bytes.
        assertEquals(16000 * 2 / 16, audioBlocks.get(0).length);
        assertEquals((byte) 7, audioBlocks.get(0)[7]);

        view.stop();
        // stop leaves the audio service UNINITIALIZED.
        assertEquals(DISAudioService.DMS_AudioState.UNINITIALIZED, audio.getAudioState());
    }

    @Test
    public void recorderChunksOfTwoBlocksEachGiveTheirOwnBlocks() {
        // With this configuration each notification chunk is expected to hold two visualizer
        // blocks.
        DISAudioConfiguration config = new DISAudioConfiguration(1, 2);
        config.setSampleRates(new int[]{16000});
        assertTrue(config.validateSettings());
        DISAudioServiceListener audio = new DISAudioServiceListener(config);
        audio.setDMSVisualizer(audioBlocks::add);
        byte[] chunk = new byte[config.getPeriodicNotificationSize()];
        for (byte value = 1; value <= 2; value++) {
            Arrays.fill(chunk, value);
            // Two chunks go in, filled with 1 and then with 2, in the same array.
            audio.onUpdateBuffer(chunk, 0, chunk.length);
        }
        idle();
        // The array is refilled before idling, so block 1 still reading 1 shows that each block is
        // copied out of the chunk when it arrives; blocks 2 and 3 come from the chunk of 2s.
        assertEquals(4, audioBlocks.size());
        assertEquals(1, audioBlocks.get(1)[0]);
        assertEquals(2, audioBlocks.get(2)[0]);
    }

    @Test
    public void everyRecordingThreadEndsWhenTheServiceIsReleased() throws Exception {
        // A snapshot of the threads already alive, so only recording threads started by this test
        // are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DISAudioService.AudioServiceClientBinder audio =
                (DISAudioService.AudioServiceClientBinder) Robolectric.setupService(DISAudioService.class).onBind(null);
        assertTrue(audio.initialize(new DISAudioConfiguration(1, 1)));
        // A second initialize must not leave the first recording thread running after release.
        assertTrue(audio.initialize(new DISAudioConfiguration(1, 1)));
        // Gives the threads a moment to start before release.
        Thread.sleep(50);
        audio.release();
        BooleanSupplier ended = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().equals("DMSAudioServiceThread"));
        await(ended);
        assertTrue(ended.getAsBoolean());
    }

    private File settingsFile() {
        // The camera settings file, in the app's private camerasettings directory.
        return new File(activity.getDir("camerasettings", Activity.MODE_PRIVATE), "CameraSettingsKB_Android.json");
    }

    private void writeSettings(String version, long modified) throws Exception {
        try (FileWriter out = new FileWriter(settingsFile())) {
            out.write("{\"version\":\"" + version + "\"}");
        }
        // The modification time is set explicitly, so each write carries a distinct time even
        // within one clock tick.
        settingsFile().setLastModified(modified);
    }

    @Test
    public void newCameraSettingsVersionRestartsTheCameraOnce() throws Exception {
        embed(true, true);
        Camera first = CameraTestSupport.camera();
        writeSettings("2", 1_000_000L);
        await(() -> CameraTestSupport.camera() != null && CameraTestSupport.camera() != first
                && shadowOf(CameraTestSupport.camera()).isPreviewing());
        // A new version makes the view release the first camera and open and preview another.
        assertTrue(shadowOf(first).isReleased());
        Camera second = CameraTestSupport.camera();
        writeSettings("3", 2_000_000L);
        Thread.sleep(2200);
        // A further version change within the next 2.2 s does not replace the second camera.
        assertSame(second, CameraTestSupport.camera());
    }

    @Test
    public void sameCameraSettingsVersionLeavesTheCamera() throws Exception {
        writeSettings("2", 1_000_000L);
        embed(true, true);
        Camera first = CameraTestSupport.camera();
        writeSettings("2", 2_000_000L);
        Thread.sleep(2200);
        // The same version written again with a newer time keeps the camera, so only a changed
        // version restarts it.
        assertSame(first, CameraTestSupport.camera());
    }

    @Test
    public void errorDialogsComeOneAtATime() {
        embed(true, true);
        DMSDetectorView.showError("Error", "first");
        DMSDetectorView.showWarning("Warning", "second");
        // The warning raised while the error dialog is open does not show; only one dialog is up
        // at a time.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DMSDetectorView.showWarning("Warning", "third");
        // Once the first dialog is dismissed, a new warning shows.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("Payload is inactive or not registered", DISStatus.getStatusDescription(601));
        // Known codes have fixed descriptions; an unknown code gets a generic text with its
        // number.
        assertEquals("Unknown Status/Error Code: 700", DISStatus.getStatusDescription(700));
    }

    @Test
    public void stopAndUninitializeEndDetectionAndTheSession() throws Exception {
        embed(true, true);
        view.stop();
        // stop unbinds every service connection.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        show(BarcodeFormat.CODE_128, "ITEM-1");
        // Frames shown after stop are not reported.
        assertTrue(events.isEmpty());
        view.uninitialize();
        // After uninitialize, the image source cannot start again.
        assertFalse(DMSManager.getInstance().startImageSource());
        // The view is already stopped and uninitialized, so tearDown skips it.
        view = null;
    }

    @Test
    public void stopBeforeTheServicesConnectUnbindsThem() {
        view = new DMSDetectorView(activity, null);
        assertTrue(view.initialize("user", "secret", listener, null));
        view.start();
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertFalse(bound.isEmpty());
        view.stop();
        // start binds the services at once, and stopping before the looper runs still unbinds
        // every one of them.
        assertTrue(shadowOf(app).getUnboundServiceConnections().containsAll(bound));
    }
}
