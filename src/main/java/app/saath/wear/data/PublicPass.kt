/*
 * Parses a pass from JSON into a record of medical and insurance fields, where missing, null or
 * blank text becomes null. fromJson reads each top-level string through one helper. It builds the
 * nested Tpa and Intimation values only when those keys hold JSON objects. It falls back to
 * "Unknown" for the name and to an empty mark. claimsPhone then prefers the TPA phone over the
 * insurer helpline.
 */
package app.saath.wear.data

import org.json.JSONObject

data class PublicPass(
    val name: String,
    val mark: String,
    val paint: Paint,
    val bloodGroup: String?,
    val allergies: String?,
    val conditions: String?,
    val medicines: String?,
    val emergencyContact: String?,
    val insurer: String?,
    val policyNumber: String?,
    val memberIdOnPolicy: String?,
    val tpa: Tpa?,
    val insurerHelpline: String?,
    val intimation: Intimation?,
    val specimen: Boolean,
) {
    /** Number to call for claims — TPA first, insurer helpline second. */
    val claimsPhone: String? get() = tpa?.phone?.takeIf { it.isNotBlank() } ?: insurerHelpline?.takeIf { it.isNotBlank() }

    companion object {
        /** A specimen pass, marked with "specimen": true. */
        const val SPECIMEN_JSON = """{"name":"Rajesh Sharma","mark":"R1","paint":"vermilion","bloodGroup":"B+","allergies":"Penicillin","conditions":"Type 2 diabetes","medicines":"Metformin 500 mg","emergencyContact":"Arjun (son) +91 90000 00000","insurer":"Example Health Insurance Co. (fictional)","policyNumber":"EX/HLT/2026/00451873","memberIdOnPolicy":"EXT-77120-01","sumInsured":500000,"tpa":{"name":"Example TPA Services","phone":"1800-000-4321"},"insurerHelpline":"1800-000-1234","intimation":{"emergencyWithinHours":24,"plannedBeforeDays":2},"specimen":true}"""

        fun fromJson(raw: String): PublicPass {
            val o = JSONObject(raw)
            // Gives null for a key that is absent or JSON null, and trims the text so blank text
            // also gives null; for example " B+ " becomes "B+" and "  " becomes null.
            fun s(k: String): String? = if (o.isNull(k)) null else o.optString(k).trim().ifEmpty { null }

            // Blank name or phone becomes null but is not trimmed. A tpa object with no usable
            // phone lets claimsPhone fall through to insurerHelpline.
            val tpa = o.optJSONObject("tpa")?.let {
                Tpa(
                    name = if (it.isNull("name")) null else it.optString("name").ifBlank { null },
                    phone = if (it.isNull("phone")) null else it.optString("phone").ifBlank { null },
                )
            }
            // An absent or null hours or days value stays null instead of becoming optInt's
            // default of 0.
            val intim = o.optJSONObject("intimation")?.let {
                Intimation(
                    emergencyWithinHours = if (it.isNull("emergencyWithinHours")) null else it.optInt("emergencyWithinHours"),
                    plannedBeforeDays = if (it.isNull("plannedBeforeDays")) null else it.optInt("plannedBeforeDays"),
                )
            }

            // specimen is false when the key is missing.
            return PublicPass(
                name = s("name") ?: "Unknown",
                mark = s("mark") ?: "",
                paint = Paint.parse(s("paint")),
                bloodGroup = s("bloodGroup"),
                allergies = s("allergies"),
                conditions = s("conditions"),
                medicines = s("medicines"),
                emergencyContact = s("emergencyContact"),
                insurer = s("insurer"),
                policyNumber = s("policyNumber"),
                memberIdOnPolicy = s("memberIdOnPolicy"),
                tpa = tpa,
                insurerHelpline = s("insurerHelpline"),
                intimation = intim,
                specimen = o.optBoolean("specimen", false),
            )
        }
    }
}
