/*
 * Holds invitations and credentials in two maps and handles one request at a time, since serve and
 * invite are both synchronized. serve reads the JSON body by its content-length. It names the call
 * by the method plus the third path segment and sends the first segment to the invitation or
 * credential handler; any thrown check becomes 400. An invitation answers GONE once used, and
 * FORBIDDEN for registration until its SMS code has matched, so the calls run GET, POST sms, GET
 * registration, then POST registration. A credential's authentication challenge is cleared once a
 * POST's final challenge matches, whether or not the rest verifies.
 */
package com.mellarel.stubs

import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder.TAGS
import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder.TAG_ATTESTATION_BASIC_SURROGATE
import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder.TAG_COUNTERS
import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder.TAG_FINAL_CHALLENGE
import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder.TAG_KEYID
import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder.TAG_PUB_KEY
import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder.TAG_SIGNATURE
import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder.TAG_UAFV1_KRD
import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder.TAG_UAFV1_SIGNED_DATA
import com.mellarel.security.libtlv.Tlv
import com.mellarel.security.mobileaccess.SimulatedReader.publicKey
import com.mellarel.security.mobileaccess.SimulatedReader.sha256
import com.mellarel.security.mobileaccess.SimulatedReader.verify
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.io.File
import java.math.BigInteger
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the access cloud that AccessCloudClient talks to (its exchanges are stated there): an HTTPS server on
 * this machine (localhost). It makes its own CA and a server certificate for localhost at start and writes the CA to
 * [caCertificate], which AccessCloudClient's trust setting is pointed at. It issues invitations with SMS codes that it
 * generates and prints, as the SMS would arrive; acts as the UAF server, verifying the registration assertion (final
 * challenge, surrogate signature with the public key it carries) and later authentication assertions (challenge, appID,
 * KeyID, final challenge hash, rising counter, signature with the registered key); assigns credential ids and the
 * invitation's facility; deletes credentials; signs ES256 JWTs with its own key ([tokenKey] verifies them); records
 * push tokens.
 */
class AccessCloud(port: Int = 0) : NanoHTTPD("localhost", port) {
    class Invitation(val facilityId: Int, val facilityName: String, val smsCode: String) {
        var smsVerified = false
        var used = false
        var challenge: String? = null
    }

    class Credential(val id: String, val facilityId: Int, val publicKey: PublicKey, val keyId: ByteArray, val secondFactor: String) {
        var counter = -1L
        var challenge: String? = null
        var pushToken: String? = null
    }

    val invitations = mutableMapOf<String, Invitation>()
    val credentials = mutableMapOf<String, Credential>()
    /** Given each registration (credential, UAF registration response, its challenge), as the site's doors are. */
    var onRegistered: (Credential, String, String) -> Unit = { _, _, _ -> }
    val caCertificate: File = File.createTempFile("access-cloud-ca", ".pem").apply { deleteOnExit() }
    private val tokenKeys = ecKeyPair()
    val tokenKey: PublicKey get() = tokenKeys.public
    private val random = SecureRandom()
    private val base64Url = Base64.getUrlEncoder().withoutPadding()
    private val base: String get() = "https://localhost:$listeningPort"
    val appId: String get() = "$base/app"

