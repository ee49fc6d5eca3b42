package com.mellarel.security.mobileaccess;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A class representing all data required for the library to respond to Bluetooth Low Energy (BLE) advertisements. */
public class BluetoothAdvertisement {
  /**
   * Key for the manufacturer-specific data. In raw packets it is compared against the first two
   * value bytes read little-endian.
   */
  private static final short GGL_MANUFACTURER_ID = (short) 0x03c9;
  private final BluetoothPeripheral mPeripheral;
  private BluetoothReaderParameters bluetoothReaderParameters;
  private int mFlags;
  private int mTxPower;
  private String mDeviceName;
  private UUID mServiceUuid;
  private int mRssi;
  private double mPathLoss;
  private double mSensitivity;

  /**
   * Parsing must come first because the path loss uses the parsed tx power. mSensitivity stays 0
   * until setSensitivity is called.
   */
  BluetoothAdvertisement(BluetoothPeripheral peripheral, ScanResult result, double sensitivity) {
    parseScanResult(result);
    mPeripheral = peripheral;
    mRssi = result.getRssi();
    mPathLoss = Util.calculatePathLossAdjustedByDBm(getTxPower(), result.getRssi(), sensitivity);
  }

  public BluetoothAdvertisement(BluetoothPeripheral peripheral, int rssi, byte[] data, double sensitivity) {
    parsePacket(ByteBuffer.wrap(data));
    mPeripheral = peripheral;
    mRssi = rssi;
    mPathLoss = Util.calculatePathLossAdjustedByDBm(getTxPower(), rssi, sensitivity);
  }

  /**
   * With no scan record, every field keeps its default: tx power 0, no reader parameters.
   */
  private void parseScanResult(ScanResult result) {
    ScanRecord record = result.getScanRecord();
    if(record == null) {
      return;
    }
    mFlags = record.getAdvertiseFlags();
    mTxPower = record.getTxPowerLevel();

    if (record.getServiceUuids() == null || record.getServiceUuids().isEmpty()) {
      mServiceUuid = null;
    } else {
      mServiceUuid = record.getServiceUuids().get(0).getUuid();
    }

    //Parse out the parameters
    bluetoothReaderParameters = new BluetoothReaderParameters(record.getManufacturerSpecificData().get(GGL_MANUFACTURER_ID), GGL_MANUFACTURER_ID);
    //If the manufacturer specific data holds no facility ID, derive the parameters from the service UUID instead
    if (bluetoothReaderParameters.getFacilityId() == 0) {
      // The platform reports a missing tx power as Integer.MIN_VALUE. It is replaced only on this
      // fallback path; otherwise it stays and feeds the path loss.
      if (mTxPower == Integer.MIN_VALUE) { //No tx power advertised - default to 12
        mTxPower = 12;
      }
      bluetoothReaderParameters = new BluetoothReaderParameters(record, mTxPower);
    }
    mDeviceName = record.getDeviceName();
  }

