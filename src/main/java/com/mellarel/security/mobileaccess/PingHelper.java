package com.mellarel.security.mobileaccess;

import com.mellarel.security.libtlv.Tlv;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * The proximity check of automatic connections: the phone sends CUSTOM_PING with a random 8-byte nonce and
 * the reader echoes it at once as CUSTOM_PING_ECHO. A round trip within the threshold (plus the connection's
 * adjustment) passes and is emitted in milliseconds; a slower one is tried again, until the timeout ends the
 * check with an error. Other messages on the connection are left alone.
 */
final class PingHelper {
    private static final int NONCE_LENGTH = 8;

    private PingHelper() {
    }

    static Observable<Long> ping(final GenericConnection connection, final Scheduler scheduler, final Random random,
                                 final int pingAdjustment, final int maxThresholdMs, int timeoutMs) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(final Subscriber<? super Long> subscriber) {
                final byte[] nonce = new byte[NONCE_LENGTH];
                final long[] sentAt = new long[1];
                final Action0 send = new Action0() {
                    @Override
                    public void call() {
                        random.nextBytes(nonce);
                        sentAt[0] = scheduler.now();
                        connection.send(FidoTag.create(FidoTag.CUSTOM_PING, nonce).serialize());
                    }
                };
                connection.data()
                        .filter(new Func1<byte[], Boolean>() {
                            @Override
                            public Boolean call(byte[] data) {
                                final Tlv<FidoTag> echo = FidoTag.parse(data);
                                return echo != null && echo.getTag() == FidoTag.CUSTOM_PING_ECHO
                                        && Arrays.equals(echo.getValue(), nonce);
                            }
                        })
                        .map(new Func1<byte[], Long>() {
                            @Override
                            public Long call(byte[] data) {
                                return scheduler.now() - sentAt[0];
                            }
                        })
                        .takeFirst(new Func1<Long, Boolean>() {
                            @Override
                            public Boolean call(Long roundTripMs) {
                                if (roundTripMs <= maxThresholdMs + pingAdjustment) {
                                    return true;
                                }
                                send.call();
                                return false;
                            }
                        })
                        .timeout(timeoutMs, TimeUnit.MILLISECONDS, scheduler)
                        .unsafeSubscribe(subscriber);
                send.call();
            }
        });
    }
}
