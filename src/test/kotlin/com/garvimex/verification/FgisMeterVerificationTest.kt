/*
 * Tests the registry verification lookup end to end against a local registry server. Before any
 * test it launches the Java source file in stubs/registry as a child process, reads its first
 * output line to learn the base URL, and destroys the process after all tests. Each case points
 * the lookup at a base URL through a system property, builds a device with a zeroed 48-byte
 * config, and runs the suspend check under runBlocking.
 */
package com.garvimex.verification

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfigParamKind
import com.garvimex.device.DeviceType
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Runs the lookup as the device info card does, against stubs/registry on a free localhost port. */
class FgisMeterVerificationTest {
    companion object {
        private lateinit var standIn: Process
        private lateinit var baseUrl: String

        @JvmStatic
        @BeforeAll
        fun startRegistryStandIn() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Port argument "0" lets the server take any free loopback port; merging stderr into
            // stdout means a startup error is the line that readLine sees and the check reports.
            standIn = ProcessBuilder(java, "stubs/registry/RegistryStandIn.java", "0").redirectErrorStream(true).start()
            // readLine blocks until the child prints its first line; orEmpty makes a child that
            // exits without output fail the check with a message instead of a null error.
            val line = standIn.inputStream.bufferedReader().readLine().orEmpty()
            check(line.startsWith("listening on ")) { "registry stand-in did not start: $line" }
            baseUrl = line.removePrefix("listening on ").trim()
        }

        @JvmStatic
        @AfterAll
        fun stopRegistryStandIn() {
            standIn.destroy()
        }
    }

    private fun check(type: DeviceType, serial: Int, base: String = baseUrl): MeterVerificationOutcome {
        // The property is global and set on every call, so each test gets the base URL it passes,
        // whatever order the tests run in.
        System.setProperty(FgisMeterVerification.BASE_URL_PROPERTY, base)
        val device = Device.fromEcl(type, serial, DeviceConfig(ByteArray(48), DeviceConfigParamKind.BASIC))
        return runBlocking { FgisMeterVerification.check(device) }
    }

    @Test
    fun validRecordIsPositiveWithItsCertificateAndRegistryLink() {
        val summary = assertIs<MeterVerificationOutcome.Success>(check(DeviceType.ECLERK_M_RHT, 1001)).summary
        assertEquals(MeterVerificationTone.POSITIVE, summary.tone)
        assertEquals("Verification is valid", summary.headlineEn)
        assertTrue(summary.linesRu.any { it.startsWith("Свидетельство: № С-ВЯ/") }, summary.linesRu.toString())
        val url = summary.registryUrl!!
        // The registry link must come back unchanged from the sanitizer, so the card can show it.
        assertEquals(url, FgisMeterVerification.sanitizeFgisUserLink(url))
    }

    @Test
    fun expiredRecordIsNegative() {
        val summary = assertIs<MeterVerificationOutcome.Success>(check(DeviceType.ECLERK_M_2PT, 1002)).summary
        assertEquals(MeterVerificationTone.NEGATIVE, summary.tone)
        assertEquals("Срок поверки истёк", summary.headlineRu)
    }

    @Test
    fun noRecordIsAWarningWithoutLink() {
        val summary = assertIs<MeterVerificationOutcome.Success>(check(DeviceType.ECLERK_M_T, 1003)).summary
        assertEquals(MeterVerificationTone.WARNING, summary.tone)
        assertEquals("No verification records found", summary.headlineEn)
        assertNull(summary.registryUrl)
    }

    @Test
    fun serverDownGivesTheFailureText() {
        // Binding port 0 and closing the socket at once gives a port with no listener, so the
        // connection is refused.
        val freePort = ServerSocket(0).use { it.localPort }
        val failure = assertIs<MeterVerificationOutcome.Failure>(check(DeviceType.ECLERK_M_RHT, 1001, "http://localhost:$freePort"))
        assertTrue(failure.messageEn.startsWith("Could not reach the FGIS ARSHIN registry"), failure.messageEn)
    }

    @Test
    fun onlyHttpsLinksOnTheRegistryHostAreShown() {
        // Rejected in turn: plain http, userinfo naming the registry before another host, a
        // different host, a dot-segment path, and a non-web scheme.
        listOf(
            "http://fgis.gost.ru/fundmetrology/cm/results/1-1",
            "https://fgis.gost.ru@example.org/fundmetrology/cm/results/1-1",
            "https://example.org/fundmetrology/cm/results/1-1",
            "https://fgis.gost.ru/fundmetrology/../etc",
            "javascript:alert(1)",
        ).forEach { assertNull(FgisMeterVerification.sanitizeFgisUserLink(it), it) }
    }
}
