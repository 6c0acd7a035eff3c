/*
 * The four screens the UI can show, as enum constants.
 */
package com.prilalio.nav.ui

enum class Screen { HOME, SEARCH, ROUTE, NAV }
