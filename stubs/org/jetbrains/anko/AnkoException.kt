// Stand-in for Anko (org.jetbrains.anko), which is not served: only the members this project calls.
package org.jetbrains.anko

/** Raised by the database helpers of this stand-in when a row can't be built from a query. */
class AnkoException(message: String = "") : RuntimeException(message)
