package com.mellarel.sb

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.URI

/** The decoding and URL rules that the offline cache rests on. */
class JsonAndUrlRulesTest {
    @Test
    fun optStringNullableIsNullOnlyForMissingOrNullValues() {
        val json = JSONObject("""{"a":null,"b":"x","c":5}""")
        assertEquals(listOf(null, null, "x", "5"), listOf("a", "none", "b", "c").map { json.optStringNullable(it) })
        assertEquals(listOf(null, "y", null), listOf(0, 1, 2).map { JSONArray("[null,\"y\"]").optStringNullable(it) })
    }

    @Test
    fun applicationDefinitionNeedsVersionAndFilesAndDropsIncompleteFiles() {
        for (bad in listOf("""{"files":[]}""", """{"version":"1"}""", """{"version":null,"files":[]}""")) {
            try {
                ApplicationDefinition.decode(bad.toByteArray())
                throw AssertionError("decoded $bad")
            } catch (expected: JSONException) {
            }
        }
        val definition = ApplicationDefinition.decode(
            """{"version":"2","baseUrl":null,"files":[{"name":"a.js","sha256":"h"},{"name":"b.js"},{"sha256":"h"},"c.js",null]}""".toByteArray())
        assertEquals(listOf("a.js"), definition.files.map { it.name })
        assertNull(definition.baseUrl)
        assertEquals("""{"version":"2","files":[{"name":"a.js","sha256":"h"}]}""", String(definition.encode()))
    }

    @Test
    fun appendQueryStringToUrlStartsOrExtendsTheQueryBeforeTheFragment() {
        assertEquals(URI("http://h/a/?host=x:1"), appendQueryStringToUrl(URI("http://h/a/"), "host=x:1"))
        assertEquals(URI("http://h/a?b=%20c&host=x#f"), appendQueryStringToUrl(URI("http://h/a?b=%20c#f"), "host=x"))
        assertEquals(URI("http://h/a#f"), appendQueryStringToUrl(URI("http://h/a#f"), null))
    }

    @Test
    fun appendHostAsQueryParamNamesHostAndPortOfTheWebApp() {
        assertEquals("host=app.example", appendHostAsQueryParam("https://app.example/fido/index.html"))
        assertEquals("host=localhost:8081", appendHostAsQueryParam("http://localhost:8081/fido/index.html"))
        assertNull(appendHostAsQueryParam("not a url"))
        assertNull(appendHostAsQueryParam("/relative/index.html"))
    }
}
