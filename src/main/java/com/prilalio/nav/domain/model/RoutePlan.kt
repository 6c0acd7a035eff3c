/*
 * Groups a list of routes with one Eta for the plan.
 */
package com.prilalio.nav.domain.model

data class RoutePlan(
    val routes: List<Route>,
    val eta: Eta
)
