package com.garvimex.verification

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garvimex.device.Device
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Looks a logger's verification records up in the public metrology registry (FGIS ARSHIN).
 *
 * Request: `GET {base}/vri?mi_modification={type}&mi_number={serial}`, both URL-encoded, where
 * base is the system property [BASE_URL_PROPERTY] or else [DEFAULT_BASE_URL], type is the model's
 * title (e.g. `EClerk-M-RHT`) and serial the logger's serial number.
 *
 * Answer (HTTP 200, JSON); no records is `count` 0 and an empty `items`:
 * ```
 * {"result": {"count": 1, "items": [
 *     {"vri_id": "1-1001", "verification_date": "15.01.2026", "valid_date": "14.01.2027",
 *      "result_docnum": "С-ВЯ/15-01-2026/1001"}]}}
 * ```
 * Dates are `dd.MM.yyyy`; `result_docnum` (the certificate number) may be missing. The record with
 * the latest `valid_date` decides: valid through that day is [MeterVerificationTone.POSITIVE],
 * otherwise expired, [MeterVerificationTone.NEGATIVE]; no record is [MeterVerificationTone.WARNING].
 */
object FgisMeterVerification {
    /** The system property with the registry's base address, e.g. a stand-in's `http://localhost:8089`. */
    const val BASE_URL_PROPERTY = "eclerk.registryUrl"
    const val DEFAULT_BASE_URL = "https://fgis.gost.ru/fundmetrology/eapi"

    /** A record's page for the user; [sanitizeFgisUserLink] lets only this host's pages through. */
    private const val USER_HOST = "fgis.gost.ru"
    private const val USER_RESULT_PAGE = "https://$USER_HOST/fundmetrology/cm/results/"

    private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val SAFE_ID = Regex("[A-Za-z0-9-]+")
    private val mapper = ObjectMapper()
    private val client: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    }

    private class Record(val id: String?, val verified: LocalDate?, val validUntil: LocalDate?, val docNum: String?)

    /** Never throws (but for cancellation): whatever goes wrong is a [MeterVerificationOutcome.Failure]. */
    suspend fun check(device: Device): MeterVerificationOutcome {
        val type = device.type.title
        val serial = device.serialNumber.toString()
        val base = System.getProperty(BASE_URL_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASE_URL
        val response = try {
            val uri = URI.create("${base.trimEnd('/')}/vri?mi_modification=${enc(type)}&mi_number=${enc(serial)}")
            val request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json").GET().build()
            withContext(Dispatchers.IO) { client.send(request, HttpResponse.BodyHandlers.ofString()) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return MeterVerificationOutcome.Failure(
                "Нет связи с реестром ФГИС «Аршин». Проверьте подключение к интернету и повторите попытку.",
                "Could not reach the FGIS ARSHIN registry. Check the internet connection and try again.",
            )
        }
        val result = runCatching { mapper.readTree(response.body()).path("result") }.getOrNull()
        val items = result?.path("items")
        if (response.statusCode() != 200 || items == null || !items.isArray) {
            return MeterVerificationOutcome.Failure(
                "Реестр ФГИС «Аршин» дал непонятный ответ (HTTP ${response.statusCode()}). Повторите попытку позже.",
                "The FGIS ARSHIN registry gave an unreadable answer (HTTP ${response.statusCode()}). Try again later.",
            )
        }
        val records = items.map {
            Record(it.text("vri_id"), it.date("verification_date"), it.date("valid_date"), it.text("result_docnum"))
        }
        val count = result.path("count").asInt(records.size)
        return MeterVerificationOutcome.Success(summarize(type, serial, count, records))
    }

    /**
     * Returns [url] as a link safe to show and open (https on the registry's own host, normalised),
     * or null for any other address.
     */
    fun sanitizeFgisUserLink(url: String): String? {
        val uri = runCatching { URI(url.trim()).normalize() }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true) || !uri.host.equals(USER_HOST, ignoreCase = true)) return null
        if (uri.rawUserInfo != null || (uri.port != -1 && uri.port != 443)) return null
        if (uri.rawPath?.startsWith("/fundmetrology/") != true) return null
        return uri.toASCIIString()
    }

    private fun summarize(type: String, serial: String, count: Int, records: List<Record>): MeterVerificationSummary {
        val whoRu = "$type, зав. № $serial"
        val whoEn = "$type, serial No. $serial"
        val best = records.maxByOrNull { it.validUntil ?: LocalDate.MIN }
            ?: return MeterVerificationSummary(
                "Записи о поверке не найдены", "No verification records found",
                listOf(whoRu), listOf(whoEn), MeterVerificationTone.WARNING, null,
            )
        val until = best.validUntil
        val valid = until != null && !until.isBefore(LocalDate.now())
        val untilText = until?.format(DATE) ?: "—"
        val linesRu = buildList {
            add(whoRu)
            best.verified?.let { add("Дата поверки: ${it.format(DATE)}") }
            add("Действительна до: $untilText")
            best.docNum?.let { add("Свидетельство: № $it") }
            if (count > 1) add("Записей в реестре: $count")
        }
        val linesEn = buildList {
            add(whoEn)
            best.verified?.let { add("Verified on: ${it.format(DATE)}") }
            add("Valid until: $untilText")
            best.docNum?.let { add("Certificate: No. $it") }
            if (count > 1) add("Records in the registry: $count")
        }
        return MeterVerificationSummary(
            headlineRu = if (valid) "Поверка действительна" else "Срок поверки истёк",
            headlineEn = if (valid) "Verification is valid" else "Verification has expired",
            linesRu = linesRu,
            linesEn = linesEn,
            tone = if (valid) MeterVerificationTone.POSITIVE else MeterVerificationTone.NEGATIVE,
            registryUrl = best.id?.takeIf { SAFE_ID.matches(it) }?.let { USER_RESULT_PAGE + it },
        )
    }

    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

    private fun JsonNode.text(name: String): String? =
        path(name).takeIf { it.isValueNode }?.asText()?.trim()?.takeIf { it.isNotEmpty() }

    private fun JsonNode.date(name: String): LocalDate? =
        text(name)?.let { runCatching { LocalDate.parse(it, DATE) }.getOrNull() }
}
