package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mellarel.sb.FatalError;
import com.mellarel.security.libtlv.Tlv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

class DefaultNfcConnection implements NfcConnection
{
   private static final Logger LOG = LoggerFactory.getLogger(DefaultNfcConnection.class);

   private final Context mContext;
   private final BackgroundBroadcastService mBroadcastService;
   private final Environment mEnvironment;

   private final StopWatch m_stopwatch = new StopWatch();
   /**
    * Both directions use the same 250 limit, so fragments sent and received agree in size.
    */
   private final FidoU2fDefragmenter mDefragmenter = FidoU2fDefragmenter.create(250);
   private final FidoU2fFragmenter mFragmenter = new FidoU2fFragmenter(250);
   private final ArrayDeque<byte[]> mFragmentQueue = new ArrayDeque<>();
   private final PublishSubject<State> mStateChanges = PublishSubject.create();
   private final PublishSubject<byte[]> mPublishData = PublishSubject.create();

   private DefaultReader mConnectingReader;
   private AssociatedConnectionData mAssociatedConnectionData;
   private State mState = State.Disconnected;
   private byte[] mConnectionId;
   private Subscription mDeviceUnlockedReceiverSubscription;
   private Subscription mAuthenticatorSubscription;
   private boolean mIsSuspended;
   private boolean mStartedReturnToReaderActivity;

