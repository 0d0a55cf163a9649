/*
 * Contract for a host that exposes its current WebContent holder.
 */
package app.host

interface WebHost {
    val content: WebContent
}