    init {
        val caKeys = ecKeyPair()
        val ca = certificate("Access cloud stand-in CA", caKeys.public, caKeys.private, ca = true)
        caCertificate.writeText("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(ca.encoded) + "\n-----END CERTIFICATE-----\n")
        val serverKeys = ecKeyPair()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("server", serverKeys.private, PASSWORD, arrayOf(certificate("localhost", serverKeys.public, caKeys.private, ca = false), ca))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
        makeSecure(makeSSLSocketFactory(keyStore, keyManagers), null)
    }

    /** A new invitation to the facility; prints its link and the SMS with its code (random unless given). */
    @Synchronized
    fun invite(facilityId: Int = 4711, facilityName: String = "Head office", smsCode: String = "%06d".format(random.nextInt(1000000))): URI {
        val id = hex(8).lowercase()
        invitations[id] = Invitation(facilityId, facilityName, smsCode)
        println("[cloud] invitation to $facilityName ($facilityId): $base/invitations/$id")
        println("[cloud] SMS: your verification code is $smsCode")
        return URI("$base/invitations/$id")
    }

    @Synchronized
    override fun serve(session: IHTTPSession): Response {
        val length = session.headers["content-length"]?.toInt() ?: 0
        val body = if (length > 0) JSONObject(String(ByteArray(length).also { DataInputStream(session.inputStream).readFully(it) })) else JSONObject()
        val path = session.uri.trim('/').split('/')
        val call = "${session.method} ${path.getOrNull(2) ?: ""}".trim()
        return try {
            when (path[0]) {
                "invitations" -> invitation(path[1], invitations[path[1]] ?: return answer(Response.Status.NOT_FOUND), call, body)
                "credentials" -> credential(credentials[path[1]] ?: return answer(Response.Status.NOT_FOUND), call, body)
                else -> answer(Response.Status.NOT_FOUND)
            }
        } catch (e: Exception) {
            println("[cloud] refused ${session.method} ${session.uri}: $e")
            answer(Response.Status.BAD_REQUEST)
        }
    }

    private fun invitation(id: String, invitation: Invitation, call: String, body: JSONObject): Response = when {
        invitation.used -> answer(Response.Status.GONE)
        call == "GET" -> answer(JSONObject().put("smsCodeLength", invitation.smsCode.length))
        call == "POST sms" -> if (body.getString("code") == invitation.smsCode) {
            invitation.smsVerified = true
            answer(JSONObject())
        } else answer(Response.Status.BAD_REQUEST)
        !invitation.smsVerified -> answer(Response.Status.FORBIDDEN)
        call == "GET registration" -> {
            invitation.challenge = hex(32)
            uafRequest(JSONObject().put("header", header("Reg")).put("challenge", invitation.challenge).put("username", id))
        }
        call == "POST registration" -> {
            val (fcParams, assertion) = assertion(body.getString("uafResponse"), invitation.challenge)
            val krd = assertion.get(TAG_UAFV1_KRD)
            val publicKey = publicKey(krd.get(TAG_PUB_KEY).value)
            check(krd.get(TAG_FINAL_CHALLENGE).value.contentEquals(sha256(fcParams)) &&
                verify(publicKey, krd, assertion.get(TAG_ATTESTATION_BASIC_SURROGATE).get(TAG_SIGNATURE).value)) { "registration does not verify" }
            val credential = Credential(hex(8), invitation.facilityId, publicKey, krd.get(TAG_KEYID).value, body.getString("secondFactor"))
            credentials[credential.id] = credential
            onRegistered(credential, body.getString("uafResponse"), invitation.challenge!!)
            invitation.used = true
            println("[cloud] credential ${credential.id} registered for ${invitation.facilityName} (second factor ${credential.secondFactor})")
            answer(JSONObject().put("credentialId", credential.id).put("facilityId", invitation.facilityId)
                .put("facilityName", invitation.facilityName).put("sessionUri", "$base/credentials/${credential.id}"))
        }
        else -> answer(Response.Status.NOT_FOUND)
    }

    private fun credential(credential: Credential, call: String, body: JSONObject): Response = when (call) {
        "DELETE" -> {
            credentials.remove(credential.id)
            println("[cloud] credential ${credential.id} deleted")
            answer(JSONObject())
        }
        "GET authentication" -> {
            credential.challenge = hex(32)
            val accepted = JSONObject().put("keyIDs", JSONArray().put(String(credential.keyId)))
            uafRequest(JSONObject().put("header", header("Auth")).put("challenge", credential.challenge)
                .put("policy", JSONObject().put("accepted", JSONArray().put(JSONArray().put(accepted)))))
        }
        "POST authentication" -> {
            val (fcParams, assertion) = assertion(body.getString("uafResponse"), credential.challenge)
            credential.challenge = null
            val signed = assertion.get(TAG_UAFV1_SIGNED_DATA)
            val counter = ByteBuffer.wrap(signed.get(TAG_COUNTERS).value).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            if (signed.get(TAG_KEYID).value.contentEquals(credential.keyId) && counter > credential.counter &&
                signed.get(TAG_FINAL_CHALLENGE).value.contentEquals(sha256(fcParams)) &&
                verify(credential.publicKey, signed, assertion.get(TAG_SIGNATURE).value)) {
                credential.counter = counter
                answer(JSONObject().put("token", jwt(credential)))
            } else answer(Response.Status.UNAUTHORIZED)
        }
        "PUT notificationToken" -> {
            credential.pushToken = body.getString("token")
            println("[cloud] push token recorded for credential ${credential.id}")
            answer(JSONObject())
        }
        else -> answer(Response.Status.NOT_FOUND)
    }

    /** The UAF response's final challenge parameters (checked: the challenge issued, this cloud's appID) and assertion. */
    private fun assertion(uafResponse: String, challenge: String?): Pair<String, Tlv<Int>> {
        val response = JSONArray(uafResponse).getJSONObject(0)
        val fcParams = response.getString("fcParams")
        val finalChallenge = JSONObject(String(Base64.getUrlDecoder().decode(fcParams)))
        check(challenge != null && finalChallenge.getString("challenge") == challenge && finalChallenge.getString("appID") == appId) { "wrong final challenge" }
        val assertion = response.getJSONArray("assertions").getJSONObject(0).getString("assertion")
        return fcParams to Tlv.parse(Base64.getUrlDecoder().decode(assertion), TAGS)
    }

    private fun jwt(credential: Credential): String {
        val now = System.currentTimeMillis() / 1000
        val header = base64Url.encodeToString("""{"alg":"ES256","typ":"JWT"}""".toByteArray())
        val claims = base64Url.encodeToString(JSONObject().put("iss", base).put("sub", credential.id).put("facilityId", credential.facilityId)
            .put("iat", now).put("exp", now + 3600).toString().toByteArray())
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initSign(tokenKeys.private)
            update("$header.$claims".toByteArray())
            sign()
        }
        return "$header.$claims.${base64Url.encodeToString(signature)}"
    }

    private fun header(op: String) = JSONObject().put("upv", JSONObject().put("major", 1).put("minor", 0)).put("op", op).put("appID", appId)

    private fun uafRequest(request: JSONObject) = answer(JSONObject().put("uafRequest", JSONArray().put(request).toString()))

    private fun answer(json: JSONObject): Response = newFixedLengthResponse(Response.Status.OK, "application/json", json.toString())

    private fun answer(status: Response.Status): Response = newFixedLengthResponse(status, "application/json", "{}")

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02X".format(it) }

    companion object {
        private val PASSWORD = "stand-in".toCharArray()

        private fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        private fun certificate(subject: String, key: PublicKey, caKey: PrivateKey, ca: Boolean): X509Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(X500Name("CN=Access cloud stand-in CA"), BigInteger.valueOf(now), Date(now - 60000),
                Date(now + 86400000L), X500Name("CN=$subject"), key)
            if (ca) builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            else builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, "localhost")))
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(caKey)))
        }
    }
}
