/*
 * Three confidence levels an Eta can carry: LIVE, TYPICAL or UNKNOWN.
 */
package com.prilalio.nav.domain.model

enum class EtaConfidence {
    LIVE,
    TYPICAL,
    UNKNOWN
}
