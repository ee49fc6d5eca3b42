/*
 * Runs one authentication exchange with a reader over a GenericConnection as an event-driven state
 * machine. On ConnectionReceived it sends a credential id and a facet id. The reader's FIDO
 * challenge, optionally held until a device-unlock signal, becomes a FIDO authentication request
 * answered through FidoService; that answer is sent back once an optional ping has finished, and
 * the reader's final reply is parsed into a result. authenticate() starts the machine when a
 * subscriber arrives. Every path ends in the Disconnect event, whose handler cancels all pending
 * waits, closes the connection and hands at most one result or error to the stored subscriber.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;

import com.mellarel.sb.AndroidMainThreadScheduler;
import com.mellarel.sb.FatalError;
import com.mellarel.security.libtlv.Tlv;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.SerialSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Not thread-safe by construction: the pending waits, the stored subscriber and the flags are
 * plain fields, and most reply callbacks are moved onto the Android main thread scheduler before
 * they touch them.
 */
class AuthenticationProcess {
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationProcess.class);

    /**
     * Starts in Disconnected, the only state from which ConnectionReceived is accepted, so a fresh
     * instance does nothing until authenticate() is subscribed.
     */
    private final StateMachine<State, Event> mStateMachine = new StateMachine<>(State.Disconnected);
    /**
     * Holds the one pending wait of the current stage: the reader's first reply, then the combined
     * ping and FIDO answer, then the reader's final reply. Setting a new value unsubscribes the
     * previous one, so only one stage is ever listening.
     */
    private final SerialSubscription mReusableSubscription = new SerialSubscription();
    /**
     * Watches the connection's state changes from the first stage on, so a remote disconnect ends
     * the process; it is cleared first in the Disconnect handler.
     */
    private final SerialSubscription mDisconnectSubscription = new SerialSubscription();
    /**
     * Holds the wait for the unlock signal while in WaitingForUnlockBeforeChallengeResponse.
     */
    private final SerialSubscription mDeviceUnlockedSubscription = new SerialSubscription();

    private final GenericConnection mConnection;
    private final FidoService mFidoService;
    private final Reader mReader;
    /**
     * Timeout for the reader's final reply after the FIDO response is sent, supplied by the caller
     * rather than fixed like the other waits.
     */
    private final int mReceiveReplyAfterFidoAuthenticationTimeoutMilliseconds;
    /**
     * When non-null at the moment the challenge arrives, the challenge is routed through the
     * unlock wait instead of being answered at once.
     */
    private Observable<Void> mDeviceUnlockedSource;
    /**
     * Taken from the generated FIDO request; when true, even a successful reader decision is
     * reported to the subscriber as FidoSecondFactorRequiredError.
     */
    private boolean mIsMissingRequiredSecondFactor;
    /**
     * Passed to PingHelper only when the connection was made for ConnectReason.AUTO.
     */
    private final int mPingAdjustment;

    /**
     * The single consumer of the outcome; it is nulled before delivery and on unsubscribe, so at
     * most one terminal signal reaches it.
     */
    private Subscriber<? super AuthenticationResult> mAuthenticationResultSubscriber;

    public enum State {
        WaitingForFidoResponse,
        WaitingForUnlockBeforeChallengeResponse,
        WaitingForChallengeResponse,
        WaitingForAuthenticationResult,
        Disconnected
    }

    public enum Event {
        ConnectionReceived,
        FidoChallengeReceived,
        FidoChallengeReceivedWaitForUnlock,
        FidoChallengeResponseReceived,
        Disconnect
    }

    static final int NFC_RESPONSE_AFTER_FIDO_TIMEOUT_MILLISECONDS = 10000;
    static final int BLE_RESPONSE_AFTER_FIDO_TIMEOUT_MILLISECONDS = 5000;
    /**
     * Time allowed for the reader's first reply after the credential id and facet id are sent.
     */
    private static final int WAITING_FOR_DATA_TIMEOUT_MILLISECONDS = 5000;
    /**
     * Time allowed for the unlock signal before the process fails with
     * ErrorWaitingForDeviceUnlock.
     */
    private static final int WAITING_FOR_UNLOCK_TIMEOUT_MILLISECONDS = 10000;
    /**
     * Both ping values are passed unchanged to PingHelper.ping together with mPingAdjustment.
     */
    private static final int PING_MAX_THRESHOLD = 120;
    private static final int PING_TIMEOUT = 3000;


    /**
     * Only builds the transition table; no data is sent and nothing is subscribed until
     * ConnectionReceived is triggered.
     */
    AuthenticationProcess(final Context context, final GenericConnection connection, final FidoService fidoService, final Reader reader, int timeOutMilliseconds, int pingAdjustment) {
        mConnection = connection;
        mFidoService = fidoService;
        mReader = reader;
        mReceiveReplyAfterFidoAuthenticationTimeoutMilliseconds = timeOutMilliseconds;
        mPingAdjustment = pingAdjustment;

        // The stopwatches only feed log lines; the second one is started only once the FIDO
        // response is sent, which the Disconnect handler checks before reading it.
        final StopWatch credentialAndFidoChallengeWatch = new StopWatch(false); // Time from sending credential to getting challenge
        final StopWatch responseAndAuthenticationResultWatch = new StopWatch(false); // Time from sending response to getting authentication result

        // First stage, from Disconnected to WaitingForFidoResponse: pick a credential for the
        // reader's facility, arm the reply and disconnect watches, then send.
        mStateMachine.transitionTo(State.WaitingForFidoResponse)
                .from(State.Disconnected)
                .withEvent(Event.ConnectionReceived)
                .handler(new StateMachine.TransitionAction<State>() {
                    @Override
                    public void call(Object dataObject, State state) {
                        // The parameter 'dataObject' is ignored

                        LOG.debug("WaitingForFidoResponse");

                        final AssociatedConnectionData connectionData = connection.getAssociatedConnectionData();

                        final BluetoothAdvertisement.BluetoothReaderParameters manufacturerSpecificData =
                                connectionData.getManufacturerSpecificData();

                        final ReaderAction action = connectionData.getConnectAction();

                        final int facilityId = manufacturerSpecificData.getFacilityId();

                        // Null means no stored credential matches the facility, so the process
                        // ends with CouldNotFindUserId.
                        final byte[] credentialId = mFidoService.findCredentialToUse(facilityId);
                        if (credentialId == null) {
                            LOG.error("fidoService.findCredentialToUse for facility id {} returned no results",
                                    facilityId);
                            mStateMachine.trigger(Event.Disconnect, new Result.Fail(
                                    new AuthenticationException.CouldNotFindUserId()));
                            // Returning here means no wait is armed and nothing is sent; the
                            // Disconnect handler has already closed the connection and signalled
                            // the failure.
                            return;
                        }

                        // Start waiting for the response
                        mReusableSubscription.set(mConnection.data()
                                // Fail if the reader doesn't respond within the time-limit
                                .timeout(WAITING_FOR_DATA_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS, Clock.wrap(Schedulers.computation()))
                                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                                .subscribe(new NextErrorSubscriber<byte[]>() {
                                               // Only the first buffer is used: it is parsed as a
                                               // FIDO TLV, and its tag chooses between answering a
                                               // challenge and finishing with an access decision.
                                               @Override
                                               public void onNext(byte[] responseBuffer) {
                                                   // Unsubscribing the data wait at once cancels the
                                                   // 5000 ms timeout and ignores any further buffers
                                                   // before the next stage arms its own wait.
                                                   mReusableSubscription.set(Subscriptions.empty());

                                                   // Use the decoder to interpret the buffer as a BLE gadget event
                                                   final Tlv<FidoTag> response = FidoTag.parse(responseBuffer);
                                                   // A buffer that does not parse, or parses without a
                                                   // known tag, ends the process with
                                                   // InvalidResponseReceived.
                                                   if (response != null && response.getTag() != null) {
                                                       switch (response.getTag()) {
                                                           // The credential id travels with the challenge
                                                           // because the next stage needs it to resolve the
                                                           // challenge bytes and filter the stored credentials.
                                                           case CUSTOM_FIDO_AUTH_REQUEST:
                                                               // An auth request without child TLVs cannot carry a
                                                               // challenge and is treated as an invalid response.
                                                               if (response.getChildren() != null) {
                                                                   if (mDeviceUnlockedSource != null) {
                                                                       mStateMachine.trigger(Event.FidoChallengeReceivedWaitForUnlock, new CredentialAndResponse(credentialId, response));
                                                                   } else {
                                                                       mStateMachine.trigger(Event.FidoChallengeReceived, new CredentialAndResponse(credentialId, response));
                                                                   }
                                                               } else {
                                                                   mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidResponseReceived("Expected FIDO response")));
                                                               }
                                                               break;

                                                           // The reader may decide access without a challenge;
                                                           // the decision is parsed at once and the process
                                                           // ends with it.
                                                           case CUSTOM_ACCESS_DECISION:
                                                           case CUSTOM_MOBILE_READER_ACCESS_DECISION:
                                                               mStateMachine.trigger(Event.Disconnect, getAccessDecisionResult(response));
                                                               break;

                                                           default:
                                                               mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidResponseReceived("Expected FIDO response")));
                                                               break;
                                                       }
                                                   } else {
                                                       LOG.error("Error parsing TLV data or unknown tag");
                                                       mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidResponseReceived("Buffer of incorrect size")));
                                                   }
                                               }

                                               @Override
                                               public void onError(Throwable e) {
                                                   // Reached on a connection error or when no buffer
                                                   // arrives within
                                                   // WAITING_FOR_DATA_TIMEOUT_MILLISECONDS.
                                                   mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.ErrorAfterSendingUserId(e)));
                                               }
                                           }
                                ));

                        // Add a subscription to disconnect
                        mDisconnectSubscription.set(mConnection.getStateChanges()
                                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                                .subscribe(
                                        new Action1<GenericConnection.State>() {
                                            @Override
                                            public void call(GenericConnection.State state) {
                                                // Only Disconnecting ends the process here, and it
                                                // triggers Disconnect without data, so the
                                                // subscriber gets neither a result nor an error from
                                                // this path.
                                                if (state == GenericConnection.State.Disconnecting) {
                                                    mStateMachine.trigger(Event.Disconnect);
                                                }
                                            }
                                        }
                                ));

                        // Start the FIDO authentication process
                        credentialAndFidoChallengeWatch.start();

                        // Send the credential Id
                        final byte[] credentialIdBuffer = action.resolveCommandBytes(credentialId);
                        // The reply and disconnect waits are armed above before anything is sent,
                        // so the wait is already in place when the credential goes out.
                        connection.send(credentialIdBuffer);

                        // Send our Facet ID
                        final byte[] facetId = Util.getApplicationFacetId(context).getBytes();
                        // The facet id follows the credential id as its own TLV, sent as the raw
                        // bytes of the facet string.
                        connection.send(FidoTag.create(FidoTag.CUSTOM_FIDO_FACET_ID_NO_NEWLINE, facetId).serialize());

                    }
                })
                .transitionTo(State.WaitingForUnlockBeforeChallengeResponse)
                .from(State.WaitingForFidoResponse)
                .withEvent(Event.FidoChallengeReceivedWaitForUnlock)
                .handler(new StateMachine.TransitionAction<State>() {
                    // The challenge data passed in is kept untouched and forwarded with
                    // FidoChallengeReceived once the device reports it is unlocked.
                    @Override
                    public void call(final Object dataObject, State state) {
                        // The first stage routes here only when an unlock source is set, so this
                        // guard only fails if that field was cleared in between.
                        if (mDeviceUnlockedSource == null) {
                            throw new FatalError("Entered state WaitingForUnlockBeforeChallengeResponse without an unlockSource!");
                        } else {
                            // The first unlock signal must arrive within
                            // WAITING_FOR_UNLOCK_TIMEOUT_MILLISECONDS, measured on the main thread
                            // scheduler.
                            mDeviceUnlockedSubscription.set(mDeviceUnlockedSource
                                    .timeout(WAITING_FOR_UNLOCK_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                                    .subscribe(new Subscriber<Void>() {
                                        @Override
                                        public void onError(Throwable error) {
                                            mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.ErrorWaitingForDeviceUnlock(error)));
                                        }

                                        @Override
                                        public void onNext(Void aVoid) {
                                            // Clearing the subscription stops the timeout before
                                            // moving on, so only the first signal advances the
                                            // machine.
                                            mDeviceUnlockedSubscription.set(Subscriptions.empty());
                                            mStateMachine.trigger(Event.FidoChallengeReceived, dataObject);
                                        }

                                        @Override
                                        public void onCompleted() {

                                        }
                                    }));
                        }
                    }
                })
                .transitionTo(State.WaitingForChallengeResponse)
                .from(State.WaitingForFidoResponse, State.WaitingForUnlockBeforeChallengeResponse)
                .withEvent(Event.FidoChallengeReceived)
                .handler(new StateMachine.TransitionAction<State>() {
                    // Builds the FIDO request from the challenge, then waits for both the ping and
                    // the FIDO service's answer before moving to WaitingForAuthenticationResult.
                    @Override
                    public void call(Object dataObject, State state) {
                        LOG.debug("WaitingForChallenge");

                        // Both routes into this state pass a CredentialAndResponse; any other data
                        // is treated as a programming error.
                        if (!(dataObject instanceof CredentialAndResponse)) {
                            throw new FatalError("Incorrect data passed to the WaitingForChallengeResponse State");
                        }

                        final CredentialAndResponse credentialIdAndChallenge = (CredentialAndResponse) dataObject;
                        final byte[] credentialId = credentialIdAndChallenge.credentialId;
                        final Tlv<FidoTag> challenge = credentialIdAndChallenge.response;

                        LOG.info("Sent credential and received FIDO challenge in: {} ms", credentialAndFidoChallengeWatch.finish());

                        final AssociatedConnectionData connectionData = connection.getAssociatedConnectionData();
                        final BluetoothAdvertisement.BluetoothReaderParameters manufacturerSpecificData = connectionData.getManufacturerSpecificData();
                        final int facilityId = manufacturerSpecificData.getFacilityId();
                        final ReaderAction readerAction = connectionData.getConnectAction();
                        // The reader action derives the challenge bytes from the credential id;
                        // they are passed alongside the serialized challenge TLV to build the
                        // request.
                        final byte[] challengeBytes = readerAction.resolveChallengeBytes(credentialId);

                        final List<Database.FidoCredential> filteredCredentials = mFidoService.getCredentials(credentialId);
                        try {
                            final FidoJsonResult fidoJsonResult = DefaultFidoService.generateAuthenticationRequest(challenge.serialize(), challengeBytes, filteredCredentials);
                            // Recorded before answering so that the Disconnect handler can turn a
                            // later success into FidoSecondFactorRequiredError.
                            mIsMissingRequiredSecondFactor = fidoJsonResult.isMissingRequiredSecondFactor();

                            // Do the ping
                            final Observable<Long> ping;
                            // Only AUTO connections ping; otherwise a single 0 is emitted at once,
                            // so the combination below depends only on the FIDO answer.
                            if(connectionData.getConnectReason() == ConnectReason.AUTO){
                                ping = PingHelper.ping(
                                        connection,
                                        Clock.wrap(AndroidMainThreadScheduler.instance()),
                                        new Random(),
                                        mPingAdjustment,
                                        PING_MAX_THRESHOLD,
                                        PING_TIMEOUT);
                            } else {
                                // The ping value itself is never used; only its arrival matters.
                                ping = Observable.just(0L);
                            }

                            // Make sure the ping is complete before sending the response
                            final Observable<String> fidoResponse =
                                    mFidoService.authenticateForReader(fidoJsonResult.getJsonString(), facilityId, mReader);

                            // Combine the two
                            Observable<String> combined = Observable.combineLatest(
                                    ping,
                                    fidoResponse,
                                    new Func2<Long, String, String>() {
                                        // combineLatest emits only after both sources have emitted
                                        // at least once, so the FIDO answer is held until the ping
                                        // completes a value; the ping value is dropped.
                                        @Override
                                        public String call(Long aLong, String s) {
                                            return s;
                                        }
                                    });

                            mReusableSubscription.set(combined
                                    .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                                    .subscribe(new NextErrorSubscriber<String>() {
                                        @Override
                                        public void onNext(String jsonReply) {
                                            // Guards the rule that state transitions happen on the
                                            // main thread.
                                            Util.verifyMainThread();
                                            // Unsubscribing after the first answer means a later
                                            // ping or FIDO emission cannot trigger the transition
                                            // a second time.
                                            mReusableSubscription.set(Subscriptions.empty());
                                            mStateMachine.trigger(Event.FidoChallengeResponseReceived, jsonReply);
                                        }

                                        @Override
                                        public void onError(Throwable e) {

                                            // Reached when either the ping or the FIDO service
                                            // fails; both are reported as InvalidFidoResponse.
                                            mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidFidoResponse(e)));
                                        }
                                    }));

                        } catch (FidoParsingError e) {
                            // This is a problem that we can't recover from
                            mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidFidoResponse(e)));
                        }
                    }
                })
                .transitionTo(State.WaitingForAuthenticationResult)
                .from(State.WaitingForChallengeResponse)
                .withEvent(Event.FidoChallengeResponseReceived)
                .handler(new StateMachine.TransitionAction<State>() {
                    // Arms the wait for the reader's final reply before sending the FIDO response,
                    // then ends the process with whatever that reply decodes to.
                    @Override
                    public void call(Object dataObject, State state) {
                        LOG.debug("WaitingForAccessDecision");

                        // The only caller passes the FIDO service's JSON reply, so any other type
                        // is treated as a programming error.
                        if (!(dataObject instanceof String)) {
                            throw new FatalError("Incorrect data passed to the WaitingForAccessDecision State");
                        }

                        // Use a timeout so we don't wait forever for the access decision
                        mReusableSubscription.set(mConnection.data()
                                .timeout(mReceiveReplyAfterFidoAuthenticationTimeoutMilliseconds, TimeUnit.MILLISECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                                .subscribe(new Subscriber<byte[]>() {
                                               // Completion without a buffer is ignored; the
                                               // timeout still ends the wait if nothing arrives.
                                               @Override
                                               public void onCompleted() {
                                               }

                                               @Override
                                               public void onError(Throwable t) {
                                                   mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.ErrorWaitingForAccessDecision(t)));
                                               }

                                               @Override
                                               public void onNext(byte[] responseBuffer) {
                                                   // As in the first stage, only the first buffer
                                                   // counts and the timeout is cancelled.
                                                   mReusableSubscription.set(Subscriptions.empty());

                                                   // Use the decoder to interpret the buffer as a BLE gadget event
                                                   final Tlv<FidoTag> response = FidoTag.parse(responseBuffer);
                                                   if (response == null) {
                                                       LOG.error("Error parsing TLV data");
                                                       mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidResponseReceived("Buffer of incorrect size")));
                                                       return;
                                                   }

                                                   // Every parsed reply ends the process; getResult
                                                   // decides whether that ending is Ok or Fail.
                                                   mStateMachine.trigger(Event.Disconnect, getResult(response));
                                               }
                                           }
                                ));

                        // Started before sending, so the logged time includes the send; it is read
                        // only if the process ends with an Ok result.
                        responseAndAuthenticationResultWatch.start();

                        try {
                            // Any failure while converting, checking or packing the JSON ends the
                            // process with InvalidFidoResponse, and the reply wait armed above is
                            // cancelled by the Disconnect handler.
                            final byte[] jsonResponse = DefaultFidoService.authenticationResponseJsonToByteArray((String) dataObject);
                            Util.Assert(jsonResponse.length != 0, "Invalid JSON Authentication Response byte array");
                            final byte[] packed = FidoTag.create(FidoTag.CUSTOM_FIDO_AUTH_RESPONSE, jsonResponse).serialize();
                            connection.send(packed);
                        } catch (Exception e) {
                            mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidFidoResponse(e)));
                        }
                    }
                })
                .transitionTo(State.Disconnected) // This handles every state
                .from(State.WaitingForFidoResponse, State.WaitingForUnlockBeforeChallengeResponse, State.WaitingForChallengeResponse, State.WaitingForAuthenticationResult, State.Disconnected)
                .withEvent(Event.Disconnect)
                .handler(new StateMachine.TransitionAction<State>() {
                    // Accepted from every state including Disconnected, so a repeated Disconnect
                    // only reruns the cleanup; the subscriber has already been cleared and gets
                    // nothing further.
                    @Override
                    public void call(Object dataObject, State state) {
                        LOG.trace("Entering Disconnected State");

                        // Stop watching for remote disconnects
                        mDisconnectSubscription.set(Subscriptions.empty());

                        mReusableSubscription.set(Subscriptions.empty());
                        mDeviceUnlockedSubscription.set(Subscriptions.empty());
                        // The connection is closed on every ending, whether success, failure or
                        // unsubscribe.
                        mConnection.close();

                        // Only Result.Ok and Result.Fail produce a signal; a Disconnect without
                        // data, such as a remote disconnect or an unsubscribe, delivers nothing.
                        if (dataObject instanceof Result.Ok) {
                            Result.Ok ok = (Result.Ok) dataObject;

                            LOG.debug("Disconnected with success result");

                            // Not running when the reader gave its decision in the first stage,
                            // since no FIDO response was sent.
                            if (responseAndAuthenticationResultWatch.isRunning()) {
                                LOG.info("Sent FIDO response and received authentication result in: {} ms", responseAndAuthenticationResultWatch.finish());
                            }

                            // For example, a reader decision granting access still reaches the
                            // subscriber as FidoSecondFactorRequiredError when the generated
                            // request reported a missing second factor.
                            if (mIsMissingRequiredSecondFactor) {
                                signalErrorResultToSubscriber(new FidoSecondFactorRequiredError());
                            } else {
                                signalAuthenticationResultToSubscriber(ok.authenticationResult);
                            }
                        } else if (dataObject instanceof Result.Fail) {
                            Result.Fail fail = (Result.Fail) dataObject;
                            signalErrorResultToSubscriber(fail.authenticationError);
                        }
                    }
                });
    }

    /**
     * Takes effect only if called before the reader's challenge arrives, because the first stage
     * reads the field when routing the challenge.
     */
    void enablePauseBeforeFidoAuth(Observable<Void> unlockSource){
        mDeviceUnlockedSource = unlockSource;
    }

    /**
     * Each subscription replaces the stored subscriber; the machine is started only if it is idle,
     * so a second subscriber during a run joins that run instead of starting another.
     */
    public Observable<AuthenticationResult> authenticate() {
        return Observable.unsafeCreate(new Observable.OnSubscribe<AuthenticationResult>() {
            @Override
            public void call(final Subscriber<? super AuthenticationResult> authenticationResultSubscriber) {
                // Any earlier subscriber is dropped here and will receive no result.
                mAuthenticationResultSubscriber = authenticationResultSubscriber;

                // Start the process if it isn't already running
                if (mStateMachine.getCurrentState() == State.Disconnected) {
                    mStateMachine.trigger(Event.ConnectionReceived);
                }

                // On unsubscribe the subscriber is cleared first, so the Disconnect it triggers
                // tears the process down without signalling anyone.
                authenticationResultSubscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        mAuthenticationResultSubscriber = null;
                        if (mStateMachine.getCurrentState() != State.Disconnected) {
                            mStateMachine.trigger(Event.Disconnect);
                        }
                    }
                }));
            }
        });
    }

    /**
     * Decodes a one- or two-byte access decision: byte 0 is the decision and byte 1, if present,
     * the access mode. For example, {d} uses AccessMode.ACCESS, while {d, 0xFF} passes mode -1
     * because Java bytes are signed.
     */
    private Result getAccessDecisionResult(Tlv<FidoTag> decisionTlv){
        final byte[] responseBody = decisionTlv.getValue();
        if (responseBody == null) {
            return new Result.Fail(new AuthenticationException.InvalidResponseReceived("No response body on final FIDO response"));
        }

        // A body of 0 bytes or of 3 or more is rejected and reported in hex.
        if (responseBody.length != 1 && responseBody.length != 2) {
            return new Result.Fail(new AuthenticationException.InvalidAccessDecision(Util.byteArrayToHexString(responseBody)));
        }

        final int mode;
        if (responseBody.length == 2) {
            mode = responseBody[1];
        } else {
            // accept is the default if the byte is not present
            mode = AccessMode.ACCESS.getValue();
        }
        // A null result means the decision and mode pair is not recognized, and the whole TLV is
        // reported in hex.
        final AccessResult accessResult = AccessResult.parse(responseBody[0], mode);
        if (accessResult != null) {
            // Success!
            LOG.debug(accessResult.getAccessDecision().toString());
            return new Result.Ok(new AuthenticationResult.AccessDecision(accessResult));
        } else {
            // Unknown access decision returned
            LOG.debug("Unknown access decision returned with value: {}", responseBody[0]);
            return new Result.Fail(new AuthenticationException.InvalidResponseReceived(Util.byteArrayToHexString(decisionTlv.serialize())));
        }
    }

    /**
     * Maps the reader's final TLV to a result: an access decision, or an override reply that
     * becomes Enumerate or Override depending on the reader action of the connection.
     */
    private Result getResult(Tlv<FidoTag> response){
        if (response.isEmpty() || response.getTag() == null) {
            return new Result.Fail(new AuthenticationException.InvalidResponseReceived("No response body on final FIDO response"));
        }

        switch (response.getTag()) {
            case CUSTOM_ACCESS_DECISION:
            case CUSTOM_MOBILE_READER_ACCESS_DECISION:
                return getAccessDecisionResult(response);

            case CUSTOM_OVERRIDE_RESPONSE:
                // Access counts as granted only when the override flag's first byte equals 1; for
                // example {1} gives true, while {0}, {2} or an empty value gives false.
                final byte[] isAccessibleData = response.get(FidoTag.CUSTOM_OVERRIDE_SUCCEEDED).getValue();
                final boolean isAccessible = (isAccessibleData != null && isAccessibleData.length > 0 && isAccessibleData[0] == 1);

                final AssociatedConnectionData connectionData = mConnection.getAssociatedConnectionData();
                final ReaderAction readerAction = connectionData.getConnectAction();

                // For an ENUMERATE action, each override-detail child is turned into a
                // ReaderAction; children that create null are skipped and other tags are ignored.
                if (readerAction.getType() == ReaderActionType.ENUMERATE && response.getChildren() != null) {
                    final List<ReaderAction> readerActions = new ArrayList<>();

                    for (Tlv<FidoTag> child : response.getChildren()) {
                        if (FidoTag.CUSTOM_OVERRIDE_DETAIL.equals(child.getTag())) {
                            final ReaderAction action = ReaderAction.create(child);
                            if (action != null) {
                                readerActions.add(action);
                            }
                        }
                    }
                    return new Result.Ok(new AuthenticationResult.Enumerate(isAccessible, readerActions));
                } else {
                    return new Result.Ok(new AuthenticationResult.Override(isAccessible));
                }

            default:
                // Any other tag is a failure that carries the serialized TLV in hex for diagnosis.
                return new Result.Fail(new AuthenticationException.InvalidResponseReceived(Util.byteArrayToHexString(response.serialize())));
        }
    }

    private void signalAuthenticationResultToSubscriber(AuthenticationResult authenticationResult) {
        // The field is cleared before calling out, so a nested Disconnect triggered by the
        // subscriber cannot deliver a second result.
        Subscriber<? super AuthenticationResult> subscriber = mAuthenticationResultSubscriber;
        if (subscriber != null) {
            mAuthenticationResultSubscriber = null;
            subscriber.onNext(authenticationResult);
            subscriber.onCompleted();
        }
    }

    private void signalErrorResultToSubscriber(Throwable error) {
        // Same single-delivery rule as for results; onError is the only terminal signal here.
        Subscriber<? super AuthenticationResult> subscriber = mAuthenticationResultSubscriber;
        if (subscriber != null) {
            mAuthenticationResultSubscriber = null;
            subscriber.onError(error);
        }
    }

    /**
     * Carries the chosen credential id and the reader's challenge TLV from the first stage into
     * the challenge stage, passing through the unlock wait unchanged when there is one.
     */
    private static class CredentialAndResponse {
        final byte[] credentialId;
        final Tlv<FidoTag> response;

        CredentialAndResponse(final byte[] credentialId, final Tlv<FidoTag> response) {
            this.credentialId = credentialId;
            this.response = response;
        }
    }
}