   /**
    * Constructor. Must be called on the main thread, since it sets the initial state.
    */
   DefaultNfcConnection(final Context context, final ApplicationState applicationState, final BackgroundBroadcastService broadcastService,
                        final FidoService fidoService, Environment environment, final MobileCredentialService mobileCredentialService,
                        final NotificationScheduler notificationScheduler)
   {
      mContext = context;
      mEnvironment = environment;
      mBroadcastService = broadcastService;

      //
      // Create the defragmenter and hook up the subscription that:
      //
      // 1) Determines whether there is any data off a new connection to create a connection with; and
      // 2) Handles the response off a fido authentication
      //
      setState(State.ConnectedDiscoveringFacility);

      mDefragmenter.subscribe(new Subscriber<byte[]>()
      {

         @Override
         public void onCompleted()
         {
            mPublishData.onCompleted();
         }

         @Override
         public void onError(final Throwable e)
         {
            mPublishData.onError(e);
         }

         @Override
         public void onNext(final byte[] nfcData)
         {
            // Handlers touch the fragment queue and state without locks, so they must run on the
            // main thread.
            Util.verifyMainThread();

            // A null or tagless parse result closes the connection in the else branch below.
            final Tlv connectionTlvs = FidoTag.parse(nfcData);

            // make sure the TLVs were parsable and valid
            if (connectionTlvs != null && connectionTlvs.getTag() != null)
            {
               if (connectionTlvs.getTag() == FidoTag.NFC_CONFIG_PACKET)
               {
                  // Use AUTO as the default, since this connection is entirely automatic.
                  mAssociatedConnectionData = null;

                  // We know the state very early on, since we know when the connection occurred -- but we're
                  // not sure we will auth. We can potentially find out we won't fairly quickly. We're already
                  // in this state, so an explicit call to setState() here is really for clarity.
                  setState(State.ConnectedDiscoveringFacility);

                  final byte[] facilityIdBytes = connectionTlvs.get(FidoTag.NFC_FACILITY_ID).getValue();

                  // Exactly three bytes are needed, because with the appended zero they fill the
                  // 4-byte buffer. A longer value would overflow the buffer on the put.
                  if (facilityIdBytes == null || facilityIdBytes.length != 3)
                  {
                     LOG.warn("Unparseable NFC_FACILITY_ID or incorrect length");
                     close();
                     return;
                  }

                  // little endian here as we byte reverse the facilityID before converting to base 10
                  final int facilityId;
                  // The three facility bytes arrive least significant first. A zero high byte is
                  // appended and the four bytes are read as one little-endian int, so {0x01, 0x02,
                  // 0x03} gives 0x00030201 = 197121. The result always lies between 0 and 16777215
                  // and is never negative. Setting the order after the puts is fine, since only
                  // the absolute getInt(0) reads with it.
                  facilityId = ByteBuffer.allocate(4).put(facilityIdBytes).put((byte) 0).order(ByteOrder.LITTLE_ENDIAN).getInt(0);

                  // require a credential for this facility, otherwise close the connection
                  if (!mobileCredentialService.isCredentialRegisteredForFacilityId(facilityId))
                  {
                     LOG.debug("NFC Ignoring reader with unknown facility id {}", facilityId);
                     close();
                     return;
                  }

                  final byte[] doorNameBytes = connectionTlvs.get(FidoTag.NFC_DOOR_NAME).getValue();
                  final byte[] connectionId = connectionTlvs.get(FidoTag.NFC_CONNECTION_ID).getValue();
                  // The constant goes first so that a null result compares false instead of
                  // throwing. Any value other than 1 means the door is not two-factor.
                  final boolean isTwoFactor = Byte.valueOf((byte) 1).equals(connectionTlvs.get(FidoTag.NFC_SECOND_FACTOR).getInt8(0));

                  // "two factor" type doors are refused while the screen is off but the device is not locked
                  final boolean disallowedNfcTwoFactor = isTwoFactor && !mEnvironment.isScreenOn() && !mEnvironment.isDeviceLocked();
                  if (disallowedNfcTwoFactor)
                  {
                     LOG.debug("Don't allow NFC to connect to two factor mode readers if the device screen is off but not locked");
                     close();
                     return;
                  }

                  if (doorNameBytes == null)
                  {
                     LOG.warn("NFC Ignoring Invalid config packet");
                     close();
                     return;
                  }

                  // Stored before the name checks finish, so a valid packet with no connection id
                  // leaves the connection unsuspendable and unresumable.
                  mConnectionId = connectionId;

                  // everything seems valid, so take the config packet provided to make a DefaultReader implementation
                  // that is used for everything connection related
                  int endOfStringIndex = doorNameBytes.length - 1;
                  // loop until we either hit the end of the string, or find a non-zero character.
                  while (endOfStringIndex >= 0 && doorNameBytes[endOfStringIndex] == 0)
                  {
                     endOfStringIndex--;
                  }

                  // We have a length for doorNameBytes that could exceed, but should not exceed 26 bytes.
                  final int doorNameLen = Math.min(26, endOfStringIndex + 1);
                  final String doorName = new String(doorNameBytes, 0, doorNameLen, StandardCharsets.UTF_8);

                  if (connectionId != null)
                  {
                     LOG.debug("NFC Config Packet: ConnectionId={}, DoorName={}, FacilityId={}, IsTwoFactor={}",
                           Util.byteArrayToHexString(connectionId), doorName, facilityId, isTwoFactor);
                  }

                  mConnectingReader = DefaultReader.ForNfc(getDeviceId(), doorName, isTwoFactor);

                  final AuthenticationRequest settings = new AuthenticationRequest(ConnectReason.AUTO, ReaderAction.requestAccess);

                  // broadcast immediately that we are connecting so that the UI can reflect it
                  mBroadcastService.broadcastReaderUpdate(mConnectingReader);
                  // CONNECTING and CONNECTED go out back to back, before any FIDO exchange, so the
                  // UI shows the reader at once.
                  mBroadcastService.broadcastDeviceConnectionStateChanged(mConnectingReader, ConnectReason.AUTO, ReaderConnectionState.CONNECTING, null);

                  // and then broadcast immediately that we are connected for the same reason
                  // this is somewhat a lie because we haven't actually _connected_ yet but we do want to have the "connecting"
                  // UI up
                  mBroadcastService.broadcastDeviceConnectionStateChanged(mConnectingReader, ConnectReason.AUTO, ReaderConnectionState.CONNECTED, null);

                  // and now, even though we haven't actually "connected", we already know everything we need to about the reader config packet, so we can create the associated connection data for the activity to pick up
                  mAssociatedConnectionData = new AssociatedConnectionData(settings.getConnectReason(), settings.getAction(), new BluetoothAdvertisement.BluetoothReaderParameters(facilityId));

                  // A repeated config packet drops whatever the previous authentication queued and
                  // stops it. The old process's doAfterTerminate does not run on unsubscribe.
                  if (mAuthenticatorSubscription != null)
                  {
                     mFragmentQueue.clear();
                     mAuthenticatorSubscription.unsubscribe();
                     mAuthenticatorSubscription = null;
                  }

                  setState(State.ConnectedAwaitingFidoResult);

                  // ensure that fidoAuthenticate is called after this whole block
                  // to ensure that there's a new response in the queue whenever we
                  // attempt to send it to the device
                  mFragmentQueue.add(new byte[0]);

                  // start up the authenticator
                  AuthenticationProcess process = new AuthenticationProcess(mContext, DefaultNfcConnection.this, fidoService, mConnectingReader, AuthenticationProcess.NFC_RESPONSE_AFTER_FIDO_TIMEOUT_MILLISECONDS, 0);

                  if (isTwoFactor && mEnvironment.needNotificationToLaunchForTwoFactor(ConnectionType.NFC))
                  {
                     // If two factor is required, we pause before fido auth and onscreen we show "Tap to continue"
                     // If two factor is required, mark reader as initialising once the user interacts with the app so that
                     // the message changes to "connecting"

                     Observable<Void> userReady = Observable.unsafeCreate(new Observable.OnSubscribe<Void>()
                     {

                        @Override
                        public void call(final Subscriber<? super Void> subscriber)
                        {
                           // The condition is checked again at subscribe time, because the
                           // environment may have changed since the outer check.
                           if (mEnvironment.needNotificationToLaunchForTwoFactor(ConnectionType.NFC))
                           {
                              notificationScheduler.scheduleUnlockNotification(mConnectingReader, new Runnable1<Boolean>()
                              {

                                 @Override
                                 public void call(final Boolean aBoolean)
                                 {

                                    // A false result fails the pause with UnlockRequired, which
                                    // reaches onError below as that error type.
                                    if (!aBoolean)
                                    {
                                       subscriber.onError(new ReaderConnectionError.UnlockRequired());
                                    }
                                    else
                                    {
                                       subscriber.onNext(null);
                                       subscriber.onCompleted();
                                    }
                                 }
                              });
                           }
                           else
                           {
                              subscriber.onNext(null);
                              subscriber.onCompleted();
                           }
                        }
                     });

                     process.enablePauseBeforeFidoAuth(userReady);
                  }
                  else
                  {
                     // On this path INITIALISING is broadcast straight away. On the two-factor
                     // path it is left to the paused authentication process.
                     mBroadcastService.broadcastDeviceConnectionStateChanged(mConnectingReader, ConnectReason.AUTO, ReaderConnectionState.INITIALISING, null);
                  }

                  // The reader is reported unavailable 900 ms after authentication completes or
                  // fails, posted to the main thread. The field is read when the runnable runs,
                  // not when it is posted.
                  mAuthenticatorSubscription = process.authenticate()
                        .doAfterTerminate(new Action0()
                        {

                           @Override
                           public void call()
                           {
                              new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                              {

                                 @Override
                                 public void run()
                                 {
                                    mBroadcastService.broadcastReaderUnavailable(mConnectingReader);
                                 }
                              }, 900);
                           }
                        })
                        .subscribe(new NextErrorSubscriber<AuthenticationResult>()
                        {

                           @Override
                           public void onNext(AuthenticationResult result)
                           {

                              mBroadcastService.broadcastDeviceConnectionStateChanged(mConnectingReader, ConnectReason.AUTO, ReaderConnectionState.DISCONNECTED, result);

                              // Back off auto connections for 1000ms after every result, so that repeated taps
                              // while the user stays in range are not processed as new transactions straight away.

                              applicationState.backoffAutoConnectionsFor(1000);

                              LOG.debug("NFC auth result: {}", result);
                           }

                           @Override
                           public void onError(Throwable t)
                           {
                              mBroadcastService.broadcastDeviceConnectionStateChanged(
                                    mConnectingReader,
                                    ConnectReason.AUTO,
                                    ReaderConnectionState.DISCONNECTED,
                                    extractReaderConnectionError(t));
                              LOG.error("NFC Authenticator error", t);
                              mFragmentQueue.clear();
                              // push() inserts at the head, so after the clear DROP_CONNECTION is
                              // the very next response the reader polls.
                              mFragmentQueue.push(NfcBackgroundService.DROP_CONNECTION);
                           }
                        });
               }
               else
               {
                  LOG.debug("NFC Packet: Tag={}", connectionTlvs.getTag());
                  // Any parsed packet other than the config packet goes to data() subscribers
                  // unchanged.
                  mPublishData.onNext(nfcData);
               }
            }
            else
            {
               LOG.warn("Unparseable TLV or unknown tag");
               close();
            }
         }
      });
   }

   /**
    * Maps any authentication failure to a ReaderConnectionError. NO_MATCH,
    * KEY_DISAPPEARED_PERMANENTLY and USER_NOT_ENROLLED count as an invalidated credential, and
    * CANCELED counts as a user cancel. Everything else, including a null FidoResult, is wrapped as
    * Unexpected.
    */
   static ReaderConnectionError extractReaderConnectionError(final Throwable t)
   {
      ReaderConnectionError error;

      if (t instanceof ReaderConnectionError)
      {
         error = (ReaderConnectionError) t;
      }
      else if (t instanceof FidoAuthenticationException)
      {
         FidoAuthenticationException fae = (FidoAuthenticationException) t;

         FidoResult result = fae.getResult();

         if (result != null)
         {
            switch (result)
            {
               case NO_MATCH:
               case KEY_DISAPPEARED_PERMANENTLY:
               case USER_NOT_ENROLLED:
                  error = new ReaderConnectionError.InvalidatedCredential();
                  break;
               case CANCELED:
                  error = new ReaderConnectionError.UserCancelled();
                  break;
               default:
                  error = new ReaderConnectionError.Unexpected(fae);
            }
         }
         else
         {
            error = new ReaderConnectionError.Unexpected(fae);
         }
      }
      else if (t instanceof FidoSecondFactorRequiredError)
      {
         error = new ReaderConnectionError.SecondFactorRequired();
      }
      else
      {
         error = new ReaderConnectionError.Unexpected(t);
      }

      return error;
   }

   /**
    * mStateChanges is a PublishSubject, so subscribers see only changes made after they subscribe.
    * The constructor's initial setState reaches nobody, since no subscriber can exist yet.
    */
   private void setState(final State state)
   {
      Util.verifyMainThread();

      LOG.debug("NFC setState to {}", state);

      mState = state;
      mStateChanges.onNext(mState);
   }

   /**
    * Return whether the connection is suspendable.
    * @return true iff connection is suspendable
    */
   boolean isSuspendable()
   {
      // Only a connection that got a connection id from a config packet and is waiting on FIDO can
      // be suspended.
      return mConnectionId != null && mState == State.ConnectedAwaitingFidoResult;
   }

   /**
    * Suspend the connection, if this is possible.
    * We assume that the caller has checked it is suspendable first.
    */
   void suspend()
   {
      LOG.debug("NFC suspending connection with id {}", mConnectionId == null ? "null" : Util.byteArrayToHexString(mConnectionId));
      // This only sets a flag. Data keeps queueing, and the next send() asks once for a return to
      // the reader.
      mIsSuspended = true;
   }

   /**
    * Resume a suspended connection, if it has a stored connection id.
    */
   void resume()
   {
      if (mConnectionId == null)
      {
         LOG.error("NFC Attempt to resume a connection without a stored connectionID!");
         return;
      }

      LOG.debug("NFC resuming connection with id {}", Util.byteArrayToHexString(mConnectionId));
      mIsSuspended = false;
      mStartedReturnToReaderActivity = false;

      mBroadcastService.broadcastNfcReturnedToReader(mConnectingReader);

      // The frame is the one-byte resume marker followed by the stored id, so a 4-byte id gives a
      // 5-byte frame. addFirst puts it ahead of any fragments already queued.
      final ByteBuffer buffer = ByteBuffer.allocate(1 + mConnectionId.length);
      buffer.put(NfcBackgroundService.RESUME_CONNECTION);
      buffer.put(mConnectionId);
      mFragmentQueue.addFirst(buffer.array());
   }

   @Override
   public AssociatedConnectionData getAssociatedConnectionData()
   {
      // This is null until a valid config packet has been processed
      if (mAssociatedConnectionData == null)
      {
         throw new FatalError("It is an error to call getAssociatedConnectionData before it is available");
      }
      return mAssociatedConnectionData;
   }

   /**
    * Send the data in the given buffer to the reader.
    * Note that this can result in multiple fragments on the wire. This must be done on the main thread.
    *
    * @param data the data to send
    */
   @Override
   public void send(final byte[] data)
   {
      Util.verifyMainThread();

      // At most one return-to-reader broadcast per suspension. resume() clears the flag for the
      // next suspension.
      if (mIsSuspended && mContext != null && !mStartedReturnToReaderActivity)
      {
         mStartedReturnToReaderActivity = true;
         mBroadcastService.broadcastReturnToReaderRequired(mConnectingReader);
      }

      // Large payloads become several 250-byte-limited fragments, sent one per getResponse() poll.
      final Collection<byte[]> fragments = mFragmenter.getFragmentedFrames(data);
      mFragmentQueue.addAll(fragments);
   }

    /**
     * Returns a hot source of all connection data received from the other endpoint.
     * The same Observable instance will be returned every time.
     */
    @Override
    public Observable<byte[]> data()
    {
        return mPublishData;
    }

   @Override
   public Observable<GenericConnection.State> getStateChanges()
   {
      return mapToGenericStateChanges(mStateChanges);
   }

   private static Observable<GenericConnection.State> mapToGenericStateChanges(final Observable<State> modes)
   {
      return modes
            .map(new Func1<State, GenericConnection.State>()
            {
               @Override
               public GenericConnection.State call(final State state)
               {
                  switch (state)
                  {
                     case Disconnected:
                        return GenericConnection.State.Disconnected;
                     case Connecting:
                        return GenericConnection.State.Connecting;
                     case ConnectedDiscoveringFacility:
                     case ConnectedAwaitingFidoResult:
                        return GenericConnection.State.Connected;
                     case Disconnecting:
                     case DisconnectRequested:
                        return GenericConnection.State.Disconnecting;
                     default:
                        // Any State value added without a mapping here fails at emission time.
                        throw new FatalError("Unhandled case for " + state);
                  }
               }
            });
   }

   @Override
   public void close()
   {
      // Closing only requests it. getResponse() moves to Disconnecting once the queue is empty, so
      // fragments already queued are still delivered.
      setState(State.DisconnectRequested);
   }

   @Override
   public void disconnect()
   {
      setState(State.Disconnecting);

      if (m_stopwatch.isRunning())
      {
         final long elapsedMillis = m_stopwatch.finish();
         LOG.info("NFC connection lifetime was {}ms", elapsedMillis);
      }

      if (mDeviceUnlockedReceiverSubscription != null)
      {
         mDeviceUnlockedReceiverSubscription.unsubscribe();
         mDeviceUnlockedReceiverSubscription = null;
      }

      if (mAuthenticatorSubscription != null)
      {
         mAuthenticatorSubscription.unsubscribe();
         mAuthenticatorSubscription = null;
      }
   }

   @Override
   public String getDeviceId()
   {
      return "nfc";
   }

   /**
    * Enqueue a fragment received from the reader.
    * Note: this must be done on the main thread.
    */
   void enqueueFragment(final byte[] fragment)
   {
      Util.verifyMainThread();

      try
      {
         // A malformed fragment closes the connection instead of passing the exception to the
         // caller.
         mDefragmenter.enqueueFragment(fragment);
      }
      catch (final FrameInvalidFragmentsException ex)
      {
         LOG.error("NFC Failed to queue fragment from reader", ex);
         close();
      }
   }

   /**
    * Gets the size of the fragment queue (i.e. the number of fragments in it).
    * Note: this must be done on the main thread.
    */
   int getFragmentQueueSize()
   {
      return mFragmentQueue.size();
   }

   /**
    * Gets the next fragment to send to the reader.
    * Note: this must be done on the main thread.
    */
   byte[] getResponse()
   {
      Util.verifyMainThread();

      // A connection found Disconnected while still being polled is moved to Disconnecting, and
      // its queue is still served.
      if (mState == State.Disconnected)
      {
         setState(State.Disconnecting);
      }

      if (mFragmentQueue.size() == 0)
      {
         if (mState == State.DisconnectRequested)
         {
            LOG.debug("NFC getResponse called when state is DisconnectRequested");
            setState(State.Disconnecting);
         }
         // An empty array means nothing to send. It is also what the reader gets after a close
         // request drains the queue.
         return new byte[0];
      }

      return mFragmentQueue.remove();
   }
}