  /**
   * Reads AD structures laid out as a length byte, a type byte, then length-1 value bytes. For
   * example, 02 01 06 gives type 0x01 with value {06}. Parsing stops at a zero length or a length
   * past the end, and a repeated type keeps its last value.
   */
  private void parsePacket(ByteBuffer packet) {
    Map<Byte, byte[]> values = new HashMap<>();

    while (packet.remaining() > 0) {
      int length = packet.get() & 0xFF;
      if (length == 0 || length > packet.remaining()) {
        break;
      }
      byte type = packet.get();
      length -= 1; //the length includes the byte for the type
      byte[] value = new byte[length];
      packet.get(value, 0, length);
      values.put(type, value);
    }

    //Flags
    if (values.get((byte) 0x01) != null && values.get((byte) 0x01).length > 0) {
      // The byte is sign-extended, so flag bytes above 0x7F become negative.
      mFlags = values.get((byte) 0x01)[0];
    }
    //Tx Power
    if (values.get((byte) 0x0A) != null && values.get((byte) 0x0A).length > 0) {
      // Tx power is a signed dBm byte, so 0xF8 becomes -8.
      mTxPower = values.get((byte) 0x0A)[0];
    }
    //Manufacturer Specific Data
    if (values.get((byte) 0xFF) != null && values.get((byte) 0xFF).length >= 2) {
      byte[] companyParameters = values.get((byte) 0xFF);
      // The value bytes C9 03 give 0x03C9.
      final short manufacturerId = (short) (((companyParameters[1] & 0xFF) << 8) + (companyParameters[0] & 0xFF));
      if (manufacturerId == GGL_MANUFACTURER_ID) {
        byte[] readerParameters = Arrays.copyOfRange(companyParameters, 2, companyParameters.length);
        // Only the bytes after the ID are passed. Without matching manufacturer data, the reader
        // parameters stay null for raw packets.
        bluetoothReaderParameters = new BluetoothReaderParameters(readerParameters, manufacturerId);
      }
    }
    if (values.get((byte) 0x09) != null) {
      // new String decodes with the platform default charset.
      mDeviceName = new String(values.get((byte) 0x09)); //Complete Name
    } else if (values.get((byte) 0x08) != null) {
      mDeviceName = new String(values.get((byte) 0x08)); //Short Name
    }

    if (values.get((byte) 0x07) != null) { //Complete list of 128-bit service UUIDs
      mServiceUuid = Util.parse128BitUuid(values.get((byte) 0x07));
    } else if (values.get((byte) 0x06) != null) { //Incomplete list of 128-bit service UUIDs
      mServiceUuid = Util.parse128BitUuid(values.get(((byte) 0x06)));
    }
  }

  public BluetoothPeripheral getPeripheral() {
    return mPeripheral;
  }

  /**
   * The flags set in the device's advertisement packet.
   * @return the flags sent in the advertisement. Included here for troubleshooting
   */
  public int getFlags() {
    return mFlags;
  }

  public String getDeviceName() {
    return mDeviceName;
  }

  /**
   * The first service UUID found in the advertisement, or null if there is none.
   */
  public UUID getServiceUUID() {
    return mServiceUuid;
  }

  public BluetoothReaderParameters getBluetoothReaderParameters() {
    return bluetoothReaderParameters;
  }

  /**
   * The power level in dBm at which the transmitter is broadcasting. A difference of the tx power
   * level and the received signal strength gives an estimate of the transmission loss over the air.
   */
  public int getTxPower() {
    return mTxPower;
  }

  public int getRssi() {
    return mRssi;
  }

  /**
   * The path loss value calculated from the tx power and RSSI, adjusted by the sensitivity.
   */
  public double getPathLoss() {
    return mPathLoss;
  }

  public double getSensitivity() {
    return mSensitivity;
  }


  /**
   * Recomputes path loss from the stored tx power and RSSI.
   */
  public void setSensitivity(double sensitivity) {
    mSensitivity = sensitivity;
    mPathLoss = Util.calculatePathLossAdjustedByDBm(mTxPower, mRssi, sensitivity);
  }

  @Override
  public String toString() {
    return "{BluetoothPeripheral:" + getPeripheral().toString() + "}" +
        "\n{PathLoss:" + getPathLoss() + "}" +
        "\n{Flags:" + getFlags() + "}" +
        "\n{DeviceName:" + getDeviceName() + "}" +
        "\n{ServiceUUID:" + getServiceUUID() + "}" +
        "\n{TxPower:" + getTxPower() + "}" +
        "\n{BluetoothReaderParameters:" + getBluetoothReaderParameters() + "}";
  }

  public static class BluetoothReaderParameters {
    private int mVersion, mFacilityId;
    private boolean mTwoFactorMode, mNfcEnabled;
    private double mTxPower, mAutoConnectPathLoss, mManualConnectPathLoss;
    private byte[] mRawData;

    /**
     * Only the facility ID is set; everything else stays at its default.
     */
    BluetoothReaderParameters(int facilityId) {
      mFacilityId = facilityId;
    }

