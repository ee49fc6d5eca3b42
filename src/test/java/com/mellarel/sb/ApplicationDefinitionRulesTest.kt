/*
 * Checks the rules ApplicationDefinition.decode and encode follow. Without a version or a files
 * array, or with a null version, decode must throw JSONException. File entries that are incomplete
 * or not objects are dropped, and encode writes back only what survived.
 */
package com.mellarel.sb

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The decoding rules that the offline cache rests on. */
class ApplicationDefinitionRulesTest {
    @Test
    fun applicationDefinitionNeedsVersionAndFilesAndDropsIncompleteFiles() {
        for (bad in listOf("""{"files":[]}""", """{"version":"1"}""", """{"version":null,"files":[]}""")) {
            try {
                ApplicationDefinition.decode(bad.toByteArray())
                // AssertionError is not a JSONException, so it gets past the catch and fails the
                // test whenever a bad definition decodes.
                throw AssertionError("decoded $bad")
            } catch (expected: JSONException) {
            }
        }
        val definition = ApplicationDefinition.decode(
            """{"version":"2","baseUrl":null,"files":[{"name":"a.js","sha256":"h"},{"name":"b.js"},{"sha256":"h"},"c.js",null]}""".toByteArray())
        assertEquals(listOf("a.js"), definition.files.map { it.name })
        assertNull(definition.baseUrl)
        // A null baseUrl is left out of the encoded JSON instead of being written as null.
        assertEquals("""{"version":"2","files":[{"name":"a.js","sha256":"h"}]}""", String(definition.encode()))
    }
}
