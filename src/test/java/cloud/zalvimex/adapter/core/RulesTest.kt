/*
 * Plain JUnit tests, with no Robolectric runner, for the checks under the adapter's jobs. Each
 * case passes input to one of the core objects or to the store. It then compares the result, or,
 * through the code helper, the AdapterException code thrown. The TemporaryFolder rule gives the
 * update-file and store cases a fresh folder for each test and removes it afterwards.
 */
package cloud.zalvimex.adapter.core

import cloud.zalvimex.adapter.store.FileKvStore
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The rules under the jobs: address policy, SQL checks, catalog and update parsing, the store. */
class RulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Turns a call into the AdapterException code it throws, or none when it returns; any other
     * exception escapes and fails the test.
     */
    private fun code(block: () -> Any?): String =
        try {
            block()
            "none"
        } catch (error: AdapterException) {
            error.code
        }

    /**
     * The cast throws ClassCastException, failing the test, if the decision was Allow.
     */
    private fun blockReason(decision: OriginPolicy.Decision) = (decision as OriginPolicy.Decision.Block).reason

    @Test
    fun originPolicyAllowsOnlyHttpsOnTheAppsOwnOrigin() {
        val own = setOf("https://app.example")
        // The upper-case host and the default port 443 are normalised away, and the path, query
        // and fragment are ignored, so this address counts as the app's own origin.
        assertEquals(OriginPolicy.Decision.Allow, OriginPolicy.decide("https://APP.example:443/a?b#c", own))
        assertEquals("Only https addresses are allowed.", blockReason(OriginPolicy.decide("http://app.example/", setOf("http://app.example"))))
        assertEquals("Addresses with a username or password are blocked.", blockReason(OriginPolicy.decide("https://u:p@app.example/", own)))
        // A non-default port makes a different origin; originOf keeps 8443 in its key, as the next
        // lines show.
        assertEquals("That address is not an allowed Vyrm app.", blockReason(OriginPolicy.decide("https://app.example:8443/", own)))
        assertEquals("URL contains spaces or control characters.", blockReason(OriginPolicy.decide("https://app.example/a b", own)))
        assertEquals("https://app.example:8443", OriginPolicy.originOf("https://app.example:8443/x").key())
        assertEquals("bad_url", code { OriginPolicy.originOf("ftp://app.example/") })

        // data:, blob: and about:blank subresources are allowed whatever the origin, but another
        // about: URL such as about:srcdoc is blocked.
        for (inline in listOf("data:text/plain,hi", "blob:https://app.example/1", "about:blank")) {
            assertEquals(inline, OriginPolicy.Decision.Allow, OriginPolicy.decideSubresource(inline, own))
        }
        assertTrue(OriginPolicy.decideSubresource("about:srcdoc", own) is OriginPolicy.Decision.Block)
    }

    @Test
    fun sqlGuardAllowsOneStatementOfTheRightKind() {
        // The guard returns the one statement it accepts: here it cuts everything from the first
        // semicolon outside a string, so the trailing comment is gone, while the quoted ; is kept.
        assertEquals("SELECT ';' FROM t", SqlGuard.checkQuery("SELECT ';' FROM t; -- DROP TABLE t"))
        // The block comment is removed and its neighbouring spaces stay, which leaves two spaces
        // before FROM; words inside quotes or brackets are not read as keywords.
        assertEquals("SELECT 'PRAGMA', [ATTACH]  FROM t", SqlGuard.checkQuery("SELECT 'PRAGMA', [ATTACH] /* x; y */ FROM t"))
        assertEquals("none", code { SqlGuard.checkExecute("INSERT INTO t VALUES ('it''s;')") })
        // Refused here: a WITH that ends in DELETE, load_extension, an unclosed quote, an unclosed
        // comment, an empty statement, and a statement about 20,000 characters long.
        for (refused in listOf(
            "WITH x AS (SELECT 1) DELETE FROM t",
            "SELECT load_extension('evil')",
            "SELECT 'open",
            "SELECT 1 /* open",
            "   ;  ",
            "SELECT " + "1".repeat(20_000),
        )) {
            assertEquals(refused.take(40), "bad_sql", code { SqlGuard.checkQuery(refused) })
        }
        // checkExecute refuses both a SELECT and VACUUM with bad_sql.
        assertEquals("bad_sql", code { SqlGuard.checkExecute("SELECT 1") })
        assertEquals("bad_sql", code { SqlGuard.checkExecute("VACUUM") })
    }

    @Test
    fun sqlParamsKeepTheTypeTheyWereWrittenWith() {
        // Each param keeps the kind it was written with: quoted 30 is Text, 30 is Integer, 30.0
        // and 3e1 are both Real, and false is Bool.
        val params = SqlParams.parse(JsonParser.parseString("""{"params":["30",30,30.0,3e1,false,null]}""").asJsonObject)
        assertEquals(
            listOf(SqlParam.Text("30"), SqlParam.Integer(30), SqlParam.Real(30.0), SqlParam.Real(30.0), SqlParam.Bool(false), SqlParam.Null),
            params,
        )
        // bindArgs turns each param into a string for binding, with false as 0 and null kept as
        // null; a null params field parses to an empty list.
        assertEquals(listOf("30", "30", "30.0", "30.0", "0", null), SqlParams.bindArgs(params).toList())
        assertEquals(emptyList<SqlParam>(), SqlParams.parse(JsonParser.parseString("""{"params":null}""").asJsonObject))
        // An object, a nested array, 1e400 (too large for a double) and an integer too large for a
        // Long are all bad_sql, and so is binding NaN.
        for (bad in listOf("""{"params":{}}""", """{"params":[[1]]}""", """{"params":[1e400]}""", """{"params":[99999999999999999999]}""")) {
            assertEquals(bad, "bad_sql", code { SqlParams.parse(JsonParser.parseString(bad).asJsonObject) })
        }
        assertEquals("bad_sql", code { SqlParams.bindArgs(listOf(SqlParam.Real(Double.NaN))) })
    }

    @Test
    fun manifestParserTakesOnlyAWholeValidCatalog() {
        val app = { id: String, url: String -> """{"id":"$id","name":"N","url":"$url","icon":"https://cdn.example/i.png"}""" }
        // The id is trimmed and the origin is lower-cased with its non-default port kept, while
        // the url itself keeps its case.
        val catalog = ManifestParser.parse("""{"apps":[${app(" notes ", "https://Notes.example:8443/start")}]}""")
        assertEquals(CatalogApp("notes", "N", "https://Notes.example:8443/start", "https://cdn.example/i.png", "https://notes.example:8443"), catalog.apps.single())
        assertEquals("unknown_app", code { catalog.require("tasks") })
        // A valid but unknown id gives unknown_app; an id with a capital and punctuation gives
        // bad_app_id.
        assertEquals("bad_app_id", code { catalog.require("Tasks!") })
        // One bad part rejects the whole catalog: a top-level array, no apps key, a non-object
        // entry, ids that match once trimmed, a leading hyphen, http, an 81-character name, or no
        // icon.
        for (bad in listOf(
            "[]",
            """{"list":[]}""",
            """{"apps":[1]}""",
            """{"apps":[${app("notes", "https://a.example/")},${app("notes ", "https://b.example/")}]}""",
            """{"apps":[${app("-notes", "https://a.example/")}]}""",
            """{"apps":[${app("notes", "http://a.example/")}]}""",
            """{"apps":[{"id":"notes","name":"${"n".repeat(81)}","url":"https://a.example/","icon":"https://a.example/i"}]}""",
            """{"apps":[{"id":"notes","name":"N","url":"https://a.example/"}]}""",
        )) {
            assertEquals(bad, "bad_catalog", code { ManifestParser.parse(bad) })
        }
    }

    @Test
    fun updateManifestAndVerifierAcceptOnlyTheExactPublishedBuild() {
        val bytes = "vyrm".toByteArray()
        val sha = UpdateVerifier.sha256(bytes)
        // The hash is given in upper case and comes back in lower case, and toJson output parses
        // back to the same info.
        val info = UpdateManifest.parse("""{"versionCode":2,"versionName":"1.0.2-beta","sha256":"${sha.uppercase()}","size":4}""")
        assertEquals(UpdateInfo(2, "1.0.2-beta", sha, 4), info)
        assertEquals(info, UpdateManifest.parse(UpdateManifest.toJson(info)))
        assertTrue(UpdateManifest.isNewer(2, 1))
        assertFalse(UpdateManifest.isNewer(1, 1))
        // Rejected: a versionCode above Int range, one beyond 64 bits, one written as 2.0 or as a
        // string, a name with a space, a short hash, and a size of zero.
        for (bad in listOf(
            """{"versionCode":2147483648,"versionName":"1","sha256":"$sha","size":4}""",
            """{"versionCode":18446744073709551618,"versionName":"1","sha256":"$sha","size":4}""",
            """{"versionCode":2.0,"versionName":"1","sha256":"$sha","size":4}""",
            """{"versionCode":2,"versionName":"1 0","sha256":"$sha","size":4}""",
            """{"versionCode":2,"versionName":"1","sha256":"abc","size":4}""",
            """{"versionCode":2,"versionName":"1","sha256":"$sha","size":0}""",
            """{"versionCode":"2","versionName":"1","sha256":"$sha","size":4}""",
        )) {
            assertEquals(bad, "bad_update", code { UpdateManifest.parse(bad) })
        }

        val file = folder.newFile("update.apk").apply { writeBytes(bytes) }
        assertEquals("none", code { UpdateVerifier.verifyFile(file, info) })
        // A wrong size and a missing file both give bad_update_bytes; a file of the right size
        // with a different digest gives bad_update_hash.
        assertEquals("bad_update_bytes", code { UpdateVerifier.verifyFile(file, info.copy(size = 5)) })
        assertEquals("bad_update_hash", code { UpdateVerifier.verifyFile(file, info.copy(sha256 = "0".repeat(64))) })
        assertEquals("bad_update_bytes", code { UpdateVerifier.verifyFile(File(folder.root, "none.apk"), info) })
    }

    @Test
    fun fileKvStoreChecksKeysAndReportsADamagedStore() {
        val root = folder.newFolder("kv")
        val store = FileKvStore(root)
        // The key is not used as a path: only the app's folder appears in the root, and the same
        // key reads back its value.
        store.set("notes", "../../escape", "1")
        assertEquals(listOf("notes"), root.list()!!.toList())
        assertEquals("1", store.get("notes", "../../escape"))
        // A key with a NUL and a 257-character key are bad_store, a value over 1,000,000
        // characters is store_too_large, and an app id containing a path is bad_app_id.
        assertEquals("bad_store", code { store.set("notes", "a\u0000b", "1") })
        assertEquals("bad_store", code { store.get("notes", "k".repeat(257)) })
        assertEquals("store_too_large", code { store.set("notes", "big", "x".repeat(1_000_001)) })
        assertEquals("bad_app_id", code { store.keys("../notes") })

        // Deleting a value file that index.json still lists makes get and clear report
        // store_missing, and an index entry that is not a hash makes keys report store_corrupt.
        File(root, "notes").listFiles()!!.first { it.name != "index.json" }.delete()
        assertEquals("store_missing", code { store.get("notes", "../../escape") })
        assertEquals("store_missing", code { store.clear("notes") })
        File(root, "notes/index.json").writeText("""{"k":"not-a-hash"}""")
        assertEquals("store_corrupt", code { store.keys("notes") })
    }
}
