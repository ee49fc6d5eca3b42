/*
 * Registers one credential through DefaultFidoService with a fingerprint touch, stores it under a
 * facility, then runs AuthenticationProcess over a scripted connection. The script answers each
 * sent message with zero or more replies, either fixed bytes or a simulated reader enrolled with
 * the registration, and posts them to the main looper. All scheduling goes through a TestScheduler
 * installed via Clock, so timeouts fire only when a test advances time. settle alternates between
 * the scheduler and the looper until pending work has run. Tests cover garbage and silent readers,
 * a missing ping echo, a cancelled fingerprint, malformed access decisions and a facility with no
 * credential.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.mellarel.security.fidoauthenticators.FidoUiHostActivity;
import com.mellarel.security.fidoauthenticators.TitleAndDescription;
import com.mellarel.stubs.Fingerprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;
import rx.observers.TestSubscriber;
import rx.schedulers.TestScheduler;
import rx.subjects.PublishSubject;

/**
 * A credential registered through DefaultFidoService on the phone's Fingerprint stand-in (software key store,
 * enrolled finger) and an AuthenticationProcess against the simulated reader on a GenericConnection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticationProcessTest {
    private static final int FACILITY_ID = 0x123456;
    private static final byte[] CREDENTIAL_ID = {0x0C, 0x1D, 0x2E, 0x3F};
    private static final String APP_ID = "https://cloud.example/facets";
    private static final String REGISTRATION_CHALLENGE = "cmVnaXN0cmF0aW9u";

    private final TestScheduler mScheduler = new TestScheduler();
    private Application mContext;
    private DefaultFidoService mFidoService;
    private String mFacetId;
    private String mRegistration;

    @Before
    public void setUp() throws Exception {
        Fingerprint.INSTANCE.enrol();
        // Every scheduler that Clock hands out is replaced by the test scheduler, so timeouts wait
        // for advanceTimeBy.
        Clock.setWrapper(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return mScheduler;
            }
        });
        mContext = RuntimeEnvironment.getApplication();
        mFacetId = Util.getApplicationFacetId(mContext);

        final Database database = new DefaultDatabase(mContext, "fido-test.db");
        // The credential is stored under FACILITY_ID; siteWithoutCredentialSendsNothing uses a
        // different facility so the lookup misses it.
        database.addMobileCredential(new Database.MobileCredential(CREDENTIAL_ID, FACILITY_ID, "Site", new Date(), null, false));
        mFidoService = new DefaultFidoService(mContext, database);
        final TestSubscriber<String> registration = new TestSubscriber<>();
        // A FIDO UAF registration request with protocol version 1.0, op Reg, the app id, the
        // challenge and the username.
        mFidoService.register("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"" + APP_ID + "\"},"
                + "\"challenge\":\"" + REGISTRATION_CHALLENGE + "\",\"username\":\"alice\"}]", new TitleAndDescription("Register", "Touch")).subscribe(registration);
        // The registration emits only after the fingerprint touch.
        fingerprint(true);
        registration.assertNoErrors();
        mRegistration = registration.getOnNextEvents().get(0);
        // Links the registration response to the credential id so that authentication can find it.
        mFidoService.addCredential(CREDENTIAL_ID, mRegistration);
    }

    @After
    public void tearDown() {
        // Restores the default schedulers so later tests are not left on this test scheduler.
        Clock.setWrapper(null);
    }

    @Test
    public void garbageOrSilentReaderEndsInItsAuthenticationException() {
        // The reader answers the credential message with three bytes that are not a valid
        // response.
        final ScriptedConnection garbage = new ScriptedConnection(ConnectReason.AUTO, ReaderAction.requestAccess, reply(new byte[]{1, 2, 3}));
        TestSubscriber<AuthenticationResult> result = attempt(garbage);
        result.assertError(AuthenticationException.InvalidResponseReceived.class);
        // The connection is closed on failure as well.
        assertTrue(garbage.mClosed);

        final ScriptedConnection silent = new ScriptedConnection(ConnectReason.AUTO, ReaderAction.requestAccess, reply());
        result = attempt(silent);
        // With no reply, the attempt stays pending until virtual time passes the 5000 given to the
        // process in attempt.
        result.assertNoTerminalEvent();
        mScheduler.advanceTimeBy(5, TimeUnit.SECONDS);
        result.assertError(AuthenticationException.ErrorAfterSendingUserId.class);
        assertTrue(result.getOnErrorEvents().get(0).getCause() instanceof TimeoutException);
        // Two messages went out before the timeout, and the cause is a TimeoutException.
        assertEquals(2, silent.mSent.size());
        assertTrue(silent.mClosed);
    }

    @Test
    public void automaticAttemptFailsWhenTheReaderDoesNotEchoThePing() throws Exception {
        final SimulatedReader reader = enrolledReader(false, true);
        final List<byte[]> pings = new ArrayList<>();
        final TestSubscriber<AuthenticationResult> result = attempt(new ScriptedConnection(ConnectReason.AUTO, ReaderAction.requestAccess,
                new Func1<byte[], List<byte[]>>() {
                    @Override
                    public List<byte[]> call(byte[] message) {
                        // Ping messages are swallowed and everything else goes to the reader, so
                        // the ping is never echoed.
                        if (FidoTag.parse(message).getTag() == FidoTag.CUSTOM_PING) {
                            pings.add(message);
                            return Collections.emptyList();
                        }
                        return reader.receive(message);
                    }
                }));
        fingerprint(true);
        result.assertNoTerminalEvent();
        // Three virtual seconds end the wait for the echo with InvalidFidoResponse, and exactly
        // one ping was sent.
        mScheduler.advanceTimeBy(3, TimeUnit.SECONDS);
        result.assertError(AuthenticationException.InvalidFidoResponse.class);
        assertEquals(1, pings.size());
    }

    @Test
    public void secondFactorWithCancelledFingerprintEndsInUserCancel() throws Exception {
        // The reader demands a second factor, so the attempt waits on the fingerprint prompt,
        // which is cancelled next.
        final TestSubscriber<AuthenticationResult> result = attempt(ConnectReason.AUTO, ReaderAction.requestAccess, enrolledReader(true, true));
        fingerprint(false);
        result.assertError(FidoAuthenticationException.class);
        assertEquals(FidoResult.CANCELED, ((FidoAuthenticationException) result.getOnErrorEvents().get(0)).getResult());
        // The cancel result maps to the reader-connection error UserCancelled.
        assertTrue(DefaultNfcConnection.extractReaderConnectionError(result.getOnErrorEvents().get(0)) instanceof ReaderConnectionError.UserCancelled);
    }

    @Test
    public void accessDecisionBodyOfTheWrongLengthOrValueIsRefused() {
        // Each body goes through a fresh manual attempt: {1, 0} is granted, the empty and
        // three-byte bodies give InvalidAccessDecision, and {9} gives InvalidResponseReceived.
        final byte[][] bodies = {{1, 0}, {}, {1, 0, 0}, {9}};
        final Class<?>[] expected = {null, AuthenticationException.InvalidAccessDecision.class,
                AuthenticationException.InvalidAccessDecision.class, AuthenticationException.InvalidResponseReceived.class};
        for (int i = 0; i < bodies.length; i++) {
            final TestSubscriber<AuthenticationResult> result = attempt(new ScriptedConnection(ConnectReason.MANUAL, ReaderAction.requestAccess,
                    reply(FidoTag.create(FidoTag.CUSTOM_MOBILE_READER_ACCESS_DECISION, bodies[i]).serialize())));
            if (expected[i] == null) {
                assertTrue(result.getOnNextEvents().get(0).getAccessResult().isAccessGranted());
            } else {
                // The cast is needed because the array holds Class<?>.
                result.assertError((Class<? extends Throwable>) expected[i]);
            }
        }
    }

    @Test
    public void siteWithoutCredentialSendsNothing() {
        final ScriptedConnection connection = new ScriptedConnection(ConnectReason.AUTO, ReaderAction.requestAccess, reply());
        // Set before attempt, since getAssociatedConnectionData reads the field when the process
        // asks for it.
        connection.mFacilityId = FACILITY_ID + 1;
        attempt(connection).assertError(AuthenticationException.CouldNotFindUserId.class);
        // The lookup fails before anything is sent to the reader.
        assertTrue(connection.mSent.isEmpty());
    }

    private SimulatedReader enrolledReader(boolean secondFactorRequired, boolean granted) throws Exception {
        // The simulated reader gets the same app id and facet id that the registration used.
        final SimulatedReader reader = new SimulatedReader(APP_ID, mFacetId, secondFactorRequired);
        reader.enrol(CREDENTIAL_ID, mRegistration, REGISTRATION_CHALLENGE, granted);
        return reader;
    }

    private TestSubscriber<AuthenticationResult> attempt(ConnectReason reason, ReaderAction action, final SimulatedReader reader) {
        return attempt(new ScriptedConnection(reason, action, new Func1<byte[], List<byte[]>>() {
            @Override
            public List<byte[]> call(byte[] message) {
                return reader.receive(message);
            }
        }));
    }

    private TestSubscriber<AuthenticationResult> attempt(ScriptedConnection connection) {
        final TestSubscriber<AuthenticationResult> result = new TestSubscriber<>();
        // Subscribing and then settling lets synchronous results and already posted replies arrive
        // before the caller checks.
        new AuthenticationProcess(mContext, connection, mFidoService, DefaultReader.ForNfc("nfc", "Door", false), 5000, 0)
                .authenticate().subscribe(result);
        settle();
        return result;
    }

    private static Func1<byte[], List<byte[]>> reply(final byte[]... replies) {
        // Replies are returned only for a CUSTOM_READER_COMMAND message, all of them in the given
        // order; any other message gets none.
        return new Func1<byte[], List<byte[]>>() {
            @Override
            public List<byte[]> call(byte[] message) {
                // answers the credential, the first message
                return FidoTag.parse(message).getTag() == FidoTag.CUSTOM_READER_COMMAND ? java.util.Arrays.asList(replies) : Collections.<byte[]>emptyList();
            }
        };
    }

    /** Opens the fingerprint host that the app started and touches the sensor or presses Cancel. */
    private void fingerprint(boolean touch) {
        settle();
        if (touch) {
            assertTrue(Fingerprint.INSTANCE.touch());
        } else {
            // On cancel, the host activity started for the prompt is built from its intent so that
            // its dialog exists to be clicked.
            Robolectric.buildActivity(FidoUiHostActivity.class, shadowOf(mContext).getNextStartedActivity()).setup();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        settle();
    }

    private void settle() {
        // Ten rounds, because scheduler actions can post to the looper and looper work can
        // schedule more actions.
        for (int i = 0; i < 10; i++) {
            mScheduler.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A connection to a reader script: each message sent is answered by the script, replies arriving on the main looper. */
    private static final class ScriptedConnection implements GenericConnection {
        final List<byte[]> mSent = new ArrayList<>();
        /**
         * A PublishSubject delivers only to current subscribers; posting replies through the main
         * looper lets the process subscribe before they arrive.
         */
        final PublishSubject<byte[]> mData = PublishSubject.create();
        final Func1<byte[], List<byte[]>> mReader;
        final ConnectReason mReason;
        final ReaderAction mAction;
        int mFacilityId = FACILITY_ID;
        boolean mClosed;

        ScriptedConnection(ConnectReason reason, ReaderAction action, Func1<byte[], List<byte[]>> reader) {
            mReason = reason;
            mAction = action;
            mReader = reader;
        }

        @Override
        public AssociatedConnectionData getAssociatedConnectionData() {
            // Built fresh on each call, so a changed mFacilityId takes effect.
            return new AssociatedConnectionData(mReason, mAction, new BluetoothAdvertisement.BluetoothReaderParameters(mFacilityId));
        }

        @Override
        public void send(byte[] data) {
            // Every sent message is recorded so the tests can count them.
            mSent.add(data);
            for (final byte[] reply : mReader.call(data)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mData.onNext(reply);
                    }
                });
            }
        }

        @Override
        public String getDeviceId() {
            return "reader";
        }

        @Override
        public Observable<byte[]> data() {
            return mData;
        }

        @Override
        public Observable<State> getStateChanges() {
            // Never emits, so no connection-state change interrupts an attempt.
            return Observable.never();
        }

        @Override
        public void close() {
            // Only records the call so that tests can assert it.
            mClosed = true;
        }
    }
}
