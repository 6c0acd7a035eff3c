/*
 * Pairs an estimated time in minutes with a confidence level.
 */
package com.prilalio.nav.domain.model

data class Eta(val minutes: Double, val confidence: EtaConfidence)