    /**
     * Needs exactly 6 bytes; anything else leaves all fields at defaults and the raw data null.
     * Byte 0's high nibble is the version, bit 3 is two-factor mode and bit 2 is NFC. The
     * remaining bits pack three 6-bit values: tx power, auto path loss and manual path loss. Bytes
     * 3 to 5 hold the facility ID.
     */
    BluetoothReaderParameters(byte[] readerParameters, short manufacturerId) {
      if (readerParameters == null || readerParameters.length != 6) {
        return;
      }

      // The raw data is the little-endian manufacturer ID followed by the reader parameters
      byte[] rawData = { (byte) (manufacturerId & 0xFF), (byte) (manufacturerId >> 8 & 0xFF) };
      // The result is 8 bytes: the 2-byte ID followed by the 6 parameter bytes.
      mRawData = new byte[rawData.length + readerParameters.length];
      System.arraycopy(rawData, 0, mRawData, 0, rawData.length);
      System.arraycopy(readerParameters, 0, mRawData, rawData.length, readerParameters.length);

      mVersion = (readerParameters[0] & 0xF0) >> 4;
      mTwoFactorMode = (readerParameters[0] & 0x08) >> 3 != 0;
      mNfcEnabled = (readerParameters[0] & 0x04) >> 2 != 0;
      // 6 bits offset by -26, giving a range of -26 to 37. For example, low bits 10 with a high
      // nibble of 0100 give 36 - 26 = 10.
      mTxPower = (((readerParameters[0] & 0x03) << 4) | ((readerParameters[1] & 0xF0) >> 4)) - 26;
      // Both path losses are 6 bits doubled, giving a range of 0 to 126 in steps of 2.
      mAutoConnectPathLoss = (((readerParameters[1] & 0x0F) << 2) | ((readerParameters[2] & 0xC0) >> 6)) * 2;
      mManualConnectPathLoss = (readerParameters[2] & 0x3F) * 2;

      byte[] tempFacilityId = Arrays.copyOfRange(readerParameters, 3, 6);
      // The zero high byte keeps the result between 0 and 16777215. For example, bytes 01 02 03
      // give 0x030201 = 197121.
      mFacilityId = // 3-byte little-endian facility ID
          ByteBuffer.allocate(4)
              .put(tempFacilityId) // bytes for the integer representing Facility ID
              .put((byte) 0x00) // fill the remaining high byte
              .order(ByteOrder.LITTLE_ENDIAN)
              .getInt(0);
    }

    /** Parameter parsing from the service UUID, used when the manufacturer data holds no facility ID. */
    BluetoothReaderParameters(ScanRecord record, int txPower) {
      mVersion = 0;
      mTxPower = txPower;
      mAutoConnectPathLoss = 90 / 2;
      mManualConnectPathLoss = 128 / 2;

      List<ParcelUuid> serviceUuids = record.getServiceUuids();
      if (serviceUuids == null || serviceUuids.isEmpty()) {
        return;
      }
      // The facility ID is the low 24 bits of the UUID's least significant bits.
      mFacilityId = (int) serviceUuids.get(0).getUuid().getLeastSignificantBits() & 0x00FFFFFF;
      byte[] uuidBytes = UuidUtils.asBytes(serviceUuids.get(0).getUuid());
      if (uuidBytes.length >= 16) { //GUID
        mRawData = Arrays.copyOfRange(uuidBytes, 8, 16); //We just want the second group of 8 bytes as they contain the facility ID information
      }
    }

    public int getVersion() {
      return mVersion;
    }

    public boolean isTwoFactorMode() {
      return mTwoFactorMode;
    }

    public boolean isNfcEnabled() {
      return mNfcEnabled;
    }

    //* The power level in dBm the Bluetooth reader is transmitting
    public double getTxPower() {
      return mTxPower;
    }

    //* The recommended path loss to initiate a GATT connection automatically
    public double getAutoConnectPathLoss() {
      return mAutoConnectPathLoss;
    }

    //* The recommended path loss for a manual connection
    public double getManualConnectPathLoss() {
      return mManualConnectPathLoss;
    }

    public int getFacilityId() {
      return mFacilityId;
    }

    byte[] getRawData() {
      return mRawData;
    }

    @Override
    public String toString() {
      return "Version:" + getVersion() + " FacilityID:" + getFacilityId() + " AutoConnect:" + getAutoConnectPathLoss() + " ManualConnect:" + getManualConnectPathLoss();
    }
  }
}
