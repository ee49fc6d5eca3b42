/*
 * Exposes Android NFC reader mode as a card reader device, with each card operation returned as an
 * Observable. Each public operation stores a single pending Operation, made of its subscriber and
 * an action, and turns reader mode on. Reader mode is turned off when that subscriber
 * unsubscribes. When a tag arrives, the pending operation is taken and cleared, the tag is
 * connected over IsoDep, and the action runs against a reader adapter with the tag id as uid,
 * sending its result to the stored subscriber. Starting another operation before a tag arrives
 * replaces the earlier one.
 */
package com.mellarel.sb

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.mellarel.libcardreader.AndroidNfcIsoDepReader
import com.mellarel.libcardreader.CardDataExtended
import com.mellarel.libcardreader.CardFamily
import com.mellarel.libcardreader.CardType
import com.mellarel.libcardreader.Desfire
import com.mellarel.libcardreader.DesfireReaderAdapter
import com.mellarel.libcardreader.Logging
import com.mellarel.libcardreader.ReaderAdapter
import com.mellarel.libcardreader.ReaderError
import com.mellarel.libcardreader.ReaderKeyProvider
import com.mellarel.libcardreader.ReaderStatusCode
import com.mellarel.libcardreader.TimingMonitor
import java.io.IOException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Subscriber
import rx.subscriptions.Subscriptions

class AndroidNfcReaderDevice(
  private val keyProvider: ReaderKeyProvider,
  private val nfcAdapter: NfcAdapter,
  private val activity: Activity
) :
  CardReaderDevice,
  NfcAdapter.ReaderCallback,
  Logging {

  companion object {
    private val LOG: Logger = LoggerFactory.getLogger(AndroidNfcReaderDevice::class.java)
  }

  /**
   * Pairs the caller's subscriber with the card work to run once a tag is connected; the action
   * receives the reader adapter and the tag id.
   */
  class Operation(
    val subscriber: Subscriber<Any>,
    val action: (ReaderAdapter, ByteArray) -> Observable<*>
  ) {
  }

  /**
   * Set by each public operation and cleared in onTagDiscovered before the action runs, so one tag
   * serves at most one operation.
   */
  private var mCurrentOperation: Operation? = null

  override fun readUid() : Observable<ByteArray> {
    return Observable.unsafeCreate { subscriber ->
      mCurrentOperation = Operation(subscriber as Subscriber<Any>) { reader, uid ->
        reader
          .detectFamily(this)
          .map {
            // A null family or any family other than SMB fails with CARD_NOT_SUPPORTED; only SMB
            // cards emit their uid.
            if (it == null || it != CardFamily.SMB) {
              throw ReaderError.StatusCode(
                ReaderError.Code.INVALID_CARD,
                ReaderStatusCode.CARD_NOT_SUPPORTED
              )
            } else {
              uid
            }
          }
      }
      startRead()
      // Reader mode stays enabled until this subscriber is unsubscribed.
      subscriber.add(Subscriptions.create {
        stopRead()
      })
    }
  }

  override fun read(allowedSiteGroupIds: List<Int>?): Observable<CardDataExtended> {
    return Observable.unsafeCreate { subscriber ->
      mCurrentOperation = Operation(subscriber as Subscriber<Any>) { reader, uid ->
        reader
          .read(
            uid, keyProvider,
            CardFamily.SMB,
            null,
            facilityCodes = allowedSiteGroupIds,
            enabledCardTypes = CardType.MIFARE_DESFIRE,
            log = this,
            logTiming = false
          )
          .flatMap { it.unwrapErrorCards() }
          .onErrorResumeNext { err ->
            (err as? ReaderError)?.cardSerialNumber = uid
            // Reader errors are tagged with the tag id so callers can tell which card failed;
            // other errors pass through unchanged.
            Observable.error(err)
          }
      }
      startRead()
      subscriber.add(Subscriptions.create {
        stopRead()
      })
    }
  }

  override fun encodeAddSiteGroup(siteGroupId: Int) : Observable<CardDataExtended> {
    return Observable.unsafeCreate { subscriber ->
      mCurrentOperation = Operation(subscriber as Subscriber<Any>) { reader, uid ->
        if (reader is DesfireReaderAdapter) {
          val timer = TimingMonitor("encodeAddSmbSiteGroup", true, this)
          Desfire.encodeAddSmbSiteApp(
              reader,
              uid,
              siteGroupId,
              keyProvider,
              timer,
              this
          )
          .flatMap { it.unwrapErrorCards()}
            .onErrorResumeNext { err ->
              (err as? ReaderError)?.cardSerialNumber = uid
              Observable.error(err)
            }
        } else {
          Observable.error(
            ReaderError.StatusCode(
              ReaderError.Code.INVALID_CARD,
              ReaderStatusCode.CARD_NOT_SUPPORTED
            )
          )
        }

      }
      startRead()
      subscriber.add(Subscriptions.create {
        stopRead()
      })
    }
  }

  private fun startRead() {
    // Polls NFC-A only and skips the platform NDEF check, so the tag is handed over without an
    // NDEF read first; no extras are passed.
    nfcAdapter.enableReaderMode(activity, this,
        NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
        null)
  }

  private fun stopRead() {
    nfcAdapter.disableReaderMode(activity)
  }

  override fun onTagDiscovered(tag: Tag?) {
    // A null tag is ignored and leaves the pending operation in place.
    if (tag == null) {
      return
    }


    val op = mCurrentOperation ?: return
    // Cleared before the action runs, so a tag that arrives while the action is working finds no
    // operation and is dropped.
    mCurrentOperation = null
    // Only tags that expose IsoDep run the action, and only the first matching entry is used; any
    // other tag fails the operation with CARD_NOT_SUPPORTED.
    for (tech in tag.techList) {
      if (tech == IsoDep::class.java.name) {
        val isoDep = IsoDep.get(tag)
        try {
          isoDep.connect()
        } catch (e: IOException) {
          // The card left (TagLostException) or the link failed before the action could run.
          op.subscriber.onError(e)
          return
        }
        op
          .action(AndroidNfcIsoDepReader(isoDep, this), tag.id)
          .doOnUnsubscribe { isoDep.close() }
          .subscribe(op.subscriber)
        return
      }
    }
    op.subscriber.onError(
      ReaderError.StatusCode(ReaderError.Code.INVALID_CARD, ReaderStatusCode.CARD_NOT_SUPPORTED)
    )
  }

  override fun error(msg: String) {
    LOG.error(msg)
  }

  override fun warn(msg: String) {
    LOG.warn(msg)
  }

  override fun info(msg: String) {
    LOG.info(msg)
  }

  override fun debug(msg: String) {
    LOG.debug(msg)
  }

  override fun verbose(msg: String) {
    // Verbose messages share the debug level.
    LOG.debug(msg)
  }
}
