// Stand-in for the maker's own web checkout and licence servers (price lists for the web
// checkout, licence codes), which can't be had. It holds no price list and no licence, so it
// refuses every question: no price list, and no licence code is accepted.
package com.bravazo.sharedlibrary

object VendorServer {
    class Answer(val accepted: Boolean, val message: String?)

    fun prices(country: String, business: Boolean, onboarding: Boolean): PriceList? = null

    fun verifyLicense(code: String, user: String): Answer = Answer(false, "licence code $code not found")
}
