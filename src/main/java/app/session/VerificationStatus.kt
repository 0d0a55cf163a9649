/*
 * Verification states for the session. Only Unknown is defined.
 */
package app.session

enum class VerificationStatus { Unknown }
