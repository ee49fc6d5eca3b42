package com.mellarel.security.mobileaccess;

import com.mellarel.security.libtlv.Tlv;

import java.util.Arrays;

/**
 * The tags of the reader protocol, one TLV per message (layout: {@link Tlv}).
 * <p>
 * Tag numbers (the readers and their stand-ins use this table): a private range, 0x0Dxx for
 * primitive tags and 0x1Dxx for constructed ones (bit 0x1000). One attempt runs:
 * <ol>
 * <li>phone: CUSTOM_READER_COMMAND{CUSTOM_USER_ID = credential id, CUSTOM_ACTION_ID (not for requestAccess)}
 * ({@link ReaderAction#resolveCommandBytes}), then CUSTOM_FIDO_FACET_ID_NO_NEWLINE = the facet ID in ASCII;</li>
 * <li>reader: CUSTOM_FIDO_AUTH_REQUEST{CUSTOM_FIDO_CHALLENGE, CUSTOM_FIDO_APP_ID,
 * CUSTOM_FIDO_SECOND_FACTOR_REQUIRED (1 byte, 1 = required; absent = not)}, or an access decision at once;</li>
 * <li>both, automatic connections only: CUSTOM_PING = a nonce, echoed back as CUSTOM_PING_ECHO ({@link PingHelper});</li>
 * <li>phone: CUSTOM_FIDO_AUTH_RESPONSE = the UAF AuthenticationResponse JSON in UTF-8;</li>
 * <li>reader: CUSTOM_ACCESS_DECISION or CUSTOM_MOBILE_READER_ACCESS_DECISION = {decision[, mode]}
 * ({@link AccessResult}), or CUSTOM_OVERRIDE_RESPONSE{CUSTOM_OVERRIDE_SUCCEEDED (1 byte, 1 = yes),
 * CUSTOM_OVERRIDE_DETAIL{CUSTOM_ACTION_ID, CUSTOM_ACTION_NAME}*}.</li>
 * </ol>
 * Over NFC the reader starts with NFC_CONFIG_PACKET{NFC_FACILITY_ID (3 bytes, little-endian), NFC_DOOR_NAME
 * (UTF-8, zero-padded), NFC_CONNECTION_ID (4 bytes), NFC_SECOND_FACTOR (1 byte, 1 = two-factor)}.
 */
enum FidoTag {
    CUSTOM_READER_COMMAND(0x1D01),
    CUSTOM_USER_ID(0x0D01),
    CUSTOM_ACTION_ID(0x0D02),
    CUSTOM_ACTION_NAME(0x0D03),
    CUSTOM_FIDO_FACET_ID_NO_NEWLINE(0x0D04),
    CUSTOM_FIDO_AUTH_REQUEST(0x1D02),
    CUSTOM_FIDO_CHALLENGE(0x0D05),
    CUSTOM_FIDO_APP_ID(0x0D06),
    CUSTOM_FIDO_SECOND_FACTOR_REQUIRED(0x0D07),
    CUSTOM_FIDO_AUTH_RESPONSE(0x0D08),
    CUSTOM_PING(0x0D09),
    CUSTOM_PING_ECHO(0x0D0A),
    CUSTOM_ACCESS_DECISION(0x0D0B),
    CUSTOM_MOBILE_READER_ACCESS_DECISION(0x0D0C),
    CUSTOM_OVERRIDE_RESPONSE(0x1D03),
    CUSTOM_OVERRIDE_SUCCEEDED(0x0D0D),
    CUSTOM_OVERRIDE_DETAIL(0x1D04),
    NFC_CONFIG_PACKET(0x1D05),
    NFC_FACILITY_ID(0x0D0E),
    NFC_DOOR_NAME(0x0D0F),
    NFC_CONNECTION_ID(0x0D10),
    NFC_SECOND_FACTOR(0x0D11);

    private static final Tlv.TagResolver<FidoTag> RESOLVER = new Tlv.TagResolver<FidoTag>() {
        @Override
        public FidoTag resolve(int tagNumber) {
            for (FidoTag tag : values()) {
                if (tag.mNumber == tagNumber) {
                    return tag;
                }
            }
            return null;
        }
    };

    private final int mNumber;

    FidoTag(int number) {
        mNumber = number;
    }

    /** Null when the buffer is malformed; an unknown tag parses with a null tag. */
    public static Tlv<FidoTag> parse(byte[] data) {
        return Tlv.parse(data, RESOLVER);
    }

    public static Tlv<FidoTag> create(FidoTag tag, byte[] value) {
        return Tlv.primitive(tag.mNumber, tag, value);
    }

    @SafeVarargs
    public static Tlv<FidoTag> create(FidoTag tag, Tlv<FidoTag>... children) {
        return Tlv.constructed(tag.mNumber, tag, Arrays.asList(children));
    }
}
