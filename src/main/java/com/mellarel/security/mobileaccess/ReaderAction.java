package com.mellarel.security.mobileaccess;

import com.mellarel.security.libtlv.Tlv;

import java.nio.charset.StandardCharsets;

/**
 * Something the phone asks of a reader: access, one of the reader's actions, or the list of its actions.
 * The id gives the type ({@link ReaderActionType}).
 */
public class ReaderAction {
    static final ReaderAction requestAccess = new ReaderAction((byte) 0, "Request access");
    static final ReaderAction enumerate = new ReaderAction((byte) 0xFF, "Enumerate");

    private final byte mId;
    private final String mName;
    private final ReaderActionType mType;

    public ReaderAction(byte id, String name) {
        mId = id;
        mName = name;
        mType = ReaderActionType.fromId(id);
    }

    public byte getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public ReaderActionType getType() {
        return mType;
    }

    /**
     * The action from one CUSTOM_OVERRIDE_DETAIL{CUSTOM_ACTION_ID (1 byte), CUSTOM_ACTION_NAME (UTF-8)};
     * null when either is missing or the id is not one byte.
     */
    static ReaderAction create(Tlv<FidoTag> detail) {
        final byte[] id = detail.get(FidoTag.CUSTOM_ACTION_ID).getValue();
        final byte[] name = detail.get(FidoTag.CUSTOM_ACTION_NAME).getValue();
        if (id == null || id.length != 1 || name == null) {
            return null;
        }
        return new ReaderAction(id[0], new String(name, StandardCharsets.UTF_8));
    }

    /** The first message to the reader: CUSTOM_READER_COMMAND{CUSTOM_USER_ID, CUSTOM_ACTION_ID unless requestAccess}. */
    byte[] resolveCommandBytes(byte[] credentialId) {
        final Tlv<FidoTag> userId = FidoTag.create(FidoTag.CUSTOM_USER_ID, credentialId);
        if (mType == ReaderActionType.REQUEST_ACCESS) {
            return FidoTag.create(FidoTag.CUSTOM_READER_COMMAND, userId).serialize();
        }
        return FidoTag.create(FidoTag.CUSTOM_READER_COMMAND, userId,
                FidoTag.create(FidoTag.CUSTOM_ACTION_ID, new byte[]{mId})).serialize();
    }

    /**
     * The bytes bound into the FIDO challenge, so that the signature covers the credential and the action
     * asked for: the credential id followed by the action id.
     */
    byte[] resolveChallengeBytes(byte[] credentialId) {
        final byte[] result = new byte[credentialId.length + 1];
        System.arraycopy(credentialId, 0, result, 0, credentialId.length);
        result[credentialId.length] = mId;
        return result;
    }

    @Override
    public String toString() {
        return "ReaderAction{" + (mId & 0xFF) + ", " + mName + ", " + mType + "}";
    }
}
